// Stand-in for the platform's internationalisation service: number formats and committing an address from field values.
package kd.bos.servicehelper.inte;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class InteServiceHelper {

    /** The number format of a format setting; the stand-in has one, plain digits with a '.' separator. */
    public static FormatObject getFormat(long formatId) {
        return new FormatObject();
    }

    /**
     * Saves a cts_address through its save operation: "country", "addressConfigId", "fromForm" (the source form),
     * "admindivision" (the deepest division; its parents fill the upper levels) and any other cts_address field key.
     */
    public static AddressCommitResult commitAddressInfo(Map<String, Object> values) {
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("cts_address");
        address.set("countryid", values.get("country"));
        address.set("configid", values.get("addressConfigId"));
        address.set("source", values.get("fromForm"));
        Object division = values.get("admindivision");
        for (DynamicObject d = division == null ? null : BusinessDataServiceHelper.loadSingle(division, "bd_admindivision");
             d != null; d = d.getDynamicObject("parent")) {
            address.set("admindivisionid" + d.getInt("level"), d);
        }
        values.forEach((key, value) -> {
            if (address.containsProperty(key)) {
                address.set(key, value);
            }
        });
        address.set("enable", "1");
        address.set("creatorid", RequestContext.get().getCurrUserId());
        address.set("createtime", new Date());
        OperationResult result = OperationServiceHelper.executeOperate("save", "cts_address",
                new DynamicObject[]{address}, OperateOption.create());
        String errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining());
        return new AddressCommitResult(result.isSuccess(), result.isSuccess() ? (Long) address.getPkValue() : null, errors);
    }

    /** The languages enabled for multilingual texts. */
    public static List<EnabledLang> getMultiLangEnabledLang() {
        return Arrays.stream(Lang.values()).map(lang -> new EnabledLang(lang.name())).collect(Collectors.toList());
    }

    public static String getDefaultLangNumber() {
        return Lang.defaultLang().name();
    }
}
