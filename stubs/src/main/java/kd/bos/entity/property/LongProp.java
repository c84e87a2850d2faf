// Stand-in for the platform's long integer property (keys and user ids).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object newValue() {
        return getDefaultValue() == null ? 0L : Long.parseLong(getDefaultValue().toString());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        if (value instanceof DynamicObject) {
            return convert(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new java.math.BigDecimal(text).longValue();
    }
}
