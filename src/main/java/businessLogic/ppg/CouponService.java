/*
 * Validates a coupon code for a customer and records its use. checkCoupon loads the coupon and
 * then runs its checks in a fixed order: existence, start date, end date, customer filter, then
 * prior use. It returns at the first failure with a Result carrying the ERROR name and a message.
 * markCoupon inserts the TOVPROMOU usage row that the prior-use checks count, and both methods
 * work on an SQLconn supplied by the caller.
 */
package businessLogic.ppg;

import java.time.LocalDate;

import tangram.CfgApp;
import tangram.DATE;
import tangram.DataBuffer;
import tangram.Log;
import tangram.SQLconn;
import tangram.Str;

public class CouponService {
    
    /**
     * result is true only on success, where errId and errText are empty strings; on failure the
     * coupon is still returned, filled as far as loading got.
     */
    public static record Result (Coupon coupon, boolean result, String errId, String errText) {}

    public static enum ERROR {NOTFOUND, DATEBEFORE, DATEAFTER, CUSTOMER, USEDUNIQUE, USEDCUSTOMER}

    
    
    public static Result checkCoupon(SQLconn sql, String couponID, String customerID) {
        Coupon p = new Coupon();
        p.xx = couponID;
        
        // The code is passed through OrderService.sqlText, which doubles apostrophes, before it
        // goes into the quoted literal.
        DataBuffer data = sql.querySingle("SELECT * FROM TOVPROMOH WHERE Xx='%s'".formatted(OrderService.sqlText(p.xx)));
        
        
        // For NOTFOUND only xx is set on the returned coupon, so its message can use nothing but
        // the code.
        if (data.isEmpty()) return errorResult(ERROR.NOTFOUND, p, customerID);
        
        p.nazov      = data.getString("nazov");
        p.datum_od   = data.getDate("datum_od");
        p.datum_do   = data.getDate("datum_do");
        p.poznamka   = data.getString("poznamka");
        p.pouzitie   = data.getString("pouzitie");
        p.flttovar   = data.getString("flttovar");
        p.fltfirma   = data.getString("fltfirma");
        p.typ        = data.getString("typ");
        p.zlava      = data.getBigDecimal("zlava");
        // calcType has to follow the load of pouzitie because the usage checks further down read
        // usage.
        p.calcType();

        
        
        LocalDate dnes = LocalDate.now();
        
        // Both date checks compare against today's local date and fail with DATEBEFORE or
        // DATEAFTER respectively.
        if (DATE.dateGT(p.datum_od, dnes)) return errorResult(ERROR.DATEBEFORE, p, customerID);
        if (DATE.dateLT(p.datum_do, dnes)) return errorResult(ERROR.DATEAFTER, p, customerID);
        
        
        if (Str.isNonEmpty(p.fltfirma)) {
            try {
                // fltfirma is a stored SQL condition placed as-is into the WHERE clause against
                // FIRMY aliased F; a count of zero means this customer doesn't satisfy it.
                String q = "SELECT count(*) FROM FIRMY F WHERE F.Xx='%s' and (%s)".formatted(OrderService.sqlText(customerID), p.fltfirma);
                int uspesne = sql.queryValueInt(q);
                if (uspesne == 0) return errorResult(ERROR.CUSTOMER, p, customerID);
            }
            catch (Exception e) {
                Log.error("SQL chyba pri kontrole kodu zakaznika "+e);
                return errorResult(ERROR.CUSTOMER, p, customerID);
            }
        }
        
        
        // A GLOBAL coupon fails once any usage row exists for the code, a CUSTOMER coupon fails
        // only if this customer has one, and a FREE coupon skips both checks.
        if (p.usage == Coupon.Usage.GLOBAL) {
            int count = sql.queryValueInt("SELECT count(*) FROM TOVPROMOU WHERE Xh='%s'".formatted(OrderService.sqlText(couponID)));
            if (count > 0) return errorResult(ERROR.USEDUNIQUE, p, customerID);
            
        }
        if (p.usage == Coupon.Usage.CUSTOMER) {
            int count = sql.queryValueInt("SELECT count(*) FROM TOVPROMOU WHERE Xh='%s' and Firma='%s'".formatted(OrderService.sqlText(couponID), OrderService.sqlText(customerID)));
            if (count > 0) return errorResult(ERROR.USEDCUSTOMER, p, customerID);
        }
        
        return new Result(p, true, "","");
    }

    
    
    
    
    
    /**
     * Inserts one usage row with a new key from sql.createXX, linking the coupon code in Xh to the
     * customer in Firma; it does no validity check itself.
     */
    public static void markCoupon(SQLconn sql, String couponID, String customerID) {
        String cmd = "INSERT INTO TOVPROMOU (Xx, Xh, Firma) VALUES (:xx,:xh,:firma)";
        DataBuffer data = new DataBuffer();
        data.put("xx", sql.createXX());
        data.put("xh", couponID);
        data.put("firma", customerID);
        
        sql.execute(cmd, data);
    }


    
    
    
    
    private static Result errorResult(ERROR errId, Coupon p, String customerID) {
        return new Result(p, false, errId.name(), createErrorDescription(errId, p, customerID) );
    }

    /**
     * Chooses one message set when CfgApp.isCountryCZ() is true and the other otherwise; each
     * switch expression must cover every ERROR constant, so a new constant needs a case in both.
     */
    private static String createErrorDescription(ERROR err, Coupon p, String customerID) {
        String result = "";
        if (CfgApp.isCountryCZ()) {
            result = switch (err) {
                case NOTFOUND -> "Neznámý kód kupónu %s".formatted(p.xx);
                case DATEBEFORE -> "Kupón je platný až od "+DATE.toText(p.datum_od);
                case DATEAFTER -> "Platnost kupónu skončila "+DATE.toText(p.datum_do);
                case CUSTOMER -> "Kupón neplatí pro zákazníka "+ customerID;
                case USEDUNIQUE -> "Kupón již byl jednou použit";
                case USEDCUSTOMER -> "Kupón již byl použit pro zákazníka "+ customerID;
            };
            
        }
        else {
            result = switch (err) {
                case NOTFOUND -> "Neznámy kód kupónu %s".formatted(p.xx);
                case DATEBEFORE -> "Kupón je platný až od "+DATE.toText(p.datum_od);
                case DATEAFTER -> "Platnosť kupónu skončila "+DATE.toText(p.datum_do);
                case CUSTOMER -> "Kupón neplatí pre zákazníka "+ customerID;
                case USEDUNIQUE -> "Kupón už bol raz použitý";
                case USEDCUSTOMER -> "Kupón už bol použitý pre zákazníka "+ customerID;
            };
            
        }
        return result;
    }
        
    
    
     
}
