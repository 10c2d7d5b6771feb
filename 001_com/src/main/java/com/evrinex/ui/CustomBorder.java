/*
 * Draws a rounded, shadowed frame with a title tab at the top left. When enabled, it also draws a
 * small downward triangle on the bottom edge, green or red, to show a good or bad state. Every
 * size comes from the ascent of the title font. Both paintBorder and getBorderInsets call reset,
 * which sets the shared offset fields before they are used for drawing or for the equal insets on
 * all four sides.
 */
package com.evrinex.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public class CustomBorder extends javax.swing.border.AbstractBorder {
	private static final Color DEFAULT_SHADOW = java.awt.Color.darkGray;
	private static final Color DEFAULT_TITLE = java.awt.Color.black;
	private static final Color DEFAULT_FOREGROUND = java.awt.Color.lightGray;
	private static final Color GOOD_OUTPUT = java.awt.Color.green;
	private static final Color BAD_OUTPUT = java.awt.Color.red;

	/**
	 * Both fields stay zero until reset runs. After that, halfOffset equals the font ascent and
	 * offset is twice that.
	 */
	private int offset =0; // total offset - set later
	private int halfOffset = 0; // actual offset of border

	private Font   font        = null;
	private String title       = "Title";

	private Color titleColour 		= DEFAULT_TITLE;
	private Color shadowColour		= DEFAULT_SHADOW;
	private Color foregroundColour	= DEFAULT_FOREGROUND;
	private Color outputColour		= GOOD_OUTPUT;
	private boolean showOutput		= false;

	private CustomBorder() {}

	public CustomBorder(String title) {
		this.title = title;
	}

	public CustomBorder(String title, Font font) {
		this.title = title;
		this.font = font;
	}

	public void setFont(Font font) { this.font = font; }

	public Font getFont() { return font; }

	public void setTitle(String title) { this.title = title; }

	public String getTitle() { return title; }

	public void setTitleColour(Color c) {
		if (c == null) {
			titleColour = DEFAULT_TITLE;
		} else {
			titleColour = c;
		}
	}

	public Color getTitleColour() { return titleColour; }

	public void showOutput(boolean show) { showOutput = show; };

	public boolean getShowOutput() { return showOutput; };

	/**
	 * This stays true until setState(false) is called, since the output colour starts as the good
	 * colour.
	 */
	public boolean getState() { return outputColour.equals(GOOD_OUTPUT); }

	public void setState(boolean good) { outputColour = (good ? GOOD_OUTPUT : BAD_OUTPUT); }

	public void setShadowColour(Color c) {
		if (c == null) {
			shadowColour = DEFAULT_SHADOW;
		} else {
			shadowColour = c;
		}
	}

	public Color getShadowColour() { return shadowColour; }

	public void setForegroundColour(Color c) {
		if (c == null) {
			foregroundColour = DEFAULT_FOREGROUND;
		} else {
			foregroundColour = c;
		}
	}

	public Color getForegroundColour() { return foregroundColour; }

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		((Graphics2D)g).setRenderingHint
		 	(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Font oldFont = g.getFont();
		if (font != null)
			g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
	
		int width;
		final int ascent;

		ascent = fm.getAscent();
		width  = fm.stringWidth(title);
    
		// Recomputes the offsets from the current font, so the insets and the drawing stay in step
		// when the font changes.
		reset(ascent);

    	// first clear the entire panel
		g.setColor(Color.WHITE);
		g.fillRect(x, y, w, h);

	    // draw the shadow around the panel
		g.setColor(shadowColour);
		g.drawRoundRect(x + halfOffset, y + halfOffset, w - offset+1, h-offset+1, offset, offset);

		// fill the middle with the component background
		g.setColor(c.getBackground());
		g.fillRoundRect(x + halfOffset, y+halfOffset, w - offset, h - offset, offset, offset);

		//  draw shadow around title
		g.setColor(shadowColour);
		// The tab is as wide as the title plus half an offset and is one offset tall. It sits one
		// offset in from the left.
		g.drawRoundRect(offset, 0, width + halfOffset +1, offset-1, offset, offset);

		// draw the title box
		g.setColor(foregroundColour);
		g.fillRoundRect(offset, 0, width + halfOffset, offset-2, offset, offset);

		if (title != null) {
			// now draw the title itself
			g.setColor(titleColour);
			// With an ascent of 12, offset is 24, so the text starts at x 32 with its baseline at
			// y 17, inside the tab.
			g.drawString(title, offset + halfOffset/2 +2, halfOffset+halfOffset/2-1);
		}

		if (showOutput) {
			int []xp = new int[3];
			int []yp = new int[3];
			
			// The triangle is 20 pixels wide, starting 51 pixels right of x. Its tip is at h+1 and
			// its base is halfOffset minus 2 pixels above h. The shadow copy is drawn first, then
			// the coloured one one pixel up and left.
			xp[0] = x+51; xp[1] = x+71; xp[2] = x+61;
			yp[0] = h - halfOffset+2; yp[1] = h - halfOffset+2; yp[2] = h+1;

			g.setColor(DEFAULT_SHADOW);
			g.fillPolygon(xp, yp, 3);

			for (int i=0; i<3; i++) {
				--xp[i]; --yp[i];
			}

			g.setColor(outputColour);
			g.fillPolygon(xp, yp, 3);
		}

		if (font != null)
			g.setFont(oldFont);
	}


	public Insets getBorderInsets(Component c) {
		Insets i = new Insets(offset,offset,offset,offset);
		return getBorderInsets(c, i);
	}

	/**
	 * Without a Graphics object, such as before the component is shown, the offsets from the last
	 * reset are used, which are zero if none has run. The Graphics obtained here is disposed after
	 * use.
	 */
	public Insets getBorderInsets(Component c, Insets i) {
		Graphics g = c.getGraphics();
		if (g != null) {
			Font oldFont = g.getFont();
			if (font != null)
				g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			reset(fm.getAscent());
			if (font != null)
				g.setFont(oldFont);
			g.dispose();
		}
		i.top = i.bottom = i.right = i.left = offset;
		return i;
	}

	public boolean isBorderOpaque() { return true; }

	private void reset(int ascent) {
		halfOffset = ascent;
		offset = 2*ascent;
	}
}
