/*
 * Declares an empty class with no fields or methods.
 */
package businessLogic;

public class PriceCalc {

	
}
