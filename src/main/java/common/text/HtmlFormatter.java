/*
 * Wraps strings in bold, italic or font tags, building HTML markup that is later rendered as
 * styled text.
 */
package common.text;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Small HTML snippets for the texts that HexUtils.fromHtml shows.
 */
public class HtmlFormatter {

    public static String formatLabel(String s) {
        return "<b>" + s + "</b>";
    }

    public static String formatValue(String s) {
        return "<i>" + s + "</i>";
    }

    /**
     * Wraps the text in a font span of the colour resource, e.g. #1E88E5.
     */
    public static String colorize(Context context, String s, int colorRes) {
        // The mask drops the alpha byte and %06X pads to six digits, so 0xFF0000FF prints as
        // 0000FF.
        int color = ContextCompat.getColor(context, colorRes) & 0xFFFFFF;
        return String.format("<font color=\"#%06X\">%s</font>", color, s);
    }
}
