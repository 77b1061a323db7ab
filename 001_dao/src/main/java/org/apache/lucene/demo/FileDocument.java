package org.apache.lucene.demo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/** A utility for making Lucene Documents from a File. */

public class FileDocument {

  /**
   * Indexes the file body with no tag; the null tag is turned into an empty string below.
   */
  public static Document createDocument(File f)
          throws FileNotFoundException {
  	boolean indexFile = true;

  	String tag = null;
  	return createDocument(f, tag, indexFile);
  }

  /**
   * The file is opened only when indexFile is true, so FileNotFoundException can come only from
   * that reader.
   */
  public static Document createDocument(File f, String tag, boolean indexFile)
          throws FileNotFoundException {

    Document doc = new Document();

    // Add the path of the file as a field named "path".  Use a
    // field that is indexed (i.e. searchable) and tokenized.
    doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.ANALYZED));

    // Add the last modified date of the file a field named "modified".
    // Use a field that is indexed (i.e. searchable), but don't tokenize 
    // the field into words.
    doc.add(new Field("modified",
    				Long.toString(f.lastModified()), Field.Store.YES, Field.Index.NOT_ANALYZED));

    // Add tag
    if (tag == null)
      tag = "";
    doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));

    // Putting the tag text into contents lets a contents search match the tag, even when indexFile
    // is false and the body is left out.
    doc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));
    
    if (indexFile) {
    // Add the contents of the file to a field named "contents".  Specify a Reader,
    // so that the text of the file is tokenized and indexed, but not stored.
    // Note that FileReader expects the file to be in the system's default encoding.
    // If that's not the case searching for special characters will fail.
    doc.add(new Field("contents", new FileReader(f)));
    }

    // return the document
    return doc;
  }

  private FileDocument() {}
}
