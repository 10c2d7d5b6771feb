package com.evrinex.editor;

import com.evrinex.util.ArubaProxy;
import com.evrinex.util.Debug;

import javax.swing.SwingUtilities;

/**
 * Utility class for opening a UserWindow.
 * <p>
 * If we fail to obtain a license, this class logs a message and returns
 * normally.  Otherwise, it sets up everything necessary to open a
 * UserWindow.
 */
public class OpenUserWindow {
  /** Private constructor (so it cannot be instantiated). */
  private OpenUserWindow() {
    
  }

  public static void start() {
    try {
      // Attempt to obtain a license.
      final ArubaProxy proxy = new ArubaProxy();
      // Without a checked-out license we return before any window is created.
      if( proxy == null || !proxy.checkout() ) {
        Debug.debug.info( "Failed to get license." );
        return;
      }

      // Ensure the ArubaProxy class checks itself back in when we exit.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          // Registered only after a successful checkout, so each checkin at JVM exit pairs with a
          // checkout.
          proxy.checkin();
        }
      });

      // Invoke a new UserWindow when we're ready.
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          // Builds the window on the Swing event thread.
          new UserWindow();
        }
      });
    }
    catch( java.lang.Error e ) {
      // Report the error and give up.
      System.out.println( "Caught error: " + e );
    }
    catch( java.lang.Exception ex ) {
      // We just write a message if we catch an exception here, because if we
      // cannot obtain a license, we do not attempt to display the GUI.
      System.out.println( "Caught exception: " + ex );
    }
  }
}
