/*
 * Walks the tree under the working directory. Each directory named CVS has its files deleted at
 * once, and it and its subdirectories are queued for deletion when the JVM exits. Files whose
 * names start with .# anywhere else are deleted on the spot.
 */
package util;

import java.io.File;

public class CVSDeleter {
	public void registerOnDelete(File parent) {
		File[] children = parent.listFiles();
		// The parent is registered before recursing because deleteOnExit removes entries in
		// reverse order of registration, so nested directories are removed before the directory
		// that holds them.
		parent.deleteOnExit();
		for (File child : children) {
			if (child.isDirectory()) {
				registerOnDelete(child);
			} else {
				boolean success = child.delete();
				if (success) {
					U.p("Successfully deleting "+child.getAbsolutePath());
				}
			}
		}
	}
	
	public void navigate(File parent) {
		File[] children = parent.listFiles();
		for (File child : children) {
			String name = child.getName();
			if (child.isDirectory()) {
				if (name.equals("CVS")) {
					registerOnDelete(child);
				}
				else {
					navigate(child);
				}
			}
			else if (child.isFile()) {
				if (name.startsWith(".#")) {
					U.p("Deleting child "+child.getAbsolutePath());
					boolean success = child.delete();
					U.p("success:"+success);
				}
			}
		}
	}
	
	public void delete() {
		File file = new File(".");
		
		navigate(file);
	}
	
	public static void main(String[] args) {
		CVSDeleter deleter = new CVSDeleter();
		deleter.delete();
	}
}
