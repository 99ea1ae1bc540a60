/*
 * Models a tinted order row of type "T": a base article plus a list of colorants, read either from
 * incoming JSON or from stored OBP/OBPR rows, priced, and written back as one H record and several
 * R records. loadJson fills item, shade, weight and colorants, after which loadPrice must run
 * before saveDB, because saveDB reads basePrice and each colorant's price. loadDB reverses saveDB:
 * it consumes the header row and the R rows that follow it, and returns the index of the first row
 * it did not use. The price of the set is the base price plus each colorant's per-liter price
 * times its liters.
 */
package businessLogic.ppg;

import businessLogic.Delivery;
import businessLogic.SkPrice;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import tangram.Convert;
import tangram.DataBuffer;
import tangram.Log;
import tangram.Num;
import tangram.SQLconn;
import tangram.SQLtable;
import tangram.Str;

public class PpgOrderRowT extends PpgOrderRowBase {
	@JsonProperty("package")
	public BigDecimal jkoef;
	@JsonProperty("package_unit")
	public String jmj;
	public BigDecimal quantity;
	public BigDecimal stock;
	@JsonUnwrapped
	public SkPrice price;
	public String shade;
	public ArrayList<TintedColorant> colorants = new ArrayList<>();
	@JsonIgnore
	public SkPrice basePrice;

	public PpgOrderRowT() {
		super();
		type = "T";
	}

	public void loadJson(SQLconn sql, DataBuffer row) {
		super.loadJsonBase(row);
		quantity = row.getBigDecimalOrNull("quantity");
		shade = row.getStringOrNull("shade");

		// Gets the base article's unit, coefficient, unit weight, name and shipping code from
		// TOVARY, with quotes in item_id doubled first.
		DataBuffer tov = sql.querySingle("SELECT Jmj, Jkoef, Jhm, Nazov, Spedicia FROM TOVARY WHERE Xx='%s'".formatted(sqlEscape(item_id)));
		jkoef = tov.getBigDecimalOrNull("jkoef");
		jmj = tov.getStringOrNull("jmj");
		// The shade goes inside braces so that loadDB can cut it back out, e.g. shade A12 and name
		// Paint give "COLORMIX {A12} Paint".
		name = "COLORMIX {%s} ".formatted(shade) + tov.getString("nazov"); // TODO pouzivat ciselnik PPG
		weight = Num.mul(quantity, tov.getBigDecimal("jhm"), 3);
		delivery_options = Delivery.calcProductOptions(tov.getString("spedicia"));

		parseColorants(sql, row.getArray("colorants"));
	}

