/*
 * Handles the address save operation. It registers AddressSaveValidator, and at transaction start
 * it fills in any missing id, number or name on each saved address. The id comes from
 * ID.genLongId, the number from the cts_address code rule, and the name is formatted by
 * AddressUtil from the linked config's field metadata for the linked country. Values already
 * present are kept.
 */
package kd.bos.address.plugin;

import java.util.List;

import kd.bos.address.entity.AddressFieldMetadata;
import kd.bos.address.util.AddressUtil;
import kd.bos.address.validator.AddressSaveValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;

public class AddressSaveServicePlugin extends AbstractOperationServicePlugIn {

    private static final String ID_FIELD = "id";
    private static final String NUMBER = "number";
    private static final String CTS_ADDRESS = "cts_address";
    private static final String NAME = "name";
    private static final String CONFIG_ID = "configid";
    private static final String COUNTRY_ID = "countryid";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AddressSaveValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            Object id = dynamicObject.get(ID_FIELD);
            // Only a null id is replaced; an existing id is kept.
            if (id == null) {
                id = ID.genLongId();
                dynamicObject.set(ID_FIELD, id);
            }
            String number = dynamicObject.getString(NUMBER);
            if (StringUtils.isEmpty(number)) {
                // The code rule is given a newly created cts_address object rather than the one
                // being saved.
                number = CodeRuleServiceHelper.getNumber(CTS_ADDRESS,
                        BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS), null);
                dynamicObject.set(NUMBER, number);
            }
            String name = dynamicObject.getString(NAME);
            if (StringUtils.isEmpty(name)) {
                // When the name is empty, configid and countryid must both be set and have Long
                // keys, or these lines throw.
                Long addrConfigId = (Long) dynamicObject.getDynamicObject(CONFIG_ID).getPkValue();
                Long addrCountryId = (Long) dynamicObject.getDynamicObject(COUNTRY_ID).getPkValue();
                // The full config record is loaded, because AddressUtil builds the field list from
                // it together with the country id.
                DynamicObject addrConfigDy = BusinessDataServiceHelper.loadSingle(addrConfigId, "cts_addressconfig");
                List<AddressFieldMetadata> structMetadataList = AddressUtil.buildAddressFieldMetas(addrCountryId, addrConfigDy);
                name = AddressUtil.getFormatStr(structMetadataList, dynamicObject, addrConfigId, addrCountryId);
                dynamicObject.set(NAME, name);
            }
        }
    }
}
