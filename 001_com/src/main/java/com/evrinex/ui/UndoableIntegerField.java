/*
 * A text field that accepts only integers within a range, written in the number format of the
 * locale from Globals. NumberDocument, which createDefaultModel supplies, parses the text each
 * insertion or removal would leave. It refuses the edit with a beep when the number is outside
 * min..max or stray characters follow it. validateText rewrites the text in the locale's format,
 * or to zero when it no longer parses. It runs on focus loss and before every getText, so getText
 * and getValue see the rewritten text.
 */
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

public class UndoableIntegerField extends UndoableTextField {

	public UndoableIntegerField(final int value, final int min, final int max, final int columns) {
		super(Integer.toString(value), columns);

		setLocale(Globals.getLocale());
		final Document doc = getDocument();
		if (doc instanceof NumberDocument) {
			NumberDocument numDoc = (NumberDocument) doc;
			// Bounds apply only from here on; until setMinMax runs, the document allows the whole
			// int range.
			numDoc.setMinMax(min, max);
		}
		
		this.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// Nothing to do.
			}

			public void focusLost(FocusEvent e) {
				UndoableIntegerField.this.validateText();
			}
			
		});
	}

	public final void setValue(final int value) {
		super.setText(Integer.toString(value));
	}
    
    public final String getText() {
        validateText();
        
        // A lone minus sign reads as zero.
        final String text = super.getText();
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Globals.getLocale());
        if (text != null && text.length()==1 && dfs.getMinusSign()==text.charAt(0)) {
            return String.valueOf(dfs.getZeroDigit());
        }
        return text;

    }

	/**
	 * Parses the rewritten text; the result is whatever Number the format returns, not necessarily
	 * an Integer, and Integer 0 when parsing fails.
	 */
	public final Object getValue() {
		NumberFormat nf = NumberFormat.getIntegerInstance(Globals.getLocale());
		Number n = null;
		try {
			n = nf.parse(getText());
		} catch (ParseException pe) {
			n = null;
		}
		if (n == null)
			return new Integer(0);
		else
			return n;
	}

	protected Document createDefaultModel() {
		return new NumberDocument();
	}
	
    private void validateText() {
        // Validate that the pattern is correct, and reset it.
        final NumberFormat nf = NumberFormat.getIntegerInstance(Globals.getLocale());
        Number n = null;
        try {
            // Reads super.getText because this class's getText calls validateText, which would
            // otherwise recurse.
            n = nf.parse(super.getText());
        } catch (ParseException pe) {
            n = null;
        }
        if (n == null) {
            // The current letters are not valid, remove them all.
            final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Globals.getLocale());
            setText(String.valueOf(dfs.getZeroDigit()));
        } else {
            // Formatting adds the locale's grouping, e.g. with comma grouping 12345 is shown as
            // 12,345. Text that is already so stays untouched, so reading it is no edit.
            final String formatted = nf.format(n.intValue());
            if (!formatted.equals(super.getText()))
                setText(formatted);
        }
    }
	    
    private class NumberDocument extends PlainDocument {
        
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;
        
        public void setMinMax(final int min, final int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * True when the parse used the whole string, or stopped just before one trailing grouping
         * separator, so with comma grouping typing 1, on the way to 1,000 is kept; 12x stops at
         * index 2 of 3 with x left over and is refused.
         */
        private boolean validString(final String str, final ParsePosition pos, final DecimalFormatSymbols dfs) {
            if (pos.getIndex()==str.length()) {
                return true;
            } else if ((pos.getIndex()+1)!=str.length()) {
                return false;
            } else {
                return str.charAt(str.length()-1) == dfs.getGroupingSeparator();
            }
        }
		
		public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {

			final String currentText = getText(0, getLength());
			final String beforeOffset = currentText.substring(0, offs);
			final String afterOffset = currentText.substring(offs, currentText.length());
            final String proposedResult = beforeOffset + str + afterOffset;
    		final NumberFormat nf = NumberFormat.getIntegerInstance(Globals.getLocale());
            final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Globals.getLocale());

            // The check is skipped when negatives are allowed and the result is empty or only the
            // minus sign, so a negative number can be typed starting from its sign.
            if (min>=0 || proposedResult.length()>1 || (proposedResult.length()==1 && dfs.getMinusSign()!=proposedResult.charAt(0))) {
    			final ParsePosition pos = new ParsePosition(0);
                Number n = nf.parse(proposedResult, pos);
                // With nothing parsable at the start, n is null and the edit goes through here;
                // validateText later turns such text into zero.
                if (n != null) {
                    int i = n.intValue();
                    // Example: with range 0..100 and text 10, typing 5 at the end gives 105, above
                    // max, so nothing is inserted.
                    if (i < min || i > max || !validString(proposedResult,pos,dfs)) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
            }

            super.insertString(offs, str, a);
            
		}
		
		public void remove(final int offs, final int len) throws BadLocationException {

			final String currentText = getText(0, getLength());
			final String beforeOffset = currentText.substring(0, offs);
			// The text that would remain once len characters from offs are cut out.
			final String afterOffset = currentText.substring(len+offs, currentText.length());
            final String proposedResult = beforeOffset + afterOffset;

    		final NumberFormat nf = NumberFormat.getIntegerInstance(Globals.getLocale());
            final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Globals.getLocale());
            
            // Same rule as insertString, applied to what the deletion leaves: with range 10..99
            // and text 15, deleting the 5 leaves 1, below min, so the deletion is refused.
            if (min>=0 || proposedResult.length()>1 || (proposedResult.length()==1 && dfs.getMinusSign()!=proposedResult.charAt(0))) {
    			final ParsePosition pos = new ParsePosition(0);
                Number n = nf.parse(proposedResult, pos);
                if (n != null) {
                    int i = n.intValue();
                    if (i < min || i > max || !validString(proposedResult,pos,dfs)) {
                        Toolkit.getDefaultToolkit().beep();
                        return;
                    }
                }
            }

            super.remove(offs, len);
            
		}
	
	}
	
}
