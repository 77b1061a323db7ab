/*
 * Holds a licensee name, a contact address and a class name string; main prints the name and
 * address as a licence line.
 */
package util;

public class Licensee {
	public static final String NAME = "Sample Vendor Inc.";
	public static final String EMAIL = "info@vendor.example";

	public static final String APPLICATION_SPECIFIC_CLASS_NAME = "lanmebex.LanmeBexApplicationSpecific";
	
	public static void main(String[] arg) {
		System.out.println("Licensed to "+NAME+" ("+EMAIL+")");
	}
}
