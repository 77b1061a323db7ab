/*
 * Packs a source tree into a zip-compatible JAR stream, using the same walk as Packager but a
 * filter aimed at sources. Compiled classes, jars, images, IDE project files and CVS data are
 * skipped, along with any path containing certain directory names. addFolderToJar recurses with a
 * fixed base path to derive relative entry names, addFileToJar streams each file into its own
 * entry, and fileCount tallies what was written for the final message.
 */
package packager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import util.Util;

public class SourcePackager {

  private static final int BUFFER_SIZE = 2048;

  private int fileCount = 0;
  

  /**
   * Matching is exact on the lowercased extension, so "JPG" is excluded but "jpeg" is not.
   */
  private static String[] excluded = {"class", "cvs", "cvsignore", "ds_store", "jar", "png", "gif", "jpg", "classpath", "project"};  

  public boolean isExcluded(String ext) {
	  String lowerExt = ext.toLowerCase();
	  for (String exc : excluded) {
		  if (exc.equals(lowerExt))
			  return true;
	  }
	  return false;
  }
  
  public void addFileToJar(String jarEntryName, File file, JarOutputStream jos) throws IOException {
    System.out.println("Adding " + jarEntryName);
    JarEntry jarEntry = new JarEntry(jarEntryName);

    byte data[] = new byte[BUFFER_SIZE];

    FileInputStream fis = new FileInputStream(file);

    BufferedInputStream origin = new BufferedInputStream(fis, BUFFER_SIZE);

    jos.putNextEntry(jarEntry);

    int count;

    while((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
      jos.write(data, 0, count);
    }

    origin.close();

    fileCount++;

  }

  public void addFolderToJar(File folder, String basePath, JarOutputStream jos, boolean recursive) throws IOException {

	  if (!folder.isDirectory()) {
		  return;
	  }

	  int basePathLength = basePath.length();
	  
    File[] files = folder.listFiles();
    for (File file : files) {

      if (file.isFile()) {
    	  
    	String absolutePath = file.getAbsolutePath();

    	String ext = Util.getFileExtension(absolutePath);
    	if (isExcluded(ext))
    		continue;
    	
    	// Substring tests run on the full absolute path, checking both slash styles for CVS so the
    	// filter works on Windows and Unix paths.
    	if (absolutePath.contains("yui2.7") || 
    	    absolutePath.contains("WEB-INF") || 
    	    absolutePath.contains("forum") || 
    	    absolutePath.contains("/CVS/") || 
    	    absolutePath.contains("\\CVS\\") || 
    	    absolutePath.contains(".#"))
    		continue;
    	  
      	// use the basepath length + 1 because we don't want a starting /
    	String jarEntryName = absolutePath.substring(basePathLength+1);
        addFileToJar(jarEntryName, file, jos);
        
      } else if ((recursive) && (file.isDirectory())) {

        // Recursion keeps the original basePath, so nested files get entry names such as
        // dir/sub/file.txt rather than names relative to their own folder.
        addFolderToJar(file, basePath, jos, recursive);
      }


    }

  }

  public static void main(String[] argv) {

    SourcePackager packager = new SourcePackager();

    try {

      FileOutputStream dest = new FileOutputStream("c:/data/dec09.zip");

      JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(dest));

      File folder = new File("C:/data/createdata");

        packager.addFolderToJar(folder, folder.getAbsolutePath(), jos, true);

      
      // Closing the JarOutputStream finishes the archive's central directory and closes the
      // underlying file.
      jos.close();

      System.out.println("Added " + packager.fileCount + " files.");

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
