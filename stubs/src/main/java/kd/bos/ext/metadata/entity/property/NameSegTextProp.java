// Stand-in for the platform's name segment field (text): a part of the name field it builds
// (metadata "nameField"), for the segment of metadata "segment".
package kd.bos.ext.metadata.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.property.TextProp;
import kd.bos.standin.MetaConfigured;

public class NameSegTextProp extends TextProp implements MetaConfigured {

    private static final long serialVersionUID = 1L;

    private String i18nNameKey;
    private String i18nNameFieldId;

    @Override
    public void configure(JSONObject meta) {
        i18nNameKey = meta.getString("nameField");
        i18nNameFieldId = meta.getString("segment") + "#" + i18nNameKey;
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    public String getI18nNameFieldId() {
        return i18nNameFieldId;
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}
