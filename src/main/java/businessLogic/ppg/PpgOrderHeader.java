/*
 * Models the header of an e-shop order and moves it between a JSON request, the OBPH table and the
 * JSON response. loadJson reads the request's "header" block and then looks up the customer's
 * price group and discount, the warehouse and the currency in the database. loadDB rebuilds the
 * header from an existing OBPH row instead. saveDB writes the header as a new OBPH row, so one of
 * the load methods must run first to fill the looked-up fields it stores. JsonIgnore fields stay
 * internal, while the remaining fields, order_visible_id and the unwrapped totals form the
 * response; a missing header block is reported through errId/errText, not thrown.
 */
package businessLogic.ppg;

import businessLogic.Delivery;
import businessLogic.SkUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tangram.CfgApp;
import tangram.DataBuffer;
import tangram.Log;
import tangram.SQLconn;
import tangram.SQLtable;
import tangram.Str;

public class PpgOrderHeader
{
    /**
     * Stays null on success; loadJson sets it only when the header block is missing, so callers
     * can test it to detect a failed load.
     */
    @JsonIgnore
    public String errId;

    @JsonIgnore
    public String errText;

    /**
     * OBPH row key, set by saveDB from createXX or by loadDB from its id argument.
     */
    @JsonProperty(value = "order_id")
    public String xx;

    @JsonProperty(value = "order_group")
    public String druhdok;

    @JsonProperty(value = "order_no")
    public BigDecimal cdok;

    /**
     * Treated as a simulation when greater than zero; loadJson defaults it to 1, so a request is a
     * simulation unless it explicitly sends 0 or less.
     */
    public int sim;
    public String customer_id;
    public String extid;
    public LocalDate date;
    public String payment;
    public String payinfo;
    public String comment;

    public String delivery_shop;
    public String delivery_company;
    public String delivery_firstname;
    public String delivery_lastname;
    public String delivery_addr1;
    public String delivery_addr2;
    public String delivery_post;
    public String delivery_city;
    public String delivery_country;
    public String delivery_email;
    public String delivery_phone;

    public String shipping_service;
    public String shipping_parcelshop;
    public String status;
    public String order_creator_email;
    public String order_creator_id;
    public String order_validator_email;
    public String order_validator_id;

    /**
     * Shop code with its prefix removed; it is the ADRESA key for the warehouse lookup and is
     * stored as OBPH.xp.
     */
    @JsonIgnore
    public String xp;

    @JsonIgnore
    public String firma;

    @JsonIgnore
    public String pobocka;

    /**
     * Price group, taken from configuration or the customer record; it is also the C_SKCENSKUP key
     * used to find the currency.
     */
    @JsonIgnore
    public String censkup;

    @JsonIgnore
    public BigDecimal zl_f;

    @JsonIgnore
    public String sklad;

    @JsonIgnore
    public String mena;

    /**
     * Builds "group/number" with cdok printed without decimals, e.g. druhdok "ESHOP" and cdok 1234
     * give "ESHOP/1234"; it returns null while druhdok is empty, as for a header loaded from JSON
     * and not yet saved.
     */
    @JsonSerialize
    public String order_visible_id()
    {
        return Str.isNonEmpty(druhdok)
                ? "%s/%.0f".formatted(druhdok, cdok)
                : null;
    }

    /**
     * Unwrapped so its fields appear directly in the header JSON; it starts as an empty OrderTotal
     * and nothing in this class fills it.
     */
    @JsonUnwrapped
    OrderTotal total = new OrderTotal();

    public BigDecimal weight;
    public List<Delivery.DeliveryOptionCart> delivery_options = new ArrayList<>();

