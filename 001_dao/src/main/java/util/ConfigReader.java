/*
 * Loads the serialized Config from web/WEB-INF/config, resolved against the working directory, and
 * copies its fields into a fresh Config. It prints those fields with both passwords masked and
 * publishes the domain and base directory through WebUtil.DOMAIN and WebUtil.BASE_DIR. The fresh
 * Config is local to read, so those two static fields and the console output are its only lasting
 * effects.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ConfigReader {
	public void read() {
		File configFile = new File("web/WEB-INF/config");
		U.p(configFile.getAbsolutePath());
		Config config = new Config();
		// When there is no file, read only prints the path and leaves the WebUtil fields
		// untouched.
		if (configFile.exists()) {
			U.p("Using the existing config file...");
			String registeredEmail = null;
			try (FileInputStream fis = new FileInputStream(configFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				Config savedConfig = (Config) ois.readObject();
				if (savedConfig != null) {
					registeredEmail = savedConfig.getRegisteredEmail();
					config.setRegisteredEmail(registeredEmail);
					config.setAppStatus(savedConfig.getAppStatus());
					config.setAdminPassword(savedConfig.getAdminPassword());
					config.setBaseDir(savedConfig.getBaseDir());
					config.setSmtpHost(savedConfig.getSmtpHost());
					config.setSmtpPort(savedConfig.getSmtpPort());
					config.setSmtpUserName(savedConfig.getSmtpUserName());
					config.setSmtpPassword(savedConfig.getSmtpPassword());
					config.setDefaultStorage(savedConfig.getDefaultStorage());
					config.setMaximumUpBandwidthLabel(savedConfig.getMaximumUpBandwidthLabel());
					config.setMaximumDownBandwidthLabel(savedConfig.getMaximumDownBandwidthLabel());
					String domain = savedConfig.getDomain();
					config.setDomain(domain);
					
					U.p("domain:"+config.getDomain());
					U.p(config.getSmtpHost()+" (smtp host)");
					U.p("****"+" (smtp pwd) ");
					U.p(config.getSmtpUserName()+" (smtp username)");
					U.p(config.getSmtpPort()+" (smtp port)");
					U.p("admin pwd:"+"****");
					U.p("base dir:"+config.getBaseDir());
					U.p("domain:"+config.getDomain());
					
					WebUtil.DOMAIN = domain;
					WebUtil.BASE_DIR = config.getBaseDir();
				}
			} catch (ClassNotFoundException ex) {
				// Any failure, such as a corrupt file or a Config class that no longer matches the
				// stream, is printed and leaves the WebUtil fields as they were.
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public static void main(String[] args) {
		ConfigReader reader = new ConfigReader();
		reader.read();
	}

}
