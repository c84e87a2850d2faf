/*
 * Scheduled job that marks each enabled address record as referenced or not. It loads every
 * cts_address record whose enable field is '1' and saves all of them with valid set to '2'. It
 * then asks the reference helper about each one and saves them again with valid '1' if referenced
 * or '0' if not, so '2' is what the records hold between the two updates.
 */
package kd.bos.address.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检查不在使用中普通配置的定时任务
 */
public class AddressCheckTask extends AbstractTask {

    private static final String VALID = "valid";
    private static final String CTS_ADDRESS = "cts_address";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {


        QFilter qFilter = new QFilter("enable", "=", '1');

        DynamicObject[] queryAddressArray = BusinessDataServiceHelper.load(CTS_ADDRESS, VALID, qFilter.toArray());
        List<DynamicObject> realUpdate = new ArrayList<>(1000);
        for (int i = 0; i < queryAddressArray.length; i++) {
            queryAddressArray[i].set(VALID,'2');
        }

        SaveServiceHelper.update(queryAddressArray);
        for (int i = 0; i < queryAddressArray.length; i++) {

            DynamicObject address = queryAddressArray[i];
            boolean referenced = BaseDataRefrenceHelper.isRefrenced(CTS_ADDRESS,address.getPkValue());
            // Each record gets '1' first and '0' only when no reference is found, so it leaves
            // this loop holding one of those two values.
            address.set(VALID,'1');
            if(!referenced){
                address.set(VALID,'0');
            }
            realUpdate.add(address);
        }
        DynamicObject[] realUpdateArray = new DynamicObject[realUpdate.size()];
        for (int i = 0; i < realUpdate.size(); i++) {
            realUpdateArray[i] = realUpdate.get(i);
        }
        SaveServiceHelper.update(realUpdateArray);
    }
}
