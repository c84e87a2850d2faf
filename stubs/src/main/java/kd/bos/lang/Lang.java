// Stand-in for the platform's languages: the enabled ones and the current one.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US, zh_TW;

    private static final Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
