package tangram

/**
 * Column types SQLtable writes; OTHER columns are left out of its statements.
 */
enum class SQLtype { STRING, NUMBER, DATE, OTHER }
