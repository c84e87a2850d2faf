// Stand-in for the platform's name segments: segment key and the preset name field (cts_nameprefield number) it fills.
package kd.bos.ext.form.control.events;

public enum NameSegEnum {
    NS_NAME_STYLE("ns_namestyle", "namestyle"),
    NS_COUNTRY("ns_country", "country"),
    NS_TITLE("ns_title", "title"),
    NS_FIRSTNAME("ns_firstname", "firstname"),
    NS_MIDDLENAME("ns_middlename", "middlename"),
    NS_LASTNAME("ns_lastname", "lastname");

    private final String key;
    private final String presetNameKey;

    NameSegEnum(String key, String presetNameKey) {
        this.key = key;
        this.presetNameKey = presetNameKey;
    }

    public String getKey() {
        return key;
    }

    public String getPresetNameKey() {
        return presetNameKey;
    }

    /** A segment field's id "segmentKey#nameFieldKey" as its parts. */
    public static String[] decodeNameSegId(String id) {
        return id.split("#");
    }

    public static String getPresetNameKeyByKey(String key) {
        for (NameSegEnum segment : values()) {
            if (segment.key.equals(key)) {
                return segment.presetNameKey;
            }
        }
        return null;
    }
}
