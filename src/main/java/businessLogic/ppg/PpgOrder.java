/*
 * Represents a shop order as a header plus a list of P, T and C rows, and runs its lifecycle. An
 * order arrives as JSON through loadJson or is read back from OBPH and OBPR through loadDB.
 * calculatePrices prices the rows, applies coupon discounts and recomputes header totals and
 * weight, and calculateDelivery then uses that weight to offer or price shipping. saveDB writes
 * the header and rows, appends a shipping row, marks coupons as used and sends notifications. The
 * header's simulation flag splits the paths: calculateDelivery works only in simulation and saveDB
 * only outside it.
 */
package businessLogic.ppg;

import businessLogic.Delivery;
import businessLogic.SkPrice;
import businessLogic.TN_MSG;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tangram.DataBuffer;
import tangram.Log;
import tangram.Num;
import tangram.SQLcmd;
import tangram.SQLconn;
import tangram.SQLtable;
import tangram.Str;

/**
 * Správa objednávky
 */
public class PpgOrder {

    public String errId;
    public String errText;
   
    /**
     * Serialized by Jackson next to the fields; any non-empty errId makes the order report ERROR.
     */
    @JsonSerialize
    
    public String result() {
        return Str.isNonEmpty(errId) ? "ERROR" : "OK";
    }

    
    
    public PpgOrderHeader header = new PpgOrderHeader();

    public ArrayList<PpgOrderRowBase> rows = new ArrayList<>();
    
    /**
     * Set only by calculateDelivery, and only when a shipping service is already chosen.
     */
    public Delivery.DeliveryOptionCart shipping_price;

    
    
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(2000);
        
        buf.append("Firma=%s, pobocka=%s, CS=%s, zľava=%.3f".formatted(header.firma, header.pobocka, header.censkup, header.zl_f));
        
        for (PpgOrderRowBase r : rows) {
            buf.append("\n").append(r);
        }
        
