package tangram;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sql.TIMESTAMP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility trieda pre konverzie dát, formátovanie hodnôt a parsovanie result setov.
 * Obsahuje metódy pre prácu s dátumami, číslami, reťazcami a JDBC rozhraniami.
 */
public class Convert {

    /**
     * Used only by setField, to warn about field types it cannot convert and to log failed
     * reflective writes.
     */
    private static final Logger logger = LoggerFactory.getLogger(Convert.class);

    /**
     * Enum definujúci rôzne formáty pre výstup dát.
     */
    public enum Format {
        STRING,
        INT,
        NUM,
        NUM1,
        NUM2,
        NUM3,
        NUM4,
        NUM5,
        DATE,
        DATETIME,
        BOOL
    }

    public static final DecimalFormatSymbols decimalFormatSymbols;

    static {
        decimalFormatSymbols = new DecimalFormatSymbols();
        // A space groups thousands and a dot separates decimals whatever the default locale is, so
        // 1234567.5 with FORMAT_NUM1 prints as "1 234 567.5".
        decimalFormatSymbols.setGroupingSeparator(' ');
        decimalFormatSymbols.setDecimalSeparator('.');
    }

    // Dátumové formátovače
    public static DateTimeFormatter FORMAT_DDMMYYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static DateTimeFormatter FORMAT_DMYHMS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    public static DateTimeFormatter FORMAT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Číselné formátovače s rôznym počtom desatinných miest
    public static final DecimalFormat FORMAT_INT = new DecimalFormat("#,##0", decimalFormatSymbols);
    /**
     * Shows up to five decimals and drops trailing zeros, so 2.50 prints as "2.5" and 3 prints as
     * "3".
     */
    public static final DecimalFormat FORMAT_NUM = new DecimalFormat("#,##0.#####", decimalFormatSymbols);
    public static final DecimalFormat FORMAT_NUM1 = new DecimalFormat("#,##0.0", decimalFormatSymbols);
    public static final DecimalFormat FORMAT_NUM2 = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    public static final DecimalFormat FORMAT_NUM3 = new DecimalFormat("#,##0.000", decimalFormatSymbols);
    public static final DecimalFormat FORMAT_NUM4 = new DecimalFormat("#,##0.0000", decimalFormatSymbols);
    public static final DecimalFormat FORMAT_NUM5 = new DecimalFormat("#,##0.00000", decimalFormatSymbols);

    /**
     * Uppercase digits, so bytesToHex gives "AB" rather than "ab".
     */
    public static final char[] HEX_ARRAY = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Konvertuje objekt na int s možnosťou definovania predvolenej hodnoty.
     */
    public static int toInt(Object value, int _default) {
		return switch (value) {
            case Integer i -> i;
            case Long l -> l.intValue();
            // Double and BigDecimal are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            // Long is narrowed to its low 32 bits.
            case Double d -> d.intValue();
            case BigDecimal bd -> bd.intValue();
            // Only plain integer text parses. "12.5" or " 12" yields the default, not 12.
            case String s -> parseIntSafe(s, _default);
            case null -> _default;
            default -> _default;
        };
    }

    /**
     * Konvertuje objekt na int s predvolenou hodnotou 0.
     */
    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    /**
     * Konvertuje objekt na Integer alebo vráti null ak konverzia zlyhá.
     */
    public static Integer toIntOrNull(Object value) {
		return switch (value) {
            case Integer i -> i;
            case Long l -> l.intValue();
            // Same narrowing as toInt: a fractional part is cut off, not rounded.
            case Double d -> d.intValue();
            case BigDecimal bd -> bd.intValue();
            case String s -> parseIntOrNull(s);
            case null -> null;
            default -> null;
        };
    }

    /**
     * Konvertuje objekt na Long alebo vráti null ak konverzia zlyhá.
     */
    public static Long toLongOrNull(Object value) {
		return switch (value) {
            case Integer i -> i.longValue();
            case Long l -> l;
            case Double d -> d.longValue();
            case BigDecimal bd -> bd.longValue();
            // Only plain integer text parses. Decimal strings yield null.
            case String s -> parseLongOrNull(s);
            case null -> null;
            default -> null;
        };
    }

