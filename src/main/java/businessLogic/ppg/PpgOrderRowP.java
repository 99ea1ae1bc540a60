/*
 * Models a product line of an order. loadJson takes the code and quantity from the request and
 * reads the unit, pack size, unit weight, name and delivery codes from TOVARY. loadDB restores the
 * same fields plus the stored price from a saved line. loadPrice prices the row through
 * SkPrice.find and rebuilds total, so it needs item_id and quantity set by loadJson first.
 * loadStock reads stock for a warehouse, and saveDB writes the line with savePrice.
 */
package businessLogic.ppg;

import businessLogic.Delivery;
import businessLogic.SkPrice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.math.BigDecimal;

import tangram.DataBuffer;
import tangram.Num;
import tangram.SQLconn;
import tangram.SQLtable;

public class PpgOrderRowP extends PpgOrderRowBase
{
    /**
     * Pack coefficient, exposed in the JSON as "package".
     */
    @JsonProperty("package")
    public BigDecimal jkoef;

    @JsonProperty("package_unit")
    public String jmj;

    public BigDecimal quantity;
    public BigDecimal stock;

    /**
     * Unwrapped so price fields sit directly on the row JSON; it stays null until loadPrice or
     * loadDB sets it.
     */
    @JsonUnwrapped
    public SkPrice price;

    public void loadJson(SQLconn sql, DataBuffer row)
    {
        super.loadJsonBase(row);
        this.quantity = row.getBigDecimalOrNull("quantity");

        // quotes are doubled so the item code stays inside the SQL string literal
        DataBuffer tov = sql.querySingle("SELECT Jmj, Jkoef, Jhm, Nazov, Spedicia FROM TOVARY WHERE Xx='%s'".formatted(item_id == null ? null : item_id.replace("'", "''")));
        this.jkoef = tov.getBigDecimalOrNull("jkoef");
        this.jmj = tov.getStringOrNull("jmj");
        this.name = tov.getStringOrNull("nazov");
        // Weight is quantity × Jhm at 3 decimals, e.g. 4 × 0.25 = 1.000.
        this.weight = Num.mul(this.quantity, tov.getBigDecimal("jhm"), 3);

        // Available delivery options are derived from the product's Spedicia value.
        this.delivery_options = Delivery.calcProductOptions(tov.getString("spedicia"));
    }

    @Override
    public void loadDB(DataBuffer row)
    {
        super.loadDB(row);
        this.type = "P";
        this.jkoef = row.getBigDecimalOrNull("jkoef");
        this.jmj = row.getStringOrNull("jmj");
        this.quantity = row.getBigDecimalOrNull("mn");
        this.price = new SkPrice();
        this.price.loadFromOBP(row);
        this.total = new OrderTotal(price, quantity);
        // Uses the same weight formula as loadJson, applied to the stored quantity.
        this.weight = Num.mul(this.quantity, row.getBigDecimal("jhm"), 3);

        this.delivery_options = Delivery.calcProductOptions(row.getString("spedicia"));
    }

    /**
     * Writes the code, quantity and name; savePrice skips the price columns when price is still
     * null.
     */
    @Override
    public int saveDB(SQLtable obpr, String xh, String sklad, String mena, int xn)
    {
        obpr.clear();
        obpr.createXX();
        obpr.set("xh", xh);
        obpr.set("xn", xn++);
        obpr.set("blok", null);
        obpr.set("kp", type);
        obpr.set("kod", item_id);
        obpr.set("popis", comment);
        obpr.set("mn", this.quantity);
        obpr.set("sklad", sklad);
        obpr.set("mena", mena);
        savePrice(obpr, price, this.quantity);
        obpr.set("znazov", name);
        obpr.insert();
        return xn;
    }

    public void loadStock(SQLconn sql, String sklad)
    {
        // Stock is read for the warehouse passed in, normally the header's sklad.
        this.stock = OrderService.stock(sql, this.item_id, sklad);
    }

    @Override
    public void loadPrice(SQLconn sql, SkPrice.SkPricePrm skPricePrm)
    {
        // Writes into the shared parameter object, so it can be reused for each row but still
        // holds the last row's code afterwards.
        skPricePrm.pKod = this.item_id;
        this.price = new SkPrice();
        this.price.find(sql, skPricePrm);
        this.total = new OrderTotal(price, quantity);
    }

}
