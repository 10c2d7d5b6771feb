package com.evrinex.editor;

import com.evrinex.util.Text;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Shared JMenu subcless.
 * <p>
 * This subclass of {@link JMenu} adds a <code>rebuild</code> method which
 * allows its text to be reconstructed when necessary, e.g., when the UI
 * refreshes itself after the {@link Text} has updated.
 * <p>
 * This class should be instantiated in any place that subclassed JMenu had
 * been instantiated.
 *
 * @see  MenuItem
 */
public class Menu extends JMenu {
  private final String resource;

  /** Creates a new <code>Menu</code> object.
   *
   * @param text The resource key to use for locating the text of this menu,
   * which can be resolved without a {@link UserWindow}.
   */
  public Menu(String text) {
    // The key is also passed as the second argument, so the same string serves as fallback text.
    super(Text.get( text, text ));
    this.resource = text;
  }
 
  /** Creates a new <code>Menu</code> object.
   *
   * @param action The action object for this menu.
   */
  private Menu(Action action) {
    super(action);
    // A null resource makes rebuild() leave the action-supplied text alone.
    this.resource = null;
  }
 
  /** Creates a new <code>Menu</code> object.
   *
   * @param text The resource key to use for locating the text of this menu,
   * which can be resolved without a {@link UserWindow}.
   * @param tearOff If true, allow the menu to be torn off.
   */
  public Menu(String text, boolean tearOff) {
    super(Text.get( text, text), tearOff);
    this.resource = text;
  }

  /**
   * Refreshes the text of this menu and rebuilds its menu items.
   */
  public void rebuild() {
    // Re-resolves the title against the current Text resources.
    if(resource != null)
      setText( Text.get( resource, resource ) );
    
    // Call rebuild()
    for( Component c : getMenuComponents() ) {
      // MenuItem and nested Menu children are refreshed; plain JMenuItems are skipped.
      if( c instanceof MenuItem ) {
        MenuItem m = (MenuItem)c;
        m.rebuild();
      } else if( c instanceof Menu ) {
        ((Menu)c).rebuild();
      }
    }
  }
}
