package businessLogic.ppg;

import java.math.BigDecimal;

import tangram.Log;
import tangram.SQLconn;

/**
 * Sluzby objednavok
 */
public class OrderService {

    
    /**
     * Nacitaj stav zasoby v zadanom sklade 
     * @param sql pripojene databaze
     * @param kod kod tovaru
     * @param sklad id skladu
     * @return stav zasoby, minimum 0
     */
    public static BigDecimal stock(SQLconn sql, String kod, String sklad) {
        // nvl turns a missing stock row into 0, and greatest clamps a negative sum to 0. So the
        // result is never null or below zero.
        String select = "SELECT greatest(nvl(sum(Disp),0),0) FROM SKDISP WHERE Kod='%s' and Sklad='%s'".formatted(sqlText(kod), sqlText(sklad));
        Log.debug("STOCK loading: "+select);
        return sql.queryValueBigDecimal(select);
    }

    
    /**
     * Zdvoji apostrofy v hodnote vkladanej do SQL retazca
     */
    static String sqlText(String value) {
        // Doubling apostrophes keeps the value inside the quoted SQL literal, e.g. O'Neil becomes
        // O''Neil.
        return value == null ? null : value.replace("'", "''");
    }
    
    
}
