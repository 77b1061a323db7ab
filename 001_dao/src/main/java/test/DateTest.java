/*
 * Sets up log4j's default console output, logs at three levels, then prints one digit taken from a
 * random number's text.
 */
package test;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class DateTest {
  static Logger log = Logger.getLogger(DateTest.class);

  public static void main(String args[]) {
    BasicConfigurator.configure();
    
    log.debug("dbg");
    log.info("info  ");
    log.warn("Warn");
    String s = Double.toString(Math.random());
    // Index 3 of the text is the second digit after the point, so 0.4725 becomes "0.4725" and
    // prints s:7.
    System.out.println("s:"+s.substring(3, 4));
  }
   
}
