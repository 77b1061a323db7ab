/*
 * Walks the working directory tree depth first. For every directory named CVS, it prints a
 * Deleting line for each entry inside it and then one for the directory itself; it removes nothing
 * from disk.
 */
package util;

import java.io.File;

public class CVSDeleter2 {
	private static void delete(File parent) {
		File[] children = parent.listFiles();
		for (File child : children) {
			if (child.isDirectory()) delete(child);
		}
		String name = parent.getName();
		if (!name.equals("CVS")) return;
		
		File[] contents = parent.listFiles();
		for (File file : contents) {
			System.out.println("Deleting "+file.getAbsolutePath());
		}
		System.out.println("Deleting "+parent.getAbsolutePath());
	}
	
	public static void main(String[] args) {
		System.out.println("Start");
		File file = new File(".");
		System.out.println("Here: "+file.getAbsolutePath());
		delete(file);
	}
}