    /**
     * Konvertuje objekt na long.
     */
    public static long toLong(Object value) {
        Long result = toLongOrNull(value);
        // A value that cannot be converted and a real zero both come back as 0.
        return result == null ? 0 : result;
    }

    /**
     * Konvertuje objekt na boolean. Prázdne reťazce a "false" sa považujú za false.
     */
    public static boolean toBoolean(Object value) {
		return switch (value) {
            case null -> false;
            case Boolean b -> b;
            // Any other text counts as true, including "0" and "no".
            case String s -> !s.isEmpty() && !s.equalsIgnoreCase("false");
            // Every other non-null object is true, including Integer 0.
            default -> true;
        };
    }

    /**
     * Konvertuje objekt na String.
     */
    public static String toStr(Object value) {
		return switch (value) {
            case null -> null;
            case String s -> s;
            // true maps to "A" and false maps to null, not to "false".
            case Boolean b -> b ? "A" : null;
            default -> value.toString();
        };
    }

    /**
     * Konvertuje objekt na BigDecimal s možnosťou definovania predvolenej hodnoty.
     */
    public static BigDecimal toBigDecimal(Object value, BigDecimal _default) {
		return switch (value) {
            case BigDecimal bd -> bd;
            case Integer i -> new BigDecimal(i);
            case Long l -> new BigDecimal(l);
            // Uses the exact binary value of the double, so 0.1 becomes
            // 0.1000000000000000055511151231257827... rather than 0.1.
            case Double d -> new BigDecimal(d);
            case String s -> parseBigDecimalSafe(s, _default);
            case null -> _default;
            default -> _default;
        };
    }

    /**
     * Konvertuje objekt na BigDecimal alebo vráti null.
     */
    public static BigDecimal toBigDecimal(Object value) {
        return toBigDecimal(value, null);
    }

    /**
     * Konvertuje objekt na LocalDate s možnosťou definovania predvolenej hodnoty.
     */
    public static LocalDate toLocalDate(Object obj, LocalDate _default) {
		return switch (obj) {
            case LocalDate d -> d;
            case LocalDateTime dt -> dt.toLocalDate();
            case Timestamp ts -> ts.toLocalDateTime().toLocalDate();
            case String str -> parseStringToDate(str, _default);
            case null -> _default;
            default -> _default;
        };
    }

    /**
     * Konvertuje objekt na LocalDate s predvolenou hodnotou null.
     */
    public static LocalDate toLocalDate(Object obj) {
        return toLocalDate(obj, null);
    }

    /**
     * Konvertuje objekt na LocalDateTime s možnosťou definovania predvolenej hodnoty.
     */
    public static LocalDateTime toLocalDateTime(Object obj, LocalDateTime _default) {
		return switch (obj) {
            case LocalDateTime dt -> dt;
            case LocalDate d -> d.atStartOfDay();
            case Timestamp ts -> ts.toLocalDateTime();
            case String str -> parseStringToTime(str, _default);
            case null -> _default;
            default -> _default;
        };
    }

    /**
     * Konvertuje objekt na LocalDateTime s predvolenou hodnotou null.
     */
    public static LocalDateTime toLocalDateTime(Object obj) {
        return toLocalDateTime(obj, null);
    }

    /**
     * Konvertuje časový reťazec vo formáte HH:MM na minúty od polnoci.
     */
    public static int toTimeMinutes(String _time) {
        // _time must not be null. "08:30" gives 8*60+30 = 510. Any other shape gives 0, and
        // non-digit parts count as 0 through toInt.
        if (_time.length() == 5 && _time.charAt(2) == ':') {
            int hours = Convert.toInt(_time.substring(0, 2));
            int minutes = Convert.toInt(_time.substring(3, 5));
            return hours * 60 + minutes;
        }
        return 0;
    }

