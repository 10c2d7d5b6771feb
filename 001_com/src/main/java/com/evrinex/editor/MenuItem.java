package com.evrinex.editor;

import com.evrinex.util.Text;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Shared JMenuItem subclass.
 * <p>
 * This subclass of {@link JMenuItem} adds a <code>rebuild</code> method which
 * allows its text to be reconstructed when necessary, e.g., when the UI
 * refreshes itself after the {@link Text} has updated.
 * <p>
 * This class should be instantiated in any place that subclassed JMenuItem had
 * been instantiated.  
 *
 * @see  Menu
 */
public class MenuItem extends JMenuItem {
  private final String resource;
  
  /** Creates a new <code>MenuItem</code> object.
   *
   * @param text The resource key to use for locating the text of this menu
   * item, which can be resolved without a UserWindow.
   */
  public MenuItem(String text) {
    super(Text.get( text, text));
    // The key is kept so rebuild() can resolve it again after Text changes.
    this.resource = text;
  }

  /** Creates a new <code>MenuItem</code> object.
   *
   * @param action The action object for this menu item.
   */
  public MenuItem(Action action) {
    super(action);
    // A null resource makes rebuild() a no-op; the text stays whatever the action supplies.
    this.resource = null;
  }

  /** Creates a new <code>MenuItem</code> object.
   *
   * @param text The resource key to use for locating the text of this menu
   * item, which can be resolved without a UserWindow.
   * @param icon Icon for this menu item.
   */
  public MenuItem(String text, Icon icon) {
    super(Text.get( text, text), icon);
    this.resource = text;
  }

  /** Creates a new <code>MenuItem</code> object.
   *
   * @param text The resource key to use for locating the text of this menu
   * item, which can be resolved without a UserWindow.
   * @param mnemonic Mnemonic for this menu item.
   */
  public MenuItem(String text, int mnemonic) {
    // The mnemonic is set once here; rebuild() changes only the text, so the same key code remains
    // even if the new text lacks that letter.
    super(Text.get( text, text), mnemonic);
    this.resource = text;
  }
 
  /**
   * Refreshes the text of this menu item from its resource key.
   */
  public void rebuild() {
    // Passes the key as fallback too, so a missing resource shows the key itself.
    if(resource != null)
      setText( Text.get( resource, resource ) );
  }
}
