/*
 * Static string-keyed lookup tables, plus a helper that trims surrounding quotes.
 */
package app.ble;

import java.util.Map;

public class LabelTables {

    /**
     * Removes at most one quote from each end. "\"abc\"" becomes abc, and a lone quote becomes
     * empty because the second check then sees length 0.
     */
    public static String stripQuotes(String s) {
        if (s.length() >= 1) {
            if (s.charAt(0) == '"') {
                s = s.substring(1);
            }
        }

        int sLen = s.length();
        if (sLen > 0) {
            if (s.charAt(sLen - 1) == '"') {
                s = s.substring(0, sLen - 1);
            }
        }

        return s;
    }

    public static Map<String, String> labels;
    public static Map<String, String> services;
    public static Map<String, String> characteristics;
    public static Map<String, String> descriptors;
}