    /**
     * Konvertuje minúty od polnoci na časový reťazec vo formáte HH:MM.
     */
    public static String toTimeMinutes(Integer _time) {
        if (_time == null) return "";
        // Hours do not wrap at 24, so 1500 gives "25:00".
        int hours = _time / 60;
        int minutes = _time % 60;
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Konvertuje objekt na java.sql.Date pre databázové operácie.
     */
    public static Date toSqlDate(Object obj) {
        LocalDate date = toLocalDate(obj);
        return date != null ? Date.valueOf(date) : null;
    }

    /**
     * Formátuje LocalDate do formátu dd.MM.yyyy.
     */
    public static String formatDDMMYYYY(LocalDate date) {
        return date != null ? date.format(FORMAT_DDMMYYYY) : "";
    }

    /**
     * Formátuje LocalDate do ISO formátu yyyy-MM-dd.
     */
    public static String formatDateISO(LocalDate date) {
        return date != null ? date.format(DateTimeFormatter.ISO_LOCAL_DATE) : "";
    }

    /**
     * Formátuje LocalDateTime do ISO formátu.
     */
    public static String formatTimeISO(LocalDateTime time) {
        return time != null ? time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : "";
    }

    /**
     * Formátuje LocalDate do SQL formátu s pridaním DATE kľúčového slova.
     */
    public static String formatDateSQL(LocalDate date) {
        // Builds an SQL date literal such as DATE 'yyyy-MM-dd'. A null date gives an empty string,
        // not NULL.
        return date != null ? "DATE '" + date.format(DateTimeFormatter.ISO_LOCAL_DATE) + "'" : "";
    }

    /**
     * Formátuje LocalDateTime do SQL TIMESTAMP formátu.
     */
    public static String formatTimeSQL(LocalDateTime time) {
        return time != null ? "TIMESTAMP '%s'".formatted(time.format(FORMAT_TIMESTAMP)) : "";
    }

    /**
     * Formátuje LocalDateTime do formátu dd.MM.yyyy HH:mm:ss.
     */
    public static String formatDMYHMS(LocalDateTime date) {
        return date != null ? date.format(FORMAT_DMYHMS) : "";
    }

    /**
     * Formátuje číselnú hodnotu podľa zadaného formátu.
     */
    public static String formatNumber(Number v, Format f) {
        if (v == null) return "";
        return switch (f) {
            case INT -> FORMAT_INT.format(v);
            case NUM1 -> FORMAT_NUM1.format(v);
            case NUM2 -> FORMAT_NUM2.format(v);
            case NUM3 -> FORMAT_NUM3.format(v);
            case NUM4 -> FORMAT_NUM4.format(v);
            case NUM5 -> FORMAT_NUM5.format(v);
            // STRING, NUM, DATE, DATETIME and BOOL all use the up-to-five-decimals format.
            default -> FORMAT_NUM.format(v);
        };
    }

    /**
     * Formátuje celé číslo s oddeľovačmi tisícok.
     */
    public static String formatInt(Number v) {
        return v == null ? "" : FORMAT_INT.format(v);
    }

    /**
     * Formátuje číslo s maximálne 5 desatinnými miestami.
     */
    public static String formatNum(Number v) {
        return v == null ? "" : FORMAT_NUM.format(v);
    }

    /**
     * Formátuje číslo s 1 desatinným miestom.
     */
    public static String formatNum1(Number v) {
        return v == null ? "" : FORMAT_NUM1.format(v);
    }

    /**
     * Formátuje číslo s 2 desatinnými miestami.
     */
    public static String formatNum2(Number v) {
        return v == null ? "" : FORMAT_NUM2.format(v);
    }

    /**
     * Formátuje číslo s 3 desatinnými miestami.
     */
    public static String formatNum3(Number v) {
        return v == null ? "" : FORMAT_NUM3.format(v);
    }

    /**
     * Formátuje číslo s 4 desatinnými miestami.
     */
    public static String formatNum4(Number v) {
        return v == null ? "" : FORMAT_NUM4.format(v);
    }

    /**
     * Formátuje číslo s 5 desatinnými miestami.
     */
    public static String formatNum5(Number v) {
        return v == null ? "" : FORMAT_NUM5.format(v);
    }

    /**
     * Formátuje dlhé číslo s doplneným nulami na zadanú šírku.
     */
    public static String formatLongZero(long id, int width) {
        // formatLongZero(42, 5) gives "00042". A number wider than width is printed in full, not
        // cut.
        return String.format("%0" + width + "d", id);
    }

    /**
     * Formátuje String v závislosti od požadovaného formátu.
     */
    public static String formatString(String v, Format f) {
        // With BOOL, a null or empty string becomes "false".
        if (f == Format.BOOL) return Convert.toBoolean(v) ? "true" : "false";
        return v == null ? "" : v;
    }

    /**
     * Konvertuje byte pole na hexadecimálny String reprezentáciu.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so (byte) 0xAB becomes
            // 171 and indexes stay within 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parsuje ResultSet na List objektov.
     */
    public static List<?> parseRowToList(ResultSet result) {
        // Reads only the row the cursor is on now. SQLException is rethrown unchecked.
        try {
            ResultSetMetaData meta = result.getMetaData();
            int colCount = meta.getColumnCount();
            var objects = new ArrayList<>(colCount);
            for (int i = 0; i < colCount; i++) {
                // JDBC column indexes start at 1, while the list index starts at 0.
                Object obj = columnToObject(result.getObject(i + 1));
                objects.add(obj);
            }
            return objects;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Konvertuje POJO objekt na Map pomocou reflexie.
     */
    public static Map<String, Object> parsePOJOToMap(Object obj) {
        var map = new DataBuffer();
        // getFields returns only public fields, inherited ones included. Non-public fields never
        // reach the map.
        var objFields = obj.getClass().getFields();
        for (var f : objFields) {
            try {
                map.put(f.getName(), f.get(obj));
            } catch (IllegalAccessException e) {
                // Field is not accessible, skip
            }
        }
        return map;
    }

    /**
     * Safely parse integer from string, returning default value on failure.
     */
    private static int parseIntSafe(String s, int _default) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return _default;
        }
    }

    /**
     * Parse integer from string, returning null on failure.
     */
    private static Integer parseIntOrNull(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse long from string, returning null on failure.
     */
    private static Long parseLongOrNull(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Safely parse BigDecimal from string, returning default value on failure.
     */
    private static BigDecimal parseBigDecimalSafe(String s, BigDecimal _default) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return _default;
        }
    }

    /**
     * Parse string to date in various formats.
     * Supports yyyy-MM-dd and dd.MM.yyyy formats.
     */
    private static LocalDate parseStringToDate(String str, LocalDate _default) {
        // Strings shorter than 10 characters cannot hold either supported pattern, and the charAt
        // checks below rely on this length.
        if (str.length() < 10) {
            return _default;
        }
        if (str.length() > 10) {
            // Only the first 10 characters are kept, so a trailing time part such as "THH:mm" is
            // ignored.
            str = str.substring(0, 10);
        }
        // Try yyyy-MM-dd format
        if (str.charAt(4) == '-' && str.charAt(7) == '-') {
            try {
                return LocalDate.parse(str);
            } catch (Exception e) {
                return _default;
            }
        }
        // Try dd.MM.yyyy format
        if (str.charAt(2) == '.' && str.charAt(5) == '.') {
            try {
                return LocalDate.parse(str, FORMAT_DDMMYYYY);
            } catch (Exception e) {
                return _default;
            }
        }
        return _default;
    }

    /**
     * Parse string to datetime.
     */
    private static LocalDateTime parseStringToTime(String str, LocalDateTime _default) {
        try {
            // Needs ISO form with 'T' between date and time. A space-separated value falls back to
            // _default.
            return LocalDateTime.parse(str);
        } catch (Exception e) {
            return _default;
        }
    }

    /**
     * Converts a database column object to a Java object.
     */
    public static Object columnToObject(Object value) {
        if (value == null) return null;

        return switch (value) {
            case String s -> s;
            case BigDecimal bd -> bd;
            // An Oracle TIMESTAMP that fails to convert yields null, not an exception.
            case TIMESTAMP oracleTimestamp -> {
                try {
                    yield oracleTimestamp.toLocalDateTime();
                } catch (SQLException e) {
                    yield null;
                }
            }
            case Timestamp ts -> {
                LocalDateTime dt = ts.toLocalDateTime();
                // All three parts are non-negative, so the sum is zero only at exact midnight.
                // Such values become LocalDate. Fractional seconds are not checked.
                if (dt.getHour() + dt.getMinute() + dt.getSecond() == 0) {
                    yield dt.toLocalDate();
                }
                yield dt;
            }
            // Numbers other than BigDecimal, and every other type, come back as strings.
            default -> value.toString();
        };
    }

    /**
     * Nastaví hodnotu poľa v objekte na základe typu poľa.
     */
    public static void setField(Object container, java.lang.reflect.Field field, Object value) {
        Class<?> fieldType = field.getType();
        String title = "Set field " + field.getName() + " in " + container.getClass().getName();
        // If the type is unsupported, fieldValue stays null and null is written into the field.
        Object fieldValue = null;
        if (fieldType == String.class) {
            fieldValue = Convert.toStr(value);
        } else if (fieldType == Integer.class || fieldType == int.class) {
            fieldValue = Convert.toIntOrNull(value);
        } else if (fieldType == Long.class || fieldType == long.class) {
            fieldValue = Convert.toLongOrNull(value);
        } else if (fieldType == Boolean.class || fieldType == boolean.class) {
            fieldValue = Convert.toBoolean(value);
        } else if (fieldType == LocalDate.class) {
            fieldValue = Convert.toLocalDate(value);
        } else if (fieldType == LocalDateTime.class) {
            fieldValue = Convert.toLocalDateTime(value);
        } else if (fieldType == BigDecimal.class) {
            fieldValue = Convert.toBigDecimal(value);
        } else if (fieldType == Map.class) {
            // The map is stored as given, without conversion or copying.
            fieldValue = value; // Keep raw map value
        } else {
            logger.warn(title + ", unsupported class " + fieldType.getName());
        }
        try {
            field.set(container, fieldValue);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            logger.error(title, e);
        }
    }

    /**
     * Nastaví hodnotu poľa v objekte podľa názvu poľa.
     */
    public static void setField(Object container, String fieldName, Object value) {
        try {
            java.lang.reflect.Field field = container.getClass().getField(fieldName);
            setField(container, field, value);
        } catch (NoSuchFieldException e) {
            // A missing public field is logged and skipped. It is not thrown.
            logger.warn("parseMapToPOJO, field [%s] not found, value is ignored [%s]".formatted(fieldName, value), e);
        }
    }

    /**
     * Universálna metóda pre formátovanie hodnoty na základe Format enum.
     */
    public static String format(Object value, Format format) {
        if (value == null) {
            // Null gives null for every format except BOOL, unlike the format helpers, which
            // return "".
            return format == Format.BOOL ? "false" : null;
        }

        return switch (value) {
            case String s -> formatString(s, format);
            case BigDecimal bd -> formatNumber(bd, format);
            case LocalDateTime dt -> formatDMYHMS(dt);
            case LocalDate d -> formatDDMMYYYY(d);
            // Integer, Long and Double skip number formatting and print through toString, with no
            // grouping.
            default -> value.toString();
        };
    }

    /**
     * Získa všetky stĺpce začínajúce na "x_" z resultsetoch a vráti ich v mape.
     */
    public static DataBuffer parseXColumns(ResultSet row) {
        DataBuffer data = new DataBuffer();
        try {
            ResultSetMetaData meta = row.getMetaData();
            int columnCount = meta.getColumnCount();

            for (int i = 1; i <= columnCount; i++) {
                // Matching is case-insensitive. "X_ABC" is stored under the key "abc".
                String columnName = meta.getColumnName(i).toLowerCase();
                Object value = row.getObject(i);

                // Kontrola, či je stĺpec X-stĺpec (x_...)
                if (columnName.startsWith("x_") && value != null) {
                    String key = columnName.substring(2); // Odstráni "x_"
                    Object convertedValue = Convert.columnToObject(value);
                    data.put(key, convertedValue);
                }
            }
        } catch (SQLException e) {
            // On error the columns collected so far are still returned.
            logger.error("Chyba pri parsovaní riadka ResultSet (hľadanie X-stĺpcov)", e);
        }
        return data;
    }

    /**
     * Parsuje timestamp z resultsetu
     */
    public static LocalDateTime parseTimestamp(ResultSet row) {
        try {
            // xud takes priority. xid is used only when xud is null. A missing column raises
            // SQLException, which gives null.
            Timestamp xud = row.getTimestamp("xud");
            if (xud != null) return xud.toLocalDateTime();
            Timestamp xid = row.getTimestamp("xid");
            if (xid == null) return null;
            return xid.toLocalDateTime();
        } catch (SQLException e) {
            return null;
        }
    }
}
