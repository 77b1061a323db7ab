/*
 * Checks whether two fixed files hold identical bytes: it compares their lengths first, then reads
 * both files in matching 4096-byte chunks and compares them byte by byte. main prints the boolean
 * result.
 */
import java.io.File;
import java.io.FileInputStream;

/**
 * compare 2 binary files
 * 
 */
public class CompareFileTest {
	public boolean compare() {
		File left = new File("C:/123data/Example Corp/Agreements/Sample-Agreement.PDF");//original source
		File right = new File("C:/SPANISH/spelling/artinya.pdf");// target
		
		// Different lengths settle the answer at once, without opening either file.
		if (left.length() != right.length()) return false;
		System.out.println("lengths the same");
		FileInputStream lin = null;
		FileInputStream rin = null;
		try {
			lin = new FileInputStream(left);
			rin = new FileInputStream(right);
			byte[] lbuffer = new byte[4096];
			byte[] rbuffer = new byte[lbuffer.length];
			int lcount = 0;
			int rcount = 0;
			while ((lcount = lin.read(lbuffer)) > 0) {
				int n = 0;
				// Keeps reading the right file until its buffer holds as many bytes as the left
				// chunk, so the loop below compares aligned data; when n reaches lcount, the
				// zero-length read returns 0 and ends the loop.
				while ((rcount = rin.read(rbuffer, n, lcount - n)) > 0) {
					n += rcount;
				}
				for (int i = 0; i < lcount; i++) {
					if (lbuffer[i] != rbuffer[i]) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			// exception occurred; may as well assume the check failed.
			return false;
		} finally {
			try {
				lin.close();
				rin.close();
			} catch (Exception anyEx) {
			}
		}
		return true;
	}

	public static void main(String[] args) {
		CompareFileTest test = new CompareFileTest();
		boolean ret = test.compare();
		System.out.println(ret);
	}
}
