/*
 * Provides the Perforce settings page. The class initializer seeds the user preferences node from
 * P4USER, P4CLIENT, P4PORT and a p4 executable found on disk, filling only keys that are still
 * unset, and keeps P4PASSWD in a static session field instead of the store. getPanel builds a
 * five-row grid of labels and fields whose starting values prefer stored entries over environment
 * ones. Each field writes back when it loses focus: non-empty text is stored and empty text
 * removes the key. The password field updates only the session field, which PerforcePanel reads
 * when it is constructed.
 */
package com.evrinex.perforce;

import com.evrinex.ui.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PerforcePreferences
	implements Preferences
{
	
	/**
	 * Every key carries this prefix, so UsernameKey is "p4.username" and AppKey is "p4.p4".
	 */
	private static String PREFS = "p4";
	public static final String UsernameKey = PREFS + ".username";
	public static final String PasswordKey = PREFS + ".password";
	public static final String ClientKey = PREFS + ".client";
	public static final String PortKey = PREFS + ".port";
	public static final String AppKey = PREFS + ".p4";

	/** The password, kept for this session only and never written to the preferences store. */
	static String sessionPassword = null;
	
	static
	{ // seed unset preferences from the environment variables
		String username = System.getenv("P4USER");
		String password = System.getenv("P4PASSWD");
		String client = System.getenv("P4CLIENT");
		String port = System.getenv("P4PORT");
		String app = findP4();
		java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(PerforcePreferences.class);
		if (prefs != null)
		{
			// Only gaps are filled: a value already in the store wins over the environment, and an
			// empty variable is ignored.
			if ((username != null) && (username.length() > 0) && (prefs.get(UsernameKey, null) == null))
			{
				prefs.put(UsernameKey, username);
			}
			// A password stored by an earlier version is dropped from the store.
			prefs.remove(PasswordKey);
			// The environment password goes only to the session field and never into the store.
			if ((password != null) && (password.length() > 0) && (sessionPassword == null))
			{
				sessionPassword = password;
			}
			if ((client != null) && (client.length() > 0) && (prefs.get(ClientKey, null) == null))
			{
				prefs.put(ClientKey, client);
			}
			if ((port != null) && (port.length() > 0) && (prefs.get(PortKey, null) == null))
			{
				prefs.put(PortKey, port);
			}
			if ((app != null) && (app.length() > 0) && (prefs.get(AppKey, null) == null))
			{
				prefs.put(AppKey, app);
			}
		}
	}

	@Override
	public JPanel getPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();
		panel.setLayout(gridbag);

		// Environment values are the fallbacks and a stored entry replaces each one. When the node
		// exists, the password always comes from sessionPassword, so P4PASSWD shows here only
		// through the seeding done at class load.
		String username = System.getenv("P4USER");
		String password = System.getenv("P4PASSWD");
		String client = System.getenv("P4CLIENT");
		String port = System.getenv("P4PORT");
		String app = findP4();

		final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(PerforcePreferences.class);
		if (prefs != null)
		{
			username = prefs.get(UsernameKey, username);
			password = sessionPassword;
			client = prefs.get(ClientKey, client);
			port = prefs.get(PortKey, port);
			app = prefs.get(AppKey, app);
		}

		
		// One constraints object is reused for every cell: column 0 holds right-aligned labels,
		// column 1 holds the fields, and gridy moves down one row per setting.
		cons.anchor = GridBagConstraints.EAST;
		cons.insets = new Insets(2, 2, 2, 2);
		cons.gridx = 0;
		cons.gridy= 0;
		JLabel label = new JLabel("Username:");
		gridbag.setConstraints(label, cons);
		panel.add(label);

		cons.gridx = 1;
		final JTextField usernameField = new JTextField(username, 16);
		gridbag.setConstraints(usernameField, cons);
		panel.add(usernameField);
		usernameField.addFocusListener(new FocusListener() {
		
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				// Clearing the field removes the key instead of storing an empty string. The next
				// getPanel then falls back to the environment value, and on the next start the
				// initializer treats the key as unset and seeds it again.
				if (prefs != null)
				{
					String text = usernameField.getText();
					if ((text != null) && (text.length() > 0))
					{
						prefs.put(PerforcePreferences.UsernameKey, text);
					}
					else
					{
						prefs.remove(PerforcePreferences.UsernameKey);
					}
				}
			}
		});

		cons.gridx = 0;
		cons.gridy++;
		label = new JLabel("Password:");
		gridbag.setConstraints(label, cons);
		panel.add(label);

		cons.gridx = 1;
		final JPasswordField passwordField = new JPasswordField(password, 16);
		gridbag.setConstraints(passwordField, cons);
		panel.add(passwordField);
		passwordField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				if (prefs != null)
				{
					// getPassword returns a char array, which is turned into a String to keep in
					// the session field. Nothing is written to the store, so no preference change
					// event is fired for the password.
					String text = new String(passwordField.getPassword());
					if ((text != null) && (text.length() > 0))
					{
						sessionPassword = text;
					}
					else
					{
						sessionPassword = null;
					}
				}
			}
		});
		
		cons.gridx = 0;
		cons.gridy++;
		label = new JLabel("Client:");
		gridbag.setConstraints(label, cons);
		panel.add(label);

		cons.gridx = 1;
		final JTextField clientField = new JTextField(client, 16);
		gridbag.setConstraints(clientField, cons);
		panel.add(clientField);
		clientField.addFocusListener(new FocusListener() {
		
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				if (prefs != null)
				{
					String text = clientField.getText();
					if ((text != null) && (text.length() > 0))
					{
						prefs.put(PerforcePreferences.ClientKey, text);
					}
					else
					{
						prefs.remove(PerforcePreferences.ClientKey);
					}
				}
			}
		});

		cons.gridx = 0;
		cons.gridy++;
		label = new JLabel("Port:");
		gridbag.setConstraints(label, cons);
		panel.add(label);

		cons.gridx = 1;
		final JTextField portField = new JTextField(port, 16);
		gridbag.setConstraints(portField, cons);
		panel.add(portField);
		portField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				if (prefs != null)
				{
					String text = portField.getText();
					if ((text != null) && (text.length() > 0))
					{
						prefs.put(PerforcePreferences.PortKey, text);
					}
					else
					{
						prefs.remove(PerforcePreferences.PortKey);
					}
				}
			}
		});

		cons.gridx = 0;
		cons.gridy++;
		label = new JLabel("P4:");
		gridbag.setConstraints(label, cons);
		panel.add(label);

		cons.gridx = 1;
		final JTextField appField = new JTextField(app, 16);
		gridbag.setConstraints(appField, cons);
		panel.add(appField);
		appField.addFocusListener(new FocusListener() {
			
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		
			@Override
			public void focusLost(FocusEvent e)
			{
				if (prefs != null)
				{
					String text = appField.getText();
					if ((text != null) && (text.length() > 0))
					{
						prefs.put(PerforcePreferences.AppKey, text);
					}
					else
					{
						prefs.remove(PerforcePreferences.AppKey);
					}
				}
			}
		});

		return panel;
	}

	/**
	 * The page has a fixed label and supplies no icon or tooltip; both of those return null.
	 */
	@Override
	public String getLabel()
	{
		return "Perforce";
	}

	@Override
	public Icon getIcon()
	{
		return null;
	}

	@Override
	public String getTooltip()
	{
		return null;
	}
	
	/**
	 * Searches each PATH entry in order and returns the first readable p4, or p4.exe where the
	 * file separator is a backslash. After that it tries two fixed install directories, and
	 * returns null if none is readable, leaving the app setting without a default.
	 */
	private static String findP4()
	{
		String pattern = File.pathSeparator;
		String appName = "p4";
		// Windows uses a different executable name
		if ("\\".equals(File.separator))
		{
			appName = "p4.exe";
		}
		
		String path = System.getenv("PATH");
		if (path != null)
		{
			// The separator is ";" on Windows and ":" elsewhere; neither is special when split
			// reads it as a regex.
			for(String dir : path.split(pattern))
			{
				File app = new File(dir, appName);
				// canRead is the test, not canExecute, so the first readable file with that name
				// wins.
				if (app.canRead())
				{
					return app.getPath();
				}
			}
		}
		// These fallbacks are reached when PATH is unset or holds no p4.
		File app = new File("/usr/local/bin", appName);
		if (app.canRead())
		{
			return app.getPath();
		}
		
		app = new File("C:\\Program Files\\Perforce", appName);
		if (app.canRead())
		{
			return app.getPath();
		}
		return null;
	}
}
