/*
 * Shows an address-format preview, passed in as the custom parameter preview_format_str, inside an
 * HTML control. The text is escaped first so it appears literally, and its spacing and line breaks
 * are kept.
 */
package kd.bos.address.plugin;

import java.util.EventObject;

import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>格式预览</p>
 *
 */
public class AddressFormatPreviewFormPlugin extends AbstractFormPlugin {

    private static final String PREVIEW_FORMAT_STR = "preview_format_str";

    private static final String HTML_AP = "htmlap";

    /**
     * 格式化预览
     *
     * @param e the event of before bind data
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The parameter is cast to String. A null value reaches escapeHtml, where String.valueOf
        // turns it into the text null.
        String previewFormatStr = (String) getView().getFormShowParameter().getCustomParam(PREVIEW_FORMAT_STR);
        // white-space: pre keeps runs of spaces and line breaks from the format string exactly as
        // typed.
        String content = "<div style=\"font-size: 16px; margin-top: 30px; margin-bottom: 20px; margin-left: 30px; margin-right: 30px;\">" +
                "<span style=\"white-space: pre;\">" + escapeHtml(previewFormatStr) + "</span>" + "</div>";
        Html html = this.getControl(HTML_AP);
        html.setConent(content);
    }

    /**
     * Builds the escaped copy one character at a time. Characters other than the five handled ones
     * pass through unchanged.
     */
    private static String escapeHtml(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Replaces the five characters with meaning in HTML text and attributes; for example,
            // a<b becomes a&lt;b.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
