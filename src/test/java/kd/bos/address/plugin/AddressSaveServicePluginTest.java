/*
 * Tests the save operation and its validation for cts_address, together with the map-based
 * commitAddressInfo service. `address` builds a complete Chinese address and then applies a
 * Consumer, so each case changes only what it needs to break one rule. `save` runs the save
 * operation on one such address. `messages` asserts failure and joins every error text with "|",
 * which keeps checks on batches and on several errors in one string.
 */
package kd.bos.address.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Db;

class AddressSaveServicePluginTest {

    static final long CHINA = 1000001L;
    static final long CONFIG = 1234851804710225920L;
    /**
     * Expected generated name for the base address: country, three divisions and detail, then the
     * postcode on a second line after CRLF.
     */
    static final String TEXT = "中国 广东省 深圳市 南山区 科技园路1号\r\n邮编：518057";

    @BeforeEach
    void reset() {
        Db.reset();
    }

    private static OperationResult save(Consumer<DynamicObject> change) {
        // Runs the named save operation rather than SaveServiceHelper.save, so the result carries
        // the validation errors the tests read.
        return OperationServiceHelper.executeOperate("save", "cts_address", new DynamicObject[]{address(change)}, OperateOption.create());
    }

    private static DynamicObject address(Consumer<DynamicObject> change) {
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("countryid", CHINA);
        address.set("configid", CONFIG);
        address.set("source", "test_addressbill");
        address.set("admindivisionid1", 1440000L);
        address.set("admindivisionid2", 1440300L);
        address.set("admindivisionid3", 1440305L);
        address.set("detail", "科技园路1号");
        address.set("postcode1", "518057");
        // The change runs after all defaults, so it can override or null any of them.
        change.accept(address);
        return address;
    }

    private static String messages(OperationResult result) {
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    @Test
    void saveFillsNumberAndNameWhenEmptyAndDeleteRemoves() {
        // An empty number becomes 000001, and an empty name becomes the full address text.
        OperationResult result = save(a -> { });
        assertTrue(result.isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "cts_address");
        assertEquals("000001", saved.getString("number"));
        assertEquals(TEXT, saved.getString("name"));

        result = save(a -> { a.set("number", "A1"); a.set("name", "given"); });
        saved = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "cts_address");
        assertEquals("A1", saved.getString("number"));
        assertEquals("given", saved.getString("name"));

        // Delete is run with a null option, and the address can no longer be loaded afterwards.
        assertTrue(OperationServiceHelper.executeOperate("delete", "cts_address", new DynamicObject[]{saved}, null).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "cts_address"));
    }

    @Test
    void validatorRefusesWithItsOwnTexts() {
        // The three missing required fields are all reported in one result.
        String base = messages(save(a -> { a.set("countryid", null); a.set("configid", null); a.set("source", null); }));
        assertTrue(base.contains("国家/地区不能为空。") && base.contains("地址格式不能为空。") && base.contains("地址来源表单不能为空。"), base);
        // 180.5 is above the longitude limit and -91 below the latitude limit; the exact bounds
        // 180 and -90 pass.
        String range = messages(save(a -> { a.set("longitude", new BigDecimal("180.5")); a.set("latitude", new BigDecimal("-91")); }));
        assertTrue(range.contains("经度数值要介于-180至180。") && range.contains("纬度数值要介于-90至90。"), range);

        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bd_country");
        other.set("name", "美国");
        SaveServiceHelper.save(new DynamicObject[]{other});
        // A country other than China, set as an object rather than an id, no longer matches the
        // base format.
        assertEquals("地址格式和国家或地区不对应。", messages(save(a -> a.set("countryid", other))));

        // A detail of a single space counts as empty.
        assertEquals("detail不能为空。", messages(save(a -> a.set("detail", " "))));
        assertEquals("street1需要为空。", messages(save(a -> a.set("street1", "x"))));
        assertEquals("postcode1超长。", messages(save(a -> a.set("postcode1", "12345678901"))));
        // Two addresses in one call each fail on their own rule, and the messages come in batch
        // order.
        assertEquals("street1需要为空。|地址来源表单不能为空。", messages(OperationServiceHelper.executeOperate("save", "cts_address",
                new DynamicObject[]{address(a -> a.set("street1", "x")), address(a -> a.set("source", null))}, OperateOption.create())),
                "each address of a batch is checked");
        // No failed call above stored anything.
        assertEquals(0, BusinessDataServiceHelper.load("cts_address", "id", null).length);

        assertTrue(save(a -> { a.set("longitude", new BigDecimal("180")); a.set("latitude", new BigDecimal("-90")); }).isSuccess());
    }

    @Test
    void commitAddressInfoSavesFromAMapOfValues() {
        // The map keys differ from the field names: country, addressConfigId, admindivision and
        // fromForm.
        Map<String, Object> values = new HashMap<>();
        values.put("country", CHINA);
        values.put("addressConfigId", CONFIG);
        values.put("admindivision", 1440305L);
        values.put("detail", "科技园路1号");
        values.put("postcode1", "518057");
        values.put("fromForm", "test_addressbill");
        AddressCommitResult result = InteServiceHelper.commitAddressInfo(values);
        assertTrue(result.getSuccess(), result.getErrorMsg());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(result.getId(), "cts_address");
        // Only the lowest division is given; its two parents 1440000 and 1440300 are filled in
        // from it.
        assertEquals(List.of(1440000L, 1440300L, 1440305L), List.of(saved.getLong("admindivisionid1"),
                saved.getLong("admindivisionid2"), saved.getLong("admindivisionid3")));
        assertEquals(TEXT, saved.getString("name"));
        assertEquals("test_addressbill", saved.getString("source"));

        values.remove("fromForm");
        // Without fromForm the service returns a failed result with the source error text, not an
        // exception.
        result = InteServiceHelper.commitAddressInfo(values);
        assertFalse(result.getSuccess());
        assertEquals("地址来源表单不能为空。", result.getErrorMsg());
    }
}
