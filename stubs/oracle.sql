-- STAND-IN: what H2 (in Oracle mode, the stand-in for the Oracle server) lacks of the Oracle
-- database the program runs on. Not the real thing: each part says what it stands in for.

-- Stands in for Oracle's NLSSORT(text, 'NLS_SORT = BINARY'): the text itself, which H2 orders
-- binary, as DataSync needs.
CREATE ALIAS IF NOT EXISTS NLSSORT AS $$
String nlssort(String text, String spec) { return text; }
$$;

-- Stands in for the stored procedure TNG.PriceCalc (SkPrice.find): inputs 1-9 (item, price group,
-- date, shop, company, branch, document discount, quantity, package discount setting), outputs
-- 10-14 (TOVCENY Xx, discounted price without and with VAT, row discount, total discount).
-- H2 answers OUT parameters from the columns of the result set, so this returns one row of 14
-- columns. It looks the price up in TOVCENY (item, price group, valid on the date; today without a
-- date) and applies the row discount (TOVCENY.Zl_t) and the document discount by TOVCENY.Zl_typ:
-- A none, B row, C row + document, D document, E one after the other, F the larger one.
-- Xx is empty when there is no price.
CREATE SCHEMA IF NOT EXISTS TNG;
CREATE ALIAS IF NOT EXISTS TNG.PRICECALC AS $$
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.*;
import org.h2.tools.SimpleResultSet;
@CODE
ResultSet priceCalc(Connection conn, String kod, String censkup, java.sql.Date datum, String predajna,
        String firma, String pobocka, BigDecimal zlDoklad, BigDecimal mn, String cfgZlBal,
        String outXx, BigDecimal outCm, BigDecimal outCd, BigDecimal outZlRiadok, BigDecimal outZlava) throws SQLException {
    SimpleResultSet rs = new SimpleResultSet();
    String[] inputs = {"KOD", "CENSKUP", "DATUM", "PREDAJNA", "FIRMA", "POBOCKA", "ZLDOKLAD", "MN", "CFGZLBAL"};
    for (String name : inputs) rs.addColumn(name, Types.VARCHAR, 100, 0);
    rs.addColumn("XX", Types.VARCHAR, 32, 0);
    for (String name : new String[] {"CM_CENA", "CD_CENA", "ZRIADOK", "ZLAVA"}) rs.addColumn(name, Types.NUMERIC, 15, 5);
    if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) return rs;

    String xx = null;
    BigDecimal cm = null, cd = null, zlRiadok = null, zlava = null;
    String select = "SELECT Xx, Cm_bdph, Cm_sdph, Zl_typ, Zl_t FROM TOVCENY"
        + " WHERE Kod=? and Censkup=? and ? between Datum_od and Datum_do ORDER BY Xx";
    try (PreparedStatement stm = conn.prepareStatement(select)) {
        stm.setString(1, kod);
        stm.setString(2, censkup);
        stm.setDate(3, datum != null ? datum : new java.sql.Date(System.currentTimeMillis()));
        try (ResultSet price = stm.executeQuery()) {
            if (price.next()) {
                xx = price.getString(1);
                String typ = price.getString(4) == null ? "" : price.getString(4);
                BigDecimal row = price.getBigDecimal(5) == null ? BigDecimal.ZERO : price.getBigDecimal(5);
                BigDecimal doc = zlDoklad == null ? BigDecimal.ZERO : zlDoklad;
                BigDecimal sto = new BigDecimal(100);
                zlRiadok = row;
                zlava = switch (typ) {
                    case "B" -> row;
                    case "C" -> row.add(doc);
                    case "D" -> doc;
                    case "E" -> sto.subtract(sto.subtract(row).multiply(sto.subtract(doc)).divide(sto, 5, RoundingMode.HALF_UP));
                    case "F" -> row.max(doc);
                    default -> BigDecimal.ZERO;
                };
                BigDecimal koef = BigDecimal.ONE.subtract(zlava.movePointLeft(2));
                cm = price.getBigDecimal(2) == null ? null : price.getBigDecimal(2).multiply(koef).setScale(5, RoundingMode.HALF_UP);
                cd = price.getBigDecimal(3) == null ? null : price.getBigDecimal(3).multiply(koef).setScale(5, RoundingMode.HALF_UP);
            }
        }
    }
    rs.addRow(kod, censkup, datum, predajna, firma, pobocka, zlDoklad, mn, cfgZlBal, xx, cm, cd, zlRiadok, zlava);
    return rs;
}
$$;
