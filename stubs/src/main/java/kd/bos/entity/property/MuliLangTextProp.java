// Stand-in for the platform's multilingual text property: a text per language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Object newValue() {
        return getDefaultValue() == null ? new LocaleString() : new LocaleString(getDefaultValue().toString());
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof LocaleString) {
            return value;
        }
        return new LocaleString(value.toString());
    }
}
