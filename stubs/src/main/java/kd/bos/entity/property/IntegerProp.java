// Stand-in for the platform's integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object newValue() {
        return getDefaultValue() == null ? 0 : Integer.parseInt(getDefaultValue().toString());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : new java.math.BigDecimal(text).intValue();
    }
}
