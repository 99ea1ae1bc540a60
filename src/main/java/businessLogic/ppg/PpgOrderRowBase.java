/*
 * Holds the fields and helpers shared by product and coupon order rows. Subclasses call
 * loadJsonBase and loadDB for the common fields and override saveDB and loadPrice, whose base
 * versions do nothing. savePrice and zeroPrice fill price columns on an OBPR record the caller has
 * already cleared and is about to insert. weight and delivery_options are left out of the JSON
 * when null, and total is unwrapped into the row JSON.
 */
package businessLogic.ppg;

import businessLogic.Delivery;
import businessLogic.SkPrice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tangram.DataBuffer;
import tangram.Num;
import tangram.SQLconn;
import tangram.SQLtable;

public class PpgOrderRowBase
{
    public int rownum;
    public String type;
    public String item_id;
    public String comment;
    public String name;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BigDecimal weight;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Delivery.DeliveryOptionRow> delivery_options;

    @JsonUnwrapped
    public OrderTotal total = new OrderTotal();

    /**
     * item_id is uppercased before any lookup made from it, so later code sees the code in upper
     * case only.
     */
    protected void loadJsonBase(DataBuffer row)
    {
        type = row.getString("type");
        item_id = row.getString("item_id").toUpperCase();
        comment = row.getStringOrNull("comment");
    }

    /**
     * Maps stored row columns to fields: xn to rownum, kod to item_id, popis to comment.
     */
    public void loadDB(DataBuffer row)
    {
        rownum = row.getInt("xn");
        item_id = row.getStringOrNull("kod");
        comment = row.getString("popis");
        name = row.getString("name");
    }

    /**
     * Writes nothing and returns xn unchanged, so row numbering continues unaffected; the
     * subclasses return xn + 1 after their insert.
     */
    public int saveDB(SQLtable obpr, String xh, String sklad, String mena, int xn)
    {
        return xn;
    }

    /**
     * A null price writes nothing, leaving the columns as cleared. List prices go to the cenn/jedn
     * columns and discounted prices to the unit columns, with cm_ holding net and cd_ gross
     * values; sums are discounted unit × quantity at 2 decimals, e.g. 12.50 × 3 = 37.50.
     */
    protected void savePrice(SQLtable obpr, SkPrice price, BigDecimal quantity)
    {
        if (price != null)
        {
            obpr.set("zavazna", "A");
            obpr.set("zl_typ", price.zl_typ);
            obpr.set("zlava", price.zlava);
            obpr.set("sadzba_dph", price.sadzba_dph);
            obpr.set("cm_cenn", price.cena_bdph);
            obpr.set("cm_jedn", price.cena_bdph);
            obpr.set("cm_bdph", price.zlav_bdph);
            obpr.set("cm_sdph", price.zlav_sdph);
            obpr.set("cm_suma", Num.mul(price.zlav_bdph, quantity, 2));
            obpr.set("cd_cenn", price.cena_sdph);
            obpr.set("cd_jedn", price.cena_sdph);
            obpr.set("cd_cena", price.zlav_sdph);
            obpr.set("cd_suma", Num.mul(price.zlav_sdph, quantity, 2));
        }
    }

    /**
     * Marks the line as binding with discount type "A" but sets no price columns.
     */
    protected void zeroPrice(SQLtable obpr)
    {
        obpr.set("zavazna", "A");
        obpr.set("zl_typ", "A");
    }

    public void loadPrice(SQLconn sql, SkPrice.SkPricePrm skPricePrm)
    {

    }

    /**
     * Collects the ids of available delivery options only; it returns an empty set when
     * delivery_options is null, and duplicate ids collapse.
     */
    public Set<String> deliveryCodes()
    {
        HashSet<String> deliveryCodes = new HashSet<>();

        if (delivery_options != null)
        {
            for (Delivery.DeliveryOptionRow item : delivery_options)
            {
                if (item.available)
                    deliveryCodes.add(item.id);
            }
        }

        return deliveryCodes;
    }
}
