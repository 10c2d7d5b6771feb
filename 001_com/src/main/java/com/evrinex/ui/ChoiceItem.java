package com.evrinex.ui;

/**
 * This class is used when a value distinct from the menu labels is
 * needed.
 * @see javax.swing.JComboBox
 */
public class ChoiceItem {
	/* The label that is used in the menu */
	private final String label;

	/* The value that is actually stored */
	private final String value;

	/**
	 * Creates a ChoiceItem with the label and value being distinct.
	 * If the value is null or empty, the label is used as the value.
	 * @param	label the label displayed in the menu
	 * @param	value the value used in place of the label
	 */
	public ChoiceItem(String label, String value) {
		this.label = label;
		// A null or empty value falls back to the label, so an item made from a label alone stores
		// that label as its value.
		if (value == null || value.length() == 0)
			this.value = label;
		else
			this.value = value;
	}

	/**
	 * The label is returned because a JComboBox shows its items by their toString() by default.
	 */
	public String toString() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
