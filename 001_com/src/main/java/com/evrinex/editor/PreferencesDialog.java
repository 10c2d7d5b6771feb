/*
 * Builds a modal dialog with one tab for each class that DynamicLoader returns for Preferences,
 * filling each tab with that instance's label, icon, panel and tooltip. When the loader returns
 * nothing, the dialog shows a single message label instead. The dialog's bounds come from the user
 * preference node of the editor class's package and are written back whenever the dialog moves or
 * is resized.
 */
package com.evrinex.editor;

import com.evrinex.ui.Preferences;
import com.evrinex.util.Debug;
import com.evrinex.util.DynamicLoader;
import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

class PreferencesDialog extends JDialog
{
  /**
   * Loaded once, when the class is first used, and shared by every dialog opened afterwards.
   */
  private static final List<Class<?>> classes = DynamicLoader.getClasses(Preferences.class);
  private static String PREFS = "PreferencesDialog";


  public PreferencesDialog(JFrame parent)
  {
    // The title key is "options" on Windows and "preferences" elsewhere, and the dialog is modal.
    super(parent, Text.get(Globals.isWindows() ? "options" : "preferences"), true);
    if(classes == null || classes.isEmpty())
    {
      JPanel mainPanel = new JPanel();
      mainPanel.add(new JLabel(Text.get("no_preferences")));
      getContentPane().add(mainPanel);
    }
    else
    {
      JTabbedPane mainPanel = new JTabbedPane();

      for(Class<?> clazz : classes)
      {
        // Skips null entries and any class that does not implement Preferences, so the cast below
        // cannot fail.
        if(clazz != null && Preferences.class.isAssignableFrom(clazz))
        {
          try
          {
            // Needs an accessible no-argument constructor; when instantiation fails, the failure
            // is logged and that tab is left out.
            Preferences p = (Preferences)clazz.newInstance();
            mainPanel.addTab(p.getLabel(), p.getIcon(), p.getPanel(), p.getTooltip());
          }
          catch(InstantiationException ie)
          {
            Debug.debug.warning("Cannot instantiate " + clazz.getName());
          }
          catch(IllegalAccessException iae)
          {
            Debug.debug.warning("Cannot access " + clazz.getName());
          }
        }
      }

      getContentPane().add(mainPanel);
    }

    final java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(editor.class);
    // With no preference node, pack sizes the dialog to its contents instead of using stored
    // bounds.
    if(prefs == null)
      pack();
    else
    {
      // On first use nothing is stored, so the dialog opens at 0,0 with a size of 300 by 200.
      int x = prefs.getInt(PREFS + ".x", 0);
      int y = prefs.getInt(PREFS + ".y", 0);
      int width = prefs.getInt(PREFS + ".width", 300);
      int height = prefs.getInt(PREFS + ".height", 200);
      setBounds(x, y, width, height);
    }

    addComponentListener(new ComponentListener()
    {
      public void componentHidden(ComponentEvent e){}
      public void componentShown(ComponentEvent e) {}
      public void componentResized(ComponentEvent e) { componentMoved(e); }
      // Every move or resize writes width and height as well as position, so the next dialog
      // reopens with the same bounds.
      public void componentMoved(ComponentEvent e)
      {
        if(prefs != null)
        {
          Rectangle bounds = PreferencesDialog.this.getBounds();
          prefs.putInt(PREFS + ".x", bounds.x);
          prefs.putInt(PREFS + ".y", bounds.y);
          prefs.putInt(PREFS + ".width", bounds.width);
          prefs.putInt(PREFS + ".height", bounds.height);
        }
      }
    });
  }
}
