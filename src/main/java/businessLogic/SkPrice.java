/*
 * Holds one product price record with its list prices, discounted prices, discount percentage and
 * VAT rate. It is filled in one of two ways: find calls the stored procedure TNG.PriceCalc and
 * then reads the matching TOVCENY row, while findBasicPrice queries the active base price directly
 * and computes the discount through applyDiscount. SkPricePrm carries the procedure inputs and
 * receives its outputs. The found flag tells callers whether a lookup matched, and JSON output
 * contains only the non-ignored, non-null fields under their English property names.
 */
package businessLogic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;

import tangram.DATE;
import tangram.DataBuffer;
import tangram.Log;
import tangram.Num;
import tangram.SQLconn;
import tangram.Str;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SkPrice {
	/**
	 * Becomes true only when find or findBasicPrice matches a price row, and findBasicPrice resets
	 * it to false on any error.
	 */
	@JsonIgnore public boolean found = false;
	//
	@JsonIgnore public String xx;
	@JsonIgnore public String censkup;
	@JsonIgnore public String typceny;
	@JsonIgnore public LocalDate datum_od;
	@JsonIgnore public LocalDate datum_do;
	@JsonIgnore public String firma;
	@JsonIgnore public String pobocka;
	@JsonIgnore public String akcia;
	//
	@JsonProperty(value = "priceb_bv") public BigDecimal cena_bdph;
	@JsonProperty(value = "priceb_iv") public BigDecimal cena_sdph;
	@JsonProperty(value = "priced_bv") public BigDecimal zlav_bdph;
	@JsonProperty(value = "priced_iv") public BigDecimal zlav_sdph;
	@JsonProperty(value = "vat") public BigDecimal sadzba_dph;
	@JsonProperty(value = "promo_flag") public String promo_flag;	// "promo" || ""
	@JsonIgnore public String zl_typ;
	/**
	 * Item discount percentage; applyDiscount compares it with zl_promo and uses the larger one.
	 */
	@JsonIgnore public BigDecimal zl_t;
	@JsonIgnore public BigDecimal zl_promo;
	/**
	 * Final discount percentage chosen by applyDiscount according to zl_typ, or returned by the
	 * procedure in find.
	 */
	@JsonProperty(value = "discount") public BigDecimal zlava;
	@JsonIgnore public String popis;
	
	@Override
	public String toString() {
		return "CC=%.5f/%.5f ZC=%.5f/%.5f DPH=%.2f zľava=%s,%.3f+%.3f=%.3f typ=%s xx=%s".formatted(cena_bdph, cena_sdph, zlav_bdph, zlav_sdph, sadzba_dph,
				zl_typ, zl_t, zl_promo, zlava, typceny, xx);
	}
	
	/** Parameters for CALL TNG.PriceCalc()
	 */
	public static class SkPricePrm {
		public String pKod;			// [in]
		public String pCenskup;		// [in]
		public LocalDate pDatum;	// [in]
		public String pPredajna;	// [in]
		public String pFirma;		// [in]
		public String pPobocka;		// [in]
		public BigDecimal pZlDoklad;	// [in]
		public BigDecimal pMn;		// [in]
		public String pCfgZlBal;	// [in]
		public String xx;			// [out]
		public BigDecimal cm_cena;	// [out]
		public BigDecimal cd_cena;	// [out]
		public BigDecimal zriadok;	// [out]
		public BigDecimal zlava;	// [out]
		
		@Override
		public String toString() {
			return String.format("Kod=%s, Censkup=%s, Datum=%s", pKod, pCenskup, pDatum);
		}
	}
	
	/** Vlozit data z inej ceny
	 */
	public void load(SkPrice price) {
		// Copies every field except zl_promo and promo_flag, which keep their current values; a
		// null argument changes nothing.
		if (price == null) return;
		found = price.found;
		//
		xx = price.xx;
		censkup = price.censkup;
		typceny = price.typceny;
		datum_od = price.datum_od;
		datum_do = price.datum_do;
		firma = price.firma;
		pobocka = price.pobocka;
		akcia = price.akcia;
		//
		cena_bdph = price.cena_bdph;
		cena_sdph = price.cena_sdph;
		zlav_bdph = price.zlav_bdph;
		zlav_sdph = price.zlav_sdph;
		sadzba_dph = price.sadzba_dph;
		zl_typ = price.zl_typ;
		zl_t = price.zl_t;
		zlava = price.zlava;
		popis = price.popis;
	}

	public void loadFromOBP(DataBuffer row) {
		// Fills only the VAT rate, the discount and the four price fields from the row's columns;
		// found and the identifying fields are left as they were.
		sadzba_dph = row.getBigDecimalOrNull("sadzba_dph");
		zlava = row.getBigDecimalOrNull("zlava");
		cena_bdph = row.getBigDecimalOrNull("cm_jedn");
		cena_sdph = row.getBigDecimalOrNull("cd_jedn");
		zlav_bdph = row.getBigDecimalOrNull("cm_bdph");
		zlav_sdph = row.getBigDecimalOrNull("cd_cena");
	}

	/** Zaokruhli ceny na zadany pocet desatinnych miest
	 */
	public void round(int decimals) {
		// Only the four price fields are rounded; the discount and VAT fields are left unchanged.
		cena_bdph = Num.round(cena_bdph, decimals);
		cena_sdph = Num.round(cena_sdph, decimals);
		zlav_bdph = Num.round(zlav_bdph, decimals);
		zlav_sdph = Num.round(zlav_sdph, decimals);
	}
	
	/** Vypocita cenu podla parametrov
	 */
	public boolean find(SQLconn sql, SkPricePrm prm) {
		// The fourteen placeholders are nine inputs followed by five outputs, and their positions
		// must match the set and register calls below.
		var procedureCall = "{ call TNG.PriceCalc(?,?,?,?,?,?,?,?,?,?,?,?,?,?) }";
		try (CallableStatement cs = sql.getConn().prepareCall(procedureCall)) {
			cs.setString(1, prm.pKod);
			cs.setString(2, prm.pCenskup);
			cs.setDate(3, prm.pDatum != null ? Date.valueOf(prm.pDatum) : null);
			cs.setString(4, prm.pPredajna);
			cs.setString(5, prm.pFirma);
			cs.setString(6, prm.pPobocka);
			cs.setBigDecimal(7, prm.pZlDoklad);
			cs.setBigDecimal(8, prm.pMn);
			cs.setString(9, prm.pCfgZlBal);
			cs.registerOutParameter(10, Types.VARCHAR);		// exit XX
			cs.registerOutParameter(11, Types.NUMERIC);		// exit CM_BDPH
			cs.registerOutParameter(12, Types.NUMERIC);		// exit zlav
			cs.registerOutParameter(13, Types.NUMERIC);		// exit zl_t
			cs.registerOutParameter(14, Types.NUMERIC);		// exit zl_oost
			// Execute the call
			cs.execute();
			//
			prm.xx = cs.getString(10);
			prm.cm_cena = cs.getBigDecimal(11);
			prm.cd_cena = cs.getBigDecimal(12);
			prm.zriadok = cs.getBigDecimal(13);
			prm.zlava = cs.getBigDecimal(14);
		} catch (SQLException e) {
			// SQL errors surface as an unchecked exception, unlike findBasicPrice, which logs the
			// error and returns.
			throw new RuntimeException("Procedure call TNG.PriceCalc()", e);
		}
		// A non-empty result id from the procedure marks a match; otherwise found keeps its
		// previous value and the other fields are not touched.
		if (Str.isNonEmpty(prm.xx)) {
			found = true;
			//
			xx = prm.xx;
			// The discounted prices come from the procedure, while the list prices below come from
			// the TOVCENY row.
			zlav_bdph = prm.cm_cena;
			zlav_sdph = prm.cd_cena;
			zl_t = prm.zriadok;
			zlava = prm.zlava;
			//
			// nacitanie ostatnych sql stlpcov neobsadenych v call TNG.PriceCalc()
			var row = sql.querySingle("SELECT * FROM TOVCENY WHERE Xx='%s'".formatted(sqlEsc(xx)));
			censkup = row.getStringOrNull("censkup");
			typceny = row.getStringOrNull("typceny");
			datum_od = row.getDate("datum_od");
			datum_do = row.getDate("datum_do");
			firma = row.getStringOrNull("firma");
			pobocka = row.getStringOrNull("pobocka");
			akcia = row.getStringOrNull("akcia");
			//
			cena_bdph = row.getBigDecimalOrNull("cm_bdph");
			cena_sdph = row.getBigDecimalOrNull("cm_sdph");
			sadzba_dph = row.getBigDecimalOrNull("sadzba_dph");
			zl_typ = row.getStringOrNull("zl_typ");
			// Cleared so that a promo value left over from earlier use does not affect later
			// discount calculations.
			zl_promo = null;
			//
			popis = row.getStringOrNull("popis");
			promo_flag = Str.isNonEmpty(row.getString("akcia")) ? "promo" : "";
		}
		return found;
	}
	
	/** Cena z bazovych hodnot
	 */
	public void findBasicPrice(SQLconn sql, SkPricePrm prm) {
		var firmaxx = SkUtils.firmaJoin(prm.pFirma, prm.pPobocka);
		// A missing date defaults to today, and the row must be a type A price whose date range
		// covers that date.
		var datumSql = DATE.toSQL(prm.pDatum == null ? LocalDate.now() : prm.pDatum);
		var query = """
			SELECT * FROM TOVCENY
			WHERE kod='%s' and censkup='%s' and typceny='A' and (%s between datum_od and datum_do)
			""".formatted(sqlEsc(prm.pKod), sqlEsc(prm.pCenskup), datumSql);
		
		try {
			DataBuffer row = sql.querySingle(query);
			if(!row.isEmpty()) {
				found = true;
				//
				xx = row.getStringOrNull("xx");
				censkup = row.getStringOrNull("censkup");
				typceny = row.getStringOrNull("typceny");
				datum_od = row.getDate("datum_od");
				datum_do = row.getDate("datum_do");
				firma = row.getStringOrNull("firma");
				pobocka = row.getStringOrNull("pobocka");
				akcia = row.getStringOrNull("akcia");
				//
				cena_bdph = row.getBigDecimalOrNull("cm_bdph");
				cena_sdph = row.getBigDecimalOrNull("cm_sdph");
				// The discounted prices start equal to the list prices; applyDiscount below
				// recomputes them from the chosen discount.
				zlav_bdph = cena_bdph;
				zlav_sdph = cena_sdph;
				sadzba_dph = row.getBigDecimalOrNull("sadzba_dph");
				zl_typ = row.getStringOrNull("zl_typ");
				zl_t = row.getBigDecimalOrNull("zl_t");
				zlava = null;
				//
				popis = row.getStringOrNull("popis");
				
				// When the item has no discount of its own and its type is not A, a group discount
				// is looked up in SKZLAV by product group and customer group. The lookup runs only
				// when both group values are non-empty.
				if (Num.isNullOrZero(zl_t) && !Str.equals(zl_typ, "A")) {
					// v pripade bez zlavy skusim zlavu z SKZLAV
					var odbSkup = sql.queryValueStr("SELECT Odbskup FROM FIRMY WHERE Xx='%s'".formatted(sqlEsc(firmaxx)));
					var tovSkup = sql.queryValueStr("SELECT Druh FROM TOVARY WHERE Xx='%s'".formatted(sqlEsc(prm.pKod)));
					if (Str.isNonEmpty(odbSkup) && Str.isNonEmpty(tovSkup))
						zl_t = sql.queryValueBigDecimal("SELECT Zlava FROM SKZLAV WHERE Druh='%s' and Odbskup='%s'".formatted(sqlEsc(tovSkup), sqlEsc(odbSkup)));
				}

				// The customer's document discount from FIRMY is passed to applyDiscount as
				// zl_doklad.
				var zlavaDoklad = sql.queryValueBigDecimal("SELECT zlava FROM FIRMY WHERE xx='%s'".formatted(sqlEsc(firmaxx)));
				applyDiscount(zlavaDoklad);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so found is false and the caller gets no
			// exception.
			found = false;
			Log.error("%s find basic price in database\n%s\n%s".formatted(this.getClass().getName(), query, e));
		}

	}

	/**
	 * Vstupny parameter zl_doklad je zlava dokladu.
	 */
	public void applyDiscount(BigDecimal zl_doklad) {
		// A missing document discount counts as zero. The item discount is the larger of zl_t and
		// zl_promo.
		var zl_f = zl_doklad != null ? zl_doklad : BigDecimal.ZERO;
		var zlavaTmp = Num.max(this.zl_t, this.zl_promo);
		BigDecimal sto = new BigDecimal(100);
		this.zlava =
				switch (Str.safe(this.zl_typ)) {
					case "A" -> null;
					case "B" -> zlavaTmp;
					case "C" -> Num.add(zlavaTmp, zl_f);
					case "D" -> zl_f;
					// Compounds the two discounts instead of adding them. For example, with an
					// item discount of 10 and a document discount of 5: 100 -
					// ((10-100)*(5-100))/100 = 100 - 85.5 = 14.5.
					case "E" -> Num.sub(sto, Num.div(Num.mul(Num.sub(zlavaTmp,sto), Num.sub(zl_f, sto)), sto));
					// spravne - cena sa totiz nezlava aditivne ale na kazdej sile cena sa postupne zlavuje od zakladnej ceny
					case "F" -> zlavaTmp.max(zl_f);
					default -> null;
				};

		// Both discounted prices are derived from the list prices and the chosen zlava; types A
		// and unknown types pass a null zlava to Num.sumaMinusPerc.
		this.zlav_bdph = Num.sumaMinusPerc(this.cena_bdph, this.zlava, 5);
		this.zlav_sdph = Num.sumaMinusPerc(this.cena_sdph, this.zlava, 5);
	}

	/** Zdvojenie apostrofov pre SQL retazcovy literal */
	private static String sqlEsc(String s) {
		// Doubles each apostrophe so the value can sit inside a single-quoted SQL literal; null is
		// returned unchanged.
		return s == null ? null : s.replace("'", "''");
	}
	
}
