package com.evrinex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
	Status provides a status area that will let the user know what a
	command will do. By hovering over a button for instance, you'll
	see a description.
*/

public class Status {
	private JLabel label = null;
	/**
	 * Clears the label one minute (60000 ms) after the most recent message.
	 */
	private final Timer timer = new Timer (60000, new ActionListener() {
		public void actionPerformed (ActionEvent e) {
			reset();
		}
	});

	/**
		Create a Status area around this <A>JLabel</A>.
	*/

	private Status(JLabel label) {
		this.label = label;
		label.setBorder (BorderFactory.createEmptyBorder(5, 0, 5, 0));

		// One-shot timer: it fires once per message, and each setText restarts it, pushing the
		// clear back by a full minute.
		timer.setRepeats (false);
	}

	private Status() {
		label = null;
	}

	/**
		Set text to the string specified.
	*/

	private void setText(String text) {
		synchronized (this) {
			if (label != null) {
				label.setText(text);
				timer.restart();
			}
		}
	}

	private void reset() {
		synchronized (this) {
			if (label != null) {
				// A single space rather than an empty string keeps the label's text height, so the
				// layout does not shrink.
				label.setText(" ");
			}
		}
	}

	/**
	 * Null until initialize runs; update and clear do nothing before then.
	 */
	private static Status status = null;

	/**
		Initialize the status area with the given label.
	*/

	public static void initialize(JLabel label) {
		synchronized (Status.class) {
			status = new Status(label);
		}
	}

	/**
		Replaces the message with the string specified.
	*/

	public static void update(String text) {
		synchronized (Status.class) {
			if (status != null) {
				status.setText(text);
			}
		}
	}

	/**
		Clears the status area.
	*/

	public static void clear() {
		synchronized (Status.class) {
			if (status != null) {
				status.reset();
			}
		}
	}

}
