package com.evrinex.ui;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A common interface for each preference page so that the different
 * pages are treated polymorphically.
 */
public interface Preferences {
	/**
	 * @return unparameterised preference panel
	 */
	JPanel getPanel();

	/**
	 * @return label name for preferences tree or null
	 */
	String getLabel();

	/**
	 * @return icon for preferences tree or null
	 */
	Icon getIcon();

	/**
	 * @return tooltip or null
	 */
	String getTooltip();
}
