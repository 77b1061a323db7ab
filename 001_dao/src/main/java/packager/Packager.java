/*
 * Builds a JAR-format archive from a directory tree: main opens the output stream, addFolderToJar
 * walks the folders and filters files by extension and CVS markers, and addFileToJar copies each
 * kept file into a new entry and counts it. Entry names are paths relative to the base directory,
 * so the archive mirrors the tree. fileCount accumulates across the whole walk and is printed
 * after the stream is closed.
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

public class Packager {

  private static final int BUFFER_SIZE = 2048;

  private int fileCount = 0;
  

  /**
   * Lowercase extensions kept out of the archive; isExcluded lowercases its argument before the
   * exact comparison.
   */
  private static String[] excluded = {"java", "cvs", "cvsignore", "ds_store"};  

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

    // The entry must be opened before writing; each write then goes into it until the next
    // putNextEntry closes it.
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
    	
    	if (absolutePath.contains("/CVS/") || absolutePath.contains(".#"))
    		continue;
    	  
      	// use the basepath length + 1 because we don't want a starting /
    	String jarEntryName = absolutePath.substring(basePathLength+1);
        addFileToJar(jarEntryName, file, jos);
        
      } else if ((recursive) && (file.isDirectory())) {

        // Passing the same basePath down keeps entry names relative to the top folder, e.g. base
        // /w and file /w/a/b.txt give a/b.txt.
        addFolderToJar(file, basePath, jos, recursive);
      }


    }

  }

  public static void main(String[] argv) {

    Packager packager = new Packager();

    try {

      FileOutputStream dest = new FileOutputStream("/home/devuser/workspace/fileAdv/createdata.war");

      JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(dest));

      File folder = new File("/home/devuser/workspace/fileAdv/web");

        packager.addFolderToJar(folder, folder.getAbsolutePath(), jos, true);

      
      jos.close();

      System.out.println("Added " + packager.fileCount + " files.");

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
