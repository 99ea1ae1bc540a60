package businessLogic

/**
 * The FIRMY key joins the company and its branch as firma/pobocka; without a branch it is the
 * company alone.
 */
object SkUtils {

    @JvmStatic
    fun firmaJoin(firma: String?, pobocka: String?): String =
        if (pobocka.isNullOrEmpty()) firma ?: "" else "${firma ?: ""}/$pobocka"

    /**
     * The text before the first '/', or the whole id when there is none. Null gives "".
     */
    @JvmStatic
    fun firmaFirma(id: String?): String = (id ?: "").substringBefore('/')

    /**
     * Example: "C200/01" gives "01"; "C100" gives "".
     */
    @JvmStatic
    fun firmaPobocka(id: String?): String = (id ?: "").substringAfter('/', "")
}
