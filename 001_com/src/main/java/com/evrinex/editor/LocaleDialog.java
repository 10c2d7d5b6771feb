package com.evrinex.editor;

import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog box for setting the locale.
 * <p>
 * This Java Swing dialog box provides a user interface for setting the
 * locale.  The file localeList on the classpath is expected to include a list
 * of locales in language[_country[_variant]] format, one per line (just like
 * are used by java.util.Locale).
 * e.g.,
 * en_US
 * en_UK
 * de
 * fr_CA_XPC
 * fr_CA_WIZARD
 */
class LocaleDialog extends JDialog {
  // We use the Collator to compare Strings, ensuring that the ordering of
  // locales uses localized String comparisons.
  private static class LocaleComparator implements Comparator<Locale> {
    /**
     * The collator is taken once per comparator, using the default locale at that moment, so
     * sorting follows the current UI language.
     */
    private final Collator collator = Collator.getInstance();

    public int compare(Locale left, Locale right) {
      // Each locale is named in its own language, the same string the list shows, so the sort
      // order matches what the user reads.
      String lStr = left.getDisplayName(left);
      String rStr = right.getDisplayName(right);
      return collator.compare(lStr, rStr);
    }
  }

  private static String PREFS = "LocaleDialog";
  
  /** Creates a new <code>LocaleDialog</code> object.
   *
   *  @param  parent   The parent JFrame.
   */
  public LocaleDialog( JFrame parent ) {
    super( parent, Text.get( "locale" ), true );
    setLayout( new BorderLayout() );

    // Get user preferences.
    final Preferences prefs = Preferences.userNodeForPackage( editor.class );

    // Get the locales that are available.
    Locale[] locales = getLocales();
    boolean foundLocales = false;
    
    // In case no locales were found, we display a descriptive message.
    String[] contents = { Text.get("no_locales") } ;

    // Otherwise, we set the contents to the locales we have found.
    if( locales != null && locales.length > 0 ) {
      // Sorts the array in place, before the display strings are built, so contents[i] and
      // locales[i] stay aligned; the Select handler relies on this when it indexes locales by list
      // position.
      Arrays.sort( locales, new LocaleComparator() );
      foundLocales = true;
      contents = new String[locales.length];
      for( int i = 0; i < locales.length; i++ ) {
        contents[i] = locales[i].getDisplayName( locales[i] );
      }
    }
    
    // Construct the list of choices.
    final JList list = new JList( contents );
    list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    list.setLayoutOrientation( JList.VERTICAL );
    list.setVisibleRowCount( -1 );

    JScrollPane listScroller = new JScrollPane( list );
    listScroller.setPreferredSize( new Dimension(400, 200) );

    // The list panel.
    JPanel listPane = new JPanel();
    listPane.setLayout( new BoxLayout(listPane, BoxLayout.PAGE_AXIS) );
    listPane.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );
    listPane.add( listScroller );