	// returns index of next row
	public int loadDB(ArrayList<DataBuffer> ar, int index, SQLconn sql, String xh) {
		// index points at the H row; the post-increment leaves it at the row after.
		DataBuffer row = ar.get(index++);
		super.loadDB(row);

		quantity = row.getBigDecimalOrNull("mn");

		// PPG: shade inside {}
		int begOfShade = name.indexOf('{'); // name contains {shade}
		int endOfShade = name.indexOf('}');
		// The shade is taken only when both braces exist and the opening one comes first;
		// otherwise shade is left unchanged.
		if (begOfShade >= 0 && endOfShade >= 0 && begOfShade < endOfShade)
			shade = name.substring(begOfShade + 1, endOfShade);

		price = new SkPrice();
		price.loadFromOBP(row); // najprv z OBP, suma = cm_suma
		// The first total uses the OBP prices; the block further down replaces it if OBP had no
		// discounted gross price.
		total.set(price, quantity); // zatial suma z OBP

		// With the H row last in the list there are no colorant rows to read.
		if (index >= ar.size()) return index;

		// R = main tovar
		row = ar.get(index);
		// If the next row is not an R row, index still points at it, so the caller processes it as
		// a new row.
		if (!"R".equals(row.getString("blok")))
			return index; // not for us = next row
		// The first R row is the base article, and its kod replaces item_id.
		item_id = row.getString("kod"); // toto sa pouziva pre Xp Sku

		int xnFirst = row.getInt("xn"); // prvy k hlavicke
		int xnLast = xnFirst;

		// read next colorants
		index++;
		// Consumes consecutive R rows as colorants until the first non-R row, e.g. H at 0, base at
		// 1 and colorants at 2 and 3 return 4.
		while (index < ar.size()) {
			row = ar.get(index);
			if (!"R".equals(row.getString("blok"))) break;
			String popis = row.getString("popis");
			String colorId = Str.takeBetween(popis, "Color=", " ");
			BigDecimal colorShots = Convert.toBigDecimal(Str.takeBetween(popis, "Shots=", ","));
			TintedColorant colorant = new TintedColorant(colorId, colorShots);
			colorant.setSku(row.getString("kod")); // kvoli Xp Sku
			xnLast = row.getInt("xn");
			colorants.add(colorant);
			Log.debug("R-riadok %d color=%s shots=%f (%s)".formatted(xnLast, colorId, colorShots, popis));
			index++;
		}

		// Totals are summed over OBPR rows xnFirst..xnLast, and unit prices are derived at 5
		// decimals, e.g. total 25.00 over quantity 2 gives 12.50000.
		if (Num.isNullOrZero(price.zlav_sdph)) { // if no prices in OBP
			Log.debug("Dopocitat cenu za riadky %d-%d".formatted(xnFirst, xnLast));
			total.set(calcSetprice(sql, xh, xnFirst, xnLast));
			price = new SkPrice();
			price.cena_bdph = Num.div(total.totalb_bv, quantity, 5);
			price.cena_sdph = Num.div(total.totalb_iv, quantity, 5);
			price.zlav_bdph = Num.div(total.totald_bv, quantity, 5);
			price.zlav_sdph = Num.div(total.totald_iv, quantity, 5);
		}

		return index;
	}

	// Save creates base H-record and R-records for base and colorants
	@Override
	public int saveDB(SQLtable obpr, String xh, String sklad, String mena, int xn) {
		// H-record will just contain colormix description
		obpr.clear();
		obpr.createXX();
		obpr.set("xh", xh);
		// xn is post-incremented for every record, so the records are numbered in sequence and the
		// returned value is the next free number.
		obpr.set("xn", xn++);
		obpr.set("blok", "H");
		obpr.set("kp", type);
		obpr.set("kod", "{SET}");
		obpr.set("popis", comment);
		obpr.set("mn", quantity);
		obpr.set("sklad", sklad);
		obpr.set("mena", mena);
		obpr.set("znazov", name);
		// The H record carries only the description and quantity, so its prices are zeroed to keep
		// the set from being counted twice.
		zeroPrice(obpr);
		obpr.insert();

		// R-record = main tubus
		obpr.clear();
		obpr.createXX();
		obpr.set("xh", xh);
		obpr.set("xn", xn++);
		obpr.set("blok", "R");
		obpr.set("kp", type);
		obpr.set("kod", item_id);
		obpr.set("mn", quantity);
		obpr.set("sklad", sklad);
		obpr.set("mena", mena);
		obpr.set("znazov", name);
		// basePrice is set by loadPrice, which has to run before this.
		obpr.set("zlava", basePrice.zlava);
		obpr.set("sadzba_dph", basePrice.sadzba_dph);
		savePrice(obpr, basePrice, quantity);
		obpr.insert();

		// R-records = colorants with comment=Color Shots
		for (TintedColorant c : colorants) {
			// A colorant line amount is the row quantity times liters per unit, e.g. 2 units at
			// 0.002 L each give 0.004.
			BigDecimal mn = Num.mul(quantity, c.getQtyLiter());
			SkPrice price = c.getPrice();
			obpr.clear();
			obpr.createXX();
			obpr.set("xh", xh);
			obpr.set("xn", xn++);
			obpr.set("blok", "R");
			obpr.set("kp", type);
			obpr.set("kod", c.getSku());
			obpr.set("popis", c.getComment());
			obpr.set("mn", mn);
			obpr.set("sklad", sklad);
			obpr.set("mena", mena);
			obpr.set("zlava", price.zlava);
			obpr.set("sadzba_dph", price.sadzba_dph);
			savePrice(obpr, price, mn);
			obpr.insert();
		}
		return xn;
	}

