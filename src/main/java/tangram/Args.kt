/*
 * Holds the command-line arguments as a mutable list that find and next consume, so each argument
 * is returned at most once and the order of calls decides what next yields.
 */
package tangram

object Args {

//---- ATTRIBUTES
    val args = ArrayList<String>()

//---- FUNCTIONS

    fun init(args: Array<String>) {
        this.args.addAll(args)
    }

    /**
     * Find argument value by search="name="
     */
    @JvmOverloads
    fun find(name: String, default: String = ""): String {

        val search = "$name="
        // The prefix match ignores case, so "User=scott" with find("user") returns "scott" and
        // removes that entry.
        val value = args.firstOrNull { it.startsWith(search, true) }

        if (value == null) {
            return default
        } else {
            args.remove(value)
            return value.drop(value.indexOf('=') + 1)
        }
    }

    @JvmOverloads
    fun next(default: String = ""): String {
        if (args.isEmpty()) {
            return default
        } else {
            val value = args.first()
            args.removeAt(0)
            return value
        }
    }
}
