/*
 * Runs AppAPI in a background thread against a seeded test database on a free port. Standard input
 * is replaced by a pipe, so writing a newline after all tests ends the app as ENTER would. Each
 * test sends real HTTP requests through call or json. The tests check both the JSON answers and
 * the rows read through the shared connection sql. pressEnter then checks that the thread ended
 * and that the log file holds the exit line.
 */
package tangram

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The API as AppAPI runs it: pool, HTTP server and dispatcher, stopped by ENTER.
 */
class ApiTest {

    companion object {
        /**
         * The port is computed once and passed to configure as HttpPort, so the app and call use
         * the same port.
         */
        private val port = TestDb.freePort()
        private val keyboard = PipedOutputStream()
        private lateinit var app: Thread
        private lateinit var logDir: File
        lateinit var sql: SQLconn

        @BeforeAll
        @JvmStatic
        fun start() {
            logDir = TestDb.configure("api", "HttpPort=$port")
            sql = TestDb.connect("api")
            TestDb.seed(sql)
            // System.in is replaced before the app thread starts, so the app reads ENTER from this
            // pipe.
            System.setIn(PipedInputStream(keyboard))
            app = Thread { AppAPI().run() }.apply { start() }
            // Polls up to 100 times, 100 ms apart (about 10 seconds), until any request succeeds.
            // return ends start at the first success, and if none succeeds the tests still run.
            repeat(100) { if (runCatching { call("GET", "/") }.isSuccess) return else Thread.sleep(100) }
        }

        @AfterAll
        @JvmStatic
        fun pressEnter() {
            keyboard.write("\n".toByteArray())
            keyboard.flush()
            // Waits up to 10 seconds, and the next assert fails if the app thread is still alive.
            app.join(10000)
            assertFalse(app.isAlive)
            // single throws unless exactly one log file has the TangramAPI prefix.
            assertTrue(logDir.listFiles()!!.single { it.name.startsWith("TangramAPI") }.readText().contains("TangramAPI exit"))
        }

        fun call(method: String, path: String, body: String = ""): HttpResponse<String> =
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://localhost:$port$path"))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

        /**
         * Floats are read as exact BigDecimal, so printed values keep their scale, as with 9.50000
         * versus 19.00 below.
         */
        fun json(method: String, path: String, body: String = ""): JsonNode =
            ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true)).readTree(call(method, path, body).body())
    }

    /**
     * Three rows: a plain product, a tinted base with two colorants, and a coupon. sim 1 asks for
     * a simulation only.
     */
    private val eshopOrder = """{"header":{"sim":1,"customer_id":"C100","delivery_shop":"SK101","payment":"V",
        "delivery_company":"Alfa s.r.o.","delivery_email":"jan@localhost"},
        "rows":[{"type":"P","item_id":"p1","quantity":2},
          {"type":"T","item_id":"BASE1","quantity":2,"shade":"RAL3020","colorants":[{"color_id":"RED","quantity":10},{"color_id":"BLUE","quantity":20}]},
          {"type":"C","item_id":"kupon10"}]}"""

    @Test
    fun anyOtherPathAnswersEcho() {
        // %26 and %3D decode to & and =, so note must come back as a&b=c.
        val answer = call("POST", "/some/where?x=1&note=a%26b%3Dc", "hello")
        assertEquals(200, answer.statusCode())
        assertTrue(answer.body().startsWith("Tangram HTTP server\nECHO"))
        assertTrue(answer.body().contains("  x=1\n  note=a&b=c\nHEADERS"), answer.body())
        assertTrue(answer.body().contains("PATH /SOME/WHERE") && answer.body().contains("hello"))
    }

    @Test
    fun hameOrdersStoredWithPricesAndRepeatIsUnique() {
        val orders = """{"orders":[
            {"header":{"order":1001,"customer":"C100","link":"S01-web","date":"2026-12-12"},
             "items":[{"item":"8580000000011","name":"farba","quantity":2},{"item":"P2","name":"stetec","quantity":5}]},
            {"header":{"order":1002,"customer":"C200/01","link":"S01-b2b","date":"2026-12-12"},
             "items":[{"item":"P1","quantity":1}]}]}"""
        assertEquals("OK", json("POST", "/HAME/ORDERCREATE", orders)["result"].asText())
        // Each row is joined to its header through Xh and ordered by order number, then Xn, giving
        // one line per stored row.
        val rows = sql.queryRows("SELECT H.Cdok, H.Druhdok, R.Kod, R.Cm_bdph, R.Cm_sdph FROM OBPR R JOIN OBPH H ON H.Xx=R.Xh WHERE H.Cdok in (1001, 1002) ORDER BY H.Cdok, R.Xn")
        val found = generateSequence { if (rows.next()) rows.data.values.joinToString(" ") else null }.toList()
        // In every row the last price is the one before it times 1.23, for example 9.50000 x 1.23
        // = 11.685 and 3.60000 x 1.23 = 4.428.
        assertEquals(listOf("1001 S01 P1 9.50000 11.68500", "1001 S01 P2 3.60000 4.42800", "1002 S01 P1 11.00000 13.53000"), found)

        val again = json("POST", "/HAME/ORDERCREATE", orders)
        // Posting the same two orders again gives one UNIQUE error each and adds no header rows.
        assertEquals(listOf("UNIQUE", "UNIQUE"), again["errors"].map { it["code"].asText() })
        assertEquals(2, sql.queryValueInt("SELECT count(*) FROM OBPH WHERE Cdok in (1001, 1002)"))
    }

    @Test
    fun hameErrorsAndUnknownPath() {
        assertEquals("WARNING", json("POST", "/HAME/ORDERCREATE", """{"orders":[]}""")["errors"][0]["code"].asText())
        val answer = json("POST", "/HAME/ORDERCREATE", """{"orders":[{"items":[]}, {"header":{"customer":"C100"}},
            {"header":{"order":2001,"link":"S01","date":"2026-12-12"}},
            {"header":{"order":2002,"customer":"C100","link":"S01","date":"2026-12-12"},"items":[{"quantity":1},{"item":"P1"}]}]}""")
        // Orders without a number are reported by position (#1, #2) and the rest by order number.
        // The two bad items of 2002 give two warnings.
        assertEquals(listOf("ERROR #1", "ERROR #2", "ERROR 2001", "WARNING 2002", "WARNING 2002"),
            answer["errors"].map { it["code"].asText() + " " + it["id"].asText() })

        val unknown = call("GET", "/HAME/NOTHING")
        assertEquals(400, unknown.statusCode())
        assertTrue(unknown.body().contains("Unknown URL: /HAME/NOTHING"))
        assertFalse(unknown.body().contains("\"result\""))
    }

    @Test
    fun eshopSimulationPricesStockTintAndCoupon() {
        val order = json("POST", "/PPG/ORDER", eshopOrder)
        assertEquals("OK", order["result"].asText())
        val (plain, tinted, coupon) = order["rows"].toList()
        assertEquals("9.50000 25 19.00", "${plain["priced_bv"]} ${plain["stock"]} ${plain["totald_bv"]}")
        // The total before discount is 20.80 x 2 = 41.60.
        assertEquals("20.80 19.80000 3 41.60", "${tinted["priceb_bv"]} ${tinted["priced_bv"]} ${tinted["stock"]} ${tinted["totalb_bv"]}")
        assertEquals(listOf("COL-R", "COL-B"), tinted["colorants"].map { it["item_id"].asText() })
        assertEquals(-6.16, coupon["totald_bv"].asDouble())
        // Discounted total traced: 19.00 + 2 x 19.80000 - 6.16 = 52.44.
        assertEquals("55.44 52.44", "${order["header"]["totalb_bv"]} ${order["header"]["totald_bv"]}")
        val options = order["header"]["delivery_options"].associate { it["id"].asText() to it["price_bv"].asText() }
        // OSOBNE has no price, and asText of a JSON null gives the text null.
        assertEquals(mapOf("DPD" to "4.00000", "OSOBNE" to "null", "PPL" to "5.00000"), options)

        val shipped = json("POST", "/PPG/ORDER", eshopOrder.replace("\"payment\"", "\"shipping_service\":\"DPD\",\"payment\""))
        // 4.92000 is the DPD option price 4.00000 times 1.23.
        assertEquals("DPD-1 4.92000", "${shipped["shipping_price"]["pricecode"].asText()} ${shipped["shipping_price"]["price_iv"]}")
    }

    @Test
    fun eshopOrderStoredThenLoadedById() {
        val stored = json("POST", "/PPG/ORDER", eshopOrder.replace("\"sim\":1", "\"sim\":0").replace("\"payment\"", "\"shipping_service\":\"DPD\",\"payment\""))
        val id = stored["header"]["order_id"].asText()
        // Compared with the simulation, both totals rise by the DPD price: 55.44 + 4 = 59.44 and
        // 52.44 + 4 = 56.44.
        assertEquals("59.44 56.44", "${stored["header"]["totalb_bv"]} ${stored["header"]["totald_bv"]}")

        val rows = sql.queryRows("SELECT Xn, Blok, Kp, Kod FROM OBPR WHERE Xh='$id' ORDER BY Xn")
        val found = generateSequence { if (rows.next()) rows.data.values.joinToString(" ") else null }.toList()
        // The tinted row is stored as an H {SET} row followed by R rows for the base and both
        // colorants. The replace drops a null Blok, so lines read Xn Kp Kod.
        assertEquals(listOf("1 P P1", "2 H T {SET}", "3 R T BASE1", "4 R T COL-R", "5 R T COL-B", "6 C EZLAVA23", "7 P DPD-1"),
            found.map { it.replace(" null ", " ") })
        // After the stored order, a TOVPROMOU row for KUPON10 and C100 must exist.
        assertEquals(1, sql.queryValueInt("SELECT count(*) FROM TOVPROMOU WHERE Xh='KUPON10' and Firma='C100'"))
        assertEquals(2, sql.queryValueInt("SELECT count(*) FROM PCKASAMSGR R JOIN PCKASAMSGH H ON H.Xx=R.Xh WHERE H.Text like '%skl=S01%'"))
        // Storing the order queues two TN_MSG messages whose data is the order id.
        assertEquals("OrderNotification,OrderPayment", sql.queryValueStr("SELECT listagg(Code, ',') WITHIN GROUP (ORDER BY Code) FROM TN_MSG WHERE Data='$id'"))

        val loaded = json("GET", "/PPG/ORDER?id=$id")
        assertEquals("ESHOP/1 59.44 56.44", "${loaded["header"]["order_visible_id"].asText()} ${loaded["header"]["totalb_bv"]} ${loaded["header"]["totald_bv"]}")
        // The {SET} row and the colorant rows of the stored order are not among the loaded rows.
        assertEquals(listOf("P1", "BASE1", "EZLAVA23", "DPD-1"), loaded["rows"].map { it["item_id"].asText() })
    }

    @Test
    fun couponErrorsAndHeaderError() {
        val order = json("POST", "/PPG/ORDER", eshopOrder.replace("""{"type":"C","item_id":"kupon10"}""",
            """{"type":"C","item_id":"POUZITY"},{"type":"C","item_id":"STARY"},{"type":"C","item_id":"NIEJE"}"""))
        // Each coupon comment starts with its error code. drop(2) skips the product and the tinted
        // base.
        assertEquals(listOf("USEDUNIQUE", "DATEAFTER", "NOTFOUND"), order["rows"].drop(2).map { it["comment"].asText().substringBefore(' ') })
        assertEquals(0.0, order["rows"][2]["totald_iv"].asDouble())

        val noHeader = json("POST", "/PPG/ORDER", """{"rows":[]}""")
        assertEquals("ERROR JSON", "${noHeader["result"].asText()} ${noHeader["errId"].asText()}")
        // Without an id, the failure reaches TangramHttpServer.serve, whose error answer carries
        // EXCEPTION under the lowercase errid key.
        assertEquals("EXCEPTION", json("GET", "/PPG/ORDER")["errid"].asText())
        assertEquals(400, call("GET", "/PPG/NOTHING").statusCode())
    }

    @Test
    fun deliveryListAndProductOptions() {
        val list = json("GET", "/PPG/DELIVERY")
        assertEquals(listOf("DPD", "OSOBNE", "PPL"), list["items"].map { it["id"].asText() })
        assertEquals(listOf("DPD-1", "DPD-2", "PPL-1"), list["prices"].map { it["priceCode"].asText() })
        val options = json("GET", "/PPG/DELIVERY?item=BASE1").associate { it["id"].asText() to it["available"].asBoolean() }
        assertEquals(mapOf("DPD" to true, "OSOBNE" to false, "PPL" to false), options)
    }
}
