/*
 * Sends a multipart POST with a file path, an email and a password to a local download endpoint.
 * On HTTP 200 it streams the response body into a local file. Any other status prints the status
 * text, and any exception is printed. The finally block releases the connection whatever the
 * outcome.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import util.U;

/**
 * 
 * This class implements small file downloader. The main idea is doing request 
 * to server with some parameters like filePath, password, etc. That path consist
 * of the file path and name to be downloaded 
 *
 */
public class FileDownloadTest {

	private static String url = "http://localhost/fastbackup/File_download.action";
    public static void main( String[] args ) throws IOException
    {
    	
    	String email = "user@mail.example";
    	String password = "password";
    	
        PostMethod method = new PostMethod(url);
        try{
        	
        	File file = new File("C:\\temp\\luceneTest\\satu.txt");	
        	// toURI() yields a string such as file:/C:/temp/luceneTest/satu.txt, and dropping the
        	// first five characters removes "file:", so the server receives
        	// /C:/temp/luceneTest/satu.txt.
        	String path = file.toURI().toString().substring(5);
        	U.p("path:"+path);
    		Part[] parts = {
            		new StringPart("path", path),
            		new StringPart("email", email),
            		new StringPart("password", password)
            	};    		
        	method.setRequestEntity(
                  new MultipartRequestEntity(parts, method.getParams())
                );
            HttpClient client = new HttpClient();
            // Only connection setup is limited, to 5000 ms.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            int status = client.executeMethod(method);
            if (status == HttpStatus.SC_OK){
            	System.out.println( "Hasil oke");
            	InputStream is =  method.getResponseBodyAsStream();
            	U.p(method.getResponseContentLength());
            	
            	BufferedInputStream bis = new BufferedInputStream( is );
            	FileOutputStream fos = new FileOutputStream( "C:\\Folder.gif" );
            	
            	int inByte;
            	byte[] readData = new byte[1024];
            	// The stream is copied in 1024-byte chunks, and each write uses just the count the
            	// last read returned, so a short final chunk writes no leftover bytes; -1 marks
            	// end of stream.
            	inByte = bis.read(readData);
            	while( (inByte) != -1 ) {
            		fos.write( readData,0,inByte );
            		inByte = bis.read(readData);
            	}
            	
            	is.close();
            	bis.close();
            	fos.close(); 
            	
        	}else{
        		System.out.println( "Download failed, response="+HttpStatus.getStatusText(status));
        	}
          } catch (Exception ex) {
            System.out.println( "ERROR: " + ex.getClass().getName() + " " + ex.getMessage() );
            ex.printStackTrace();
          }finally{
        	  // Runs on success, on failure status and on exception alike, handing the connection
        	  // back to HttpClient's manager.
        	  method.releaseConnection();
          }
    }
}
