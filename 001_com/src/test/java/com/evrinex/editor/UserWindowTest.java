/*
 * Drives the editor's UserWindow with EditorFixture's helpers and checks what its palette, code
 * block, options panel, menus and toolbar do. Swing calls go through edt, and mouse drags in one
 * test use java.awt.Robot. Menu items that open a chooser or dialog are clicked with clickLater,
 * and their results are awaited by polling with waitFor. closeWindows disposes every registered
 * UserWindow after each test. Tests that change shared state (system properties, files in the
 * BlueBox folders, node definitions, the locale preference) put it back in finally blocks.
 */
package com.evrinex.editor;

import static com.evrinex.editor.EditorFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrinex.actions.ActionInstance;
import com.evrinex.actions.Workflow;
import com.evrinex.ui.ConfirmationDialog;
import com.evrinex.ui.UndoableIntegerField;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.After;
import org.junit.Test;

/**
 * The workflow editor's window, built as the program builds it once its licence check has passed
 * (OpenUserWindow): one test per job of the window, its menus and its toolbar.
 */
public class UserWindowTest {
	private final List<UserWindow> windows = new ArrayList<UserWindow>();

	private UserWindow open() throws Exception {
		UserWindow window = openWindow();
		windows.add(window);
		return window;
	}

	@After
	public void closeWindows() throws Exception {
		// Iterates a copy, so the loop does not depend on whether dispose changes the list that
		// getUserWindows returns. This also covers windows that File > New opened.
		edt(() -> {
			for (UserWindow w : new ArrayList<UserWindow>(UserWindow.getUserWindows()))
				w.dispose();
			return null;
		});
	}

	/**
	 * Renders each action as its node name and value map, for example "Shout={text=hello}"; the
	 * list assertions compare against this form.
	 */
	private static List<String> actionNames(UserWindow window) throws Exception {
		return edt(() -> {
			List<String> names = new ArrayList<String>();
			for (ActionInstance a : window.getWorkflowPanel().getActions())
				names.add(a.getNodeName() + "=" + a.getValues());
			return names;
		});
	}

	private static Widget widget(UserWindow window, int index) throws Exception {
		// Takes the first Widget found anywhere in the workflow panel, then the index-th child of
		// that widget's parent. Index therefore counts the widgets of the code block in order,
		// assuming they share one parent.
		return edt(() -> (Widget) find(window.getWorkflowPanel(), Widget.class, w -> true).getParent().getComponent(index));
	}

	/** Types into the text field of the given widget (the option panel made from the definition). */
	private static void setOption(Widget widget, String value) throws Exception {
		edt(() -> {
			find(widget, JTextField.class, f -> true).setText(value);
			return null;
		});
	}

	@Test
	public void windowShowsPaletteCodeBlockOptionsToolbarAndStatus() throws Exception {
		UserWindow window = open();
		edt(() -> {
			JTree palette = find(window.getContentPane(), JTree.class, t -> true);
			List<String> rows = new ArrayList<String>();
			// getRowCount is read again on each pass, so rows revealed by an expansion are
			// expanded too. The second loop then records full paths such as "[Root, Tests,
			// Shout]".
			for (int i = 0; i < palette.getRowCount(); i++)
				palette.expandRow(i);
			for (int i = 0; i < palette.getRowCount(); i++)
				rows.add(palette.getPathForRow(i).toString());
			assertTrue(rows.toString(), rows.contains("[Root, Tests, Shout]"));

			JTabbedPane options = window.getOptionsPanel();
			assertEquals("Output", options.getTitleAt(0));
			assertEquals("Triggers", options.getTitleAt(1));
			// With no file yet, the output and error names come from "Untitled".
			assertEquals("Untitled.out", window.getOptionsPanel().getStdoutName());
			assertEquals("Untitled.err", window.getOptionsPanel().getStderrName());
			JList<?> triggers = find(options, JList.class, l -> true);
			// Repeat is expected to be the first entry of the trigger list.
			assertEquals("Repeat", triggers.getModel().getElementAt(0));

			JToolBar toolbar = find(window.getContentPane(), JToolBar.class, t -> true);
			// No images in <home>/support/images: the buttons show their names.
			assertEquals("Run", ((JButton) toolbar.getComponent(0)).getText());
			assertEquals("Stop", ((JButton) toolbar.getComponent(1)).getText());
			assertFalse(toolbar.getComponent(1).isEnabled());
			assertNotNull(find(window.getContentPane(), JLabel.class, l -> l.getText().startsWith("Copyright")));
			assertTrue(window.getWorkflowPanel().isShowing());

			// Opened and closed with nothing to undo, the Edit menu leaves its shortcuts working.
			JMenu edit = window.getJMenuBar().getMenu(1);
			edit.setSelected(true);
			edit.setSelected(false);
			assertTrue(find(edit, JMenuItem.class, i -> i.getText().equals("Undo")).isEnabled());
			return null;
		});
	}

