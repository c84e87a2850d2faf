// Stand-in for the platform's name segment field (basedata): a part of the name field it builds
// (metadata "nameField"), for the segment of metadata "segment".
package kd.bos.ext.metadata.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.standin.MetaConfigured;

public class NameSegBasedataProp extends BasedataProp implements MetaConfigured {

    private static final long serialVersionUID = 1L;

    private String i18nNameKey;
    private String i18nNameFieldId;
    private FieldDefValue defValue2;

    @Override
    public void configure(JSONObject meta) {
        i18nNameKey = meta.getString("nameField");
        i18nNameFieldId = meta.getString("segment") + "#" + i18nNameKey;
        defValue2 = meta.containsKey("default") ? new FieldDefValue(meta.getString("default")) : null;
        setDefaultValue(null);
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    public String getI18nNameFieldId() {
        return i18nNameFieldId;
    }

    public FieldDefValue getDefValue2() {
        return defValue2;
    }
}
