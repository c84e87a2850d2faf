/*
 * Tests AddressUtil, which turns an address format into field metadata, line counts, formatted
 * text and previews; it also looks up admin levels and child divisions and converts map replies.
 * Tests either load the saved CONFIG format for CHINA or build one with config() and format().
 * config() fills the layout rows; format() fills the rows that decide the text each field
 * contributes. Address values are passed as maps from field key to value, with division records
 * loaded by id.
 */
package kd.bos.address.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.address.entity.AddressFieldMetadata;
import kd.bos.address.enums.AddressFiledTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressUtilTest {

    /**
     * Id of the country record the formats are bound to; it is also passed as the country to every
     * AddressUtil call.
     */
    static final long CHINA = 1000001L;
    /**
     * Id of the saved format whose layout the first test checks field by field.
     */
    static final long CONFIG = 1234851804710225920L;

    @BeforeEach
    void reset() {
        Db.reset();
    }

    /**
     * Id of the preset config entry whose number equals key, such as detail or street1.
     */
    private static long pre(String key) {
        return QueryServiceHelper.queryOne("cts_addresspreconfig", "id", new QFilter("number", "=", key).toArray()).getLong("id");
    }

    /**
     * Loads a division record so formatting can print its name or a replaced attribute.
     */
    private static DynamicObject division(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_admindivision");
    }

    /** A format of China loading admin levels up to adminLevel; struct rows "key", "key/3" (length), "key!" (new line). */
    private static DynamicObject config(String adminLevel, String... struct) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cts_addressconfig");
        // An empty adminLevel switches admin levels off.
        config.set("iscontainadmin", !adminLevel.isEmpty());
        config.set("adminlevel", adminLevel);
        config.getDynamicObjectCollection("country").addNew().set("fbasedataid", CHINA);
        for (String spec : struct) {
            DynamicObject row = config.getDynamicObjectCollection("structentryentity").addNew();
            // The key is the spec with everything from '/' or '!' dropped, so "admindivisionid3!"
            // looks up admindivisionid3.
            row.set("structpreconfigid", pre(spec.replaceAll("[/!].*", "")));
            row.set("structisshow", true);
            row.set("structisnewline", spec.endsWith("!"));
            // Only the one character after '/' is kept, so "street1/3" gives "3" and "address5/2"
            // gives "2"; a spec without '/' gets "1".
            row.set("structlengthspec", spec.contains("/") ? spec.substring(spec.indexOf('/') + 1, spec.indexOf('/') + 2) : "1");
        }
        return config;
    }

    /**
     * Adds an included format row. A null suffix sets containblank, so a blank follows the field,
     * while "" adds nothing. attr, when given, is a replace attribute whose column is printed in
     * place of the name.
     */
    private static void format(DynamicObject config, String key, boolean newLine, String prefix, String suffix, Long attr) {
        DynamicObject row = config.getDynamicObjectCollection("formatentryentity").addNew();
        row.set("formatpreconfigid", pre(key));
        row.set("formatisinclude", true);
        row.set("formatisnewline", newLine);
        row.set("containblank", suffix == null);
        row.set("formatprefix", prefix);
        row.set("formatsuffix", suffix);
        row.set("formatreplaceattr", attr);
    }

    /**
     * Builds a map from alternating key and value arguments; a repeated key keeps the later value.
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void layoutTextAndPreviewOfTheDefaultFormat() {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CONFIG, "cts_addressconfig");
        // The metadata follows the layout of eight fields with breaks after admindivisionid1,
        // detail and postcode1. Each admin level names the level above as its previous key, and
        // the first level names country.
        List<AddressFieldMetadata> metas = AddressUtil.buildAddressFieldMetas(CHINA, config);
        assertEquals("countryid,admindivisionid1,admindivisionid2,admindivisionid3,detail,postcode1,longitude,latitude",
                metas.stream().map(AddressFieldMetadata::getFieldKey).collect(Collectors.joining(",")));
        assertEquals("国家/地区,省/自治区/直辖市,地级市,区/县,详细地址,邮政编码1,经度,纬度",
                metas.stream().map(AddressFieldMetadata::getFieldName).collect(Collectors.joining(",")));
        assertEquals("[false, true, false, false, true, true, false, false]",
                metas.stream().map(AddressFieldMetadata::getNextLine).collect(Collectors.toList()).toString());
        assertEquals(AddressFiledTypeEnum.BASEDATA, metas.get(2).getFieldType());
        assertEquals(AddressFiledTypeEnum.DECIMAL, metas.get(6).getFieldType());
        assertEquals("country", metas.get(1).getPriviousKey());
        assertEquals("admindivisionid1", metas.get(2).getPriviousKey());
        // Three breaks give 4 lines.
        assertEquals(4, AddressUtil.getLineCountByAddrConfig(config, CHINA));

        // The text prints country and division names separated by blanks, with CRLF where the
        // format breaks. The preview prints each field's caption in angle brackets instead.
        Map<String, Object> address = values("admindivisionid1", division(1440000), "admindivisionid2", division(1440300),
                "admindivisionid3", division(1440305), "detail", "科技园路1号", "postcode1", "518057");
        assertEquals("中国 广东省 深圳市 南山区 科技园路1号\r\n邮编：518057", AddressUtil.getAddressFormatStr(address, CONFIG, CHINA));
        assertEquals("<国家/地区> <省/自治区/直辖市> <地级市> <区/县> <详细地址>\r\n邮编：<邮政编码1>",
                AddressUtil.getPreviewFormatStr(config, CHINA));
    }

    @Test
    void lookupsOfLevelsDivisionsAndMapReplies() {
        // China's deepest level is 3, and an empty country list gives 0. Below the level-1
        // division 1440000, level 3 holds two districts, and a level-3 division has no children at
        // level 4.
        assertEquals(3, AddressUtil.getMaxAdminLevelByCountryIds(List.of(CHINA)));
        assertEquals(0, AddressUtil.getMaxAdminLevelByCountryIds(List.of()));
        assertEquals(Set.of(1440304L, 1440305L), Set.copyOf(AddressUtil.getChildIdListByAdminDivisonIdAndLevel(1440000L, 1, 3)));
        assertEquals(List.of(), AddressUtil.getChildIdListByAdminDivisonIdAndLevel(1440305L, 3, 4));

        // The reply's adcode yields the division id, street and street_number join into detail,
        // and postcode fills postcode1. Text that is not JSON yields an empty map rather than an
        // exception.
        String reply = "{\"status\":0,\"result\":{\"addressComponent\":{\"adcode\":\"440305\",\"street\":\"科技园路\","
                + "\"street_number\":\"1号\",\"postcode\":\"518057\"}}}";
        assertEquals(values("admindivision", "1440305", "detail", "科技园路1号", "postcode1", "518057"),
                AddressUtil.convertMapAddress(reply, CHINA, CONFIG));
        assertEquals(Map.of(), AddressUtil.convertMapAddress("not json", CHINA, CONFIG));
    }

    @Test
    void hiddenAdminLevelMovesItsLineBreakToTheDeepestShownLevel() {
        // Admin level 2 drops admindivisionid3, and its line break moves to admindivisionid2, the
        // deepest level kept. detail has an empty suffix, so no blank trails it.
        DynamicObject config = config("2", "countryid", "admindivisionid1", "admindivisionid2", "admindivisionid3!", "detail");
        format(config, "countryid", false, null, null, null);
        format(config, "admindivisionid1", false, null, null, null);
        format(config, "admindivisionid2", false, null, null, null);
        format(config, "admindivisionid3", true, null, null, null);
        format(config, "detail", false, null, "", null);
        SaveServiceHelper.save(new DynamicObject[]{config});
        List<AddressFieldMetadata> metas = AddressUtil.buildAddressFieldMetas(CHINA, config);
        assertEquals("countryid,admindivisionid1,admindivisionid2,detail",
                metas.stream().map(AddressFieldMetadata::getFieldKey).collect(Collectors.joining(",")));
        assertTrue(metas.get(2).getNextLine());
        Map<String, Object> address = values("admindivisionid1", division(1440000), "admindivisionid2", division(1440300),
                "admindivisionid3", division(1440305), "detail", "8");
        assertEquals("中国 广东省 \r\n深圳市 8", AddressUtil.getFormatStr(metas, address, (Long) config.getPkValue(), CHINA));
        // Turning iscontainadmin off drops every admin level and leaves country and detail.
        config.set("iscontainadmin", false);
        assertEquals("countryid,detail", AddressUtil.buildAddressFieldMetas(CHINA, config).stream()
                .map(AddressFieldMetadata::getFieldKey).collect(Collectors.joining(",")), "admin levels are left out when not included");
    }

    @Test
    void lineCountFollowsBreaksAndRowWidth() {
        // Fifteen fields with widths of 3 or 2 and no breaks take 14 lines; adding postcode3 with
        // its own break takes one more.
        String[] fields = {"street1/3", "street2/3", "housenum/3", "housenum2/3", "building/3", "floor/3", "roomnum/3", "pobox/3",
                "address1/3", "address2/3", "address3/3", "address4/3", "address5/2", "postcode1", "postcode2"};
        assertEquals(14, AddressUtil.getLineCountByAddrConfig(config("", fields), CHINA));
        String[] more = java.util.Arrays.copyOf(fields, 16);
        more[15] = "postcode3!";
        assertEquals(15, AddressUtil.getLineCountByAddrConfig(config("", more), CHINA));
    }

    @Test
    void textTakesPrefixAttributeSuffixBlankAndSkipsBlankText() {
        // Two replace attributes: the country's twocountrycode column and the division's number
        // column.
        DynamicObject twoCode = BusinessDataServiceHelper.newDynamicObject("cts_addrreplaceattr");
        twoCode.set("type", "country");
        twoCode.set("columnname", "twocountrycode");
        DynamicObject number = BusinessDataServiceHelper.newDynamicObject("cts_addrreplaceattr");
        number.set("type", "admindivision");
        number.set("columnname", "number");
        SaveServiceHelper.save(new DynamicObject[]{twoCode, number});
        DynamicObject config = config("1", "countryid", "admindivisionid1", "street1", "longitude", "detail");
        format(config, "countryid", false, "[", "]", (Long) twoCode.getPkValue());
        format(config, "admindivisionid1", false, null, null, (Long) number.getPkValue());
        format(config, "street1", true, "街:", null, null);
        format(config, "longitude", true, null, "", null);
        format(config, "street2", false, null, "", null);
        format(config, "detail", false, "-", "号", null);
        SaveServiceHelper.save(new DynamicObject[]{config});
        long id = (Long) config.getPkValue();
        // Country is printed from the country argument even though its value is null, as its code
        // in brackets; the division prints its number. street1 is blank, so it and its prefix are
        // skipped, and street2 is not in the layout. longitude prints with eight decimals and no
        // trailing blank, and detail takes its prefix and suffix.
        Map<String, Object> address = values("countryid", null, "admindivisionid1", division(1440000), "street1", " ",
                "street2", "hidden", "longitude", new BigDecimal("116.4"), "detail", "8");
        assertEquals("[CN]440000 \r\n116.40000000-8号", AddressUtil.getAddressFormatStr(address, id, CHINA));
        // Passing a plain string where a map of values is expected fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> AddressUtil.getAddressFormatStr("text", id, CHINA));
    }
}