    // doubles single quotes so the value stays inside an SQL string literal
    private static String sqlText(String value)
    {
        // For example, ab'c becomes ab''c, so the quote cannot end the literal early.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the request fields first, then uses customer_id and delivery_shop to derive the
     * database-only fields that saveDB later writes.
     */
    public void loadJson(SQLconn sql, DataBuffer data)
    {
        // When the override flag is set, every order uses the configured price group regardless of
        // the customer's own group.
        String censkupDef = CfgApp.eshopPriceGroup;
        boolean censkupOverride = CfgApp.eshopPriceOverride;

        Object h = data.get("header");

        if (h instanceof DataBuffer header)
        {
            sim = header.getInt("sim", 1);
            customer_id = header.getString("customer_id");
            extid = header.getStringOrNull("extid");
            // A request without a date is dated today.
            date = header.getDate("date", LocalDate.now());
            payment = header.getStringOrNull("payment");
            payinfo = header.getStringOrNull("payinfo");
            comment = header.getStringOrNull("comment");

            delivery_shop = header.getString("delivery_shop");
            delivery_company = header.getStringOrNull("delivery_company");
            delivery_firstname = header.getStringOrNull("delivery_firstname");
            delivery_lastname = header.getStringOrNull("delivery_lastname");
            delivery_addr1 = header.getStringOrNull("delivery_addr1");
            delivery_addr2 = header.getStringOrNull("delivery_addr2");
            delivery_post = header.getStringOrNull("delivery_post");
            delivery_city = header.getStringOrNull("delivery_city");
            delivery_country = header.getStringOrNull("delivery_country");
            delivery_email = header.getStringOrNull("delivery_email");
            delivery_phone = header.getStringOrNull("delivery_phone");

            shipping_service = header.getStringOrNull("shipping_service");
            shipping_parcelshop = header.getStringOrNull("shipping_parcelshop");

            order_creator_email = header.getStringOrNull("order_creator_email");
            order_creator_id = header.getStringOrNull("order_creator_id");
            order_validator_email = header.getStringOrNull("order_validator_email");
            order_validator_id = header.getStringOrNull("order_validator_id");

            DataBuffer customer = sql.querySingle("SELECT Censkup, Zlava FROM FIRMY WHERE Xx='%s'".formatted(sqlText(customer_id)));
            firma = SkUtils.firmaFirma(customer_id);
            pobocka = SkUtils.firmaPobocka(customer_id);
            // With override off, the configured group is passed as the fallback, so a customer
            // without a Censkup value still gets a price group.
            censkup = censkupOverride ? censkupDef : customer.getString("censkup", censkupDef);
            zl_f = customer.getBigDecimalOrNull("zlava");

            xp = XpShopCode.removePrefix(delivery_shop, "");
            // These lookups must follow the xp and censkup assignments they depend on; "?" is the
            // fallback value when no value is found.
            sklad = sql.queryValueStr("SELECT Sklad FROM ADRESA WHERE Xx='%s'".formatted(sqlText(xp)), "?");
            mena = sql.queryValueStr("SELECT Mena FROM C_SKCENSKUP WHERE Xx='%s'".formatted(sqlText(censkup)), "?");
        }
        else
        {
            // Leaves all other fields untouched, so the header must not be saved after this
            // branch.
            errId = "JSON";
            errText = "JSON data error - [header] block not found";
        }
    }

    /**
     * Maps OBPH columns back to the JSON names (extcis to extid, sp_uhrady to payment, spedicia to
     * shipping_service, trasa to shipping_parcelshop, rsstav to status). delivery_shop receives
     * the stored xp. mena is not read from OBPH and stays null. customer_id is rejoined from firma
     * and pobocka.
     */
    public void loadDB(SQLconn sql, String id)
    {
        DataBuffer obph = sql.querySingle("SELECT * FROM OBPH WHERE xx='%s'".formatted(sqlText(id)));

        this.xx = id;
        this.xp = obph.getString("xp");
        this.druhdok = obph.getStringOrNull("druhdok");
        this.cdok = obph.getBigDecimalOrNull("cdok");
        this.extid = obph.getStringOrNull("extcis");
        this.date = obph.getDate("datum");
        this.payment = obph.getStringOrNull("sp_uhrady");
        this.payinfo = obph.getStringOrNull("vs_uhrady");
        this.comment = obph.getStringOrNull("text");

        this.delivery_shop = xp;
        this.delivery_company = obph.getStringOrNull("delivery_company");
        this.delivery_firstname = obph.getStringOrNull("delivery_firstname");
        this.delivery_lastname = obph.getStringOrNull("delivery_lastname");
        this.delivery_addr1 = obph.getStringOrNull("delivery_addr1");
        this.delivery_addr2 = obph.getStringOrNull("delivery_addr2");
        this.delivery_post = obph.getStringOrNull("delivery_post");
        this.delivery_city = obph.getStringOrNull("delivery_city");
        this.delivery_country = obph.getStringOrNull("delivery_country");
        this.delivery_email = obph.getStringOrNull("delivery_email");
        this.delivery_phone = obph.getStringOrNull("delivery_phone");

        this.shipping_service = obph.getStringOrNull("spedicia");
        this.shipping_parcelshop = obph.getStringOrNull("trasa");

        this.status = obph.getStringOrNull("rsstav");

        this.firma = obph.getStringOrNull("firma");
        this.pobocka = obph.getStringOrNull("pobocka");
        this.censkup = obph.getStringOrNull("censkup");
        this.zl_f = obph.getBigDecimalOrNull("zl_f");
        this.sklad = obph.getStringOrNull("sklad");
        this.mena = null;
        this.customer_id = SkUtils.firmaJoin(firma, pobocka);
    }

    /**
     * Always assigns a fresh key, the ESHOP group and a new number, so a header loaded with loadDB
     * and saved again becomes a new order rather than an update.
     */
    public void saveDB(SQLconn sql, SQLtable obph)
    {
        this.xx = sql.createXX();
        this.druhdok = "ESHOP";
        // Numbering counts only rows whose Druhdok is ESHOP, so other document groups keep their
        // own sequences.
        this.cdok = sql.queryMaxPlus("OBPH", "Cdok", "Druhdok='%s'".formatted(druhdok)).toBigDecimalOrNull();
        Log.debug("INSERT ORDER %s/%f extid=%s customer=%s shop=%s date=%s xx=%s creator=%s".formatted(druhdok, cdok, extid, customer_id, delivery_shop, date, xx, order_creator_email));

        // hlavicka
        obph.clear();
        obph.set("xx", xx);
        obph.set("sklad", sklad);
        obph.set("druhdok", druhdok);
        obph.set("cdok", cdok);
        obph.set("extcis", extid);
        obph.set("datum", date);
        // The due date is set to the order date, and every new order starts with status "0".
        obph.set("d_termin", date);
        obph.set("rsstav", "0");
        obph.set("miesto", null);
        obph.set("text", comment);
        obph.set("sp_uhrady", payment);
        obph.set("vs_uhrady", payinfo);
        obph.set("xp", xp);
        obph.set("delivery_company", delivery_company);
        obph.set("delivery_firstname", delivery_firstname);
        obph.set("delivery_lastname", delivery_lastname);
        obph.set("delivery_addr1", delivery_addr1);
        obph.set("delivery_addr2", delivery_addr2);
        obph.set("delivery_post", delivery_post);
        obph.set("delivery_city", delivery_city);
        obph.set("delivery_country", delivery_country);
        obph.set("delivery_email", delivery_email);
        obph.set("delivery_phone", delivery_phone);
        obph.set("spedicia", shipping_service);
        obph.set("trasa", shipping_parcelshop);
        obph.set("firma", firma);
        obph.set("pobocka", pobocka);
        obph.set("censkup", censkup);
        obph.set("zl_f", zl_f);
        obph.insert();

        // The validator email is written by a separate parameterized UPDATE after the insert and
        // cut to 30 characters; it is skipped entirely when the email is empty.
        if (Str.isNonEmpty(order_validator_email))
        {
            Map<String, String> data = Map.of("xio", Str.take(order_validator_email, 30), "xx", this.xx);
            sql.execute("UPDATE OBPH SET xio=:xio WHERE xx=:xx", data);
        }
    }

    /**
     * One-line summary for logs; cdok uses %f and so shows six decimals, e.g. 1234.000000.
     */
    public String info()
    {
        return "%f/%s xp=%s skl=%s %s %s %s".formatted(cdok, extid, xp, sklad, delivery_company, delivery_firstname, delivery_lastname);
    }

    /**
     * JsonIgnore keeps this derived flag out of the response; a sim of 0 or less means a real
     * order.
     */
    @JsonIgnore
    public boolean isSimulation()
    {
        return (sim > 0);
    }
}