	public void loadStock(SQLconn sql, String sklad) {
		stock = OrderService.stock(sql, item_id, sklad);
	}

	@Override
	public void loadPrice(SQLconn sql, SkPrice.SkPricePrm prm) {
		// Load base price as basePrice, then add prices of colorants

		// Load COLORMIX
		basePrice = new SkPrice();
		// prm is shared, and each colorant's loadPrice overwrites pKod with its own SKU.
		prm.pKod = item_id;
		basePrice.find(sql, prm);
		Log.debug("COLORMIX base %s, price %s".formatted(item_id, basePrice.toString()));

		// Load Colorants + Sum of prices
		price = new SkPrice();
		// Starts from the base price and adds each colorant's price times liters at 2 decimals,
		// e.g. 10.00 + 50.00/L × 0.002 L = 10.10.
		price.load(basePrice); // start with base price
		for (TintedColorant c : colorants) {
			c.loadPrice(sql, prm);
			SkPrice cprice = c.getPrice(); // price for 1L
			if (cprice != null) {
				price.cena_bdph = Num.add(price.cena_bdph, Num.mul(cprice.cena_bdph, c.getQtyLiter(), 2));
				price.cena_sdph = Num.add(price.cena_sdph, Num.mul(cprice.cena_sdph, c.getQtyLiter(), 2));
				price.zlav_bdph = Num.add(price.zlav_bdph, Num.mul(cprice.zlav_bdph, c.getQtyLiter(), 2));
				price.zlav_sdph = Num.add(price.zlav_sdph, Num.mul(cprice.zlav_sdph, c.getQtyLiter(), 2));
			}
		}
		// price = price per unit
		// calculate total price
		total = new OrderTotal(price, quantity);
	}

	public void parseColorants(SQLconn sql, Object data) { // array of objects
		// load and transform Ids + Qty to SKU+shots+comment
		if (data == null) return;
		if (data instanceof List<?> list) {
			for (Object o : list) {
				if (o instanceof DataBuffer color) {
					String colorId = color.getString("color_id");
					BigDecimal quantity = color.getBigDecimalOrNull("quantity");
					TintedColorant colorant = new TintedColorant(colorId, quantity);
					colorant.calcSkuComment(sql); // load sku + comment
					colorants.add(colorant);
				} else Log.error("COLORANT ERROR FORMAT (must be MAP)");
			}
		} else Log.error("JSON FORMAT ERROR (colorants must be array)");
	}

	private OrderTotal calcSetprice(SQLconn sql, String xh, int xnFirst, int xnLast) {
		// suma riadkov setu spocitana z OBPR
		String cmd = """
			SELECT
			  sum(round(mn * cm_jedn,2)) as cm_base,
			  sum(round(mn * cd_jedn,2)) as cd_base,
			  sum(cm_suma) as cm_suma,
			  sum(cd_suma) as cd_suma
			FROM OBPR WHERE xh='%s' and xn between %d and %d""".formatted(sqlEscape(xh), xnFirst, xnLast);
		DataBuffer data = sql.querySingle(cmd);
		return new OrderTotal(data.getBigDecimal("cm_base"),
			data.getBigDecimal("cd_base"),
			data.getBigDecimal("cm_suma"),
			data.getBigDecimal("cd_suma"));
	}

	// doubles quotes for use inside an SQL string literal
	private static String sqlEscape(String value) {
		// Doubles single quotes, e.g. O'Neil becomes O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

}
