// Stand-in for the platform's basedata property: a reference to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    /** Sets the value on the entity without change events. */
    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(getName(), value);
    }
}
