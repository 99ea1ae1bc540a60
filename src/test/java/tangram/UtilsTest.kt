/*
 * Unit checks for the utility layer. They cover text file writers and readers, null-aware
 * BigNumber and Num arithmetic, Convert's conversions and formats, ConfigFileCache parsing of an
 * ini file, and Args lookup of command-line arguments. The tests share only global state such as
 * ConfigFileCache and Args, which is why Args.args is cleared before use.
 */
package tangram

import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.sql.Timestamp
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UtilsTest {

    @Test
    fun textFilesWriteAndReadBack() {
        val file = Files.createTempFile("text", ".txt").toFile()
        // writeln ends a line and write does not, yet both come back as lines. readln returns null
        // at the end, which stops the sequence.
        TextWriter(file.path).apply { writeln("první"); write("druhý"); close() }
        val reader = TextReader(file.path)
        // Reading before open throws rather than returning null.
        assertThrows<TangramException> { reader.readln() }
        reader.open()
        assertEquals(listOf("první", "druhý"), generateSequence { reader.readln() }.toList())
        reader.close()

        TextFileWriter(file.path).use { it.write("přepsáno\n") }
        assertEquals("přepsáno\n", file.readText())
        // A path below a regular file cannot be created, and the error says so.
        assertTrue(assertThrows<TangramException> { TextFileWriter(File(file, "x").path) }.message!!.contains("create file"))
    }

    @Test
    fun bigNumberNullArithmeticAndFormats() {
        val none = BigNumber()
        val two = BigNumber(2)
        // Null rules by example. With + and -, a null side counts as 0, so 2 + null = 2 and null -
        // 2 = -2. With * and /, a null side gives 0. null + null stays null and prints empty.
        assertEquals(listOf("2", "-2", "2", "0", "0", ""), listOf(two + none, none - two, two - none, two * none, none / two, none + none).map { it.toString() })
        // Division keeps eight decimals: 1/3 gives 0.33333333.
        assertEquals("0.33333333", (BigNumber(1) / 3).toString())
        assertEquals("", (-none).toString())
        // A null BigNumber equals zero and still reports isNull.
        assertTrue(none == BigNumber(0) && none.isNull())
        assertEquals(BigNumber(1.5), BigNumber("1.5"))
        // Currency uses space grouping, a decimal comma and two places. Quantity uses three
        // places. round(2) turns 2.345 into 2.35.
        assertEquals("1 234 567,50", BigNumber(BigDecimal("1234567.5")).setFormatCurrency().toString())
        assertEquals("-123 456,000", BigNumber(-123456).setFormatQuantity().toString())
        assertEquals("2,35", BigNumber("2.345").round(2).setFormatFree().toString())
        assertEquals("null", none.toStringOrNull())
        assertEquals(two, none.max(two))
    }

    @Test
    fun numNullRulesAndVat() {
        // Num treats null as zero, and division by zero gives 0 instead of throwing.
        assertEquals(listOf("0", "5", "-5", "0", "0", "5"), listOf(Num.add(null, null), Num.add(null, BigDecimal(5)), Num.sub(null, BigDecimal(5)),
            Num.mul(null, BigDecimal.TEN), Num.div(BigDecimal.ONE, BigDecimal.ZERO), Num.mod(BigDecimal(5), null)).map { it.toPlainString() })
        assertEquals(BigDecimal("0.3333"), Num.div(BigDecimal.ONE, BigDecimal(3), 4))
        // Percent rates: 121 with 21 removed gives 100.00, 100 with 20 added gives 120.00, and 200
        // less 15 percent gives 170.00.
        assertEquals(BigDecimal("100.00"), Num.cenaMinusDph(BigDecimal(121), BigDecimal(21), 2))
        assertEquals(BigDecimal("120.00"), Num.cenaPlusDph(BigDecimal(100), BigDecimal(20), 2))
        assertEquals(BigDecimal("170.00"), Num.sumaMinusPerc(BigDecimal(200), BigDecimal(15), 2))
        assertNull(Num.negate(null))
        // compare ignores scale, so 2.0 and 2.00 are equal.
        assertEquals(0, Num.compare(BigDecimal("2.0"), BigDecimal("2.00")))
    }

    @Test
    fun convertConversionsAndFormats() {
        // toInt truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Unparseable or null input
        // returns the given default of 7.
        assertEquals(listOf(2, -2, 7, 7), listOf(Convert.toInt(2.9), Convert.toInt(BigDecimal("-2.9")), Convert.toInt("12.5", 7), Convert.toInt(null, 7)))
        assertEquals(listOf(false, true, false, true), listOf(Convert.toBoolean(""), Convert.toBoolean("0"), Convert.toBoolean("FALSE"), Convert.toBoolean(0)))
        // true converts to "A" and false to null.
        assertEquals(listOf("A", null), listOf(Convert.toStr(true), Convert.toStr(false)))
        assertEquals(LocalDate.of(2026, 12, 31), Convert.toLocalDate("31.12.2026"))
        assertEquals(LocalDate.of(2026, 12, 31), Convert.toLocalDate("2026-12-31T10:00"))
        // An impossible month gives null rather than an exception.
        assertNull(Convert.toLocalDate("2026-13-01"))
        // A Timestamp at exact midnight becomes a LocalDate, any other time a LocalDateTime, and a
        // Long becomes a String.
        assertEquals(LocalDate.of(2026, 1, 2), Convert.columnToObject(Timestamp.valueOf("2026-01-02 00:00:00")))
        assertEquals(LocalDateTime.of(2026, 1, 2, 0, 0, 1), Convert.columnToObject(Timestamp.valueOf("2026-01-02 00:00:01")))
        assertEquals("5", Convert.columnToObject(5L))
        // The hour needs two digits: "08:30" gives 8×60+30 = 510, while "8:30" gives 0. Going the
        // other way, 1500 minutes prints as 25:00 without wrapping at 24 hours.
        assertEquals(listOf(510, 0), listOf(Convert.toTimeMinutes("08:30"), Convert.toTimeMinutes("8:30")))
        assertEquals("25:00", Convert.toTimeMinutes(1500))
        // formatNum2 rounds to two places, groups with spaces and uses a decimal point.
        assertEquals("1 234 567.46", Convert.formatNum2(BigDecimal("1234567.456")))
        assertEquals("2.5", Convert.format(BigDecimal("2.50"), Convert.Format.NUM))
        assertEquals("DATE '2026-01-02'", Convert.formatDateSQL(LocalDate.of(2026, 1, 2)))
        assertEquals("00042", Convert.formatLongZero(42, 5))
        assertEquals("AB0F", Convert.bytesToHex(byteArrayOf(0xAB.toByte(), 0x0F)))
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", SYS.calcMD5("x"))
        val holder = object { @JvmField var n = 7 }
        // An unparseable value leaves the field at its old value of 7.
        Convert.setField(holder, holder.javaClass.getField("n"), "x")
        assertEquals(7, holder.n)
        // With nullSafe set, a malformed value and a missing key both give null.
        val times = DataBuffer(mapOf("short" to "8.5")).apply { nullSafe = true }
        assertEquals(listOf(null, null), listOf(times.getTimeMinutes("short"), times.getTimeMinutes("missing")))
    }

    @Test
    fun configFileAndArguments() {
        val ini = Files.createTempFile("cfg", ".ini").toFile()
        // The file mixes comment prefixes (#, ; and --), a line without "=", padded key and value,
        // a value containing "=", an empty value and an empty key.
        ini.writeText("# comment\n;other\n-- sql\nnoequals\n Key1 = a=b \nFlag=true\nWrong=TRUE\nNum=x\nEmpty=\n=nokey\n")
        ConfigFileCache.load(ini.path)
        // Keys ignore case, key and value are trimmed, and only the first "=" splits them, so the
        // value keeps "a=b".
        assertEquals("a=b", ConfigFileCache.getStr("KEY1"))
        // An empty value falls back to the default.
        assertEquals("dflt", ConfigFileCache.getStr("Empty", "dflt"))
        assertEquals(listOf(true, false, 9), listOf(ConfigFileCache.getBool("flag"), ConfigFileCache.getBool("Wrong", false), ConfigFileCache.getInt("Num", 9)))

        Args.args.clear()
        // find takes matching key=value arguments in order and ignores key case: the first call
        // gives 5, the second 6, and the third finds none and returns "". next returns the
        // remaining plain argument, then the default.
        Args.init(arrayOf("script.groovy", "ID=5", "data=a=b", "id=6"))
        assertEquals(listOf("5", "6", "", "a=b"), listOf(Args.find("id"), Args.find("id"), Args.find("id"), Args.find("data")))
        assertEquals(listOf("script.groovy", "none"), listOf(Args.next(), Args.next("none")))
    }
}
