import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.FilterIndexReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

import util.U;

/**
 * Opens an index and prints the path and modification field of every document
 * 
 * 
 */
public class IndexingTest {

	
	 public static void main(String []args) {
	    
		 boolean readOnly=false;
	    String indexDir="C:/FTP/sites/1000/32/index";
	    String normsField=null;
	    
		 try {
			 	IndexReader sourceIndexReader=IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
		    	if (normsField != null)
		    		sourceIndexReader = new OneNormsReader(sourceIndexReader, normsField);
			    
		    		int sourceDocNo=0;
		    		
		    		sourceIndexReader.document(sourceDocNo);
		    		sourceIndexReader.close();
		    		
		    		sourceIndexReader=IndexReader.open(FSDirectory.open(new File(indexDir)), readOnly);
		    		int c=sourceIndexReader.maxDoc();
		    		for (int i=0;i<c;i++){
		    			if (sourceIndexReader.isDeleted(i)) continue;
		    			Document doco = sourceIndexReader.document(i);
		    			U.p(doco.get("path")+", "+doco.get("modified"));
		    		} //end of for loop
		    		sourceIndexReader.close();		   	
	    	} catch(Exception e){
		     e.printStackTrace();
	   	} 
	    
	  } //end of main

	  // Reads the norms of one fixed field regardless of the field asked for
	  private static class OneNormsReader extends FilterIndexReader {
		    private String field;

		    public OneNormsReader(IndexReader in, String field) {
		      super(in);
		      this.field = field;
		    }

		    public byte[] norms(String field) throws IOException {
		      return in.norms(this.field);
		    }
		  }
}
