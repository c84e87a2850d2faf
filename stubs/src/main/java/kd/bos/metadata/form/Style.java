// Stand-in for the platform's layout style: the margin of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (margin != null) {
            style.put("margin", margin.sides);
        }
        return style;
    }
}
