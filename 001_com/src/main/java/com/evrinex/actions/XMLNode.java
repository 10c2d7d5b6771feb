package com.evrinex.actions;

import com.evrinex.ui.Panel;
import com.evrinex.ui.UndoableFilePanel;
import com.evrinex.ui.UndoableIntegerField;
import com.evrinex.ui.UndoableTextField;
import com.evrinex.util.XMLSupport;

import java.awt.Component;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * The options of an XML based action or trigger, as its description file
 * lists them, e.g. <code>&lt;option name="to" type="string"&gt;default&lt;/option&gt;</code>.
 * Each option becomes one named component of the option panel; its name is
 * the key under which its value reaches the action.
 * <p>
 * The types are "string" (the default), "integer" and "directory".
 */
public class XMLNode {
	/**
	 * The options element of the description, or null when it has none.
	 */
	private final Element options;

	/**
	 * @param options The options element of the description (may be null).
	 */
	public XMLNode(Element options) {
		this.options = options;
	}

	/**
	 * Builds a new option panel, with each option set to its default value.
	 * 
	 * @return A new {@link Panel}; empty when there are no options.
	 */
	public JPanel getPanel() {
		Panel panel = new Panel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		if (options == null)
			return panel;

		List<Element> list = XMLSupport.getNodes(options, PREFIX, PREFIX + ":option", Element.class);
		if (list == null)
			return panel;

		for (Element option : list) {
			String name = option.getAttributeValue("name");
			String value = option.getTextTrim();
			Component component = createComponent(option.getAttributeValue("type"));

			JPanel row = new JPanel();
			row.setLayout(new BoxLayout(row, BoxLayout.LINE_AXIS));
			row.add(new JLabel(name + ": "));
			row.add(component);
			panel.add(row);

			panel.addNamedComponent(name, value, component);
			panel.setOption(name, value);
		}
		return panel;
	}

	/**
	 * Creates the component that edits an option of the given type.
	 */
	private static Component createComponent(String type) {
		if ("integer".equals(type))
			return new UndoableIntegerField(0, 0, Integer.MAX_VALUE, 8);
		if ("directory".equals(type))
			return new UndoableFilePanel(null, JFileChooser.DIRECTORIES_ONLY, true);
		return new UndoableTextField(20);
	}

	/**
	 * The namespace prefix of the description elements.
	 */
	private static final String PREFIX = "a";
}
