package com.evrinex.examples;

import com.evrinex.objects.IOObject;
import com.evrinex.objects.TextObject;

import java.io.File;

/**
 * Representation of an email message object. Contains the required message
 * parameters for sending an email.
 */
public class MailObject implements IOObject {

	/**
	 * Known mail protocols
	 */
	public enum Protocol {
		/**
		 * Each constant pairs the name used to build "mail.<property>.host" and
		 * "mail.<property>.port" keys with its default port. NONE has port 0 and makes SendMail
		 * use the plain "mail.host" key.
		 */
		NONE("none", 0), IMAP("imap", 143), POP3("pop3", 110), SMTP("smtp", 25);

		private final int port;
		private final String property;

		private Protocol(String property, int port) {
			this.property = property;
			this.port = port;
		}

		/**
		 * Default port for this protocol
		 */
		public int port() {
			return port;
		}

		/**
		 * The property string that corresponds to this protocol
		 */
		public String property() {
			return property;
		}

		/**
		 * Matching is exact and case-sensitive. Unknown labels, including null, give NONE rather
		 * than an error.
		 */
		static Protocol getProtocol(String label) {
			for (Protocol p : Protocol.values()) {
				if (p.property().equals(label))
					return p;
			}

			return NONE;
		}
	}

	/** From address */
	private String from = null;
	/** To address */
	private String to = null;
	/** Carbon copy recipients */
	private String cc = null;
	/** Bcc Recipients */
	private String bcc = null;
	/** Message subject */
	private String subject = null;
	/** Message text */
	private String message = null;
	/** File to attach to message */
	private File attachment = null;

	/** Valid server name */
	private String server = null;
	/** Port to connect to on the server */
	private int port = 0;
	/** Mail protocol to use */
	private Protocol protocol = Protocol.NONE;

	/** Returns true for classes we can convert to */
	static public boolean classConvertibleTo(Class otherClass) {
		// Uses exact class equality, so a subclass of TextObject is not reported as convertible.
		return otherClass.equals(TextObject.class);
	}

	// From IOObject
	@Override
	public boolean convertibleTo(Class otherClass) {
		return MailObject.classConvertibleTo(otherClass);
	}

	@Override
	public Class[] listClasses() {
		// Must list the same classes that classConvertibleTo accepts and convert handles, which is
		// only TextObject.
		Class[] classes = new Class[1];
		classes[0] = TextObject.class;
		return classes;
	}

	/**
	 * Converts message into text representation of format similar to a .eml
	 * message.
	 */
	@Override
	public IOObject convert(Class otherClass) {
		// Stays null for any target other than TextObject.
		TextObject result = null;

		// Output will be similar to the way a message might be
		// represented as a .eml file
		if (otherClass.equals(TextObject.class)) {
			// A header is written only for a non-null field, one per line ending in '\n'. An empty
			// string still gives a header with no value. Server, port and protocol never appear in
			// the text.
			StringBuffer buf = new StringBuffer();
			// Generate the needed headers
			if (from != null) {
				buf.append("From: ");
				buf.append(from);
				buf.append('\n');
			}
			if (to != null) {
				buf.append("To: ");
				buf.append(to);
				buf.append('\n');
			}
			if (subject != null) {
				buf.append("Subject: ");
				buf.append(subject);
				buf.append('\n');
			}
			if (cc != null) {
				buf.append("Cc: ");
				buf.append(cc);
				buf.append('\n');
			}
			if (bcc != null) {
				buf.append("Bcc: ");
				buf.append(bcc);
				buf.append('\n');
			}

			// Tack on the message content
			if (message != null) {
				// The blank separator line is added only if some header was written. Example: to
				// "a@b" and message "hi" give "To: a@b\n\nhi\n".
				if (buf.length() > 0)
					buf.append('\n');
				buf.append(message);
				buf.append('\n');
			}

			// Name the attachment if there is one
			if (attachment != null) {
				// Only the path is written; the file itself is not read.
				buf.append("Attachment: ");
				buf.append(attachment.getPath());
				buf.append('\n');
			}

			result = new TextObject(new String(buf));
		}

		// Send back our result
		return result;
	}

	/* Simple get/set methods */

	/** Sets "From:" message text */
	public void setFrom(String from) {
		this.from = from;
	}

	/** Retrieves currently set "From:" message text */
	public String getFrom() {
		return from;
	}

	/** Sets "To:" message text */
	public void setTo(String to) {
		this.to = to;
	}

	/** Retrieves currently set "To:" message text */
	public String getTo() {
		return to;
	}

	/** Sets "Cc:" message text */
	public void setCc(String cc) {
		this.cc = cc;
	}

	/** Retrieves currently set "Cc:" message text */
	public String getCc() {
		return cc;
	}

	/** Sets "Bcc:" message text */
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	/** Retrieves currently set "Bcc:" message text */
	public String getBcc() {
		return bcc;
	}

	/** Sets "Subject:" message text */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Retrieves currently set "Subject:" message text */
	public String getSubject() {
		return subject;
	}

	/** Sets message body text */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Retrieves currently set message body text */
	public String getMessage() {
		return message;
	}

	/** Sets server name for the mail server */
	public void setServerName(String server) {
		this.server = server;
	}

	/**
	 * Retrieves currently set mail server name.
	 */
	public String getServerName() {
		return server;
	}

	/** Sets port used to contact the mail server */
	public void setPort(int port) {
		this.port = port;
	}

	/** Retrieves port used to contact the mail server */
	public int getPort() {
		return port;
	}

	/** Sets protocol used to contact the mail server */
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	/** Retrieves protocol set for contacting the mail server */
	public Protocol getProtocol() {
		return protocol;
	}

	/** Set attachment with a file found in the filesystem */
	public void setAttachment(File attachment) {
		this.attachment = attachment;
	}

	/**
	 * Retrieves file that will be transferred to the recipient as an attachment
	 */
	public File getAttachment() {
		return attachment;
	}
}
