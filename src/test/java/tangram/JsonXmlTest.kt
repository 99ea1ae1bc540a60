/*
 * Checks the project's JSON parser and writers and its XML writer and reader. Where JSON is
 * produced, Jackson's ObjectMapper reparses it as an independent check that the output is valid.
 */
package tangram

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JsonXmlTest {

    @Test
    fun jsonParserValuesAndErrors() {
        // The parser accepts an upper-case TRUE and a missing comma between members. Numbers come
        // back as BigDecimal with their scale kept, so -1.50 stays -1.50.
        val data = TangramJsonParser().parse("""{"a": {"n": -1.50, "t": TRUE, "z": null, "s": "q\"\n\tx"},
            "rows": [{"k": 1}, {"k": 2}] "last": "no comma before me"}""")
        val a = data.getObject("a")
        assertEquals(listOf(BigDecimal("-1.50"), true, null, "q\"\n\tx"), listOf(a["n"], a["t"], a["z"], a["s"]))
        assertEquals(listOf(1, 2), data.getArray("rows").map { it.getInt("k") })
        assertEquals("no comma before me", data["last"])
        val escaped = TangramJsonParser().parse("""{"t": "caf\u00e9", "n": 1.5e2, "m": 2E+1}""")
        assertEquals(listOf("café", BigDecimal("1.5E+2"), BigDecimal("2E+1")), listOf(escaped["t"], escaped["n"], escaped["m"]))
        // Blank input gives an empty result, not an error.
        assertTrue(TangramJsonParser().parse("  ").isEmpty())
        // The top level must be an object; a bare array fails with "expected {".
        assertTrue(assertThrows<Exception> { TangramJsonParser().parse("[1]") }.message!!.contains("expected {"))
        assertTrue(assertThrows<Exception> { TangramJsonParser().parse("""{"a" 1}""") }.message!!.contains("expected : found 1"))
    }

    @Test
    fun jsonWriterWithResultsetIsValidJson() {
        val sql = TestDb.connect("json")
        sql.execute("INSERT INTO TOVARY (Xx, Nazov, Jhm) VALUES ('A', 'Ján \"1/2\"', 1.5), ('B', null, null)")
        val out = ByteArrayOutputStream()
        val json = TangramJsonWriter(OutputStreamWriter(out, Charsets.UTF_8))
        json.begin()
        json.pair("count", 2)
        // resultset writes the rows as an array of objects keyed by lower-case column labels, with
        // SQL NULL written as JSON null.
        json.resultset(sql.queryRows("SELECT Xx, Nazov, Jhm FROM TOVARY ORDER BY Xx"), "rows")
        // A null list element becomes JSON null, and a BigNumber is written as a bare number.
        json.array(listOf("x", null, BigNumber("2.5")), "list")
        json.end()
        json.flush()
        val tree = ObjectMapper().readTree(out.toString(Charsets.UTF_8))
        assertEquals("Ján \"1/2\"", tree["rows"][0]["nazov"].asText())
        assertTrue(tree["rows"][1]["nazov"].isNull)
        assertEquals("[\"x\",null,2.5]", tree["list"].toString())
    }

    @Test
    fun jacksonWriterDatesAndDecimals() {
        // Dates are written as ISO strings, 1E+3 as plain 1000, and BigNumber 1.20 as the number
        // 1.2.
        val text = JsonWriter.writeToString(mapOf("date" to LocalDate.of(2026, 12, 12), "n" to BigDecimal("1E+3"), "b" to BigNumber("1.20")))
        assertEquals(mapOf("date" to "2026-12-12", "n" to 1000, "b" to 1.2), ObjectMapper().readValue(text, Map::class.java))
    }

    @Test
    fun xmlWriterAndReader() {
        val xml = TangramXmlWriter()
        // A fixed newline makes the output comparable whatever the platform line separator is.
        xml.endOfLine = "\n"
        xml.tagBegin("order", "id=\"7\"")
        xml.tag("kod", "A&B <1>")
        // A tag with an empty value is left out entirely, as the expected text shows.
        xml.tag("empty", "")
        // A DataBuffer is written as nested tags, indented two spaces per level.
        xml.tag("head", DataBuffer(mapOf("date" to LocalDate.of(2026, 1, 2), "n" to BigDecimal("1.5"))))
        xml.tagEnd()
        // The extra tagEnd does not throw; it appends an error line to the output.
        xml.tagEnd()
        assertEquals("<order id=\"7\">\n  <kod>A&amp;B &lt;1&gt;</kod>\n  <head>\n    <date>2026-01-02</date>\n    <n>1.5</n>\n  </head>\n" +
            "</order>\nTangramXmlWriter ERROR: misplaced tagEnd\n", xml.toString())

        val reader = TangramXmlReader()
        // Tag lookup ignores case, so DATE finds date.
        assertEquals("2026-01-02", reader.getTag(xml.toString(), "DATE"))
        // A self-closing first occurrence gives an empty string even though a filled <a> follows
        // it, and an unclosed tag also gives an empty string.
        assertEquals("", reader.getTag("<a/><a>x</a>", "a"))
        assertEquals("", reader.getTag("<a>open", "a"))
        // getTags ignores case and skips empty and unclosed elements, returning only 1 and 2.
        assertEquals(listOf("1", "2"), reader.getTags("<b>1</b><b></b><B>2</B><b>3", "b"))
    }
}
