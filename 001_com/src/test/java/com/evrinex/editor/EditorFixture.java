package com.evrinex.editor;

import static org.junit.Assert.assertNotNull;

import com.evrinex.actions.NodeFactory;
import com.evrinex.util.FileSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Shared steps of the editor tests: a user home of its own (the BlueBox folder and the Java
 * user preferences live under it, unless an earlier test of the JVM has placed them), the test definitions in its BlueBox xml folder, and the user's
 * gestures on a UserWindow built on the event thread (needs a display, e.g. Xvfb).
 */
public class EditorFixture {
	static final String DEFINITION_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<description xmlns=\"urn:Autodesk:Server\"";

	public static final File HOME;
	public static final File BLUEBOX;

	static {
		try {
			HOME = Files.createTempDirectory("editor-home").toFile();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", HOME.getPath());
		// <user.home>/Library/Autodesk/BlueBox, or the folder an earlier test of this JVM gave it.
		BLUEBOX = FileSupport.getBlueBoxLocation();
		new File(BLUEBOX, "xml").mkdirs();
		write(new File(BLUEBOX, "xml/Shout.xml"), shoutDefinition("text", "hello"));
		write(new File(BLUEBOX, "xml/Repeat.xml"), repeatDefinition("count", 2));
		write(new File(BLUEBOX, "xml/Wait.xml"), DEFINITION_HEAD + " id=\"Wait\" type=\"trigger\">\n"
				+ "  <title>Wait</title>\n  <code>\nimport time\ndef main(delegate):\n"
				+ "    while not delegate.stopRequested():\n        time.sleep(0.05)\n</code>\n</description>\n");
		NodeFactory.rebuild();
	}

	/** A Jython action that prints its one option. */
	static String shoutDefinition(String option, String value) {
		return DEFINITION_HEAD + " id=\"Shout\">\n  <title>Shout</title>\n"
				+ "  <section>tests<label>Tests</label></section>\n"
				+ "  <options><option name=\"" + option + "\">" + value + "</option></options>\n"
				+ "  <code>\ndef main(input, " + option + "=None):\n    print 'shout:' + " + option
				+ "\n    return None\n</code>\n</description>\n";
	}

	/** A Jython trigger that runs the actions as many times as its one option says. */
	static String repeatDefinition(String option, int value) {
		return DEFINITION_HEAD + " id=\"Repeat\" type=\"trigger\">\n  <title>Repeat</title>\n"
				+ "  <options><option name=\"" + option + "\" type=\"integer\">" + value + "</option></options>\n"
				+ "  <code>\ndef main(delegate, " + option + "=1):\n    for i in range(" + option + "):\n"
				+ "        delegate.trigger(None)\n</code>\n</description>\n";
	}

	static void write(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static <T> T edt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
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

	static UserWindow openWindow() throws Exception {
		UserWindow window = edt(() -> {
			UserWindow w = new UserWindow();
			w.setBounds(0, 0, 1000, 900);
			return w;
		});
		new Robot().waitForIdle();
		return window;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The menu item with the given text in the window's menu bar. */
	static JMenuItem menuItem(UserWindow window, String menu, String item) throws Exception {
		return edt(() -> {
			for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
				JMenu m = window.getJMenuBar().getMenu(i);
				if (m.getText().equals(menu))
					return find(m, JMenuItem.class, it -> item.equals(it.getText()));
			}
			return null;
		});
	}

	/** Clicks later, so a modal dialog opened by the click does not block the caller. */
	static void clickLater(AbstractButton button) {
		assertNotNull(button);
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	/** Waits for a showing dialog that holds a component of the given type. */
	static <T extends Component> T waitForDialog(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			T found = edt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing()) {
						T c = type.isInstance(((JDialog) w).getContentPane()) ? type.cast(((JDialog) w).getContentPane())
								: find(((JDialog) w).getContentPane(), type, x -> true);
						if (c != null)
							return c;
					}
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/** Answers the file chooser that the window shows with the given file. */
	static File chooseFile(File file) throws Exception {
		JFileChooser chooser = waitForDialog(JFileChooser.class);
		return edt(() -> {
			File dir = chooser.getCurrentDirectory();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return dir;
		});
	}

	/** Drags with the first mouse button from one point on the screen to another. */
	static void drag(Point from, Point to) throws Exception {
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
		Thread.sleep(300);
		robot.mouseMove(to.x, to.y + 1);
		Thread.sleep(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(500);
		robot.waitForIdle();
	}

	/** Drags the named action from the palette to the bottom of the code block. */
	static void dragFromPalette(UserWindow window, String action) throws Exception {
		int before = edt(() -> window.getWorkflowPanel().getActions().size());
		Point[] points = paletteAndBlock(window, action);
		drag(points[0], points[1]);
		for (int i = 0; i < 100 && edt(() -> window.getWorkflowPanel().getActions().size()) == before; i++)
			Thread.sleep(50);
	}

	/** The named action's row in the palette and the bottom of the code block, on the screen. */
	static Point[] paletteAndBlock(UserWindow window, String action) throws Exception {
		return edt(() -> {
			JTree tree = find(window.getContentPane(), JTree.class, t -> true);
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			int row = -1;
			for (int i = 0; i < tree.getRowCount(); i++)
				if (tree.getPathForRow(i).getLastPathComponent().toString().equals(action))
					row = i;
			assertNotNull(action + " in the palette", row < 0 ? null : row);
			Rectangle r = tree.getRowBounds(row);
			Point t = tree.getLocationOnScreen();
			CodeBlock block = window.getWorkflowPanel();
			Point b = block.getLocationOnScreen();
			Rectangle v = block.getVisibleRect();
			return new Point[] { new Point(t.x + r.x + r.width / 2, t.y + r.y + r.height / 2),
					new Point(b.x + v.x + v.width / 2, b.y + v.y + v.height - 4) };
		});
	}
}
