/*
 * Loads LanmeBexApplicationSpecific by class name, instantiates it through its no-argument
 * constructor, and calls createDefaultApplications with a null DAO, printing any exception.
 */
package lanmebex;

import packager.ApplicationSpecific;

public class Test {
	
	public static void main(String[] args){
		
		
		try {
			Class klazz = Class.forName("lanmebex.LanmeBexApplicationSpecific");
			
			ApplicationSpecific appSpecific = (ApplicationSpecific) klazz.newInstance();
			
			appSpecific.createDefaultApplications(null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	}

}
