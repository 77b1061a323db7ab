/*
 * Sends mail through Apache Commons Email in four ways: a fixed sample with one attachment, plain
 * text, HTML with a text fallback, and multipart with file attachments. Apart from emailFile, each
 * method takes host, port and credentials from a Config, parsing the port text and keeping 25 when
 * it is missing or not a number. emailOLD and email skip sending when the host is empty or the
 * port is 0, and email alone passes sending errors to its caller.
 */
package util;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import model.Email;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

public class EmailUtil {
	/**
	 * Sends one file as an attachment with fixed sender, subject and SMTP credentials, through the
	 * host and port of the system properties smtpHost and smtpPort. Failures are printed, not thrown.
	 */
	public static void emailFile(String toAddress, String path) {
		// Create the attachment
		EmailAttachment attachment = new EmailAttachment();
		// Only the path comes from the caller; the description and display name are fixed, so
		// every recipient sees the same attachment name.
		attachment.setPath(path);
		attachment.setDisposition(EmailAttachment.ATTACHMENT);
		attachment.setDescription("Picture of John");
		attachment.setName("John");

		// Create the email message
		MultiPartEmail email = new MultiPartEmail();

		try {
			String userName = "YOUR_SMTP_USER";
			String password = "YOUR_SMTP_PASSWORD";
			email.setHostName(System.getProperty("smtpHost", "smtp.1and1.com"));
			// Integer.getInteger reads the system property smtpPort and returns 25 when it is
			// absent or not a number, so -DsmtpPort=587 gives 587.
			email.setSmtpPort(Integer.getInteger("smtpPort", 25));
			email.setAuthentication(userName, password);
			
			email.addTo(toAddress, "Alex Sample");
			email.setFrom("me@apache.org", "Me");
			email.setSubject("The picture");
			email.setMsg("Here is the picture you wanted");


			// add the attachment
			email.attach(attachment);

			// send the email
			email.send();
		} catch (EmailException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		emailFile("recipient@mail.example", "C:\\FTP\\user\\duit\\discussion.jpg");

	}

	public static void emailOLD(Email email, Config config, ExecutorService executorService) {
		String userName = config.getSmtpUserName();
		String hostName = config.getSmtpHost();
		String password = config.getSmtpPassword();
		// hostPort stays 25 when getSmtpPort is null or unparsable, since parseInt throws and the
		// empty catch keeps the default. For example, "587" gives 587, "abc" gives 25, and "0"
		// gives 0, which the next check treats as no server.
		int hostPort = 25;
		try {
			hostPort = Integer.parseInt(config.getSmtpPort());
		} catch (Exception e) {

		}


		if ((hostName == null) || (hostName.length() == 0) || (hostPort == 0)) {
			U.p("No SMTP server found");
		} else {
			System.out.println("----Sending email from " + email.getFrom() + " to " + email.getTo() +
					" at " + (new Date()));
			System.out.println("hostName:" + hostName);
			System.out.println("hostport:" + hostPort);
			System.out.println("userName:" + userName);
			System.out.println("password:" + "****");
			System.out.println("hostName:" + hostName);

			SimpleEmail simpleEmail = new SimpleEmail();
			System.out.println("2");

			simpleEmail.setAuthentication(userName, password);

			System.out.println("3");
			// Only hosts ending in .gmail.com, compared case-insensitively, get SSL; any other
			// host is reached without it on the configured port.
			if (hostName.toLowerCase().endsWith(".gmail.com")) {
				System.out.println("Set SSL TRUE");
				simpleEmail.setSSL(true);
			}
			simpleEmail.setHostName(hostName);
			System.out.println("4");
			simpleEmail.setSmtpPort(hostPort);

			// Errors while addressing or sending are printed and not passed on, so the caller
			// cannot tell whether the mail went out.
			try {
				simpleEmail.addTo(email.getTo());
				simpleEmail.setFrom(email.getFrom(),
						email.getFromAlias());
				simpleEmail.setSubject(email.getSubject());
				simpleEmail.setMsg(email.getMessage());

				simpleEmail.send();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds an HTML mail with a plain-text alternative from the Email's two bodies. Unlike email
	 * and emailOLD, it does not check host or port before sending, and every exception is printed
	 * rather than thrown.
	 */
	public static void htmlEmail(Email email, Config config) {
	     String userName = config.getSmtpUserName();
	     String hostName = config.getSmtpHost();
	     String password = config.getSmtpPassword();
			int hostPort = 25;
			try {
				hostPort = Integer.parseInt(config.getSmtpPort());
			}
			catch (Exception e) {
				
			}

	      // Create the email message
	      HtmlEmail htmlEmail = new HtmlEmail();
	      try {
			htmlEmail.setAuthentication(userName, password);
			htmlEmail.setSmtpPort(hostPort);   
			htmlEmail.setHostName(hostName); 
			
			htmlEmail.addTo(email.getTo());
			htmlEmail.setFrom(email.getFrom(),
					email.getFromAlias());
			htmlEmail.setSubject(email.getSubject());   
			htmlEmail.setHtmlMsg(email.getHtmlMessage());
			htmlEmail.setTextMsg("Your email client does not support HTML messages\n\n"+email.getMessage());
			
			
			// send the email
			htmlEmail.send();
			U.p("success sending");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Exceptions from addressing and sending reach the caller. Only a failure to attach a single
	 * file is caught, so one bad attachment does not stop the mail.
	 */
	public static void email(Email email, Config config, ExecutorService executorService) throws Exception {
		String userName = config.getSmtpUserName();
		String hostName = config.getSmtpHost();
		String password = config.getSmtpPassword();
		int hostPort = 25;
		try {
			hostPort = Integer.parseInt(config.getSmtpPort());
		} catch (Exception e) {

		}

		if ((hostName == null) || (hostName.length() == 0) || (hostPort == 0)) {
			U.p("No SMTP server found");
		} else {

			MultiPartEmail multipartEmail = new MultiPartEmail();   
			multipartEmail.setHostName(hostName);   
			multipartEmail.setSmtpPort(hostPort);   
			multipartEmail.setAuthentication(userName, password);   
			multipartEmail.setSubject(email.getSubject());   
			if (hostName.toLowerCase().endsWith(".gmail.com")) {
				multipartEmail.setSSL(true);
			}

			//attachments
			List<String> attachmentPaths = email.getAttachments();
			// A null list sends no attachments. Each path is attached only when it names an
			// existing regular file, and others are skipped without a message. The shown name is
			// the path's last part, so /data/report.pdf appears as report.pdf.
			if (attachmentPaths != null) {
				for(String path : attachmentPaths) {
					EmailAttachment attachment = new EmailAttachment();   
				    attachment.setPath(path);   
				    attachment.setDisposition(EmailAttachment.ATTACHMENT);   
				    attachment.setDescription("");   
				    attachment.setName(new File(path).getName());   
				    
				    
					File file = new File(path);
					if (file.exists() && file.isFile()) {
					    try {
							multipartEmail.attach(attachment);
						} catch (EmailException e) {
							e.printStackTrace();
						}
					}
				}
			}			
		    
		    multipartEmail.addTo(email.getTo(), email.getTo());   
		    // The mail goes out from the SMTP user's address with the application name shown,
		    // while the Email's own sender goes into Reply-To so that answers reach that sender.
		    multipartEmail.setFrom(userName, Constants.APP_NAME);   
		    multipartEmail.addReplyTo(email.getFrom(), email.getFromAlias());   
		    multipartEmail.setMsg(email.getMessage());   
		    multipartEmail.send();   			
		}
	}

}
