/*
 * Builds a radio button from a ChoiceItem, using the item's toString as its label and keeping the
 * item's value, and joins the given group if there is one; every item state change then reports
 * this button to the group, which records the undoable selection change.
 */
package com.evrinex.ui;

import com.evrinex.util.Globals;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
	This subclass of JRadioButton is used as part of an UndoableButtonGroup.
	It is built from a ChoiceItem and carries that item's value.
*/

public class RadioButton extends JRadioButton {
	private String value = null;
	private UndoableButtonGroup group = null;

	public RadioButton (ChoiceItem item, UndoableButtonGroup bGroup) {
		super (item.toString());
		setLocale (Globals.getLocale());
		value = item.getValue();
		group = bGroup;
		if (group != null)
			group.add(this);
		// This also fires on deselection, but the group ignores a button equal to its last
		// selected one.
		addItemListener (new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				if (group != null)
					group.setSelectedButton(RadioButton.this);
			}
		});
	}

	public String getValue() {
		return value;
	}

	/**
	 * With these kept private, the ChoiceItem constructor is the only way to build one.
	 */
	private RadioButton() {
		super();
	}

	private RadioButton (Action action) {
		super(action);
	}

	private RadioButton (Icon icon) {
		super(icon);
	}

	private RadioButton (Icon icon, boolean selected) {
		super(icon, selected);
	}

	private RadioButton (String text) {
		super(text);
	}

	private RadioButton (String text, Icon icon) {
		super(text, icon);
	}

	private RadioButton (String text, Icon icon, boolean selected) {
		super(text, icon, selected);
	}
}
