package com.evrinex.editor;

import java.awt.Component;

import javax.swing.JMenuBar;

/**
 * The menu bar of a {@link UserWindow}. Its <code>rebuild</code> method
 * refreshes the text of every {@link Menu} it holds, e.g., after the
 * {@link com.evrinex.util.Text} has updated.
 */
@SuppressWarnings("serial")
public class MenuBar extends JMenuBar {
  /**
   * Rebuilds each {@link Menu} of this menu bar; other menus are left alone.
   */
  public void rebuild() {
    for( Component c : getComponents() ) {
      if( c instanceof Menu ) {
        ((Menu)c).rebuild();
      }
    }
  }
}
