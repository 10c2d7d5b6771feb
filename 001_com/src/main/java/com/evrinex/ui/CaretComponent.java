/*
 * Paints a small right-pointing triangle inside a fixed-size panel. A red triangle is drawn over a
 * dark grey copy shifted one pixel down and right, which gives a shadow. The preferred and maximum
 * sizes both equal the minimum size.
 */
package com.evrinex.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class CaretComponent extends javax.swing.JPanel {
	private static final Color DEFAULT_COLOUR = java.awt.Color.red;
	private static final Color DEFAULT_SHADOW = java.awt.Color.darkGray;

	private int height = 12;
	private int width  = 12;

	public CaretComponent() {
		super();
		setBackground(Color.white);
		setAlignmentX(0.0f);
	}

	public CaretComponent(int w, int h) {
		super();
		setBackground(Color.white);
		width 	= w;
		height 	= h;
		setAlignmentX(0.0f);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		((Graphics2D)g).setRenderingHint
 								(RenderingHints.KEY_ANTIALIASING, 
								 RenderingHints.VALUE_ANTIALIAS_ON);	

		Insets ins = getInsets();
		int [] x = new int[3];
		int [] y = new int[3];
		
		// With zero insets and the default 12 by 12 size, the shadow corners are (1,1), (1,14) and
		// (13,7), so the tip sits at half the height.
		x[0] = x[1] = ins.left+1; x[2] = x[0] + width;
		y[0] = ins.top+1; y[1] = y[0] + height+1; y[2] = y[0] + height/2;

		g.setColor(DEFAULT_SHADOW);
		g.fillPolygon(x, y, 3);

		// The red copy moves one pixel up and left of the shadow, so the shadow shows along the
		// lower and right edges.
		for (int i=0; i<3; i++) {
            --x[i]; --y[i];
		}

		g.setColor(DEFAULT_COLOUR);
		g.fillPolygon(x, y, 3);
	}
 
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public Dimension getMaximumSize() {
		return getMinimumSize();
	}
 
	/**
	 * The extra 2 and 4 pixels leave room for the shadow corners: the defaults with no insets give
	 * 14 by 16.
	 */
	public Dimension getMinimumSize() {
		Insets insets = getInsets();
		return new Dimension(width+insets.left + insets.right + 2,
						 height+insets.top + insets.bottom + 4); 
	}
}
