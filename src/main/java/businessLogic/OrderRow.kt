/*
 * Holds one order line as mutable fields and moves it between three forms: loadDB fills it from a
 * query row, exportJSON writes it as key/value pairs through the shared json writer, and saveDB
 * inserts it into the obpr table under its order head. The cm_cena field is stored in and read
 * from the column cm_bdph. The fields nazov, mj, mjbal, balenie and stock are loaded and exported
 * but never saved.
 */
package businessLogic

import tangram.BigNumber
import tangram.DataBuffer
import tangram.Log
import tangram.SQLconn
import tangram.SQLtable
import tangram.TangramJsonWriter

class OrderRow(val sql: SQLconn, val json: TangramJsonWriter) {
    /**
     * Line number within the order; saved as xn and exported under the key "riadok".
     */
    var rowid = 0
    var kod = ""
    var mn = BigNumber()
    var popis = ""
    var znazov = ""
    var cm_cenn = BigNumber()
    var cm_jedn = BigNumber()
    var cm_cena = BigNumber()
    var cm_suma = BigNumber()
    var cd_cenn = BigNumber()
    var cd_jedn = BigNumber()
    var cd_cena = BigNumber()
    var cd_suma = BigNumber()
    var zlava = BigNumber()
    var sadzba_dph = BigNumber()
    var akcia = ""
    var nazov = ""
    var mj = ""
    var mjbal = ""
    var balenie = BigNumber()
    var stock = BigNumber()

    override fun toString() = "$rowid. ItemID=$kod Qty=$mn Price=$cm_cena/$cd_cena $nazov"

    /**
     * Emits bare pairs without opening or closing an object, so the caller must have an object
     * open on json before calling.
     */
    fun exportJSON(){
        json.pair("riadok", rowid)
        json.pair("kod", kod)
        json.pair("mn", mn)
        json.pair("popis", popis)
        json.pair("znazov", znazov)
        json.pair("cm_cenn", cm_cenn)
        json.pair("cm_jedn", cm_jedn)
        json.pair("cm_cena", cm_cena)
        json.pair("cm_suma", cm_suma)
        json.pair("cd_cenn", cd_cenn)
        json.pair("cd_jedn", cd_jedn)
        json.pair("cd_cena", cd_cena)
        json.pair("cd_suma", cd_suma)
        json.pair("zlava", zlava)
        json.pair("sadzba_dph", sadzba_dph)
        json.pair("akcia", akcia)
        json.pair("nazov", nazov)
        json.pair("mj", mj)
        json.pair("mjbal", mjbal)
        json.pair("balenie", balenie)
        json.pair("stock", stock)
    }

    /**
     * Reads sklad, mena and obphxx from head, so the head must already be filled in before any row
     * is saved.
     */
    fun saveDB(obpr: SQLtable, head: OrderHead){
        Log.debug("INSERT ROW $this")
        // Clears values left in the shared table buffer by the previous row, so columns not set
        // below cannot carry over.
        obpr.clear()
        // Each insert gets a fresh key from sql.createXX, while xh ties the row to its head.
        obpr.set("xx", sql.createXX())
        obpr.set("xh", head.obphxx)
        obpr.set("xn", rowid)
        obpr.set("blok", "")
        obpr.set("kod", kod)
        obpr.set("popis", popis)
        obpr.set("znazov", znazov)
        obpr.set("mn", mn)
        obpr.set("sklad", head.sklad)
        obpr.set("zl_typ", "C")
        obpr.set("zavazna", "A")
        obpr.set("cm_cenn", cm_cenn)
        obpr.set("cm_jedn", cm_jedn)
        obpr.set("cm_bdph", cm_cena)
        obpr.set("cm_suma", cm_suma)
        obpr.set("cd_cenn", cd_cenn)
        obpr.set("cd_jedn", cd_jedn)
        obpr.set("cd_cena", cd_cena)
        obpr.set("cd_suma", cd_suma)
        obpr.set("zlava", zlava)
        obpr.set("mena", head.mena)
        obpr.set("sadzba_dph", sadzba_dph)
        obpr.set("akcia", akcia)
        obpr.insert()
    }

    fun loadDB(row: DataBuffer){
        rowid = row.getInt("xn")
        kod = row.getString("kod")
        mn = row.getBigNumber("mn")
        popis = row.getString("popis")
        znazov = row.getString("znazov")
        cm_cenn = row.getBigNumber("cm_cenn")
        cm_jedn = row.getBigNumber("cm_jedn")
        // Mirrors saveDB, which writes cm_cena into cm_bdph.
        cm_cena = row.getBigNumber("cm_bdph")
        cm_suma = row.getBigNumber("cm_suma")
        cd_cenn = row.getBigNumber("cd_cenn")
        cd_jedn = row.getBigNumber("cd_jedn")
        cd_cena = row.getBigNumber("cd_cena")
        cd_suma = row.getBigNumber("cd_suma")
        zlava = row.getBigNumber("zlava")
        sadzba_dph = row.getBigNumber("sadzba_dph")
        akcia = row.getString("akcia")
        nazov = row.getString("nazov")
        mj = row.getString("mj")
        mjbal = row.getString("mjbal")
        balenie = row.getBigNumber("balenie")
        stock = row.getBigNumber("stock")
    }
}
