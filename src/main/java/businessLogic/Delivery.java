/*
 * Caches delivery services and their weight-based price codes from two database tables in static
 * lists that are shared by all callers and loaded once by initialize. getItems and getPrices load
 * the cache before returning the live lists, while getItemByID and calcProductOptions(String) read
 * the items list only. DeliveryOptionCart.searchPriceCode scans the price list to choose the price
 * code for a cart weight. Product options map a product's comma-separated service ids onto every
 * cached service, marking each one available or not.
 */
package businessLogic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tangram.SQLcmd;
import tangram.SQLconn;
import tangram.Str;

/**
 * Delivery service (fk_spedicia), items table C_SPEDICIA + C_SPEDCENY pre ceny prepravy.
 */
public class Delivery {

	/**
	 * C_SPEDICIA row
	 */
	public static class Item {
		public String id;
		public String name;

		public Item(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * C_SPEDCENY
	 */
	public static class Price {
		public String id;		// fk_spedicia
		@JsonProperty(value = "weightLimit")
		public BigDecimal hmotnost;
		@JsonProperty(value = "priceCode")
		public String kodceny;	// kod ceny

		public Price(String id, BigDecimal hmotnost, String kodceny) {
			this.id = id;
			this.hmotnost = hmotnost;
			this.kodceny = kodceny;
		}
	}

	/**
	 * Availability of one cached delivery service for a given product, built by
	 * calcProductOptions.
	 */
	public static class DeliveryOptionRow {
		public String id;				// fk spedicia
		public boolean available;

		public DeliveryOptionRow(String id, boolean available) {
			this.id = id;
			this.available = available;
		}
	}

	/**
	 * Delivery option used in cart structure.
	 */
	public static class DeliveryOptionCart {
		public String id;
		public String name;
		public boolean available;
		/**
		 * Set true by searchPriceCode when the service has price rows but none has a weight limit
		 * that covers the weight.
		 */
		public boolean overweight;
		public String pricecode; // kod ceny dopravy -- ak je overweight je to null
		public BigDecimal price_bv;
		public BigDecimal price_iv;

		public DeliveryOptionCart(Item item) {
			// properties from item
			this.id = item.id;
			this.name = item.name;
		}

		/**
		 * Takes the first price row of this service whose limit is at least the weight, which is
		 * the smallest fitting limit because initialize loads rows sorted by weight. For example,
		 * with limits 5, 10 and 30, a weight of 7 picks the 10 row, and a weight of 40 matches
		 * nothing, so overweight becomes true.
		 */
		public void searchPriceCode(BigDecimal weight) {
			this.pricecode = null;
			boolean anyPriceExist = false;
			for (var p : prices)
				if (Str.equals(p.id, this.id)) {
					anyPriceExist = true;
					if (weight.compareTo(p.hmotnost) <= 0) {
						this.pricecode = p.kodceny;
						break;
					}
				}
			if (anyPriceExist && this.pricecode == null)
				this.overweight = true;
			// A service with no price rows at all gets both prices set to zero, and pricecode
			// stays null.
			if (!anyPriceExist) {
				this.price_bv = BigDecimal.ZERO;
				this.price_iv = BigDecimal.ZERO;
			}
		}
	}

	// cache

	private static boolean initialized = false;
	private static final ArrayList<Item> items = new ArrayList<>();
	private static final ArrayList<Price> prices = new ArrayList<>();

	/**
	 * Nacitanie cache
	 */
	public static void initialize(SQLconn sql) {
		if (initialized) return;
		System.out.println("Spedicia: initialize [items] cache");
		var rs1 = sql.queryRows("SELECT * FROM C_SPEDICIA ORDER BY Xx");
		while (rs1.next()) {
			items.add(new Item(rs1.getString("xx"), rs1.getString("nazov")));
		}
		rs1.close();
		System.out.println("Spedicia: initialize [prices] cache");
		// Ordering by service and then weight puts each service's price rows in ascending weight
		// order, which searchPriceCode depends on.
		var rs2 = sql.queryRows("SELECT * FROM C_SPEDCENY ORDER BY Xh,Hmotnost");
		while (rs2.next()) {
			prices.add(new Price(rs2.getString("xh"), rs2.getBigDecimal("hmotnost"), rs2.getString("kodceny")));
		}
		rs2.close();
		initialized = true;
	}

	// opcie dopravy

	public static ArrayList<Item> getItems(SQLconn sql) {
		initialize(sql);
		return items;
	}

	/**
	 * Reads the cache without loading it, so it finds a match only after initialize has run. An
	 * unknown id yields a new placeholder Item, not null.
	 */
	public static Item getItemByID(String id) {
		for (var item : items) {
			if (Str.equals(item.id, id))
				return item;
		}
		return new Item(id, "INVALID SHIPPING SERVICE");
	}

	// cenniky dopravy

	public static ArrayList<Price> getPrices(SQLconn sql) {
		initialize(sql);
		return prices;
	}

	// dostupne dopravne sposoby pre zadany produkt

	public static List<DeliveryOptionRow> calcProductOptions(String spedList) {
		// Ids are split on commas with no trimming, so they must match exactly. For example,
		// "01,03" against cached services 01, 02 and 03 gives available true, false, true.
		var tovSpedArray = Arrays.asList(spedList.split(","));
		var result = new ArrayList<DeliveryOptionRow>();
		for (var item : items) {
			boolean available = tovSpedArray.contains(item.id);
			result.add(new DeliveryOptionRow(item.id, available));
		}
		return result;
	}

	public static List<DeliveryOptionRow> calcProductOptions(SQLconn sql, String kod) {
		initialize(sql);
		// The product's Spedicia column holds its comma-separated service ids, and an empty string
		// is used when no value is returned.
		var tovSpedicie = sql.queryValueStr(String.format("SELECT Spedicia FROM TOVARY WHERE Xx='%s'", sqlEsc(kod)), "");
		return calcProductOptions(tovSpedicie);
	}

	/** Zdvojenie apostrofov pre SQL retazcovy literal */
	private static String sqlEsc(String s) {
		// Doubles each apostrophe so the value can sit inside a single-quoted SQL literal, for
		// example O'Neil becomes O''Neil; null is returned unchanged.
		return s == null ? null : s.replace("'", "''");
	}
	
}
