// Stand-in for the platform's field default value: its function parameter (a basedata default as JSON).
package kd.bos.entity.property;

public class FieldDefValue {

    private final String funcParameter;

    public FieldDefValue(String funcParameter) {
        this.funcParameter = funcParameter;
    }

    public String getFuncParameter() {
        return funcParameter;
    }
}
