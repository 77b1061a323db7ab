/*
 * main prints the current date. doIt prints the part of childName after its third dot, but only
 * when childName ends with fileName.
 */
import java.util.Date;

public class StringTest {
	public static void main(String []args){
		System.out.println(new Date());
	}
	
	  public void doIt() {
	    String fileName="doc.text";
	  	String childName="1.1.1.doc.text";
	  	
	    // For "1.1.1.doc.text" the dots sit at 1, 3 and 5, so substring(6) prints "doc.text"; with
	    // fewer than three dots, nothing is printed.
	    if (childName.endsWith(fileName)){
	    	int index=childName.indexOf('.');
	    	if (index!=-1){
	    		index=childName.indexOf('.',index+1);
	    		if (index!=-1){
	    			index=childName.indexOf('.',index+1);
		    		if (index!=-1){
		    			System.out.println(childName.substring(index+1));
		    		}
	    		}	    		
	    	}
	    } //end if
	  } //end of doIt
}
