package businessLogic

/**
 * The order header values that OrderRow.saveDB writes into each row.
 */
class OrderHead(var obphxx: String = "", var sklad: String = "", var mena: String = "")
