package util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/** A utility for making Lucene Documents from a File. */

public class FileDocument2 {
  /** Makes a document for a File, including its contents.
    <p>
    The document has these fields:
    <ul>
    <li><code>path</code>--containing the pathname of the file, as a stored,
    tokenized field;
    <li><code>modified</code>--containing the last modified time of the file in
    milliseconds;
    <li><code>tag</code>--containing the tag, empty here; and
    <li><code>contents</code>--containing the tag and the full contents of the
    file, the latter as a Reader field;
    </ul>
  */
  public static Document createDocument(File f)
       throws FileNotFoundException {
	  boolean indexFile = true;
	  String tag = null;

	  // The defaults are no tag and full file contents indexed.
	  return createDocument(f, tag, indexFile);
  }

  
  public static Document createDocument(File f, String tag, boolean indexFile)
  throws FileNotFoundException {
	  // make a new, empty document
	  Document doc = new Document();

	  // Add the path of the file as a field named "path".  Use a field that is 
	  // indexed (i.e. searchable) and tokenized.
	  doc.add(new Field("path", f.getPath(), Field.Store.YES, Field.Index.ANALYZED));

	  // Add the last modified date of the file a field named "modified".  Use
	  // a field that is indexed (i.e. searchable), but don't tokenize the field
	  // into words.
	  doc.add(new Field("modified",
			  Long.toString(f.lastModified()),
			  Field.Store.YES,
			  Field.Index.NOT_ANALYZED));

	  // Lucene's Field rejects a null value, so a missing tag becomes an empty string.
	  if (tag==null) tag = "";
	  doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));
	  // The tag is also analyzed into "contents", so a contents search matches tag words. Multiple
	  // "contents" fields are searched as one.
	  doc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));

	  // FileNotFoundException can arise only from opening the reader here, so it never occurs when
	  // indexFile is false.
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
  
  
}
