// Stand-in for the platform's exchange rate property: a decimal field with its scale.
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {

    private static final long serialVersionUID = 1L;
}
