package com.evrinex.ui;

import java.awt.Component;

/**
 * One named option of a Panel: the component that shows it, and the value
 * kept for it when it has no component.
 */
public class OptionEntry {
	/**
	 * The component bound to the option, or null.
	 */
	private final Component component;

	/**
	 * The value of the option, starting with its default.
	 */
	private String value;

	/**
	 * Binds a component to an option.
	 * 
	 * @param component
	 *            The component bound to the option (may be null).
	 * @param value
	 *            The default value of the option.
	 */
	public OptionEntry(Component component, String value) {
		this.component = component;
		this.value = value;
	}

	/**
	 * @return The component bound to the option, or null.
	 */
	public Component getComponent() {
		return component;
	}

	/**
	 * Keeps a new value for the option.
	 * 
	 * @param value
	 *            The new value.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
