package com.evrinex.ui;

import com.evrinex.util.Globals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel for containing a combination of undoable integer field and a bound
 * slider.
 * 
 */
public class UndoableSliderPanel extends JPanel {
	// Undo is taken care of within the UndoableIntegerField which this panel
	// contains.

	private final UndoableIntegerField numberField;
	private final JSlider slider;

	public UndoableSliderPanel(int min, int max, int defaultValue) {
		super();

		slider = new JSlider(min, max, defaultValue);
		slider.setLocale( Globals.getLocale() );
		
		// Wide enough for the longest bound.
		int size = Math.max(String.valueOf(min).length(), String.valueOf(max)
				.length());
		// The field takes the slider's bounds, so typed values stay in the slider's range. Columns
		// fit the longer bound, e.g. -100..50 gives 4.
		numberField = new UndoableIntegerField(defaultValue, min, max, size);

		add(slider);
		add(numberField);

		// Fires when Enter is pressed in the field.
		numberField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The field text may carry grouping separators, so parse it locale-aware.
				slider.setValue(((Number) numberField.getValue()).intValue());
			}
		});

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				// Setting the field's text fires no action event, so this does not feed back into
				// the slider.
				numberField.setValue(slider.getValue());
			}
		});

	}

	public String getText() {
		return numberField.getText();
	}

	/**
	 * Normalised to Integer, since the field may return another Number type.
	 */
	public final Object getValue() {
		return Integer.valueOf(((Number) numberField.getValue()).intValue());
	}

	/**
	 * The slider is not updated here; it follows on the next Enter in the field.
	 */
	public void setText(String value) {
		numberField.setText(value);
	}

	public void setMinorTickSpacing(int ticks) {
		slider.setMinorTickSpacing(ticks);
	}

	public void setMajorTickSpacing(int ticks) {
		slider.setMajorTickSpacing(ticks);
	}

	public void setPaintLabels(boolean ticks) {
		slider.setPaintLabels(ticks);
	}

	public void setPaintTicks(boolean ticks) {
		slider.setPaintTicks(ticks);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		numberField.setEnabled(enabled);
		slider.setEnabled(enabled);
	}

}
