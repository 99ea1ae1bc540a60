/*
 * Accepts a JSON order import, checks each order header, inserts it into OBPH and its items into
 * OBPR, then answers with a JSON result. handle sends the path to urlOrderCreate, which opens one
 * SQLtable each for OBPH, OBPR and FIRMY and reuses them for every order. parserOrder fills and
 * inserts the header, adding data from the customer's FIRMY record, and passes an OrderHeader to
 * parseRows for the items. Problems are collected in the shared errors list instead of stopping
 * the request, and any entry, a warning included, turns the reply into ERROR.
 */
package businessLogic

import java.time.LocalDate

import tangram.BigNumber
import tangram.DataBuffer
import tangram.Log
import tangram.SQLfilter
import tangram.SQLtable
import tangram.TangramRequestHandler

class API_HAME: TangramRequestHandler() {
    enum class ErrorCode { UNIQUE, ERROR, WARNING }
    /**
     * One reported problem: code is an ErrorCode name, and id is the order number, or "#n" with
     * the 1-based position of the order when the number is unknown.
     */
    inner class ErrorItem(val code: String, val id: String, val text: String)
    /**
     * Filled during one request and read by handle to choose the reply; orders processed before an
     * error stay inserted.
     */
    private val errors = ArrayList<ErrorItem>()

    override fun handle() {
        val url = request.path.drop(5) // strip the 5-character route prefix
        if (url == "/ORDERCREATE") urlOrderCreate()
        else return urlUnknown()
        if (errors.isEmpty()) sendResponseOk()
        else sendResponseError()
    }

    private fun urlOrderCreate() {
        val orders = request.bodyMap.getArray("orders")
        // An empty list only adds a warning; the loop then does nothing and the reply is ERROR.
        if (orders.isEmpty()) errors.add(ErrorItem(ErrorCode.WARNING.toString(), "", "nenájdený tag ORDERS alebo zoznam objednávok prázdny"))
        val obph = SQLtable("OBPH", sql)
        val obpr = SQLtable("OBPR", sql)
        val firma = SQLtable("FIRMY", sql)
        // Orders are numbered from 1, so a first order with a bad header is reported as "#1".
        orders.forEachIndexed { index, element ->
            parserOrder(index+1, element, obph, obpr, firma)
        }
        obph.close()
        obpr.close()
        firma.close()
    }

    inner class OrderHeader(val xx: String, val cdok: BigNumber, val sklad: String, val censkup: String, val datum: LocalDate, val zlava: BigNumber)

    private fun parserOrder(index: Int, order: DataBuffer, obph: SQLtable, obpr: SQLtable, firma: SQLtable) {
        val header = order.getObject("header")
        /**
         * Header failures return early, so no OBPH or OBPR row is written for that order.
         */
        if (header.isEmpty()) {
            errors.add(ErrorItem(ErrorCode.ERROR.toString(), "#$index", "nenájdený alebo prázdny tag HEADER"))
            return
        }
        val orderId = header.getBigNumber("order")
        val customer = header.getString("customer")
        val link = header.getString("link")
        val date = header.getDate("date")
        val text = header.getString("text")
        if (orderId.isNull()) {
            errors.add(ErrorItem(ErrorCode.ERROR.toString(), "#$index", "HEADER - nezadané číslo objednávky (ORDER)"))
            return
        }
        if (customer.isEmpty() || link.isEmpty() || date == null) {
            errors.add(ErrorItem(ErrorCode.ERROR.toString(), orderId.toString(), "HEADER - nezadaný CUSTOMER, LINK alebo DATE"))
            return
        }
        val druhdok = link.take(3)  // the insert below writes the shop as Druhdok
        val fb = SQLfilter()
        fb.date("Datum", date)
        fb.str("Druhdok", druhdok)
        fb.num("Cdok", orderId)
        /**
         * An order counts as a duplicate when an OBPH row has the same date, the same first three
         * characters of LINK and the same number; for example, LINK "ABC17" with order 500 clashes
         * with any earlier ABC order 500 on that date.
         */
        val xxExisting = sql.queryValueStr("SELECT xx FROM OBPH ${fb.where()}")
        if (xxExisting.isNotEmpty()) {
            errors.add(ErrorItem(ErrorCode.UNIQUE.toString(), orderId.toString(), "Objednávka už existuje $druhdok.$orderId $date"))
            return
        }
        Log.debug("INSERT ORDER $orderId customer=$customer link=$link date=$date")
        val obphxx = sql.createXX()
        val sklad = link.take(3)     // prve 3 znaky obsahuju predajnu
        /**
         * The same SQLtable is reused for every order, so clearing drops the previous order's
         * values before the new ones are set.
         */
        obph.clear()
        obph["xx"] = obphxx
        obph["xp"] = sklad
        obph["druhdok"] = sklad
        obph["cdok"] = orderId
        obph["extcis"] = orderId.toString()
        obph["datum"] = date
        obph["d_termin"] = date
        obph["rsstav"] = "1"
        obph["miesto"] = link
        obph["delivery_shop"] = sklad
        obph["obchzast"] = sklad
        obph["popis"] = text
        /**
         * Without a matching FIRMY record, these raw customer values stay and no delivery fields
         * are set.
         */
        obph["firma"] = customer
        obph["firmaref"] = customer
        val exist = firma.select(customer)
        if (exist) {
            obph["firma"] = firma["firma"]
            obph["pobocka"] = firma["pobocka"]
            // When the firm has neither a delivery company nor a delivery name, the delivery
            // address is built from its main name and address; otherwise its own delivery fields
            // are copied.
            if (firma.data.getString("delivery_company").isEmpty() && firma.data.getString("delivery_name").isEmpty()) {
                obph["delivery_company"] = firma["nazov1"]
                obph["delivery_name"] = firma["nazov2"]
                obph["delivery_addr1"] = firma["ulica"]
                obph["delivery_addr2"] = ""
                obph["delivery_post"] = firma["psc"]
                obph["delivery_city"] = firma["mesto"]
                obph["delivery_country"] = firma["stat"]
            } else {
                obph["delivery_company"] = firma["delivery_company"]
                obph["delivery_name"] = firma["delivery_name"]
                obph["delivery_addr1"] = firma["delivery_addr1"]
                obph["delivery_addr2"] = firma["delivery_addr2"]
                obph["delivery_post"] = firma["delivery_post"]
                obph["delivery_city"] = firma["delivery_city"]
                obph["delivery_country"] = firma["delivery_country"]
            }
            obph["delivery_email"] = firma["email"]
            obph["delivery_phone"] = firma["telefon"]
        }
        /**
         * Read whether or not the lookup matched; the price group defaults to ZAKLAD.
         */
        val zlava = firma.data.getBigNumber("zlava")
        val censkup = firma.data.getString("censkup", "ZAKLAD")
        obph["censkup"] = censkup
        obph["zl_f"] = zlava
        obph.insert()
        /**
         * obphxx is the new header key; parseRows stores it in each row's xh to link the rows to
         * this header.
         */
        val orderHeader = OrderHeader(obphxx, orderId, sklad, censkup, date, zlava)
        parseRows(order, orderHeader, obpr)
    }

