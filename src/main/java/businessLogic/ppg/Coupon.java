/*
 * Holds one coupon record as CouponService.checkCoupon fills it from a database row, plus a usage
 * category derived from the pouzitie code; calcType must run after pouzitie is set.
 */
package businessLogic.ppg;

import java.math.BigDecimal;
import java.time.LocalDate;

public class Coupon {
    public String xx; 
    public String nazov; 
    public LocalDate datum_od;
    public LocalDate datum_do; 
    public String poznamka; 
    public String pouzitie;
    public String flttovar; 
    public String fltfirma; 
    public String typ; 
    public BigDecimal zlava;

    public static enum Usage {FREE, CUSTOMER, GLOBAL}
        
    public Usage usage;

    
    /**
     * Maps "A" to FREE, "B" to CUSTOMER and "C" to GLOBAL, and any other code falls back to FREE;
     * a null pouzitie makes the string switch throw NullPointerException.
     */
    public void calcType() {
        Usage u;
        switch (pouzitie) {
            case "A": u = Usage.FREE; break;
            case "B": u = Usage.CUSTOMER; break;
            case "C": u = Usage.GLOBAL; break;
            default: u = Usage.FREE; break;
        }
        this.usage = u;
    }
        

    @Override
    public String toString() {
        return "Coupon{" + "xx='" + xx + "', nazov='" + nazov + "', datum_od=" + datum_od + ", datum_do=" + datum_do + ", pouzitie='" + pouzitie + "', flttovar='" + flttovar + "', fltfirma='" + fltfirma + "', typ='" + typ + "', zlava=" + zlava + '}';
    }
    
    
}
