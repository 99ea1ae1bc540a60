package tangram

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.LinkedHashMap

/**
 * Buffer generico hash-map dati con chiavi case-insensitive (memorizzate sempre in minuscolo).
 * - nullSafe mode = false: in caso di campo null restituisce null
 * - nullSafe mode = true:  in caso di campo null restituisce una stringa vuota
 */
open class DataBuffer() : LinkedHashMap<String, Any?>() {

    /**
     * When true, get() returns "" for missing keys and null values, so every typed getter then
     * sees a String and falls back to its default or tries to parse "".
     */
    var nullSafe = false

    // store sempre field in minuscolo
    override fun put(key: String, value: Any?): Any? = super.put(key.lowercase(), value)

    // store sempre field in minuscolo
    constructor(m: Map<String, Any?>) : this() { for ((k, v) in m) put(k.lowercase(), v) }

    // get() with optional NullSafe mode
    override fun get(key: String): Any? = super.get(key.lowercase()).run { when { this == null && nullSafe -> "" else -> this }}

    /**
     * The key is lowercased because put() stored it lowercased; removing with the caller's case
     * would miss mixed-case keys.
     */
    override fun remove(key: String): Any? = super.remove(key.lowercase())

    // override per restituire il tipo DataBuffer
    public override fun clone(): DataBuffer = super.clone() as DataBuffer

    /**
     * Goes through putAll, so keys keep the case they already have in src, which is lowercase when
     * src was filled through put().
     */
    fun copyFrom(src: DataBuffer) { putAll(src) }

    @JvmOverloads
    fun getString(key: String, default: String = ""): String {
        // An empty string and a missing key both yield the default, so a stored "" can't be told
        // apart from absence here.
        val r = get(key)?.toString() // insensitive
        return when { r.isNullOrEmpty() -> default ; else -> r}
    }

    /**
     * Unlike getString, a stored "" comes back as "", and null only when the key is absent or the
     * value is null with nullSafe off.
     */
    fun getStringOrNull(key: String): String? {
        val v = get(key)?.toString()
        return v
    }

    // conversione tollerante dei diversi tipi numerici (e delle stringhe) in Int
    @JvmOverloads
    fun getInt(key: String, def: Int = 0): Int =
        get(key)?.run { when(this) {
            is Int -> this
            is Long -> this.toInt()
            is Double -> this.toInt()
            is BigDecimal -> this.toInt()
            is BigNumber -> toBigDecimalSafe().toInt()
            is String -> this.toIntOrNull() ?: def ;
            else -> def }} ?: def

    /**
     * Only a real Boolean counts; strings such as "true" or "S" give the default.
     */
    @JvmOverloads
    fun getBoolean(key: String, def: Boolean = false) = get(key) as? Boolean ?: def

    @JvmOverloads
    fun getBigDecimal(key: String, default: BigDecimal = BigDecimal.ZERO): BigDecimal =
        get(key)?.run { when(this) {
            is Int -> BigDecimal.valueOf(this.toLong())
            is Long -> BigDecimal.valueOf(this)
            is Double -> this.toBigDecimal()
            is BigDecimal -> this
            is BigNumber -> toBigDecimalNull() ?: default
            is String -> this.toBigDecimalOrNull() ?: default
            else -> default}} ?: default

    fun getBigDecimalOrNull(key: String): BigDecimal? =
        get(key)?.run { when(this) {
            is Int -> BigDecimal.valueOf(this.toLong())
            is Long -> BigDecimal.valueOf(this)
            is Double -> this.toBigDecimal()
            is BigDecimal -> this
            is BigNumber -> toBigDecimalNull()
            is String -> this.toBigDecimalOrNull()
            else -> null}}

    /**
     * Never returns null: a missing key passes null on to the BigNumber constructor through the
     * else branch.
     */
    fun getBigNumber(key: String): BigNumber =
        get(key).run { when(this) {
            is BigNumber -> this
            is Int -> BigNumber(this)
            is Long -> BigNumber(this)
            is Double -> BigNumber(this)
            is BigDecimal -> BigNumber(this)
            is String -> BigNumber(this)
            else -> BigNumber(this)
        }

    }

    @JvmOverloads
    fun getDate(key: String, def: LocalDate? = null): LocalDate? =
        get(key)?.run { when(this) {
            is LocalDate -> this
            is LocalDateTime -> this.toLocalDate()
            is String -> DATE.fromISO(this)
            else -> def }} ?: def

    /**
     * Strings are not parsed here, unlike getDate; a time stored as text gives null.
     */
    fun getTime(key: String): LocalDateTime? {
        val v = get(key)
        return when(v) {
            is LocalDateTime -> v
            is LocalDate -> v.atStartOfDay()
            else -> null
        }
    }

    // dalla stringa formato "HH.MM" ai minuti del giorno
    fun getTimeMinutes(key: String): Int? {
        // Expects at least 5 characters in the form "HH.MM"; a shorter string gives null.
        // "08.30" gives 8*60+30 = 510.
        val v = (get(key) as? String)?.takeIf { it.length >= 5 } ?: return null
        val hh = v.substring(0, 2).toIntOrNull()
        val mm = v.substring(3, 5).toIntOrNull()
        return if (hh != null && mm != null) hh * 60 + mm else null
    }

    @Suppress("UNCHECKED_CAST")
    fun getArray(key: String): ArrayList<DataBuffer> {
        val v = get(key)
        // Only the first element is checked, so later elements are cast unchecked; an empty list
        // yields a new list rather than the stored one.
        return if (v is ArrayList<*> && v.isNotEmpty() && v[0] is DataBuffer) v as ArrayList<DataBuffer> else arrayListOf() } // verifica solo il primo elemento

    fun getObject(key: String): DataBuffer {
        val v = get(key)
        // A missing or non-DataBuffer value returns a fresh empty buffer, so writes to it are not
        // stored under the key.
        return if (v is DataBuffer) v else DataBuffer() }
}
