// Stand-in for the platform's address property: a reference to a cts_address row.
package kd.bos.entity.property;

public class AddressProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
