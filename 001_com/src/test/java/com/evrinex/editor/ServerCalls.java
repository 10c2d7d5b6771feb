package com.evrinex.editor;

import com.evrinex.util.Pair;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Makes editor.Server's public calls in the order a user would, in a JVM of its own (its
 * JAVA_TOOL_OPTIONS then reach the service that bin/BlueBox starts), and prints what each gives.
 * Argument: the workflow file to submit.
 */
public class ServerCalls {
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		Server.start();
		System.out.println("running " + running());
		Server.submit(file);
		System.out.println("list " + text(Server.list()));
		SwingUtilities.invokeAndWait(() -> System.out.println("dialog " + dialog()));
		Server.enable(Collections.singletonList(new Pair<String, Boolean>(file.getName(), false)));
		System.out.println("list " + text(Server.list()));
		System.out.println("workflow " + Server.getWorkflow(file.getName()).getState().getAttributeValue("output"));
		Server.remove(file.getName());
		System.out.println("list " + text(Server.list()));
		Server.stop();
		System.out.println("running " + running());
		System.exit(0);
	}

	private static boolean running() {
		return com.evrinex.util.server.Server.serverRunning(null, System.getProperty("user.name"), null);
	}

	private static String text(List<Pair<String, Boolean>> pairs) {
		if (pairs == null)
			return "null";
		StringBuilder b = new StringBuilder();
		for (Pair<String, Boolean> pair : pairs)
			b.append(pair.getLeft()).append('=').append(pair.getRight()).append(' ');
		return b.toString().trim();
	}

	/** The rows of the workflow dialog: name and whether its enabled box is checked. */
	private static String dialog() {
		WorkflowDialog dialog = new WorkflowDialog(null, "Workflows", null, "OK", true,
				ListSelectionModel.SINGLE_SELECTION);
		JTable table = find(dialog.getContentPane());
		StringBuilder b = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++) {
			Component box = table.prepareRenderer(table.getCellRenderer(row, 1), row, 1);
			b.append(table.getValueAt(row, 0)).append('=')
					.append(box instanceof JCheckBox && ((JCheckBox) box).isSelected())
					.append(table.isCellEditable(row, 1) ? " editable " : " ");
		}
		dialog.dispose();
		return b.toString().trim();
	}

	private static JTable find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTable)
				return (JTable) c;
			if (c instanceof Container && find((Container) c) != null)
				return find((Container) c);
		}
		return null;
	}
}
