package com.evrinex.util;

import com.evrinex.editor.editor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

/**
 * This class handles the localization of textual strings. It will retrieve
 * specific text from the correct resource based on the current language locale.
 * 
 * Parameterized text is formatted with java.text.MessageFormat.
 */
public class Text {

	/**
	 * When registering for text changes this (or an inherited class) defines
	 * how the listener reacts to a text change event. When the language
	 * preference is changed then all textual elements will be fetched again as
	 * necessary.
	 * 
	 * The changed text may affect a string that is already in use, but the
	 * effect is undefined until the element is refetched. If this is desired
	 * then the code should refetch the text. If not then, for instance, the
	 * natural English text may display during a label change or report writing.
	 */
	public static abstract class TextChangeListener implements EventListener {
		/**
		 * The method that should typically reload the changed text. Some code
		 * may do nothing and so rely on future fetches.
		 */
		public abstract void textChanged();
	}

	/**
	 * A list of class that want to be notified when user preferences change.
	 */
	private static final List<TextChangeListener> listeners = new ArrayList<TextChangeListener>();

	/**
	 * The resource bundle for the current locale; replaced when the locale
	 * preference changes.
	 */
	private static ResourceBundle text = ResourceBundle.getBundle(Globals
			.getTextBundleName());

	/**
	 * This is used to format the parameterized text.
	 */
	private static MessageFormat formatter = new MessageFormat("");

	/**
	 * Add a preference change event listener when the class is first used. The
	 * listener will update the static resource bundle after a change to the
	 * locale.
	 */
	static {
		/*
		 * Add a listener for changes to the user preferences. The listener will
		 * update the resource bundle if the user selects a new locale
		 * preference.
		 */
		Preferences prefs = Preferences.userNodeForPackage(editor.class);
		if (prefs != null) {
			// The listener is registered once, when the class loads. Only a change to the "locale"
			// key reloads text; other preference keys are ignored.
			prefs.addPreferenceChangeListener(new PreferenceChangeListener() {
				/*
				 * @see
				 * java.util.prefs.PreferenceChangeListener#preferenceChange(java
				 * .util.prefs.PreferenceChangeEvent)
				 */
				public void preferenceChange(PreferenceChangeEvent e) {
					/*
					 * This is only a problem if the locale has changed.
					 */
					if ("locale".equals(e.getKey())) {
						/*
						 * Update the static resource bundle. Just to be safe,
						 * do this in a thread safe mode that can appear
						 * atomic.
						 */
						synchronized (Text.class) {
							// The bundle and the formatter locale are swapped under the same lock
							// that get holds, so a lookup never pairs a new bundle with an old
							// locale. The first bundle is loaded without Globals.getLocale(); only
							// reloads pass it. Listeners are fired after the lock is released.
							text = ResourceBundle.getBundle(Globals
									.getTextBundleName(), Globals.getLocale());
							formatter.setLocale(Globals.getLocale());
						}

						/*
						 * Now go through all of the registered text change
						 * listeners so that dynamic structures will also be
						 * updated. They rebuild Swing components, so they run on
						 * the event thread, not on this preferences thread.
						 */
						java.awt.EventQueue.invokeLater(new Runnable() {
							public void run() {
								Text.fireTextChange();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Get the message specified by the key. If any message arguments are
	 * specified, then the value variable substitution will occur. If the key
	 * cannot be found, then the default value is returned.
	 * 
	 * @param key
	 *            the message key
	 * @param defaultValue
	 *            message to return if no key is found
	 * @param messageArguments
	 *            a variable number of objects to perform variable substitution
	 *            on the message value
	 * @return the message localized for the current <code>Locale</code>
	 */
	public static String get(String key, String defaultValue,
			Object[] messageArguments) {
		/*
		 * Because this code references the static text attribute that can
		 * suddenly change, it must not allowed to access both values in the
		 * middle of a change. This appears like an atomic operation, but is not
		 * quite because it changes both the text and formatter attributes.
		 */
		synchronized (Text.class) {
			try {
				String str = defaultValue;
				if (text != null) {
					// An unknown key makes getString throw MissingResourceException. That is
					// caught below and returns defaultValue.
					str = text.getString(key);
				}
				// Without arguments the stored text is returned as is, so quotes and braces are
				// not processed by MessageFormat.
				if (messageArguments == null) {
					return str;
				}
				// The formatter is shared, so applyPattern and format must stay inside the lock.
				// Another thread could otherwise replace the pattern between them. For example,
				// "{0} is not a file." with argument "a.xml" gives "a.xml is not a file."
				formatter.applyPattern(str);
				return formatter.format(messageArguments);
			}
			catch (MissingResourceException e) {
				System.err
						.println("Cannot find resource \"" + key + "\".");
				// The default is returned unformatted, even when arguments were supplied.
				return defaultValue;
			}
		}
	}

	/**
	 * Get the message specified by the key. If the key cannot be found, then
	 * the default value is returned.
	 * 
	 * @param key
	 *            the message key
	 * @param defaultValue
	 *            message to return if no key is found
	 * 
	 * @return the message localized for the current <code>Locale</code>
	 */
	public static String get(String key, String defaultValue) {
		return get(key, defaultValue, null);
	}

	/**
	 * Get the message specified by the key. If the key cannot be found, then
	 * null is returned, which is fairly useless and probably indicates a
	 * program error.
	 * 
	 * @param key
	 *            the message key
	 * @return the message localized for the current <code>Locale</code>, or
	 *         null if the key cannot be found
	 */
	public static String get(String key) {
		// A missing key returns null, and the failure is also printed to standard error.
		return get(key, null, null);
	}

	/**
	 * Does nothing because only static methods are accessible.
	 */
	private Text() {
	}

	/**
	 * Add a listener to the list that want to be notified when a change occurs
	 * to the displayed text.
	 * 
	 * @param listener
	 *            The new listener that will be notified of text changes.
	 */
	public static void addTextChangeListener(TextChangeListener listener) {
		// Null is rejected only when assertions are enabled. Otherwise it is added, and a null
		// listener throws when fireTextChange reaches it.
		assert (listener != null);
		synchronized (listeners) {
			// Duplicates are kept, so a listener added twice is notified twice.
			listeners.add(listener);
		}
	}

	/**
	 * Remove the specified listener from the list. If the listener is not in
	 * the list, then nothing happens.
	 * 
	 * @param listener
	 *            The listener that will be removed. It is an error to specify
	 *            an invalid listener.
	 */
	public static void removeTextChangeListener(TextChangeListener listener) {
		assert (listener != null);
		synchronized (listeners) {
			// Only the first equal occurrence is removed.
			listeners.remove(listener);
		}
	}

	/**
	 * Notify all listeners that the text has changed. Do this in a thread safe
	 * mode.
	 */
	protected static void fireTextChange() {
		synchronized (listeners) {
			// Listeners run while the list lock is held. Adding or removing a listener from inside
			// textChanged modifies the list mid-iteration and throws
			// ConcurrentModificationException.
			for (TextChangeListener listener : listeners) {
				listener.textChanged();
			}
		}
	}
}
