/*
 * Answers the eshop routes that remain once the four-character prefix is dropped. POST /ORDER
 * builds an order from the JSON body, prices it, computes delivery and saves it. Any other method
 * on /ORDER loads a stored order by id. /DELIVERY lists delivery items and prices, or the options
 * for one item. Every known route answers as JSON through sendJson.
 */
package businessLogic

import businessLogic.ppg.PpgOrder

import tangram.JsonWriter
import tangram.TangramRequestHandler

/**
 * Eshop API: orders (simulation with sim 1, stored with sim 0), order load and delivery services.
 */
class API_PPG: TangramRequestHandler() {

    override fun handle() {
        // For /PPG/ORDER this leaves /ORDER, and the comparisons below are case-sensitive.
        val url = request.path.drop(4) // strip the 4-character route prefix
        when {
            url == "/ORDER" && request.method == "POST" -> urlOrderCreate()
            url == "/ORDER" -> urlOrderLoad()
            url == "/DELIVERY" -> urlDelivery()
            else -> urlUnknown()
        }
    }

    private fun urlOrderCreate() {
        val order = PpgOrder()
        order.loadJson(sql, request.bodyMap)
        // A header error from loadJson skips pricing, delivery and saving, and the error is copied
        // onto the order so the reply carries it.
        if (order.header.errId.isNullOrEmpty()) {
            order.calculatePrices(sql)
            order.calculateDelivery(sql)
            order.saveDB(sql)
        } else {
            order.errId = order.header.errId
            order.errText = order.header.errText
        }
        sendJson(order)
    }

    private fun urlOrderLoad() {
        val order = PpgOrder()
        order.loadDB(sql, request.getQueryStringRequired("id"))
        sendJson(order)
    }

    private fun urlDelivery() {
        val item = request.getQueryString("item")
        if (item.isEmpty()) sendJson(mapOf("items" to Delivery.getItems(sql), "prices" to Delivery.getPrices(sql)))
        else sendJson(Delivery.calcProductOptions(sql, item))
    }

    private fun urlUnknown() {
        request.sendEchoResponse("Unknown URL: ${request.path}", 400)
    }

    private fun sendJson(data: Any) {
        request.sendHeaderJSON()
        JsonWriter.write(request.writer, data)
        request.writer.flush()
    }
}
