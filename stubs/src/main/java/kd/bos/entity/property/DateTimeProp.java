// Stand-in for the platform's date and time property.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    /** A date as typed (yyyy-MM-dd) becomes a Date. */
    @Override
    public Object convert(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        try {
            return ((String) value).trim().isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
        } catch (ParseException e) {
            throw new IllegalArgumentException(getName() + ": " + value, e);
        }
    }
}
