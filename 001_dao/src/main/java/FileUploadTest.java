/*
 * Uploads the file named by filename to a local JSP as a multipart POST, together with a "path"
 * field set to "myPath". It prints the response body on HTTP 200 and the status text otherwise.
 * Exceptions are printed, and the connection is released in finally.
 */
import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * 
 * This class implements file uploader to be sent to the server.
 * The main idea is sending request to the server by sending the path to be stored
 * on remote server
 *
 */
public class FileUploadTest {
	
	private static String url = "http://localhost/fastbackup/jsp/ProcessFileUpload.jsp";
	
	/**
	 * Serves both as the file whose bytes are sent and as the name of its multipart part.
	 */
	static String filename = "C:\\chart.png";
	public static void main( String[] args ) throws IOException {
		
		  File[] files = null;
		  if (files != null){
			  int c=files.length;
			  for (int i=0;i<c;i++){
			  } //end of for
		  } //end of if
    
		PostMethod filePost = new PostMethod(url);
        try{
		 
        	File targetFile = new File(filename);
        	// The file part is named with the full local path, so the server sees that string as
        	// the part name next to the path field.
        	Part[] parts = { new FilePart(filename, targetFile), new StringPart("path", "myPath") };        	
        	filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
            HttpClient client = new HttpClient();
            // Only connection setup is limited, to 5000 ms.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            int status = client.executeMethod(filePost);
            if (status == HttpStatus.SC_OK){
            	// The whole reply is read into a String because it is only printed.
            	System.out.println( "Upload complete, response=" + filePost.getResponseBodyAsString());
            }else{
               System.out.println( "Upload failed, response="+HttpStatus.getStatusText(status));
            }
          } catch (Exception ex) {
            System.out.println( "ERROR: " + ex.getClass().getName() + " " + ex.getMessage() );
            ex.printStackTrace();
          }finally{
        	  filePost.releaseConnection();
          }
        
    }
}
