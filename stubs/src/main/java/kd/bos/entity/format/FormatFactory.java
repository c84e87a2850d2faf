// Stand-in for the platform's format factory: the formatter of a format type (here only numbers) for a format setting.
package kd.bos.entity.format;

import java.text.Format;

public class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    public Format getFormat(FormatObject formatObject) {
        return formatObject.getNumberFormat();
    }
}