        return buf.toString();
    }
    

    
    
    
    public void loadJson(SQLconn sql, DataBuffer data) {
        // Delivery is initialized with this connection before the header and rows are read.
        Delivery.initialize(sql);
        
        // The header loads first because P and T rows read stock for header.sklad and C rows check
        // against header.customer_id.
        header.loadJson(sql, data);
        
        Log.debug("HEAD loaded, sklad=%s, customer=%s".formatted(header.sklad, header.customer_id));
        
        ArrayList<DataBuffer> rowsArray = data.getArray("rows");
        
        for (DataBuffer r : rowsArray) {
            String type = r.getString("type");
            
            // A row without a type makes this string switch throw NullPointerException; an unknown
            // type is logged and the row is dropped.
            switch (type) {
                case "P" -> {
                    PpgOrderRowP rowP = new PpgOrderRowP();
                    rowP.loadJson(sql, r);
                    rowP.loadStock(sql, header.sklad);
                    rows.add(rowP);
                }
                case "T" -> {
                    PpgOrderRowT rowT = new PpgOrderRowT();
                    rowT.loadJson(sql, r);
                    rowT.loadStock(sql, header.sklad);
                    rows.add(rowT);
                }
                case "C" -> {
                    PpgOrderRowC rowC = new PpgOrderRowC();
                    rowC.loadJson(sql, r, header.customer_id);
                    rows.add(rowC);
                }
                default -> {
                    Log.error("PpgOrderRow, load JSON, illegal row type [%s]".formatted(type));
                }
            }
        }
        
        // Numbers the kept rows from 1, so dropped rows leave no gap.
        calculateRownum();
    }

    
    
    
    
    
    
    public void loadDB(SQLconn sql, String xx) {
        
        header.loadDB(sql, xx);
        rows.clear();
        
        // Joins TOVARY for unit and weight data, and the name falls back from R.Znazov to T.Nazov
        // through nvl; ordering by Xn keeps the saved row order.
        String cmd = """
            SELECT R.blok, R.kp, R.xn, R.kod, R.popis, R.mn,
                R.sadzba_dph, R.zlava, R.cm_jedn, R.cd_jedn, R.cm_bdph, R.cd_cena,
                T.Jmj, T.Jkoef, T.jhm, T.spedicia, nvl(R.Znazov, T.Nazov) as name
            FROM OBPR R LEFT JOIN TOVARY T ON (R.Kod=T.Xx)
            WHERE R.Xh='%s' ORDER BY R.Xn""".formatted(OrderService.sqlText(xx));
        
        SQLcmd obpr = sql.queryRows(cmd);
        ArrayList<DataBuffer> ar = new ArrayList<>();
        while (obpr.next()) {
            // Each record's buffer is cloned, so list entries stay separate from the cursor's
            // buffer and all records are in memory before rows are built.
            ar.add(obpr.getData().clone());
        }
        obpr.close();
        
        // The loop has no increment: a block H record hands the index to PpgOrderRowT.loadDB,
        // which returns the position to continue from, while every other record advances by one.
        for (int i = 0, len = ar.size();i<len;) {
            DataBuffer data = ar.get(i);
            
            String blok = data.getString("blok");
            String type = data.getString("kp");
            
            if ("H".equals(blok)) {
                PpgOrderRowT rowT = new PpgOrderRowT();
                i = rowT.loadDB(ar, i, sql, xx);
                rows.add(rowT);
            }
            else {
                // Outside a block H record, kp "C" gives a coupon row and any other value gives a
                // P row.
                if ("C".equals(type)) {
                    PpgOrderRowC rowC = new PpgOrderRowC();
                    rowC.loadDB(data);
                    rows.add(rowC);
                }
                else {
                    PpgOrderRowP rowP = new PpgOrderRowP();
                    rowP.loadDB(data);
                    rows.add(rowP);
                }
                i++;
            }
            
        }
        
        // Totals are rebuilt from the stored row amounts; nothing is repriced here.
        calculateTotal();
        calculateRownum();
    }

    
    
    
    
    public void saveDB(SQLconn sql) {
        
        // A simulated order is only calculated and is never written.
        if (header.isSimulation()) return;
        
        SQLtable obph = new SQLtable("OBPH", sql);
        SQLtable obpr = new SQLtable("OBPR", sql);

        header.saveDB(sql, obph);

        // header.xx is read after header.saveDB and passed to every row as its parent key.
        String obphxx = header.xx;

        // xn is the running OBPR sequence number; each row's saveDB returns the next free one, so
        // rows that write several records keep the numbers consecutive.
        int xn = 1;
        
        for (PpgOrderRowBase r : rows) {
            xn = r.saveDB(obpr, obphxx, header.sklad, header.mena, xn);
        }
        
        
        // With a chosen service, shipping is priced by order weight and saved as an extra P row
        // numbered after the last row, then appended; totals are recomputed even when no price
        // code is found.
        if (!Str.isNullOrEmpty(header.shipping_service)) {
            Delivery.Item shippingService = Delivery.getItemByID(header.shipping_service);

            Delivery.DeliveryOptionCart shipping = new Delivery.DeliveryOptionCart(shippingService);
            shipping.searchPriceCode(header.weight);
            if (Str.isNonEmpty(shipping.pricecode)) {
                SkPrice.SkPricePrm prm = new SkPrice.SkPricePrm();
                prm.pKod = shipping.pricecode;
                prm.pCenskup = header.censkup;
                prm.pDatum = header.date;
                prm.pPobocka = header.delivery_shop;
                prm.pFirma = header.firma;
                prm.pPobocka = header.pobocka;
                prm.pZlDoklad = header.zl_f;
                
                PpgOrderRowP r = createDeliveryRow(shipping.pricecode);
                r.loadPrice(sql, prm);
                r.saveDB(obpr, obphxx, header.sklad, header.mena, xn);
                rows.add(r);
            }
            calculateTotal();
        }
        
        obph.close();
        obpr.close();
        
        
        // zaznacit pouzitie kuponu
        for (PpgOrderRowBase r : rows) {
            // A coupon row's item_id holds the coupon code, which markCoupon records for the
            // order's customer.
            if (r instanceof PpgOrderRowC) {
                CouponService.markCoupon(sql, r.item_id, header.customer_id);
            }
        }
        
        
        // posli upozornenia k prijatej objednavke
        try {
            sendNotifyPOS(sql);
            sendNotifyMail(sql, obphxx);
            if ("V".equals(header.payment)) sendNotifyInvoice(sql, obphxx);
        } catch (Exception e) {
            Log.error("odoslanie správ k prijatej pbjednávke");
            Log.error(e);
        }
        
    }
    
    
    
    
    /**
     * Prices every row first and handles coupons in a second pass, because a discount is computed
     * from the priced totals of the other rows; header totals come last.
     */
    public void calculatePrices(SQLconn sql) {
        SkPrice.SkPricePrm prm = new SkPrice.SkPricePrm();
        prm.pCenskup = header.censkup;
        prm.pDatum = header.date;
        prm.pPobocka = header.delivery_shop;
        prm.pFirma = header.firma;
        prm.pPobocka = header.pobocka;
        prm.pZlDoklad = header.zl_f;
                
        
        
        for (PpgOrderRowBase r : rows) {
            r.loadPrice(sql, prm);
        }
        
        for (PpgOrderRowBase r : rows) {
            if (r instanceof PpgOrderRowC rc) {
                calculateCouponRow(sql, rc);
            }
        }
        
        
        calculateTotal();
    }
    
    
    
    
    
    private void calculateCouponRow(SQLconn sql, PpgOrderRowC rowC) {
        // A coupon that failed validation (errId set) or has no percentage keeps whatever total it
        // already had.
        if (Str.isNonEmpty(rowC.errId)) return;
        if (Num.isNullOrZero(rowC.zlava)) return;
        
        BigDecimal sumaBdph = BigDecimal.ZERO;
        BigDecimal sumaSdph = BigDecimal.ZERO;
        
        for (PpgOrderRowBase r : rows) {
            // The product filter is queried for every row, the coupon rows included, but only P
            // and T rows add to the sum, and sadzbaDph ends up as that of the last matching row.
            if (checkProductForCoupon(sql, r.item_id, rowC.fltTovar)) {
                if (r instanceof PpgOrderRowP rowP) {
                    rowC.sadzbaDph = rowP.price.sadzba_dph;
                    sumaBdph = Num.add(sumaBdph, rowP.total.totalb_bv);
                    sumaSdph = Num.add(sumaSdph, rowP.total.totalb_iv);
                }
                if (r instanceof PpgOrderRowT rowT) {
                    rowC.sadzbaDph = rowT.price.sadzba_dph;
                    sumaBdph = Num.add(sumaBdph, rowT.total.totalb_bv);
                    sumaSdph = Num.add(sumaSdph, rowT.total.totalb_iv);
                }
            }
        }
        
        
        // zlava is a percentage: 15 becomes 0.15, so a matching sum of 200.00 gives a discount of
        // -30.00.
        BigDecimal zlavaKoef = rowC.zlava.movePointLeft(2);
        
        BigDecimal zlavaBdph = Num.negate(Num.mul(sumaBdph, zlavaKoef,2));
        BigDecimal zlavaSdph = Num.negate(Num.mul(sumaSdph, zlavaKoef,2));
        
        // The same negative amounts go into both pairs, so summing rows lowers the header's b and
        // d totals alike.
        rowC.total = new OrderTotal(zlavaBdph, zlavaSdph, zlavaBdph, zlavaSdph);
        
        
        // poznamka o vypocte zlavy kuponu
        rowC.comment = "COUPON=%s sum=%.2f discount=%.2f%%".formatted(rowC.item_id, sumaSdph, rowC.zlava);
    }

    
    
    
    

    /**
     * Starts from zero on every call, so repeated calls never double-count; a shipping amount that
     * calculateDelivery added to header.total is dropped by a later call.
     */
    private void calculateTotal() {
        
        header.total = new OrderTotal();
        header.weight = BigDecimal.ZERO;

        for (PpgOrderRowBase r : rows) {
            header.total.add(r.total);
            header.weight = Num.add(header.weight, r.weight);
        }
    }
    
    
    
    
    
    
    
    
    
    
    
    

    /**
     * Needs header.weight from an earlier calculateTotal. Without a chosen service it lists every
     * delivery item, marks one available when any row offers its code and prices the available
     * ones by weight; with a chosen service it prices only that one, stores it in shipping_price
     * and adds a nonzero price to header.total.
     */
    public void calculateDelivery(SQLconn sql) {
        
        if (!header.isSimulation()) return;

        // v prvom kroku - najdi vsetky moznosti dopravy pre polozky objednavky
        // v druhom kroku - podla vahy najdi cenovy kod dopravy a jeho cenu
        
        if (Str.isNullOrEmpty(header.shipping_service)) {
            
            // Union of the delivery codes of all rows; a set collapses duplicates.
            HashSet<String> availableCodes = new HashSet<>();
            
            for (PpgOrderRowBase r : rows) {
                availableCodes.addAll(r.deliveryCodes());
            }
            
            
            // The options are rebuilt on each call instead of being appended to the previous list.
            header.delivery_options.clear();
            
            for (Delivery.Item item : Delivery.getItems(sql)) {
                Delivery.DeliveryOptionCart option = new Delivery.DeliveryOptionCart(item);
            
                option.available = availableCodes.contains(option.id);
                
                if (option.available) {
                    option.searchPriceCode(header.weight);
                
                    if (Str.isNonEmpty(option.pricecode)) {
                        SkPrice.SkPricePrm prm = new SkPrice.SkPricePrm();
                        prm.pKod = option.pricecode;
                        prm.pCenskup = header.censkup;
                        prm.pDatum = header.date;
                        prm.pFirma = header.firma;
                        prm.pPobocka = header.pobocka;

                        SkPrice p = new SkPrice();
                        p.find(sql, prm);

                        // An option takes the zlav_bdph and zlav_sdph price; unavailable or
                        // unpriced options keep their default price fields.
                        option.price_bv = p.zlav_bdph;
                        option.price_iv = p.zlav_sdph;
                    } 
                }
                header.delivery_options.add(option);
            }
            
        }
        else {
            Delivery.Item shippingService = Delivery.getItemByID(header.shipping_service);

            Delivery.DeliveryOptionCart shipping = new Delivery.DeliveryOptionCart(shippingService);
            shipping.available = true;
            shipping.searchPriceCode(header.weight);
            if (Str.isNonEmpty(shipping.pricecode)) {
                SkPrice.SkPricePrm prm = new SkPrice.SkPricePrm();
                prm.pKod = shipping.pricecode;
                prm.pCenskup = header.censkup;
                prm.pDatum = header.date;
                prm.pFirma = header.firma;
                prm.pPobocka = header.pobocka;

                SkPrice p = new SkPrice();
                p.find(sql, prm);

                shipping.price_bv = p.zlav_bdph;
                shipping.price_iv = p.zlav_sdph;
            }
            shipping_price = shipping;
            if (!Num.isNullOrZero(shipping.price_iv)) {
                // Shipping adds the same amounts to both pairs of header totals.
                header.total.add(shipping.price_bv, shipping.price_iv, shipping.price_bv, shipping.price_iv);
            }
        }
        
    }
    
    
    
    
    
    
    
    /**
     * Builds a one-unit P row whose item is the shipping price code; saveDB prices it through
     * loadPrice before saving.
     */
    private PpgOrderRowP createDeliveryRow(String shipping_pricecode) {
        PpgOrderRowP r = new PpgOrderRowP();
        r.type = "P";
        r.item_id = shipping_pricecode;
        r.comment = null;
        r.name = null;
        r.quantity = BigDecimal.ONE;

        return r;
    }

    
    
    
    public void calculateRownum() {
        int rn = 1;
        for (PpgOrderRowBase r : rows) {
            r.rownum = rn++;
        }
        
    }
    
    
    

    /**
     * Inserts one message into PCKASAMSGH, then one PCKASAMSGR row for each PCKASALIST entry of
     * the order's sklad, numbered from 1 in Xx order.
     */
    private void sendNotifyPOS(SQLconn sql) {
        String text = "Nová objednávka e-shop "+ header.info();
        
        SQLtable msgh = new SQLtable("PCKASAMSGH", sql);
        
        msgh.set("typ", "MSG");
        msgh.set("text", text);
        msgh.set("odoslane", LocalDate.now());
        msgh.insert();

        msgh.close();
        // The message key is read from the table's data buffer after the insert, and every
        // recipient row links to it through xh.
        String xh = msgh.getData().getString("xx");
        
        
        SQLtable msgr = new SQLtable("PCKASAMSGR", sql);
        String sklad = header.sklad;
        SQLcmd pckasaList = sql.queryRows("SELECT Xx FROM PCKASALIST WHERE Sklad='%s' ORDER BY Xx".formatted(OrderService.sqlText(sklad)));
        int xn = 1;
        while (pckasaList.next()) {
            // clear resets the previous recipient's values before each insert.
            msgr.clear();
            msgr.set("xh", xh);
            msgr.set("xn", xn++);
            msgr.set("kasa", pckasaList.getString("xx"));
            msgr.insert();
        }
        
        pckasaList.close();
        msgr.close();
    }

    
    
    
    
    
    private void sendNotifyMail(SQLconn sql, String obphxx) {
        TN_MSG.write(sql, "OrderNotification", obphxx);
    }

    
    
    
    
    
    private void sendNotifyInvoice(SQLconn sql, String obphxx) {
        TN_MSG.write(sql, "OrderPayment", obphxx);
    }

    
    
    


    
    
    /**
     * Matches code without regard to case among the options flagged available; an empty list gives
     * false.
     */
    private boolean checkDeliveryCode(String code, List<Delivery.DeliveryOptionRow> available) {
        for (Delivery.DeliveryOptionRow d : available) {
            if (d.available && d.id.equalsIgnoreCase(code)) return true;
        }
        
        return false;
    }

    
    
    

    /**
     * An empty filter matches every product; otherwise the stored SQL condition runs against
     * TOVARY aliased T, and any failure is logged and counts as no match, so that row adds nothing
     * to the coupon sum.
     */
    private boolean checkProductForCoupon(SQLconn sql, String productId, String productFlt) {
        if (Str.isNullOrEmpty(productFlt)) return true;
        try {
            int count = sql.queryValueInt("SELECT count(*) FROM TOVARY T WHERE T.Xx='%s' and (%s)".formatted(OrderService.sqlText(productId), productFlt));
            return count >= 1;
        }
        catch (Exception e) {
            Log.error("COUPON check, product %s, invalid product filter (%s)".formatted(productId, productFlt));
            return false;
        }
    }
    
    
    

}
