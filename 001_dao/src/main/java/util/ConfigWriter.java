/*
 * Rewrites the saved Config in web/WEB-INF/config with a fixed base directory, keeping every other
 * field exactly as it was read.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigWriter {
	public void write() {
		File configFile = new File("web/WEB-INF/config");
		U.p(configFile.getAbsolutePath());
		if (configFile.exists()) {
			Config config = null;
			U.p("Using the existing config file...");
			try (FileInputStream fis = new FileInputStream(configFile);
					ObjectInputStream ois = new ObjectInputStream(fis);) {
				config = (Config) ois.readObject();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The reading streams are already closed here. This matters because opening the
			// FileOutputStream truncates the file; a failed read leaves config null, so the file
			// is never rewritten.
			if (config != null) {
				try (FileOutputStream fos = new FileOutputStream(configFile);
						 ObjectOutputStream oos = new ObjectOutputStream(fos);) {
					config.setBaseDir("/home/appuser/createdatatata");
					oos.writeObject(config);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	public static void main(String[] args) {
		ConfigWriter writer = new ConfigWriter();
		writer.write();

	}

}
