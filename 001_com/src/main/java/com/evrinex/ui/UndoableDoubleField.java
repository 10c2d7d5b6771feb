package com.evrinex.ui;

import com.evrinex.util.Globals;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
	UndoableDoubleField is a user input field where you enter a floating
	point number. It will ignore other input.
*/

public class UndoableDoubleField extends UndoableTextField {

	/**
		Constructs a new UndoableDoubleField with the given initial value,
		bounds and number of columns.
	*/

	public UndoableDoubleField(double value, double min, double max, int columns) {
		super (NumberFormat.getNumberInstance(Globals.getLocale()).format(value), columns);
		setLocale (Globals.getLocale());

		Document doc = getDocument();
		// Checked because setDocument could have replaced the NumberDocument from
		// createDefaultModel.
		if (doc instanceof NumberDocument) {
			NumberDocument numDoc = (NumberDocument) doc;
			numDoc.setMinMax (min, max);
		}

		addFocusListener (new FocusListener() {
			public void focusGained (FocusEvent e) {
				// Do nothing
			}
			public void focusLost (FocusEvent e) {
				// Leaving the field reformats its text, or sets it to zero if unparseable.
				validateText();
			}
		});
	}

	/**
		Sets the value shown in the field.
	*/
	
	public final void setValue(double value) {
		// Written in the locale's format, the one the document accepts and getText gives back.
		super.setText(NumberFormat.getNumberInstance(Globals.getLocale()).format(value));
	}

	/**
		Gets the validated text from the user panel and returns it.
	*/
	
	public final String getText () {
		// This has a side effect: it reformats the field's text before returning it.
		validateText();
		String text = super.getText();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols (Globals.getLocale());
		// A lone locale minus sign is reported as the locale zero digit.
		if (text != null && text.length() == 1 && dfs.getMinusSign() == text.charAt(0))
			return String.valueOf (dfs.getZeroDigit());
		else
			return text;
	}

	/**
		Get the value as a Number.  Returns a Double holding NaN if the
		input was not something that could be parsed.
	*/
	
	public final Object getValue() {
		NumberFormat nf = NumberFormat.getNumberInstance (Globals.getLocale());
		Number n = null;
		try {
			n = nf.parse (getText());
		} catch (ParseException e) {
			n = null;
		}
		if (n == null) {
			return new Double(Double.NaN);
		} else {
			return n;
		}
	}

	/**
		Causes a NumberDocument to be created. This is really just a special purpose
		text document that will only accept floating point numbers using the current
		(default) locale and within the bounds of the min and max specified.
	*/

	protected Document createDefaultModel() {
		return new NumberDocument();	// Use in place of a regular document.
	}

	/**
		Reformats the text as a number in the current locale, or zero if
		it cannot be parsed.
	*/

