// Stand-in for the platform's admin\ division field design.
package kd.bos.metadata.entity.commonfield;

public class AdminDivisionField extends Field<Object> {

    public AdminDivisionField(String key) {
        super(key);
    }
}
