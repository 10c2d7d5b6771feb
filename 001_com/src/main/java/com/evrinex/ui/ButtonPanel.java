package com.evrinex.ui;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Implements a group of radio buttons for displaying and changing
 * options such as enable/disable. Conceptually similar to a JComboBox
 * in that it presents several options of which one (only) is selected
 * at a time.
 * @see com.evrinex.ui.ChoiceItem
 */
public class ButtonPanel extends JPanel {

	/* JRadioButtons implementing the choices offered */
	private final RadioButton[] buttons;

    /**
     * Creates a row of radio buttons, one for each choice item.
     * @param	choiceItems an array of objects representing the choices the user is presented
     * @param	initialChoice the index of the initially selected option
     */
	public ButtonPanel(ChoiceItem[] choiceItems, int initialChoice) {
		super();
		setLayout(new BoxLayout(this, javax.swing.BoxLayout.X_AXIS));

		final UndoableButtonGroup group = new UndoableButtonGroup();
    	buttons = new RadioButton[choiceItems.length];

		for (int i=0; i < choiceItems.length; i++) {
			buttons[i] = new RadioButton(choiceItems[i], group);
			add(buttons[i]);
			// Only the button whose index equals initialChoice is selected, so a negative or
			// out-of-range initialChoice leaves every button unselected and getText() returns
			// null.
			buttons[i].setSelected(i == initialChoice);
		}

	}

	/**
	 * @return	the value of the currently selected button or null if none is selected
	 */
	public String getText() {
		// Returns the value of the first selected button, which is its ChoiceItem value rather
		// than its label.
		for (int i=0; i<buttons.length; i++)
			if (buttons[i].isSelected())
				return buttons[i].getValue();
		return null;
	}

    /**
     * Selects the button with the given option value (generally a string)
     * @param	value the string value of the option to be selected
     */
    public void setState(String value) {
		// value must not be null, since equals is called on it. Only a button whose value matches
		// exactly is asked to be selected.
		for (int i=0; i<buttons.length; i++) 
			buttons[i].setSelected(value.equals(buttons[i].getValue()));
	}

    /**
     * Returns the radio button at the specified index.
     * @param	i the index of the button
     * @throws ArrayIndexOutOfBoundsException if index is invalid
     * @return	the radio button or null if no buttons have been defined
     */
	public RadioButton getButton(int i) throws ArrayIndexOutOfBoundsException {
		if (buttons == null)
			return null;
		return buttons[i];
	}
}
