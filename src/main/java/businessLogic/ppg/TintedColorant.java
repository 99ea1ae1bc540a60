/*
 * Holds one colorant of a tinted row: its id and shot count, plus a liter amount derived in the
 * constructor, a SKU, a comment and a price. Rows from JSON get their SKU and comment from
 * calcSkuComment, while stored rows get the SKU through setSku. loadPrice looks the price up by
 * SKU, so the SKU must be set first.
 */
package businessLogic.ppg;

import businessLogic.SkPrice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import tangram.Log;
import tangram.Num;
import tangram.SQLconn;

// Colorant = color_id + quantity (shots)
public class TintedColorant {
	@JsonProperty("color_id")
	private final String colorId; // CISELNIK co je pouzite
	@JsonProperty("item_id")
	private String sku; // IB SKU code
	@JsonProperty("quantity")
	private final BigDecimal quantity; // # shots

	// calculated items
	private BigDecimal qtyLiter; // conversion
	private SkPrice price;
	private String comment; // Color + Shots

	@JsonIgnore public String getColorId() { return colorId; }
	@JsonIgnore public String getSku() { return sku; }
	@JsonIgnore public BigDecimal getQtyLiter() { return qtyLiter; }
	@JsonIgnore public SkPrice getPrice() { return price; }
	@JsonIgnore public String getComment() { return comment; }

	public void setSku(String sku) { this.sku = sku; }

	public TintedColorant(String colorId, BigDecimal quantity) {
		this.colorId = colorId;
		this.quantity = quantity;
		// Liters are shots times 0.000154; a null or zero result falls back to 0.001, so after
		// construction qtyLiter is never null or zero.
		qtyLiter = Num.mul(quantity, new BigDecimal("0.000154"), 3); // may be zero for very small amount
		if (Num.isNullOrZero(qtyLiter)) qtyLiter = new BigDecimal("0.001");
	}

	// load from DB
	public void calcSkuComment(SQLconn sql) {
		String colorIdSql = colorId == null ? null : colorId.replace("'", "''");
		sku = sql.queryValueStr("SELECT Sku FROM X_COLORCODE WHERE Colorant='%s'".formatted(colorIdSql));
		// Yields text such as "Color=X1 Shots=12.000", which is saved as the R record's popis.
		comment = "Color=%s Shots=%.3f".formatted(colorId, quantity);
	}

	public void loadPrice(SQLconn sql, SkPrice.SkPricePrm prm) {
		price = new SkPrice();
		prm.pKod = sku;
		price.find(sql, prm);
		Log.debug("COLORMIX colorant %s/%s price=%s shots=%s lit=%s".formatted(colorId, sku, price.toString(), quantity, qtyLiter));
	}

}
