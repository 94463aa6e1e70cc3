package app.ble;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import java.nio.charset.Charset;

public class HexUtils {
	// Log hooks; intentionally empty.
	public static void logTrace() {
	}

	public static void logError() {
	}

	public static Spanned fromHtml(String html){
		if (html == null) {
			// return an empty spannable if the html is null
			return new SpannableString("");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
			// we are using this flag to give a consistent behaviour
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	public static String decodeUtf8(byte[] data) {
		return new String(data, Charset.forName("UTF-8"));
	}

	final public static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public static String toHexWithSeparator(byte[] bytes, String sep, boolean end) {
		// Each separator byte is copied as one char.
		byte[] sepBytes = sep.getBytes();
		int sepLength = 0;
		if (sepBytes.length > 0) {
			sepLength = sepBytes.length;
		}
		// Three bytes with ":" give 6+2 = 8 chars ("01:02:03") when end is false, and 9 when end
		// is true.
		char[] hexChars = new char[(bytes.length * 2) + (Math.max(0, bytes.length - (end ? 0 : 1)) * sepLength)];
		int i = 0;
		for (int b = 0; b < bytes.length; b++) {
			int v = bytes[b] & 0xFF;
			// The high nibble comes first, so 0xA5 gives "A5".
			hexChars[i++] = HEX_CHARS[v >>> 4];
			hexChars[i++] = HEX_CHARS[v & 0x0F];

			if (sepLength > 0) {
				if (end || b < bytes.length-1) {
					for (int e = 0; e < sepLength; e++) {
						hexChars[i + e] = (char) sepBytes[e];
					}

					i = i + sepLength;
				}
			}
		}
		return String.valueOf(hexChars);
	}
}
