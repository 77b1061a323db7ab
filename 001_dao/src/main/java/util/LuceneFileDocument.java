package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;

import model.DiskObject;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

/** A utility for making Lucene Documents from a File. */

public class LuceneFileDocument {
  /** Makes a document for a File.
    <p>
    The document has these fields:
    <ul>
    <li><code>path</code>--containing the pathname of the file, as a stored,
    untokenized field;
    <li><code>owner</code> and <code>version</code>--taken from the disk object;
    <li><code>modified</code>--containing the last modified time of the file in
    milliseconds;
    <li><code>tag</code>--containing the tag of the disk object; and
    <li><code>contents</code>--containing the tag and, if requested, the text
    parsed from the file;
    </ul>
  */
  public static Document createDocument(File file, DiskObject diskObject, boolean indexFile)
       throws FileNotFoundException {
	  // make a new, empty document
	  Document doc = new Document();

	  // Add the path of the file as a field named "path".  Use a field that is 
	  // indexed (i.e. searchable), but don't tokenize the field into words.
	  doc.add(new Field("path", file.getPath(), Field.Store.YES, Field.Index.NOT_ANALYZED));

	  // A null owner becomes an empty string, because Field rejects null values.
	  String owner = diskObject.getOwner();
	  owner = owner==null?"":owner;
	  doc.add(new Field("owner", owner, Field.Store.YES, Field.Index.NOT_ANALYZED));
	  
	  // The version is indexed as decimal text, so term order is textual: "10" sorts before "9".
	  doc.add(new Field("version", Long.toString(diskObject.getVersion()), Field.Store.YES, Field.Index.NOT_ANALYZED));
	  
	  
	  // Add the last modified date of the file a field named "modified".  Use
	  // a field that is indexed (i.e. searchable), but don't tokenize the field
	  // into words.
	  doc.add(new Field("modified",
			  Long.toString(file.lastModified()),
			  Field.Store.YES,
			  Field.Index.NOT_ANALYZED));

	  String tag = diskObject.getTag();
	  if (tag==null) tag = "";
	  doc.add(new Field("tag", tag, Field.Store.YES, Field.Index.NOT_ANALYZED));
	  // The tag is analyzed into "contents" as well, so tag words match contents searches even
	  // without file text.
	  doc.add(new Field("contents", tag, Field.Store.YES, Field.Index.ANALYZED));
	  	

	  // When parsing fails, the error is printed and the document is still returned with metadata
	  // and tag only, so indexing goes on.
	  if (indexFile) {
		  // Add the text parsed from the file to a field named "contents", so that
		  // it is tokenized and indexed, but not stored.
		  try {
			  String parsedText = LuceneFileDocument.parse(file);
			  doc.add(new Field("contents", parsedText, Field.Store.NO, Field.Index.ANALYZED));
		  }
		  catch(Exception e) {
			  e.printStackTrace();
		  }
	  }

	  // return the document
	  return doc;
  }

  /**
   * Only static helpers; no instances.
   */
  private LuceneFileDocument() {}
  
  
  
  /**
   * Detects the file type and returns the body text. Registering the parser in the context lets
   * embedded documents be parsed too.
   */
  public static String parse(File file) throws Exception {
      Parser parser = new AutoDetectParser();

      ParseContext context = new ParseContext();
      context.set(Parser.class, parser);

      StringWriter textBuffer = new StringWriter();
      ContentHandler handler = new TeeContentHandler(
              new BodyContentHandler(textBuffer));

      // Metadata is gathered by the parser but not returned.
      Metadata md = new Metadata();
      InputStream input = null;
      try {
          input = new FileInputStream(file);
          parser.parse(input, handler, md, context);
          return textBuffer.toString();
      } finally {
          if (input != null) {
              input.close();
          }
      }
  }  
}
