package tangram;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility trieda pre prácu s BigDecimal číslami s null-safe operáciami.
 * Poskytuje metódy pre základné aritmetické operácie, zaokrúhľovanie a pomocné funkcie.
 */
public class Num {

    private Num() {
        // Utility trieda
    }

    /**
     * Násobenie dvoch BigDecimal čísel s null-safe správaním.
     */
    public static BigDecimal mul(BigDecimal a, BigDecimal b) {
        // A null operand gives zero, not null.
        if (a == null || b == null) return BigDecimal.ZERO;
        return a.multiply(b);
    }

    /**
     * Násobenie s požadovaným počtom desatinných miest v výsledku.
     */
    public static BigDecimal mul(BigDecimal a, BigDecimal b, final int scale) {
        return round(mul(a, b), scale);
    }

    /**
     * Sčítanie dvoch BigDecimal čísel s null-safe správaním.
     */
    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (a == null && b == null) return BigDecimal.ZERO;
        // A null operand counts as zero, so add(null, 5) gives 5.
        if (a == null) return b;
        if (b == null) return a;
        return a.add(b);
    }

    /**
     * Odčítanie dvoch BigDecimal čísel s null-safe správaním.
     */
    public static BigDecimal sub(BigDecimal a, BigDecimal b) {
        if (a == null && b == null) return BigDecimal.ZERO;
        // sub(null, 5) gives -5.
        if (a == null) return b.negate();
        if (b == null) return a;
        return a.subtract(b);
    }

    /**
     * Delenie dvoch BigDecimal čísel s výsledkom na 16 desatinných miest.
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        // Division by zero or by null gives zero instead of throwing.
        if (a == null || b == null || b.signum() == 0) return BigDecimal.ZERO;
        // The fixed scale of 16 avoids ArithmeticException on non-terminating results such as 1/3.
        return a.divide(b, 16, RoundingMode.HALF_UP);
    }

    /**
     * Delenie s požadovaným počtom desatinných miest v výsledku.
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b, final int scale) {
        // Rounds twice: first to 16 places, then to scale, both HALF_UP.
        return round(div(a, b), scale);
    }

    /**
     * Celočíselné delenie dvoch BigDecimal čísel.
     */
    public static BigDecimal divInt(BigDecimal a, BigDecimal b) {
        if (a == null || b == null || b.signum() == 0) return BigDecimal.ZERO;
        return a.divideToIntegralValue(b);
    }

    /**
     * Zvyšok po delení dvoch BigDecimal čísel.
     */
    public static BigDecimal mod(BigDecimal a, BigDecimal b) {
        if (a == null) return BigDecimal.ZERO;
        // A divisor that is null or zero returns a unchanged.
        if (isNullOrZero(b)) return a;
        return a.remainder(b);
    }

    /**
     * Zaokrúhľovanie BigDecimal čísla na zadaný počet desatinných miest.
     */
    public static BigDecimal round(BigDecimal a, final int scale) {
        // HALF_UP: 2.345 at scale 2 gives 2.35. A null input gives zero.
        return a != null ? a.setScale(scale, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    /**
     * Vráti záporné číslo alebo null ak je vstup null.
     */
    public static BigDecimal negate(BigDecimal a) {
        // Unlike most methods here, null stays null.
        return a != null ? a.negate() : null;
    }

    /**
     * Null-safe metóda - vráti BigDecimal.ZERO ak je vstup null.
     */
    public static BigDecimal safe(BigDecimal a) {
        return a != null ? a : BigDecimal.ZERO;
    }

    /**
     * Skontroluje, či je číslo null alebo nulové.
     */
    public static boolean isNullOrZero(BigDecimal a) {
        return a == null || a.signum() == 0;
    }

    /**
     * Vráti väčšie z dvoch čísel s null-safe správaním.
     */
    public static BigDecimal max(BigDecimal b1, BigDecimal b2) {
        if (b1 != null && b2 != null) return b1.max(b2);
        else if (b1 != null) return b1;
        else if (b2 != null) return b2;
        return BigDecimal.ZERO;
    }

    /**
     * Vypočíta cenu bez DPH zo sumy s DPH.
     */
    public static BigDecimal cenaMinusDph(BigDecimal sumaSDph, BigDecimal DPH, final int scale) {
        if (sumaSDph == null) return BigDecimal.ZERO;
        if (isNullOrZero(DPH)) return sumaSDph;
        // DPH is a percentage. 121 with DPH 21 gives 121 / 1.21 = 100.
        return div(sumaSDph, DPH.movePointLeft(2).add(BigDecimal.ONE), scale);
    }

    /**
     * Vypočíta sumu s DPH z ceny bez DPH.
     */
    public static BigDecimal cenaPlusDph(BigDecimal cenaBezDph, BigDecimal DPH, final int scale) {
        if (cenaBezDph == null) return BigDecimal.ZERO;
        if (isNullOrZero(DPH)) return cenaBezDph;
        // 100 with DPH 20 at scale 2 gives 100 * 1.20 = 120.00.
        return mul(cenaBezDph, DPH.movePointLeft(2).add(BigDecimal.ONE), scale);
    }

    /**
     * Vypočíta sumu mínus percentuálnu zľavu.
     */
    public static BigDecimal sumaMinusPerc(BigDecimal suma, BigDecimal percento, int scale) {
        if (suma == null) return BigDecimal.ZERO;
        if (isNullOrZero(percento)) return suma;
        // 200 with percento 15 gives 200 * 0.85 = 170. Percentages above 100 give a negative
        // result.
        return Num.mul(suma, Num.sub(BigDecimal.ONE, percento.movePointLeft(2)), scale);
    }

    /**
     * Porovná dve čísla s null-safe správaním.
     */
    public static int compare(BigDecimal a, BigDecimal b) {
        // Null counts as zero, and compareTo ignores scale, so 2.0 and 2.00 compare equal.
        return safe(a).compareTo(safe(b));
    }
}
