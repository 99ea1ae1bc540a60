/*
 * Models a coupon (discount) line of an order. loadJson validates the code through CouponService
 * and copies the coupon's name, product filter, type and discount; loadDB rebuilds the row from a
 * stored line. saveDB writes a line whose code is built from the VAT rate and whose amounts come
 * from total and sadzbaDph, which this class does not compute itself. A failed coupon check goes
 * into errId/errText and the comment, not an exception.
 */
package businessLogic.ppg;

import businessLogic.SkPrice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import tangram.DataBuffer;
import tangram.Log;
import tangram.Num;
import tangram.SQLconn;
import tangram.SQLtable;
import tangram.Str;

public class PpgOrderRowC extends PpgOrderRowBase
{
    /**
     * Exposed as "vat" and zero by default; it also forms the saved code, e.g. 20 gives "EZLAVA20"
     * and 5 gives "EZLAVA05".
     */
    @JsonProperty("vat")
    public BigDecimal sadzbaDph = BigDecimal.ZERO;

    @JsonIgnore
    public String errId;

    @JsonIgnore
    public String errText;

    @JsonIgnore
    public String fltTovar;

    @JsonIgnore
    public String typ;

    @JsonIgnore
    public BigDecimal zlava;

    /**
     * Relies on checkCoupon returning a coupon object even when the check fails, because
     * coupon.toString() and the field copies run before errId is examined.
     */
    public void loadJson(SQLconn sql, DataBuffer row, String customer_id)
    {
        super.loadJsonBase(row);

        var result = CouponService.checkCoupon(sql, item_id, customer_id);
        Coupon coupon = result.coupon();
        Log.debug(coupon.toString());

        this.errId = result.errId();
        this.errText = result.errText();
        this.name = coupon.nazov;
        this.fltTovar = coupon.flttovar;
        this.typ = coupon.typ;
        this.zlava = coupon.zlava;

        if (Str.isNonEmpty(errId))
        {
            // Replaces any request comment, so the error text is what saveDB stores in popis.
            this.comment = errId + " " + errText;
            Log.error(comment);
        }
    }

    @Override
    public void loadDB(DataBuffer row)
    {
        super.loadDB(row);
        this.type = "C";
        SkPrice price = new SkPrice();
        price.loadFromOBP(row);
        // Rebuilds total from the stored price columns and the quantity in mn.
        this.total = new OrderTotal(price, row.getBigDecimalOrNull("mn"));
    }

    @Override
    public int saveDB(SQLtable obpr, String xh, String sklad, String mena, int xn)
    {
        obpr.clear();
        obpr.createXX();
        obpr.set("xh", xh);
        obpr.set("xn", xn++);
        obpr.set("blok", null);
        obpr.set("kp", type);
        obpr.set("kod", "EZLAVA%02.0f".formatted(Num.safe(sadzbaDph)));
        obpr.set("popis", comment);
        obpr.set("sklad", sklad);
        obpr.set("mena", mena);

        // The unit columns hold the negated totals and the sum columns the totals themselves, with
        // mn -1, so unit × quantity matches the sum; e.g. totalb_iv -12.00 gives a unit price of
        // 12.00 and a sum of -12.00.
        BigDecimal cenaBdph = Num.negate(total.totalb_bv);
        BigDecimal cenaSdph = Num.negate(total.totalb_iv);

        obpr.set("znazov", item_id + " " + name);
        obpr.set("sadzba_dph", Num.safe(sadzbaDph));
        obpr.set("zavazna", "A");

        // A null or zero gross total writes a placeholder line instead: quantity 1, list price
        // 0.01 with a 100 % discount of type "B", and all net prices and sums zero.
        if (Num.isNullOrZero(cenaSdph))
        {
            BigDecimal cenaCent = new BigDecimal("0.01");
            obpr.set("mn", 1);
            obpr.set("zl_typ", "B");
            obpr.set("zl_t", 100);
            obpr.set("zlava", 100);
            obpr.set("cm_cenn", cenaCent);
            obpr.set("cm_jedn", cenaCent);
            obpr.set("cm_bdph", BigDecimal.ZERO);
            obpr.set("cm_sdph", BigDecimal.ZERO);
            obpr.set("cm_suma", BigDecimal.ZERO);
            obpr.set("cd_cenn", cenaCent);
            obpr.set("cd_jedn", cenaCent);
            obpr.set("cd_cena", BigDecimal.ZERO);
            obpr.set("cd_suma", BigDecimal.ZERO);
        }
        else
        {
            obpr.set("mn", -1);
            obpr.set("zl_typ", "A");
            obpr.set("zlava", null);
            obpr.set("cm_cenn", cenaBdph);
            obpr.set("cm_jedn", cenaBdph);
            obpr.set("cm_bdph", cenaBdph);
            obpr.set("cm_sdph", cenaSdph);
            obpr.set("cm_suma", total.totalb_bv);
            obpr.set("cd_cenn", cenaSdph);
            obpr.set("cd_jedn", cenaSdph);
            obpr.set("cd_cena", cenaSdph);
            obpr.set("cd_suma", total.totalb_iv);
        }

        obpr.insert();
        // xn was incremented when stored, so this is the number for the next row.
        return xn;
    }
}
