package com.evrinex.examples;

import com.evrinex.actions.WorkflowDelegate;
import com.evrinex.actions.XMLAction;
import com.evrinex.actions.XMLNode;
import com.evrinex.objects.IOObject;
import com.evrinex.objects.TextObject;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An example action to send out a single email message. Can construct email
 * message from data in the MailObject or environment variables. Environment
 * variables take precedence over the data in MailObject.
 */
public class SendMail extends XMLAction {

	/** Creates a new instance of SendMail */
	public SendMail(
		String id,
		Map<String, String> name,
		XMLNode options,
		Class[] inputClasses,
		Class[] outputClasses,
		String sectionID,
		Map<String, String> sectionName)
			throws InstantiationException {
			
		super(
			id,
			name,
			options,
			inputClasses,
			outputClasses,
			sectionID,
			sectionName);
	}

	/** Runs the action */
	@Override
	protected IOObject runImpl(
		Map<String, Object> vars,
		IOObject input,
		WorkflowDelegate del) {
		
		// Every path of this action returns null, so sending is purely a side effect. Nothing is
		// built when variables are missing or a stop was requested.
		if (vars == null || del.stopRequested())
			return null;
		
		// A MailObject is sent with its own fields. A TextObject, or no input at all, becomes body
		// text for a message built from the variables alone. Any other input type sends nothing.
		try {
			// Check if we can run a real object, try to run a
			// pure text object if we can't
			if (input instanceof MailObject)
				return runImpl(vars, (MailObject) input);
			else if (input==null || (input instanceof TextObject))
				return runImpl(vars, (TextObject)input);
					
			return null;
		}
		catch (AddressException ae) {
			// AddressException extends MessagingException, so it must be caught first to get its
			// own message. Both are reported and swallowed, and the caller sees null just as on
			// success.
			System.err.println(
				"SendMail - badly formed address.\n" +
				ae.getLocalizedMessage());
		}
		catch (MessagingException me) {
			System.err.println(
				"SendMail - badly formed message.\n" +
				me.getLocalizedMessage());
		}
		
		return null;
	}
	
	/** Does the real work for sending a MailObject */
	private IOObject runImpl(Map<String, Object> vars, MailObject input)
	throws MessagingException {
		Message msg = getMessage(vars, input);
		
		// Sometimes a body part is required, and when one
		// isn't specified this will make sure that the complete
		// message will get sent properly.
		try {
			// If no body or attachment part was set, getContent throws, and empty text then gives
			// the message a body so it can be sent.
			msg.getContent();
		}
		catch (Exception e) {
			msg.setText("");
		}
	    
		// Perform the message transport
		Transport.send(msg);
		
		return null;
	}
	
	/** Does the real work for sending only text as a MimeMessage */
	private IOObject runImpl(Map<String, Object> vars, TextObject input)
	throws MessagingException {
		// Single node of text input
		MimeMessage msg = getMessage(vars, null);
		
		// If there's an existing multipart area use it,
		// otherwise create a new one.
		MimeMultipart multipart = null;
		try {
			// getMessage may already have installed a multipart from the "message" or "attachment"
			// variables. Reusing it appends the text input as another part instead of replacing
			// those.
			Object content = msg.getContent();
			if (content instanceof MimeMultipart)
				multipart = (MimeMultipart)content;
		}
		catch (Exception e) {
			multipart = null;
		}
		
		// Append text to anything already specified for the message
		StringBuffer buf = new StringBuffer();
		// Every line, including the last, ends in '\n'. Example: lines "a" and "b" give "a\nb\n".
		if (input != null) {
			for (String line : input.getText()) {
				buf.append(line);
				buf.append('\n');
			}
			
			if (multipart == null)
				multipart = new MimeMultipart();
			
			BodyPart msgBodyPart = new MimeBodyPart();
			msgBodyPart.setText(buf.toString());
			multipart.addBodyPart(msgBodyPart);
		}
		
		// Add the content to the message
		if (multipart != null)
			msg.setContent(multipart);
		else
			msg.setText("");
		
		// Perform the message transport
		Transport.send(msg);
		
		return null;
	}
	
