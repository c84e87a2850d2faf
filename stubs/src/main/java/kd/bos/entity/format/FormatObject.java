// Stand-in for the platform's format setting: the number format a value is shown with.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatObject {

    private final DecimalFormat numberFormat = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }
}
