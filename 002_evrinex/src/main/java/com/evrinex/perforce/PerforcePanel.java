/*
 * Shows the Perforce connection settings as named options and keeps them in step with the user
 * preferences node of PerforcePreferences. The constructor registers this panel as a listener on
 * that node. It then fills each option from the node, except the password, which it takes from the
 * session-only field. Later changes to the store are routed by key to setOption.
 */
package com.evrinex.perforce;

import com.evrinex.ui.Panel;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class PerforcePanel
	extends Panel
	implements PreferenceChangeListener
{

	public PerforcePanel()
	{
		Preferences prefs = Preferences.userNodeForPackage(PerforcePreferences.class);
		if (prefs != null)
		{
			prefs.addPreferenceChangeListener(this);
			addNamedComponent("username", prefs.get(PerforcePreferences.UsernameKey, null), null);
			addNamedComponent("password", PerforcePreferences.sessionPassword, null);
			addNamedComponent("client", prefs.get(PerforcePreferences.ClientKey, null), null);
			addNamedComponent("port", prefs.get(PerforcePreferences.PortKey, null), null);
			addNamedComponent("app", prefs.get(PerforcePreferences.AppKey, null), null);
		}
	}
	
	@Override
	public void preferenceChange(PreferenceChangeEvent event)
	{
		String key = event.getKey();
		// The new value is null when the key was removed, so the matching option is then set to
		// null.
		String value = event.getNewValue();
		if (PerforcePreferences.UsernameKey.equals(key))
		{
			setOption("username", value);
		}
		else if (PerforcePreferences.PasswordKey.equals(key))
		{
			setOption("password", value);
		}
		else if (PerforcePreferences.ClientKey.equals(key))
		{
			setOption("client", value);
		}
		else if (PerforcePreferences.PortKey.equals(key))
		{
			setOption("port", value);
		}
		else if (PerforcePreferences.AppKey.equals(key))
		{
			setOption("app", value);
		}
	}
}
