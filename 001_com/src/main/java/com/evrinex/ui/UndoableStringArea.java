/*
 * A text area whose document refuses, with a beep, any insertion that would make the text longer
 * than maxLength; removals are not limited.
 */
package com.evrinex.ui;

import com.evrinex.util.Globals;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class UndoableStringArea extends UndoableTextArea {

	/**
	 * At least 1 once set: a non-positive max becomes 1, after the assert reports it when
	 * assertions are enabled.
	 */
	private final int maxLength;
	
	public UndoableStringArea(final String value, final int max, final int rows, final int columns) {
		super( value, rows, columns );
		setLocale( Globals.getLocale() );
		assert (max > 0);
		if( max > 0 ) {
			maxLength = max;
		} else {
			maxLength = 1;
		}
	}

	public UndoableStringArea(final String value, final int max) {
		super( value );
		setLocale( Globals.getLocale() );
		assert (max > 0);
		if( max > 0 ) {
			maxLength = max;
		} else {
			maxLength = 1;
		}
	}

	protected Document createDefaultModel() {
		return new StringDocument();
	}
	
	private class StringDocument extends PlainDocument {
		
		public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {

			final String currentText = getText(0, getLength());
			final String beforeOffset = currentText.substring(0, offs);
			final String afterOffset = currentText.substring(offs, currentText.length());
            final String proposedResult = beforeOffset + str + afterOffset;

            // A maxLength of 0, its value before a constructor assigns it, sets no limit. An
            // insertion that is too long is refused whole, not cut: pasting xy into abcd with max
            // 5 would give 6 characters, so nothing is added.
            if( (maxLength > 0) && (proposedResult.length() > maxLength) ) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            super.insertString(offs, str, a);
            
		}
		
	}
	
}
