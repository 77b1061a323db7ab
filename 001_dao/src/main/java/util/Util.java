/*
 * Static helpers and shared constants, with no instances and no mutable state apart from the date
 * formatter. Versioned file names take the form prefix^owner^version^name; getOwner, getVersion
 * and getFileNameWithoutVersion each pick fields out of that form by finding separators.
 * encodePath and decodePath map a local path to a form with no colons or backslashes and back
 * again. The remaining methods format dates and byte sizes, parse numbers leniently, convert SQL
 * date types, and copy or append files using 1024-byte buffers.
 */
package util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class Util {
	public static final int MAX_TAG_LENGTH = 250;
	/**
	 * Separates prefix, owner, version and base name in versioned file names such as
	 * "a^user2020^1^myDoc.txt".
	 */
	public static final String FILE_VERSION_SEPARATOR = "^";
	public static final String PERSONAL_GROUP_PATH = "Application Data/CreateData/metadata/personal.cs";
	public static final String PERSONAL_GROUP_FILE_NAME = "personal.cs";
	public static final String USER_GUIDE_URL = "http://guide.example";

  public static final int GROUP_MEMBER_STATUS_OWNER = 1;
  public static final int GROUP_MEMBER_STATUS_ADMIN = 2;
  public static final int GROUP_MEMBER_STATUS_USER = 3;

  public static final int GROUP_MEMBERSHIP_MEMBERS_ONLY = 0;
  public static final int GROUP_MEMBERSHIP_OPEN = 1;

  public static final long UNLIMITED = -1;
  public static final long IGNORE_VERSION = -1;

  /**
   * Shared by every formatDate call; the output has the form year-month-day, e.g. "2024-03-05".
   */
  private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
	public static final String HEADER_SERVER_LAST_FILE_ACCESS_TIME = "serverLastFileAccess";
  public static final long PARTIAL_FILE_SIZE = 1000000;
  
  /**
   * Keys and fixed values for status responses: "status" is "OK" or "ERROR", and errors carry
   * "errorCode" with one of the codes below.
   */
  public static final String RESPONSE_PARAM_STATUS="status";
  public static final String RESPONSE_PARAM_STATUS_OK="OK";
  public static final String RESPONSE_PARAM_STATUS_ERROR="ERROR";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE="errorCode";
  public static final String RESPONSE_PARAM_STATUS_ERROR_MESSAGE="errorMessage";  
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_WRONG_SEQ="WRONGSEQ";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_WRONG_SIZE="WRONGSIZE";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_PERMISSION="PERMISSION";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_SERVER_ERROR="SERVERERROR";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_WRONG_VERSION="WRONGVERSION";
  public static final String RESPONSE_PARAM_STATUS_EXPECTED_SEQ="expSeq";
  public static final String RESPONSE_PARAM_STATUS_SERVER_VERSION="serverVersion";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_INSUFFICIENT_STORAGE="STORAGE";
  public static final String RESPONSE_PARAM_STATUS_MAX_STORAGE="MAXSTORAGE";
  public static final String RESPONSE_PARAM_STATUS_DISK_USAGE="DISKUSAGE";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_UP_BW_EXCEEDED="UPBWEXCEEDED";
  public static final String RESPONSE_PARAM_STATUS_UP_BANDWIDTH_USED="UPBWUSED";
  public static final String RESPONSE_PARAM_STATUS_MAX_UP_BW="MAXUPBW";
  public static final String RESPONSE_PARAM_STATUS_ERROR_CODE_DOWN_BW_EXCEEDED="DOWNBWEXCEEDED";
  public static final String RESPONSE_PARAM_STATUS_DOWN_BANDWIDTH_USED="DOWNBWUSED";
  public static final String RESPONSE_PARAM_STATUS_MAX_DOWN_BW="MAXDOWNBW";
  public static final String RESPONSE_PARAM_SERVER_VERSION = "serverVersion";
  
	public static String formatDate(Date date) {
		return format.format(date);
	}
	
  /**
   * Replaces each occurrence of oldChar with the whole of newString and returns null for null
   * input; e.g. ('a/b', '/', "::") gives "a::b".
   */
  public static String replaceString(String input, char oldChar, String
  															 newString) {
    if (input == null) return null;
    int length = input.length();
    StringBuilder output = new StringBuilder(input.length() * 2);
    for (int i=0; i<length; i++) {
      char originalCharacter = input.charAt(i);
      if (originalCharacter == oldChar) {
        output.append(newString);
      }
      else {
        output.append(originalCharacter);
      }
    }
    return output.toString();
  }	
  
  public static String getFileExtension(String path) {
    if (path == null) return null;
    // The last dot wins, so "a.tar.gz" gives "gz"; a name ending in '.' gives "" and a name with
    // no dot also gives "".
    int index = path.lastIndexOf(".");
    if (index!=-1) {
      return path.substring(index+1);
    }
    return "";
  }
  
  public static String getPath(File f) {
    // The URI's path has no "file:" scheme and no escapes, and starts with '/'.
    return f.toURI().getPath();
  }
  
  /**
   * Returns the number between the second and third separators, or 0 if either is missing or the
   * text is not a long. With "a^user2020^1^myDoc.txt" the search starts at index 2, skips the '^'
   * at index 1, finds index 10 and then 12, and parses "1".
   */
  public static long getVersion(String fileName) {
	  long versionNumber = 0;
	  int index1 = fileName.indexOf(FILE_VERSION_SEPARATOR, 2);
	  if (index1 != -1) {
		  int index2 = fileName.indexOf(FILE_VERSION_SEPARATOR, index1+1);
		  if (index2 != -1) {
			  String version = fileName.substring(index1+1, index2);
			  try {
				  versionNumber = Long.parseLong(version);
			  }
			  catch (Exception e) {
				  
			  }
		  }
	  }
	  return versionNumber;
  }
  
  /**
   * Unlike getVersion, searches from index 0, so the first two separators bound the owner:
   * "a^user2020^1^myDoc.txt" gives "user2020". Returns "" when fewer than two separators exist.
   */
  public static String getOwner(String fileName) {
	  int index1 = fileName.indexOf(FILE_VERSION_SEPARATOR);
	  if (index1 != -1) {
		  int index2 = fileName.indexOf(FILE_VERSION_SEPARATOR, index1+1);
		  if (index2 != -1) {
			  return fileName.substring(index1+1, index2);
		  }
	  }
	  return "";
  }  
  
  /**
   * Returns everything after the third separator, e.g. "myDoc.txt" from the sample name. If a
   * second separator after index 1 is found but no third, index2 is -1 and substring(0) returns
   * the name unchanged.
   */
  public static String getFileNameWithoutVersion(String fileName) {
	  int index1 = fileName.indexOf(FILE_VERSION_SEPARATOR, 2);
	  if (index1 != -1) {
		  int index2 = fileName.indexOf(FILE_VERSION_SEPARATOR, index1+1);
		  return fileName.substring(index2+1);
	  }
	  return fileName;
  }
  
  public static String getPathWithoutVersion(String path) {
	  // Only the last path segment is stripped, so "dir/a^u^3^f.txt" becomes "dir/f.txt".
	  int index = path.lastIndexOf("/");
	  if (index != -1) {
		  String parent = path.substring(0, index+1);
		  String fileName = getFileNameWithoutVersion(path.substring(index+1));
		  return parent + fileName;
	  }
	  return getFileNameWithoutVersion(path);
  }

  /**
   * Escapes '_' as "__" so that decodePath can tell a real underscore from an encoded ':'. A
   * leading '/' becomes "_/", '\\' becomes '/', and ':' becomes '_'; e.g. "C:\\x_y" gives
   * "C_/x__y". The backslash-to-slash step is not undone by decodePath.
   */
  public static String encodePath(String s) {
    int length = s.length();
    StringBuilder sb = new StringBuilder(length + 5);
    for (int i=0; i<length; i++) {
      char c = s.charAt(i);
      if (c == '/' && i == 0) {
        sb.append("_/");
      }
      else if (c == '\\') {
        sb.append('/');
      }
      else if (c == ':') {
        sb.append('_');
      }
      else if (c == '_') {
        sb.append("__");
      }
      else {
        sb.append(c);
      }
    }

    return sb.toString();
  }
  
  /**
   * Reverses encodePath: a leading "_/" loses its '_', "__" becomes '_', and any other '_' becomes
   * ':'. Backslashes turned into '/' by encodePath stay '/'. Example: "C_/a__b" decodes to
   * "C:/a_b".
   */
  public static String decodePath(String s) {
    int length = s.length();
    StringBuilder sb = new StringBuilder(length);
    int i = 0;

    // Stops one short of the end so that charAt(i+1) is always in range. A "__" pair advances i
    // twice, so after the loop i is length when the last pair consumed the final character and
    // length-1 otherwise. An empty string skips the loop and returns "".
    for (i=0; i<length -1; i++) {
      char c = s.charAt(i);

      if (i == 0 && c == '_' && s.charAt(1) == '/') {
        // leading marker added by encodePath for absolute paths
      }
      else {
        char nextChar = s.charAt(i+1);
        if (c == '_') {
          if (nextChar == '_') {
            sb.append('_');
            i++;
          }
          else {
            sb.append(':');
          }
        }
        else {
          sb.append(c);
        }
      }
    }

    // Handles a final character left unconsumed by the loop; a lone trailing '_' is decoded as
    // ':'.
    if (i < length) {
      char c = s.charAt(i);

      if (c == '_') {
        sb.append(':');
      }
      else {
        sb.append(c);
      }
    }

    return sb.toString();
  }
  
  public static boolean isWindows() {
  	// Decided only by the platform's name-separator character.
  	if (File.separatorChar == '\\') {
  		return true;
  	}
  	return false;
  }

  public static boolean isUnix() {
  	if (File.separatorChar == '/') {
  		return true;
  	}
  	return false;
  }
  
  /**
   * The target is opened in append mode, so its existing bytes are kept and the source's bytes
   * follow them; try-with-resources closes both streams even if a read or write fails.
   */
  public static void appendFile(File from, File to) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(
				new FileInputStream(from));
			BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(to, true))) {
			int size = 1024;
			byte[] buffer = new byte[size];
			int k = in.read(buffer, 0, size);
			while (k!=-1) {
				out.write(buffer, 0, k);
				k = in.read(buffer, 0, size);
			}
		}
  }

  public static boolean isEmpty(String s) {
  	if (s == null || s.length() == 0) return true;
  	return false;
  }
  
  public static String getDisplayPathWithoutBase(String base, 
  																							 String displayPath) {
  	// Drops the base and the one separator character after it: base "/home" and "/home/docs/a"
  	// give "docs/a". displayPath must be at least base.length()+1 characters long, or substring
  	// throws.
  	return displayPath.substring(base.length() + 1);
  }
  
  /**
   * Sizes under 1024, including negatives, are returned as plain numbers with no unit. Larger
   * sizes are rounded to two decimals by adding 0.005 and truncating: 1536 gives 1.5, then
   * (1.505*100) is cast to 150, giving "1.5K".
   */
  public static String getFileSizeDisplayFormat(long size) {
  	if (size < 1024) {
  		return Long.toString(size);
  	}
  	else if (size < 1024 * 1024) {
  		double x = size / 1024.0;
  		x = (int) ((x + 0.005) * 100) / 100.0;
  		return Double.toString(x) + "K";
  	}
  	else if (size < 1024 * 1024 * 1024) {
  		double x = size / (1024*1024.0);
  		x = (int) ((x + 0.005) * 100) / 100.0;
  		return Double.toString(x) + "M";  		
  	}
  	else {
  		double x = size / (1024*1024*1024.0);
  		x = (int) ((x + 0.005) * 100) / 100.0;
  		return Double.toString(x) + "G";
  	}
  }
  
  /**
   * Null, blank or non-numeric input yields 0, the same result as "0".
   */
  public static long toLong(String value) {
  	long retVal = 0;
  	try {
  		retVal = Long.parseLong(value);
  	}
  	catch (Exception e) {}
  	return retVal;
  }
  
  public static void copyFile(String sourceFilePath, String targetFilePath)
  				throws IOException {
  	File sourceFile = new File(sourceFilePath);
  	File targetFile = new File(targetFilePath);
  	// Copying happens only when the target is absent; an existing target raises the IOException
  	// below. A missing source fails when FileInputStream is opened.
  	if (!targetFile.exists() ) {
      byte[] readData = new byte[1024];
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        fis = new FileInputStream(sourceFile);
        fos = new FileOutputStream(targetFile);
        int i = fis.read(readData);
        while (i != -1) {
            fos.write(readData, 0, i);
            i = fis.read(readData);
        }
      }	
      catch (IOException e) {
      	throw e;
      }
      finally {
      	if (fis != null) {
      		try {
      			fis.close();
      		}
      		catch (IOException e) {
      		}
      	}
      	if (fos != null) {
      		try {
      			fos.close();
      		}
      		catch (IOException e) {      			
      		}
      	}
      }
  	}
  	else {
  		throw new IOException("Source file must exist and Target file must not exist");
  	}
  }
  
  /**
   * Null maps to null so that nullable SQL columns can be passed through directly.
   */
  public static LocalDate sqlDateToLocalDate(java.sql.Date sqlDate) {
  	return sqlDate == null? null: sqlDate.toLocalDate();
  }
  
  public static LocalDateTime sqlTimestampToLocalDateTime(Timestamp ts) {
  	return ts == null? null: ts.toLocalDateTime();
  }
  
  /**
   * Prints the owner parsed from a sample versioned name, which is "user2020".
   */
  public static void main(String[] args) {
  	String filename = "a^user2020^1^myDoc.txt";
  	U.p(getOwner(filename));
  }
}
