/*
 * Converts eShop item codes to and from the form that carries a country prefix.
 */
package businessLogic.ppg;

import tangram.Str;

public class XpShopCode {
	// eShop pouziva kody bez predvolby krajiny (SK, CZ)

	public static String removePrefix(String code, String defaultValue) {
		if (code != null && !code.isBlank()) {
			// "SK123" gives "123"; null or blank input gives defaultValue.
			if (code.startsWith("SK") || code.startsWith("CZ")) return code.substring(2);
			else return code;
		} else return defaultValue;
	}

	public static String addPrefix(String code, String prefix) {
		// Null or empty input gives "" instead of a bare prefix.
		if (Str.isNullOrEmpty(code)) return "";
		return Str.stringJoin(prefix, null, code);
	}

}
