// Stand-in for the platform's flex panel metadata: a row of controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FlexPanelAp extends ControlAp<Container> {

    private final List<ControlAp<?>> items = new ArrayList<>();
    private Style style;
    private final Map<String, Object> layout = new LinkedHashMap<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setHeight(LocaleString height) {
        layout.put("height", height.getLocaleValue());
    }

    public void setOverflow(String overflow) {
        layout.put("overflow", overflow);
    }

    public void setAlignItems(String alignItems) {
        layout.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        layout.put("justifyContent", justifyContent);
    }

    public void setWrap(boolean wrap) {
        layout.put("wrap", wrap);
    }

    public void setGrow(int grow) {
        layout.put("grow", grow);
    }

    public void setShrink(int shrink) {
        layout.put("shrink", shrink);
    }

    /** A container holding the controls of its items. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(key);
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "flexpanel");
        control.putAll(layout);
        if (style != null) {
            control.put("style", style.toMap());
        }
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