    // Buttons.
    JButton cancelButton = new JButton( Text.get("cancel") );
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        setVisible( false );
      }
    });
  
    JButton selectButton = new JButton( Text.get("select") );
    selectButton.setActionCommand( "Set" );
    selectButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Nothing happens until a row is chosen.
        if( list.getSelectedIndex() < 0 )
          return;
        // Set the locale.
        final Locale selectedLocale = locales[list.getSelectedIndex()];
        Globals.setLocale( selectedLocale );
        // Remember our choice in the preferences.
        if( prefs != null ) {
          // Empty parts are kept, so Locale("de") is stored as "de__" and Locale.US as "en_US_".
          final String localeStr = selectedLocale.getLanguage() + "_"
                                      + selectedLocale.getCountry() + "_"
                                      + selectedLocale.getVariant();
          prefs.put( "locale", localeStr );
        }
        // Hide the dialog.
        setVisible(false);
      }
    });
    
    // With no locales the list holds only the message row, so Select is disabled and Enter
    // triggers Cancel instead.
    if( foundLocales )
      getRootPane().setDefaultButton( selectButton );
    else {
      getRootPane().setDefaultButton( cancelButton );
      selectButton.setEnabled( false );
    }
    
    JPanel buttonPane = new JPanel();
    buttonPane.setLayout( new BoxLayout(buttonPane, BoxLayout.LINE_AXIS) );
    buttonPane.setBorder( BorderFactory.createEmptyBorder(0, 10, 10, 10) );
    buttonPane.add( Box.createHorizontalGlue() );
    buttonPane.add( cancelButton );
    buttonPane.add( Box.createRigidArea(new Dimension(10, 0)) );
    buttonPane.add( selectButton );

    // Put the top and bottom panels together.
    Container contentPane = getContentPane();
    contentPane.add( listPane, BorderLayout.CENTER );
    contentPane.add( buttonPane, BorderLayout.PAGE_END );

    // Pack and/or restore locations.
    if( prefs == null )
      pack();
    else {
      // Saved bounds replace pack(); on first use the dialog opens at 0,0 with size 300x200.
      int x = prefs.getInt( PREFS + ".x", 0 );
      int y = prefs.getInt( PREFS + ".y", 0 );
      int width = prefs.getInt( PREFS + ".width", 300 );
      int height = prefs.getInt( PREFS + ".height", 200 );
      setBounds( x, y, width, height );
    }

    // Listen for resize and move
    this.addComponentListener(new ComponentListener() {
      public void componentHidden( ComponentEvent e ) { }

      public void componentShown( ComponentEvent e ) { }

      // Every resize and move is written at once, so the next dialog opens where this one was
      // left.
      public void componentResized( ComponentEvent e ) {
        if( prefs != null ) {
          Dimension bounds = getSize();
          prefs.putInt( PREFS + ".width", bounds.width );
          prefs.putInt( PREFS + ".height", bounds.height );
        }
      }

      public void componentMoved( ComponentEvent e ) {
        if (prefs != null) {
          Point bounds = getLocation();
          prefs.putInt( PREFS + ".x", bounds.x );
          prefs.putInt( PREFS + ".y", bounds.y );
        }
      }
    });
  }

  // The name of the file on the classpath that gives a list of locales, one
  // per line.  If this file does not exist, null is returned.
  private static final String LOCALE_LIST = "localeList";

  /**
   * Returns null only when the resource is absent; otherwise the array always starts with
   * Locale.US, even if the file lists it again. Lines with more than three parts are skipped.
   */
  private static Locale[] getLocales() {
    // Open the file.
    final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
    // Resolved through the system class loader, so the file must be at the root of the system
    // classpath.
    final InputStream is = classLoader.getResourceAsStream( LOCALE_LIST );
    if( is == null ) {
      Debug.debug.warning("LocaleDialog.getLocales() - did not find " +
                          LOCALE_LIST + ".");
      return null; // Returning null if we didn't find the file.
    }

    // Read the file.
    final BufferedReader reader = new BufferedReader( new InputStreamReader(is));
    final ArrayList<Locale> locales = new ArrayList<Locale>();
    // The US is included by default.
    locales.add( Locale.US );
    try {
      String line = null;
      while ((line = reader.readLine()) != null) {
        // Split the line on "_".  This is reasonable because underscores are
        // used to separate the language, country and variant of a locale.
        String[] components = line.split( "_" );
        if( components == null )
          continue;
        else if( components.length == 1 ) {
          final String language = components[0];
          locales.add( new Locale(language) );
        }
        else if( components.length == 2 ) {
          final String language = components[0];
          final String country  = components[1];
          locales.add( new Locale(language, country) );
        }
        else if( components.length == 3 ) {
          final String language = components[0];
          final String country  = components[1];
          final String variant  = components[2];
          locales.add( new Locale(language, country, variant) );
        }
      }
    } catch( IOException ioe ) {
      // Lines read before the failure, plus Locale.US, are still returned.
      Debug.debug.severe( "LocaleDialog.getLocales() caught IOException." );
      Debug.debug.info( ioe.getMessage() );
      // In case an exception is thrown, we might return a partial list, but it
      // may not be useful.
    } finally {
      try {
        reader.close();
      } catch( IOException ioe ) {
        Debug.debug.info( ioe.getMessage() );
      }
    }
    
    return locales.toArray( new Locale[locales.size()] );
  }
}
