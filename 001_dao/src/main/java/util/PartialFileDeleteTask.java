/*
 * A FutureTask that, when run directly or by an executor, logs the path and time, deletes the file
 * if it exists, and sets the path as its result.
 */
package util;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PartialFileDeleteTask extends FutureTask {

	public PartialFileDeleteTask(final String path) {
		// This task deletes the given file.	
		super(new Callable<String>(){
			@Override
			public String call() throws Exception {
				U.p("Deleting " + path + " at " + new Date());
				File f  = new File(path);
				if(f.exists()){
					f.delete();
				}
				return path;
			}});
		
	}
	
	public static void main(String[] args) {

	}

}