	@Test
	public void windowOpensWithoutTriggers() throws Exception {
		// The two triggers are moved out of the xml folder, and xml_location points at a folder
		// that does not exist, so the rebuilt NodeFactory finds no trigger.
		File[] triggers = { new File(BLUEBOX, "xml/Repeat.xml"), new File(BLUEBOX, "xml/Wait.xml") };
		System.setProperty("xml_location", "no-such-folder");
		try {
			for (File f : triggers)
				assertTrue(f.renameTo(new File(HOME, f.getName())));
			com.evrinex.actions.NodeFactory.rebuild();
			UserWindow window = open();
			assertEquals(0, (int) edt(() -> find(window.getOptionsPanel(), JList.class, l -> true).getModel().getSize()));
		} finally {
			System.clearProperty("xml_location");
			// Moves the triggers back and rebuilds again, so later tests see Repeat and Wait.
			for (File f : triggers)
				new File(HOME, f.getName()).renameTo(f);
			com.evrinex.actions.NodeFactory.rebuild();
		}
	}

	@Test
	public void dragMoveEditUndoAndRedo() throws Exception {
		UserWindow window = open();
		// A drag over the code block that leaves it again leaves no insertion caret there.
		Point[] over = paletteAndBlock(window, "Shout");
		java.awt.Robot robot = new java.awt.Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(over[0].x, over[0].y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		// The factor |i|/20 goes from 1 to 0 and back to 1. The pointer thus travels from the
		// palette point over[0] to the block point over[1], reached at i == 0, and back again. For
		// example, i = -10 puts it halfway. It pauses 300 ms over the block so the drag is
		// registered there before it leaves.
		for (int i = -20; i <= 20; i++) {
			robot.mouseMove(over[1].x + (over[0].x - over[1].x) * Math.abs(i) / 20,
					over[1].y + (over[0].y - over[1].y) * Math.abs(i) / 20);
			if (i == 0)
				Thread.sleep(300);
		}
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Thread.sleep(300);
		assertNull(edt(() -> find(window.getWorkflowPanel(), com.evrinex.ui.CaretComponent.class, c -> true)));

		dragFromPalette(window, "Shout");
		assertEquals("[Shout={text=hello}]", actionNames(window).toString());
		// The trailing " *" marks the window as changed and unsaved.
		assertEquals("Untitled.wf *", window.getTitle());
		setOption(widget(window, 0), "first");
		dragFromPalette(window, "Shout");
		setOption(widget(window, 1), "second");
		assertEquals("[Shout={text=first}, Shout={text=second}]", actionNames(window).toString());

		// Move the first widget below the second by dragging its border.
		Point[] points = edt(() -> {
			Widget first = widget(window, 0);
			Point p = first.getLocationOnScreen();
			Rectangle v = window.getWorkflowPanel().getVisibleRect();
			Point b = window.getWorkflowPanel().getLocationOnScreen();
			// The start is 4 px inside the first widget's left edge and halfway down it, on its
			// border. The end is horizontally centred in the workflow panel's visible area and 4
			// px above its bottom.
			return new Point[] { new Point(p.x + 4, p.y + first.getHeight() / 2), new Point(b.x + v.width / 2, b.y + v.y + v.height - 4) };
		});
		drag(points[0], points[1]);
		// Polled, because the drop is handled after the robot's events have been sent.
		waitFor(() -> actionNames(window).toString().equals("[Shout={text=second}, Shout={text=first}]"));

		// Select all, copy, paste: the copies are appended; cut takes the selection away.
		menuItem(window, "Edit", "Select All").doClick();
		edt(() -> window.getWorkflowPanel().requestFocusInWindow());
		new java.awt.Robot().waitForIdle();
		menuItem(window, "Edit", "Copy").doClick();
		edt(() -> {
			// With nothing selected, Paste appends the copies. [second, first] becomes four
			// actions, and index 3 is the copy of "first".
			window.getWorkflowPanel().clearSelectionList();
			return null;
		});
		menuItem(window, "Edit", "Paste").doClick();
		assertEquals(4, actionNames(window).size());
		assertEquals("Shout={text=first}", actionNames(window).get(3));
		edt(() -> {
			// Only the first widget is selected, so Cut turns [second, first, second, first] into
			// [first, second, first].
			Widget.select(widget(window, 0));
			return null;
		});
		menuItem(window, "Edit", "Cut").doClick();
		assertEquals("[Shout={text=first}, Shout={text=second}, Shout={text=first}]", actionNames(window).toString());

		// Undo takes back the cut, then the paste; redo does them again.
		JMenuItem undo = menuItem(window, "Edit", "Undo");
		undo.doClick();
		edt(() -> null);
		assertEquals(4, actionNames(window).size());
		undo.doClick();
		edt(() -> null);
		// Two undos take back the cut and then the paste, which leaves the order from after the
		// move.
		assertEquals("[Shout={text=second}, Shout={text=first}]", actionNames(window).toString());
		// The last widget again has no successor, so it shows no output marker.
		assertFalse(edt(() -> ((com.evrinex.ui.CustomBorder) widget(window, 1).getBorder()).getShowOutput()));
		menuItem(window, "Edit", "Redo").doClick();
		edt(() -> null);
		assertEquals(4, actionNames(window).size());
	}

	@Test
	public void saveOpenAndRunWithOutputFiles() throws Exception {
		UserWindow window = open();
		dragFromPalette(window, "Shout");
		setOption(widget(window, 0), "from the editor");
		File out = new File(HOME, "flow.out");
		File err = new File(HOME, "flow.err");
		edt(() -> {
			window.getOptionsPanel().setStdoutName(out.getPath());
			window.getOptionsPanel().setStderrName(err.getPath());
			// Picks Repeat with a count of 3, which Workflow.load is expected to read back below.
			find(window.getOptionsPanel(), JList.class, l -> true).setSelectedValue("Repeat", true);
			find(window.getOptionsPanel(), UndoableIntegerField.class, f -> true).setValue(3);
			return null;
		});

		File file = new File(HOME, "flow.wf");
		clickLater(menuItem(window, "File", "Save As"));
		// Chosen without an extension; the wait below expects flow.wf, so Save As adds ".wf".
		chooseFile(new File(HOME, "flow"));
		waitFor(() -> file.exists() && window.getTitle().equals("flow.wf"));

		// The runner's and the service's reading of the file.
		Workflow saved = Workflow.load(file);
		// Reads the saved file with Workflow.load instead of through the editor.
		assertEquals("Repeat", saved.getTrigger().getNodeName());
		assertEquals("3", saved.getTrigger().getValues().get("count").toString());
		assertEquals("{text=from the editor}", saved.getActions().get(0).getValues().toString());
		assertEquals(out.getPath(), saved.getOutputFile());

		// Opened in a new window, the workflow is the same; it runs without and with its trigger.
		clickLater(menuItem(window, "File", "New"));
		waitFor(() -> UserWindow.getUserWindows().size() == 2);
		UserWindow second = edt(() -> {
			for (UserWindow w : UserWindow.getUserWindows())
				if (w != window)
					return w;
			return null;
		});
		JList<?> triggers = edt(() -> find(second.getOptionsPanel(), JList.class, l -> true));
		edt(() -> {
			// Wait is picked before the file is opened. The check after opening shows that the
			// file's Repeat replaced it, and the last step shows that Wait can be picked again.
			triggers.setSelectedValue("Wait", true);
			return null;
		});
		clickLater(menuItem(second, "File", "Open..."));
		chooseFile(file);
		waitFor(() -> second.getTitle().equals("flow.wf"));
		assertEquals("[Shout={text=from the editor}]", actionNames(second).toString());
		assertEquals("Repeat", edt(() -> second.getOptionsPanel().getTrigger().getNodeName()));
		assertEquals(out.getPath(), edt(() -> second.getOptionsPanel().getStdoutName()));

		AbstractButton run = edt(() -> (AbstractButton) find(second.getContentPane(), JToolBar.class, t -> true).getComponent(0));
		clickLater(run);
		// Runs without the trigger, so Shout writes its line once.
		answerRunTrigger(false);
		// Run enabled again marks the end of the run; waiting for it keeps the next run from
		// starting while this one is still going.
		waitFor(() -> out.exists() && read(out).equals("shout:from the editor\n") && second.getRunAction().isEnabled());

		clickLater(menuItem(second, "Workflow", "Run"));
		answerRunTrigger(true);
		waitFor(() -> read(out).equals("shout:from the editor\nshout:from the editor\nshout:from the editor\n")
				&& second.getRunAction().isEnabled());
		assertEquals("", read(err));
		assertEquals("flow.wf", edt(second::getTitle));

		// The trigger picked before the file set its own is picked again.
		edt(() -> {
			triggers.setSelectedValue("Wait", true);
			return null;
		});
		assertEquals("Wait", edt(() -> second.getOptionsPanel().getTrigger().getNodeName()));
	}

	/** Answers the question whether to run the trigger. */
	private static void answerRunTrigger(boolean yes) throws Exception {
		// waitForDialog returns a JButton of the dialog; the parent of that button's root pane is
		// the dialog itself.
		ConfirmationDialog dialog = (ConfirmationDialog) waitForDialog(JButton.class).getRootPane().getParent();
		edt(() -> {
			find(dialog.getContentPane(), JButton.class, b -> b.getText().equals(yes ? "Yes" : "No")).doClick();
			return null;
		});
	}

	/**
	 * Like Callable<Boolean>, but it returns a primitive and may throw any exception.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls up to 300 times, 50 ms apart, about 15 seconds. It then checks once more, so a
		// condition met at the last moment still passes and a miss fails with "condition not
		// reached".
		for (int i = 0; i < 300; i++) {
			if (condition.holds())
				return;
			Thread.sleep(50);
		}
		assertTrue("condition not reached", condition.holds());
	}

	@Test
	public void openExampleStartsInTheExamplesFolder() throws Exception {
		// The examples folder of the home folder (made here if no example is there yet).
		File examples = new File(Properties.get("greenbox.home"), "examples/workflows");
		examples.mkdirs();
		UserWindow window = open();
		clickLater(menuItem(window, "File", "Open Example..."));
		javax.swing.JFileChooser chooser = waitForDialog(javax.swing.JFileChooser.class);
		File dir = edt(() -> {
			File d = chooser.getCurrentDirectory();
			chooser.cancelSelection();
			return d;
		});
		// Both sides are made canonical, because the chooser's folder may be given in another form
		// of the same path.
		assertEquals(examples.getCanonicalFile(), dir.getCanonicalFile());
	}

	@Test
	public void addAndRemoveExtensionRebuildsThePalette() throws Exception {
		UserWindow window = open();
		File source = new File(HOME, "Whisper.xml");
		// A Whisper definition made from the Shout definition by renaming its node, so it shows as
		// a palette row of its own.
		write(source, shoutDefinition("text", "psst").replace("\"Shout\"", "\"Whisper\"").replace(">Shout<", ">Whisper<"));
		File copy = new File(BLUEBOX, "xml/Whisper.xml");

		clickLater(menuItem(window, "File", "Add Extension..."));
		chooseFile(source);
		// Add Extension copies the chosen XML file into the BlueBox xml folder and adds the node
		// to the palette.
		waitFor(() -> copy.exists() && paletteRows(window).contains("Whisper"));

		clickLater(menuItem(window, "File", "Remove Extension..."));
		chooseFile(copy);
		waitFor(() -> !copy.exists() && !paletteRows(window).contains("Whisper"));
		// Removing the added extension leaves the definitions that were there before.
		assertTrue(paletteRows(window).contains("Shout"));

		// A jar goes into the lib folder, where the Java actions are looked for.
		File jar = new File(HOME, "none.jar");
		// An empty jar is enough, since only where the file is copied is checked.
		new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar)).close();
		File jarCopy = new File(BLUEBOX, "lib/none.jar");
		clickLater(menuItem(window, "File", "Add Extension..."));
		chooseFile(jar);
		waitFor(() -> jarCopy.exists());
		clickLater(menuItem(window, "File", "Remove Extension..."));
		chooseFile(jarCopy);
		waitFor(() -> !jarCopy.exists());
	}

	@Test
	public void fileMenuRefusals() throws Exception {
		UserWindow window = open();
		dragFromPalette(window, "Shout");

		// A file that is no workflow leaves the window as it was and says so on the status line.
		File bad = new File(HOME, "bad.wf");
		write(bad, "no workflow");
		clickLater(menuItem(window, "File", "Open..."));
		chooseFile(bad);
		// Polled through edt until a label with that exact text appears in the window.
		waitFor(() -> edt(() -> find(window.getContentPane(), JLabel.class, l -> "The file could not be loaded.".equals(l.getText()))) != null);
		assertEquals("[Shout={text=hello}]", actionNames(window).toString());
		assertEquals("Untitled.wf *", window.getTitle());

		// Only files in the extension folders are removed.
		clickLater(menuItem(window, "File", "Remove Extension..."));
		chooseFile(bad);
		// Confirms the message shown for a file outside the extension folders.
		clickButton("OK");
		assertTrue(bad.exists());

		// Adding a file of a name already added asks first; Cancel keeps the one there.
		File source = new File(HOME, "Shout.xml");
		write(source, shoutDefinition("text", "other"));
		String before = read(new File(BLUEBOX, "xml/Shout.xml"));
		clickLater(menuItem(window, "File", "Add Extension..."));
		chooseFile(source);
		// Cancel on the question about replacing keeps the Shout.xml already installed unchanged.
		clickButton("Cancel");
		assertEquals(before, read(new File(BLUEBOX, "xml/Shout.xml")));
	}

	/** Clicks the button of the given text in the dialog that shows one. */
	private static void clickButton(String text) throws Exception {
		// Polls up to 200 times, 50 ms apart, over all showing JDialogs for a button with exactly
		// this text. It clicks the button in a separate edt call, and throws AssertionError if no
		// such button shows up within about 10 seconds.
		for (int i = 0; i < 200; i++) {
			JButton button = edt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof javax.swing.JDialog && w.isShowing()) {
						JButton b = find(((javax.swing.JDialog) w).getContentPane(), JButton.class, x -> text.equals(x.getText()));
						if (b != null)
							return b;
					}
				return null;
			});
			if (button != null) {
				edt(() -> {
					button.doClick();
					return null;
				});
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + text);
	}

	private static List<String> paletteRows(UserWindow window) throws Exception {
		return edt(() -> {
			JTree palette = find(window.getContentPane(), JTree.class, t -> true);
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < palette.getRowCount(); i++)
				palette.expandRow(i);
			for (int i = 0; i < palette.getRowCount(); i++)
				rows.add(palette.getPathForRow(i).getLastPathComponent().toString());
			return rows;
		});
	}

	/**
	 * Does what changes the locale preference and waits until every text change listener has run
	 * (they run on the preferences' event thread, last the one added here).
	 */
	private static void changingText(Callable<?> change) throws Exception {
		// The latch is counted down by this listener. Since it was added last, it runs last, and
		// the await below returns once every listener has run, or fails after 20 seconds.
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Text.TextChangeListener listener = new Text.TextChangeListener() {
			public void textChanged() {
				done.countDown();
			}
		};
		Text.addTextChangeListener(listener);
		try {
			change.call();
			assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			// Removed in every case, so the listener does not stay registered after the change it
			// was added for.
			Text.removeTextChangeListener(listener);
		}
	}

	@Test
	public void localeChoiceIsKeptAndRebuildsTheMenus() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(editor.class);
		// The preference as it was before the test, restored at the end.
		String kept = prefs.get("locale", null);
		UserWindow window = open();
		JMenu file = edt(() -> window.getJMenuBar().getMenu(0));
		JMenuItem locale = menuItem(window, "File", "Language");
		edt(() -> {
			// A wrong text is put on the File menu; reading "File" again later shows the menus
			// were rebuilt when the locale changed.
			file.setText("changed");
			return null;
		});
		clickLater(locale);
		JList<?> list = waitForDialog(JList.class);
		// Select with no row chosen does nothing.
		edt(() -> {
			find(list.getRootPane(), JButton.class, b -> b.getText().equals("Select")).doClick();
			return null;
		});
		changingText(() -> edt(() -> {
			assertEquals("English (United States)", list.getModel().getElementAt(0));
			list.setSelectedIndex(0);
			find(list.getRootPane(), JButton.class, b -> b.getText().equals("Select")).doClick();
			return null;
		}));
		// The choice is kept in the user preferences of the editor class's package.
		assertEquals("en_US_", prefs.get("locale", null));
		assertEquals("File", edt(() -> file.getText()));
		// Restores the earlier locale, or removes the key if there was none, again waiting for the
		// text listeners.
		changingText(() -> {
			if (kept == null)
				prefs.remove("locale");
			else
				prefs.put("locale", kept);
			return null;
		});
	}

	@Test
	public void windowMenuListsMinimizesAndClosesWindows() throws Exception {
		UserWindow first = open();
		UserWindow second = open();
		edt(() -> {
			first.setTitle("a.wf");
			second.setTitle("b.wf");
			return null;
		});
		// Each window's Window menu lists the other windows by title; the last check below shows
		// it also lists the window's own title.
		assertNotNull(menuItem(first, "Window", "b.wf"));
		assertNotNull(menuItem(second, "Window", "a.wf"));

		menuItem(first, "Window", "Minimize").doClick();
		assertEquals(JFrame.ICONIFIED, (int) edt(() -> first.getState()));
		menuItem(first, "Window", "Close").doClick();
		assertFalse(edt(() -> first.isDisplayable()));
		// Once a is closed, it disappears from b's Window menu.
		assertNull(menuItem(second, "Window", "a.wf"));
		assertNotNull(menuItem(second, "Window", "b.wf"));
	}

	@Test
	public void stopEndsARunningTrigger() throws Exception {
		UserWindow window = open();
		dragFromPalette(window, "Shout");
		File out = new File(HOME, "wait.out");
		edt(() -> {
			window.getOptionsPanel().setStdoutName(out.getPath());
			window.getOptionsPanel().setStderrName(new File(HOME, "wait.err").getPath());
			// The Wait trigger keeps the run going, so the window stays in its running state long
			// enough to be stopped.
			find(window.getOptionsPanel(), JList.class, l -> true).setSelectedValue("Wait", true);
			return null;
		});
		clickLater(edt(() -> (AbstractButton) find(window.getContentPane(), JToolBar.class, t -> true).getComponent(0)));
		answerRunTrigger(true);
		// While the trigger runs, Stop is enabled and Run is disabled.
		waitFor(() -> window.getStopAction().isEnabled());
		assertFalse(window.getRunAction().isEnabled());

		menuItem(window, "Workflow", "Stop").doClick();
		waitFor(() -> window.getRunAction().isEnabled() && !window.getStopAction().isEnabled());
		// The output file stays empty: Shout never ran before the stop.
		assertEquals("", read(out));
	}

	@Test
	public void debugMenuOnlyWithDebugLoadsDefinitionsAndPrintsUndo() throws Exception {
		UserWindow plain = open();
		// A window opened without greenbox.debug has no Debug menu.
		assertNull(menuItem(plain, "Debug", "Print Undo Stack"));
		dragFromPalette(plain, "Shout");
		edt(() -> {
			find(plain.getOptionsPanel(), JList.class, l -> true).setSelectedValue("Repeat", true);
			return null;
		});

		System.setProperty("greenbox.debug", "true");
		File definition = new File(HOME, "changed.xml");
		try {
			// Opened after greenbox.debug is set, so this window has the Debug menu.
			UserWindow window = open();
			// New versions of the definitions (other options) replace the nodes in every open window.
			write(definition, shoutDefinition("words", "new"));
			clickLater(menuItem(window, "Debug", "Load Action or Trigger..."));
			chooseFile(definition);
			// Loaded through the debug window, the new Shout definition with a words option also
			// replaces the node in the plain window opened earlier.
			waitFor(() -> actionNames(plain).toString().equals("[Shout={words=new}]"));
			assertNotNull(edt(() -> find(widget(plain, 0), JTextField.class, f -> f.getText().equals("new"))));

			write(definition, repeatDefinition("times", 5));
			clickLater(menuItem(window, "Debug", "Load Action or Trigger..."));
			chooseFile(definition);
			// The same holds for the trigger: Repeat with times=5 replaces the count in the plain
			// window's options panel.
			waitFor(() -> edt(() -> plain.getOptionsPanel().getTrigger().getValues().toString()).equals("{times=5}"));
			assertNotNull(edt(() -> find(plain.getOptionsPanel(), UndoableIntegerField.class, f -> f.getText().equals("5"))));

			java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
			java.io.PrintStream stdout = System.out;
			// System.out is captured only around the click and restored in the finally block.
			System.setOut(new java.io.PrintStream(printed, true));
			try {
				menuItem(window, "Debug", "Print Undo Stack").doClick();
			} finally {
				System.setOut(stdout);
			}
			assertTrue(printed.toString(), printed.toString().contains("Stack dump"));
		} finally {
			System.clearProperty("greenbox.debug");
			// Writes back Shout with text=hello and Repeat with count=2 and loads each of them, so
			// later tests see those definitions again.
			write(definition, shoutDefinition("text", "hello"));
			com.evrinex.actions.NodeInstanceFactory.replaceNode(definition);
			write(definition, repeatDefinition("count", 2));
			com.evrinex.actions.NodeInstanceFactory.replaceNode(definition);
		}
	}
}
