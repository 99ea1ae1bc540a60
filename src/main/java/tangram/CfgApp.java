package tangram;

public class CfgApp {
	// web
	public static int httpPort;
	// paths
	public static String logDir;
	public static boolean logDaily;
	public static boolean logDebugLevel;
	// Oracle
	public static String oraHost;
	public static int oraPort;
	public static String oraService;
	public static String oraUrl; // whole JDBC URL, replaces host/port/service when set
	public static String oraUser;
	public static String oraPassword;
	public static String oraSchema;
	// Eshop values
	public static String eshopPriceGroup; // IB PriceGroup for eshop
	public static boolean eshopPriceOverride; // "rezim", kedy sa prepisuju cennikove ceny cenami z obp/obpr
	public static String eshopShop; // Shop pre OB/OBP
	public static String eshopCountry; // SK, CZ

	/**
	 * ConfigFileCache.load must run first, or every field gets its default value.
	 */
	public static void load() {
		httpPort = ConfigFileCache.getInt("HttpPort", 4321);
		logDir = ConfigFileCache.getStr("LogDir");
		logDaily = ConfigFileCache.getBool("LogDaily", true);
		logDebugLevel = ConfigFileCache.getBool("LogDebugLevel", true);
		oraHost = ConfigFileCache.getStr("OraHost", "localhost");
		oraPort = ConfigFileCache.getInt("OraPort", 1521);
		oraService = ConfigFileCache.getStr("OraService", "XE");
		oraUrl = ConfigFileCache.getStr("OraUrl");
		// These keys have no default, so a missing entry gives "", not null.
		oraUser = ConfigFileCache.getStr("user");
		oraPassword = ConfigFileCache.getStr("password");
		oraSchema = ConfigFileCache.getStr("schema");
		// A default is used only when the key is missing or empty; an empty value in the file also
		// falls back to it.
		eshopPriceGroup = ConfigFileCache.getStr("EshopPriceGroup", "001"); // z Oracle 0xx je prefixovane nulami
		eshopPriceOverride = ConfigFileCache.getBool("EshopPriceOverride");
		eshopShop = ConfigFileCache.getStr("EshopShop", "?");
		eshopCountry = ConfigFileCache.getStr("EshopCountry", "SK");
	}

	/**
	 * Comparison is exact, so "cz" is not recognised.
	 */
	public static boolean isCountryCZ() { return "CZ".equals(eshopCountry); }

}