	/** Construct the message that can be sent to a recipient */
	private MimeMessage getMessage(Map<String, Object> vars, MailObject input)
	throws MessagingException {
		// These are the JVM's system properties, so the host and port keys put below stay visible
		// process-wide.
		Properties props = System.getProperties();
		
		// Server name, protocol, and port
		// Missing variables read as null, so the MailObject's values can stand in for them.
		String serverName = Objects.toString(vars.get("serverName"), null);
		MailObject.Protocol protocol = 
			MailObject.Protocol.getProtocol(Objects.toString(vars.get("serverType"), null));
		
		int port = 0;
		// A serverType the variables name as a known protocol takes precedence over the
		// MailObject. A port that does not parse as an integer falls back to that protocol's
		// default, e.g. "smtp" with "abc" gives 25.
		if (protocol != MailObject.Protocol.NONE) {
			try {
				port = Integer.parseInt(vars.get("port").toString());
			}
			catch (Exception e) {
				// This is okay, use the default
				port = protocol.port();
			}
		}
		else if (input != null){
			// Use the set values if we have to
			if (serverName == null || serverName.length() == 0)
				if (input.getServerName() != null)
					serverName = input.getServerName();
			
			// Only reached when the variables name no known protocol. If the MailObject's protocol
			// is also NONE, only "mail.host" is set below and the port goes unused.
			protocol = input.getProtocol();
			String tmp = Objects.toString(vars.get("port"), null);
			try {
				port = Integer.parseInt(tmp);
			}
			catch (Exception e) {
				// Use the MailObject's port if it has one, else the default
				port = input.getPort() > 0 ? input.getPort() : protocol.port();
			}
		}
		
		// Put these values into the properties for the message
		if (protocol == MailObject.Protocol.NONE)
			props.put("mail.host", serverName);
		else {
			// Example: SMTP with port 25 sets "mail.smtp.host" and "mail.smtp.port" = "25".
			props.put("mail." + protocol.property() + ".host", serverName);
			props.put("mail." + protocol.property() + ".port", 
				String.valueOf(port));
		}
		
		// Create the message object
		Session session = Session.getDefaultInstance(props,null);
		MimeMessage msg = new MimeMessage(session);
		
		// If we have to have multiple parts, these will be used
		MimeMultipart multipart = null;
		
		// See if we have a MailObject input with data to process
		if (input != null) {
			// Get all of the proper fields from the MailObject
			if (input.getFrom() != null)
				msg.setFrom(new InternetAddress(input.getFrom()));
			if (input.getTo() != null) {
				// InternetAddress.parse accepts a comma-separated list, so To, Cc and Bcc may each
				// hold several addresses.
				msg.setRecipients(
					Message.RecipientType.TO,
					InternetAddress.parse(input.getTo()));
			}
			if (input.getCc() != null) {
				msg.setRecipients(
					Message.RecipientType.CC,
					InternetAddress.parse(input.getCc()));
			}
			if (input.getBcc() != null) {
				msg.setRecipients(
					Message.RecipientType.BCC,
					InternetAddress.parse(input.getBcc()));
			}
			if (input.getSubject() != null)
				msg.setSubject(input.getSubject());
			// Parts are added in this order: MailObject text, MailObject attachment, variable
			// text, variable attachment.
			if (input.getMessage() != null) {
				if (multipart == null)
					multipart = new MimeMultipart();
				
				BodyPart msgBodyPart = new MimeBodyPart();
				msgBodyPart.setText(input.getMessage());
				multipart.addBodyPart(msgBodyPart);
			}
			// A missing or empty file has length 0 and is skipped.
			if (input.getAttachment() != null && 
				input.getAttachment().length() > 0) {
				if (multipart == null)
					multipart = new MimeMultipart();

				String name = input.getAttachment().getPath();
				BodyPart msgBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(name);
				msgBodyPart.setDataHandler(new DataHandler(source));
				// The whole path, not just the file name, becomes the attachment name.
				msgBodyPart.setFileName(name);
				multipart.addBodyPart(msgBodyPart);
			}
		}
		
		// Overwrite the values if we have any from the environment
		Object obj = vars.get("from");
		// Address and subject variables replace the MailObject values, but an empty string leaves
		// them in place. The message and attachment variables add parts rather than replacing any.
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)
				msg.setFrom(new InternetAddress(tmp));
		}
		obj = vars.get("to");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)
				msg.setRecipients(
					Message.RecipientType.TO,
					InternetAddress.parse(tmp));
		}
		obj = vars.get("cc");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)
				msg.setRecipients(
					Message.RecipientType.CC,
					InternetAddress.parse(tmp));
		}
		obj = vars.get("bcc");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)
				msg.setRecipients(
					Message.RecipientType.BCC,
					InternetAddress.parse(tmp));
		}
		obj = vars.get("subject");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)
				msg.setSubject(tmp);
		}
		obj = vars.get("message");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)  {
				if (multipart == null)
					multipart = new MimeMultipart();
				
				BodyPart msgBodyPart = new MimeBodyPart();
				msgBodyPart.setText(tmp);
				multipart.addBodyPart(msgBodyPart);
			}
		}
		obj = vars.get("attachment");
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 0)  {
				if (multipart == null)
					multipart = new MimeMultipart();

				BodyPart msgBodyPart = new MimeBodyPart();
				DataSource source = new FileDataSource(tmp);
				msgBodyPart.setDataHandler(new DataHandler(source));
				msgBodyPart.setFileName(tmp);
				multipart.addBodyPart(msgBodyPart);
			}
		}
		
		// Add all of the body parts
		if (multipart != null)
			msg.setContent(multipart);
		
		// Set the date at the last possible moment
		msg.setSentDate(new Date());
		
		return msg;
	}
}
