/*
 * Checks telephone format records and stops at the first broken rule by throwing a KDBizException
 * with a localized message. validate walks each record's entry rows and passes every row whose
 * check flag is set to checkProperty, together with a per-record map from country to row number,
 * so that map links the checked rows of one record.
 */
package kd.bos.phone.plugin.validator;

import static kd.bos.phone.plugin.model.TelePhoneFormatModel.COUNTRY_ID;
import static kd.bos.phone.plugin.model.TelePhoneFormatModel.ENTRY_ENTITY;
import static kd.bos.phone.plugin.model.TelePhoneFormatModel.ID;
import static kd.bos.phone.plugin.model.TelePhoneFormatModel.IS_CHECK;
import static kd.bos.phone.plugin.model.TelePhoneFormatModel.IS_SYSTEM;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class TelephoneFormatValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.dataEntities;
        // Every data entity of the batch is validated.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
            long id = dataEntity.getLong(ID);
            // A new record (id zero) with no rows is rejected, while a record that already has an
            // id may have no rows.
            if (dynamicObjectCollection.isEmpty() && id == 0) {
                throw new KDBizException(ResManager.loadKDString("请填写手机号格式信息。", "TelephoneFormatValidator_0",
                        "bos-address-formplugin", new Object[]{}));
            }
            // One-based row number for messages; it advances for every row, checked or not, so it
            // matches the row's position in the entry.
            int index = 1;
            // Maps a country id to the first checked row that used it; it is rebuilt per record,
            // so rows of different records are never compared.
            Map<String, Integer> checkCountryMap = new HashMap<>(10);
            for (DynamicObject row : dynamicObjectCollection) {
                String countryId = row.getString(COUNTRY_ID);
                boolean isSystem = row.getBoolean(IS_SYSTEM);
                //开启校验
                if (row.getBoolean(IS_CHECK)) {
                    //校验属性
                    checkProperty(index, countryId, checkCountryMap, isSystem);
                }
                index++;
            }
        }
    }

    private void checkProperty(int index, String countryId, Map<String, Integer> checkCountryMap, boolean isSystem) {
        // When checking is on, only system rows may leave the country empty.
        if (StringUtils.isEmpty(countryId) && !isSystem) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行: 国家/地区为空，请输入。", "TelephoneFormatValidator_1",
                    "bos-address-formplugin", new Object[]{}), index));
        } else if ((null != countryId) && checkCountryMap.containsKey(countryId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行: 每个国家或地区只能启用一个校验。", "TelephoneFormatValidator_2",
                    "bos-address-formplugin", new Object[]{}), (checkCountryMap.get(countryId) + "、" + index)));
        } else {
            checkCountryMap.put(countryId, index);
        }
    }

}