    private fun parseRows(order: DataBuffer, orderHeader: OrderHeader, obpr: SQLtable) {
        val items = order.getArray("items")
        // The header is already inserted, so an order without items is kept and gets a warning.
        if (items.isEmpty()) errors.add(ErrorItem(ErrorCode.WARNING.toString(), orderHeader.cdok.toString(), "nenájdený alebo prázdny tag ITEMS"))
        items.forEachIndexed { index, data ->
            val item = data.getString("item")
            val name = data.getString("name")
            val quantity = data.getBigNumber("quantity")
            val rownum = index+1
            // A missing code or quantity is only a warning; the row is still inserted.
            if (item.isEmpty()) errors.add(ErrorItem(ErrorCode.WARNING.toString(), orderHeader.cdok.toString(), "Riadok $rownum. - nezadaný kód tovaru (ITEM)"))
            if (quantity.isNull()) errors.add(ErrorItem(ErrorCode.WARNING.toString(), orderHeader.cdok.toString(), "Riadok $rownum. - nezadané množstvo (QUANTITY)"))
            // escape quotes, the barcode comes from the request body
            val xx = sql.queryValueStr("SELECT Kod FROM TOVBARCODE WHERE Barcode='${item.replace("'", "''")}' and Hlavny is not null")
            val kod = if (xx.isNotEmpty()) xx else item
            // The customer's price group is tried first, and ZAKLAD is used when that group has no
            // price for this code and date.
            val price = findPrice(kod, orderHeader.censkup, orderHeader.datum).takeIf { it.found } ?: findPrice(kod, "ZAKLAD", orderHeader.datum)
            // The firm's discount is applied, or null is passed when it cannot be converted.
            price.applyDiscount(orderHeader.zlava.toBigDecimalOrNull())
            Log.debug("INSERT ROW $rownum item=$item name=$name quantity=$quantity price=$price")
            obpr.clear()
            obpr["xh"] = orderHeader.xx
            obpr["xn"] = rownum
            obpr["kod"] = kod
            obpr["popis"] = "$item $name"
            obpr["znazov"] = ""
            obpr["zavazna"] = "A"
            obpr["mn"] = quantity
            obpr["mnzost"] = quantity
            obpr["sklad"] = orderHeader.sklad
            obpr["zlava"] = price.zlava
            obpr["cm_cenn"] = price.cena_bdph
            // Both the list price and the unit price get the undiscounted price; the discounted
            // values go to cm_bdph and cm_sdph.
            obpr["cm_jedn"] = price.cena_bdph
            obpr["cm_bdph"] = price.zlav_bdph
            obpr["cm_sdph"] = price.zlav_sdph
            obpr["mena"] = "EUR"
            obpr["sadzba_dph"] = price.sadzba_dph
            obpr.insert()
        }
    }

    /**
     * Builds an SkPrice and fills it through findBasicPrice; callers check its found flag.
     */
    private fun findPrice(kod: String, censkup: String, datum: LocalDate) = SkPrice().apply {
        findBasicPrice(sql, SkPrice.SkPricePrm().also { it.pKod = kod; it.pCenskup = censkup; it.pDatum = datum })
    }

    private fun urlUnknown() {
        request.sendEchoResponse("Unknown URL: ${request.path}", 400)
    }

    private fun sendResponseOk() {
        json.begin()
        json.pair("result", "OK")
        json.end()
    }

    /**
     * Each error is logged and written as one object with code, id and text inside the errors
     * array.
     */
    private fun sendResponseError() {
        json.begin()
        json.pair("result", "ERROR")
        json.arrayBegin("errors")
        for (error in errors) {
            Log.error("${error.code} ${error.id} ${error.text}")
            json.blockBegin()
            json.pair("code", error.code)
            json.pair("id", error.id)
            json.pair("text", error.text)
            json.blockEnd()
        }
        json.arrayEnd()
        json.end()
    }
}
