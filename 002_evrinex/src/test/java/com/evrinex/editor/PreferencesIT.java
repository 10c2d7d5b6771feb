package com.evrinex.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrinex.perforce.PerforcePanel;
import com.evrinex.perforce.PerforcePreferences;
import com.evrinex.ui.Panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Options of the workflow editor (a UserWindow built as OpenUserWindow builds it behind its
 * licence check, on a display such as Xvfb) shows the Perforce tab of the examples jar; what the
 * user types there is kept in the user preferences, which a PerforcePanel follows.
 */
public class PreferencesIT {
	static {
		try {
			// The Java user preferences and the BlueBox folder live under a home of the test's own.
			System.setProperty("user.home", Files.createTempDirectory("editor-prefs").toString());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	private static <T extends Component> T find(Container root, Class<T> type, String name) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (name == null || name.equals(c.getName())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static JTabbedPane openOptions(UserWindow window) throws Exception {
		JMenuItem options = edt(() -> {
			for (Component c : window.getJMenuBar().getMenu(0).getMenuComponents())
				if (c instanceof JMenuItem && "Options".equals(((JMenuItem) c).getText()))
					return (JMenuItem) c;
			return null;
		});
		assertNotNull(options);
		SwingUtilities.invokeLater(() -> options.doClick());
		for (int i = 0; i < 200; i++) {
			JTabbedPane tabs = edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						return find(((JDialog) w).getContentPane(), JTabbedPane.class, null);
				return null;
			});
			if (tabs != null)
				return tabs;
			Thread.sleep(50);
		}
		throw new AssertionError("no Options dialog");
	}

	/** The value a Panel keeps for a named option that has no component. */
	private static Object kept(Panel panel, String name) throws Exception {
		Field map = Panel.class.getDeclaredField("optionMap");
		map.setAccessible(true);
		Object entry = ((Map<?, ?>) map.get(panel)).get(name);
		Field value = entry.getClass().getDeclaredField("value");
		value.setAccessible(true);
		return value.get(entry);
	}

	private static final String[] KEYS = { PerforcePreferences.UsernameKey, PerforcePreferences.PortKey };
	private static final String[] kept = new String[KEYS.length];

	@BeforeClass
	public static void clearPreferences() {
		Preferences prefs = Preferences.userNodeForPackage(PerforcePreferences.class);
		for (int i = 0; i < KEYS.length; i++) {
			kept[i] = prefs.get(KEYS[i], null);
			prefs.remove(KEYS[i]);
		}
	}

	@AfterClass
	public static void restorePreferences() {
		Preferences prefs = Preferences.userNodeForPackage(PerforcePreferences.class);
		for (int i = 0; i < KEYS.length; i++)
			if (kept[i] == null)
				prefs.remove(KEYS[i]);
			else
				prefs.put(KEYS[i], kept[i]);
	}

	@Test
	public void perforceTabKeepsValuesThatPerforcePanelFollows() throws Exception {
		UserWindow window = edt(() -> new UserWindow());
		PerforcePanel follower = new PerforcePanel();
		JTabbedPane tabs = openOptions(window);
		assertEquals("Perforce", edt(() -> tabs.getTitleAt(0)));

		// The user types a name into the first field and tabs to the next one.
		Point field = edt(() -> {
			JTextField username = find(tabs, JTextField.class, null);
			username.setText("");
			Point p = username.getLocationOnScreen();
			return new Point(p.x + username.getWidth() / 2, p.y + username.getHeight() / 2);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(field.x, field.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Then the password into the next one.
		for (char c : "alice\tsecret\t".toCharArray()) {
			int key = c == '\t' ? KeyEvent.VK_TAB : KeyEvent.VK_A + (c - 'a');
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		robot.waitForIdle();

		Preferences prefs = Preferences.userNodeForPackage(PerforcePreferences.class);
		for (int i = 0; i < 100 && !"alice".equals(kept(follower, "username")); i++)
			Thread.sleep(50);
		assertEquals("alice", prefs.get(PerforcePreferences.UsernameKey, null));
		assertEquals("alice", kept(follower, "username"));
		// The password is kept for the session, not in the preferences store.
		assertNull(prefs.get(PerforcePreferences.PasswordKey, null));

		// A change made elsewhere reaches the panel too; the dialog opened again shows the kept value.
		prefs.put(PerforcePreferences.PortKey, "perforce:1666");
		for (int i = 0; i < 100 && !"perforce:1666".equals(kept(follower, "port")); i++)
			Thread.sleep(50);
		assertEquals("perforce:1666", kept(follower, "port"));
		edt(() -> {
			SwingUtilities.getWindowAncestor(tabs).dispose();
			return null;
		});
		JTabbedPane again = openOptions(window);
		assertTrue(edt(() -> find(again, JTextField.class, null).getText()).equals("alice"));
		assertEquals("secret", edt(() -> new String(find(again, JPasswordField.class, null).getPassword())));
		edt(() -> {
			SwingUtilities.getWindowAncestor(again).dispose();
			window.dispose();
			return null;
		});
	}
}