	private void validateText() {
		NumberFormat nf = NumberFormat.getNumberInstance (Globals.getLocale());
		Number n = null;
		try {
			n = nf.parse (super.getText());
		} catch (ParseException e) {
			n = null;
		}
		// Unparseable text, including an empty field, becomes the locale's zero digit.
		if (n == null) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols (Globals.getLocale());
			setText (String.valueOf(dfs.getZeroDigit()));
		} else {
			// In a US locale "10000.5" becomes "10,000.5". The default number instance keeps at
			// most three fraction digits, so "1.23456" becomes "1.235". Text that is already so
			// stays untouched, so reading it is no edit.
			String formatted = nf.format(n.doubleValue());
			if (!formatted.equals(super.getText()))
				setText (formatted);
		}
	}

	/**
		NumberDocument is an implementation of Document which only accepts
		changes that leave a number within the bounds.
	*/

	private class NumberDocument extends PlainDocument {
		// The bounds set by setMinMax.
		private double min = -Double.MAX_VALUE;
		/**
		 * Until setMinMax runs, any double is within bounds, so the initial value is accepted.
		 */
		private double max = Double.MAX_VALUE;

		/**
			Sets the boundaries that numbers must fall between.
		*/

		public void setMinMax (double min, double max){
			this.min = min;
			this.max = max;
		}

		/**
			Tests a potential string change.
		*/

		private boolean validString (String str, ParsePosition pos, DecimalFormatSymbols dfs) {
			// Valid when the parser consumed the whole string.
			if (pos.getIndex() == str.length())
				return true;
			// This is to allow someone to type 10000 and have it reformat
			// immediately to 10,000 (forcing the comma in the middle).
			if (pos.getIndex () + 1 != str.length())
				return false;
			// Also valid when only a trailing grouping separator was left unparsed. In a US locale
			// "1,000," stops at index 5 of 6 and is accepted; "12a" stops at 2 of 3 and is
			// rejected.
			return str.charAt(str.length()-1) == dfs.getGroupingSeparator();
		}

		/**
			Inserts the string only if the result stays a valid number within
			the bounds.
		*/

		public void insertString (int offs, String str, AttributeSet a) throws BadLocationException, NumberFormatException {
			String currentText = getText(0, getLength());
			String beforeOffset = currentText.substring (0, offs);
			String afterOffset = currentText.substring (offs, currentText.length());
			String proposedResult = beforeOffset + str + afterOffset;
			NumberFormat nf = NumberFormat.getNumberInstance (Globals.getLocale());
			DecimalFormatSymbols dfs = new DecimalFormatSymbols (Globals.getLocale());
			// Without this check, it is not possible to type in a negative
			// number.  You get into inconsistent states because you end up
			// with merely "-" in the editing field.  So, we just take the
			// input at face value and deal with the fact that all numbers
			// will be turned into doubles at any rate.  The nice thing
			// about this is that we can allow a lower limit of 0, but still
			// allow an upper limit greater than 0.
			if (min >= 0.0 || proposedResult.length() > 1 || (proposedResult.length() == 1 && dfs.getMinusSign() != proposedResult.charAt(0))) {
				ParsePosition pos = new ParsePosition(0);
				Number n = nf.parse (proposedResult, pos);
				if (n != null) {
					double d = n.doubleValue();
					// Rejects with a beep when the value is outside min to max, or when text
					// beyond the number remains unparsed.
					if (d < min || d > max || !validString(proposedResult, pos, dfs)) {
						Toolkit.getDefaultToolkit().beep();
						return; /* exceeds limit */
					}
				}
			}
			super.insertString (offs, str, a);
		}

		/**
 			Called on a remove action.
		*/

		public void remove (int offs, int len) throws BadLocationException, NumberFormatException {
			String currentText = getText(0, getLength());
			String beforeOffset = currentText.substring (0, offs);
			// Builds the text as it would be after deleting len characters at offs. Bounds apply
			// to deletions too: with min 10, deleting the 5 from "15" leaves "1" and is refused.
			// An empty result does not parse and is accepted, so the field can be cleared.
			String afterOffset = currentText.substring (len+offs, currentText.length());
			String proposedResult = beforeOffset + afterOffset;
			NumberFormat nf = NumberFormat.getNumberInstance (Globals.getLocale());
			DecimalFormatSymbols dfs = new DecimalFormatSymbols (Globals.getLocale());
			// Without this check, it is not possible to type in a negative
			// number.  You get into inconsistent states because you end up
			// with merely "-" in the editing field.  So, we just take the
			// input at face value and deal with the fact that all numbers
			// will be turned into doubles at any rate.  The nice thing
			// about this is that we can allow a lower limit of 0, but still
			// allow an upper limit greater than 0.
			if (min >= 0.0 || proposedResult.length() > 1 || (proposedResult.length() == 1 && dfs.getMinusSign() != proposedResult.charAt(0))) {
				ParsePosition pos = new ParsePosition(0);
				Number n = nf.parse (proposedResult, pos);
				if (n != null) {
					double d = n.doubleValue();
					if (d < min || d > max || !validString(proposedResult, pos, dfs)) {
						Toolkit.getDefaultToolkit().beep();
						return; /* exceeds limit */
					}
				}
			}
			super.remove (offs, len);
		}
	}
}
