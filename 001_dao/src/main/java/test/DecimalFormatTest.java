/*
 * Prints 0.0 through the pattern ##0.00, whose zero digits force one integer digit and two
 * decimals, giving "0.00".
 */
package test;

import java.text.DecimalFormat;

public class DecimalFormatTest {
	public static void main(String[] args) {
        DecimalFormat myFormatter = new DecimalFormat("##0.00");
        String output = myFormatter.format(0.0);
        System.out.println(output);
	}
}
