/*
 * Serializable settings record that ConfigReader and ConfigWriter load from and save to disk
 * through Java object serialization. It holds SMTP connection details, base directory, domain,
 * admin password, registered email, default page, storage and bandwidth labels, and an on/off
 * status.
 */
package util;

import java.io.Serializable;

public class Config implements Serializable {
	/**
	 * Values meant for appStatus; an appStatus that was never set is 0, which equals
	 * APP_STATUS_OFF.
	 */
	public final static int APP_STATUS_OFF = 0;
	public final static int APP_STATUS_ON = 1;
	private int appStatus;
	private String smtpHost;
	/**
	 * Kept as text; EmailUtil parses it with Integer.parseInt and keeps 25 when it is null or not
	 * a number.
	 */
	private String smtpPort = "25";
	private String smtpUserName;
	private String smtpPassword;
	private String baseDir;
	/**
	 * Stored as plain text and serialized with the rest of the object; ConfigReader prints it only
	 * as ****.
	 */
	private String adminPassword;
	private String domain;
	/**
	 * These initial values apply only to objects made with new. Deserializing a Config fills every
	 * field from the stream without running these initializers.
	 */
	private String defaultStorage = "-1";
	private String maximumUpBandwidthLabel = "-1";
	private String maximumDownBandwidthLabel = "-1";
	private String registeredEmail;
	private String defaultPage;
	
	public String getRegisteredEmail() {
		return registeredEmail;
	}

	public void setRegisteredEmail(String registeredEmail) {
		this.registeredEmail = registeredEmail;
	}

	public String getMaximumDownBandwidthLabel() {
		return maximumDownBandwidthLabel;
	}

	public void setMaximumDownBandwidthLabel(String maximumDownBandwidthLabel) {
		this.maximumDownBandwidthLabel = maximumDownBandwidthLabel;
	}

	public String getMaximumUpBandwidthLabel() {
		return maximumUpBandwidthLabel;
	}

	public void setMaximumUpBandwidthLabel(String maximumUpBandwidthLabel) {
		this.maximumUpBandwidthLabel = maximumUpBandwidthLabel;
	}

	public String getDefaultStorage() {
		return defaultStorage;
	}

	public void setDefaultStorage(String defaultStorage) {
		this.defaultStorage = defaultStorage;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUserName() {
		return smtpUserName;
	}

	public void setSmtpUserName(String smtpUserName) {
		this.smtpUserName = smtpUserName;
	}

	public int getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}

	public String getDefaultPage() {
		return defaultPage;
	}

	public void setDefaultPage(String defaultPage) {
		this.defaultPage = defaultPage;
	}
	
	
}
