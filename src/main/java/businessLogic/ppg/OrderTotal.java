/*
 * Accumulates four money amounts for an order or a single row, filled from SkPrice's cena_bdph,
 * cena_sdph, zlav_bdph and zlav_sdph. A row builds one from its unit price times quantity, and
 * PpgOrder sums the row totals into the header with add. Every field starts at ZERO, so adding
 * into a fresh instance gives the plain sum.
 */
package businessLogic.ppg;

import businessLogic.SkPrice;

import java.math.BigDecimal;

import tangram.Num;

public class OrderTotal {
    public BigDecimal totalb_bv = BigDecimal.ZERO;
    public BigDecimal totalb_iv = BigDecimal.ZERO;
    public BigDecimal totald_bv = BigDecimal.ZERO;
    public BigDecimal totald_iv = BigDecimal.ZERO;
    
    
    
    
    public OrderTotal() {
    }
    
    
    /**
     * Stores the four given references as they are, with no rounding.
     */
    public OrderTotal(BigDecimal totalBdph, BigDecimal totalSdph, BigDecimal zlavBdph, BigDecimal zlavSdph) {
        this.totalb_bv = totalBdph;
        this.totalb_iv = totalSdph;
        this.totald_bv = zlavBdph;
        this.totald_iv = zlavSdph;
    }


    /**
     * A null price leaves all four amounts at zero; otherwise each is the unit amount times
     * quantity at scale 2, for example 1.235 times 2 gives 2.47.
     */
    public OrderTotal(SkPrice p, BigDecimal quantity) {
        this();
        if (p == null) return;
        totalb_bv = Num.mul(p.cena_bdph, quantity,2);
        totalb_iv = Num.mul(p.cena_sdph, quantity,2);
        totald_bv = Num.mul(p.zlav_bdph, quantity,2);
        totald_iv = Num.mul(p.zlav_sdph, quantity,2);
                
    }
    
    
    
    /**
     * Unlike the constructor, this overwrites the amounts and has no null guard, so p must not be
     * null.
     */
    public void set(SkPrice p, BigDecimal quantity) {
        totalb_bv = Num.mul(p.cena_bdph, quantity,2);
        totalb_iv = Num.mul(p.cena_sdph, quantity,2);
        totald_bv = Num.mul(p.zlav_bdph, quantity,2);
        totald_iv = Num.mul(p.zlav_sdph, quantity,2);
    }
        
    
    
    /**
     * Copies the four references; BigDecimal is immutable, so later changes on either object
     * replace references and never alter values the two share.
     */
    public void set(OrderTotal sum) {
        this.totalb_bv = sum.totalb_bv;
        this.totalb_iv = sum.totalb_iv;
        this.totald_bv = sum.totald_bv;
        this.totald_iv = sum.totald_iv;
    }
    
    
    public void add(BigDecimal totalBdph, BigDecimal totalSdph, BigDecimal zlavBdph, BigDecimal zlavSdph) {
        totalb_bv = Num.add(totalb_bv, totalBdph);
        totalb_iv = Num.add(totalb_iv, totalSdph);
        totald_bv = Num.add(totald_bv, zlavBdph);
        totald_iv = Num.add(totald_iv, zlavSdph);
    }
    
    
    /**
     * A null argument leaves this total unchanged.
     */
    public void add(OrderTotal sum) {
        if (sum != null) {
            totalb_bv = Num.add(totalb_bv, sum.totalb_bv);
            totalb_iv = Num.add(totalb_iv, sum.totalb_iv);
            totald_bv = Num.add(totald_bv, sum.totald_bv);
            totald_iv = Num.add(totald_iv, sum.totald_iv);
        }
    }

    
    
    
}
