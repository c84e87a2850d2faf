// Stand-in for the platform's check box property, kept as CHAR(1) '1'/'0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object newValue() {
        return getDefaultValue() != null && (Boolean) convert(getDefaultValue());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
