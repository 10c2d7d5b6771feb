package com.evrinex.editor;

import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog box for querying for a username and password.
 * <p>
 * This Java Swing dialog box provides a user interface for querying for a
 * domain, username and password.
 */
class LoginDialog extends JDialog {
  /**
   * Prefix for keys in the package-wide preferences node; LocaleDialog stores its own
   * .x/.y/.width/.height under a different prefix in the same node.
   */
  private static String PREFS = "LoginDialog";
  private char[] password = null;
  private String username = null;
  private String domain = null;
  
  public String getUsername() {
    // Return just the username (not the domain).
    return username;
  }
 
  public String getDomain() {
    // Return the domain.
    return domain;
  }
  
  /**
   * Valid once per Login press: afterwards, and after Cancel or before any Login, password is null
   * and clone() throws NullPointerException. The caller owns the returned copy and is responsible
   * for clearing it.
   */
  public char[] getPassword() {
    // Return a clone of the password, and then set it to all zeroes.  This
    // helps ensure that a memory dump cannot reveal the plaintext password.
    char[] clone = password.clone();
    // Overwrites the dialog's own array before dropping it, so only the returned clone still holds
    // the characters.
    int length = password.length;
    for( int i = 0; i < length; i++) {
      password[i] = 0;
    }
    password = null;
    return clone;
  }
  
  /** Returns the default username.
   * @return The suggested default value for the username.
   */
  private static String getUsernameDefault() {
    final Preferences prefs = Preferences.userNodeForPackage(editor.class);
    // Falls back to the user.name system property when no username has been saved.
    return prefs.get(PREFS + ".username", System.getProperty("user.name"));
  }
  
  /** Returns the default domain.
   * @return The suggested default value for the domain.
   */
  private static String getDomainDefault() {
    final Preferences prefs = Preferences.userNodeForPackage( editor.class );
    // Falls back to the USERDOMAIN environment variable; when that is unset too, the result is
    // null and the domain field starts empty.
    return prefs.get( PREFS + ".domain", System.getenv("USERDOMAIN") );
  }
   
  /** Creates a new <code>LoginDialog</code> object.
   *
   *  @param  parent   The parent JFrame.
   */
  public LoginDialog(JFrame parent, boolean firstAttempt) {
    // Defaults come from preferences, so the values from the last Login press are prefilled.
    this( parent, getDomainDefault(), getUsernameDefault(), firstAttempt );
  }
  
  /** Creates a new <code>LoginDialog</code> object.
   *
   *  @param  parent   The parent JFrame.
   *  @param  username A suggested default username.  Use an empty String for no
   *  default.
   */
  public LoginDialog(JFrame parent, String domain, String username, boolean firstAttempt) {
    // Modal: setVisible(true) blocks until a button hides the dialog, after which the caller reads
    // the getters.
    super( parent, Text.get( "login" ), true );
    setLayout( new BorderLayout() );

    // Get user preferences.
    final Preferences prefs = Preferences.userNodeForPackage( editor.class );

    // Build the explanation panel.
    JTextArea textArea = new JTextArea(
      firstAttempt ? Text.get("loginDesc") : Text.get("login_failure") );
    textArea.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );
    textArea.setEditable( false );
    textArea.setLineWrap( true );
    textArea.setWrapStyleWord( true );
    textArea.setFont( new Font("Dialog", Font.PLAIN, 14) );
    // A retry shows the failure text in red so it stands out from the first prompt.
    if( !firstAttempt )
      textArea.setForeground( Color.RED );

    JPanel inputPanel = new JPanel();
    // Set up the input GridBagLayout.
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
	  inputPanel.setLayout( gridbag );
    inputPanel.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );

    // Panel for holding the domain.
    JLabel label = new JLabel( Text.get("domain") );
    // One constraints object is reused for every cell, so the insets set here apply to all rows.
    // Labels use weightx 1 and fields weightx 2, so extra width is split 1:2.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.insets = new Insets( 2, 0, 2, 0 );
    gridbag.setConstraints( label, c );
    inputPanel.add( label );

    final JTextField domainField = new JTextField(domain, 20 );
    c.gridx = 1;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 2.0;
    gridbag.setConstraints( domainField, c );
    inputPanel.add( domainField );

    // Panel for holding the username.
    label = new JLabel( Text.get("username") );
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    gridbag.setConstraints( label, c );
    inputPanel.add( label );

    final JTextField usernameField = new JTextField( username, 20 );
    c.gridx = 1;
    c.gridy = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 2.0;
    gridbag.setConstraints( usernameField, c );
    inputPanel.add( usernameField );

    // Panel for holding the password.
    label = new JLabel( Text.get("password") );
    c.gridx = 0;
    c.gridy = 2;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    gridbag.setConstraints( label, c );
    inputPanel.add( label );
    
    final JPasswordField passwordField = new JPasswordField( 20 );
    c.gridx = 1;
    c.gridy = 2;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 2.0;
    gridbag.setConstraints( passwordField, c );
    inputPanel.add( passwordField );

    // Matching the panel background makes the read-only text area look like a label.
    textArea.setBackground( inputPanel.getBackground() );

    // Buttons.
    JButton cancelButton = new JButton( Text.get("cancel") );
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Null fields after Cancel let the caller tell a cancellation from a login.
        setVisible( false );
        LoginDialog.this.username = null;
        LoginDialog.this.domain = null;
        password = null;
      }
    });
  
    JButton selectButton = new JButton( Text.get("login") );
    selectButton.addActionListener(new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Hide the dialog (so it's not in the way), set the fields, and clear
        // the password field.  These fields can be retrieved via getPassword()
        // and getUsername().
        setVisible(false);
        // Values are copied before the password field is cleared below.
        LoginDialog.this.username = usernameField.getText();
        LoginDialog.this.domain = domainField.getText();
        // JPasswordField.getPassword returns a new array, so clearing the field afterwards does
        // not touch this copy.
        password = passwordField.getPassword();
        // Clear the password field.
        passwordField.setText(null);
        // Remember the username provided in the preferences.
        if( prefs != null ) {
          // Only username and domain are persisted; the password is never written to preferences.
          prefs.put( PREFS + ".username", LoginDialog.this.username );
          prefs.put( PREFS + ".domain", LoginDialog.this.domain );
        }
      }
    });
    
    // Manage the focus.  When the window is shown, we select the appropriate
    // text fields to give focus to.
    this.addWindowListener( new WindowAdapter() {
      // Runs on every activation: focus goes to the first empty field, otherwise to the password
      // field.
      public void windowActivated( WindowEvent e ) {
        final String d = domainField.getText();
        final String u = usernameField.getText();
        if( d == null || d.length() == 0 ) {
          domainField.requestFocusInWindow();
        } else if( u == null || u.length() == 0 )
          usernameField.requestFocusInWindow();
        else
          passwordField.requestFocusInWindow();
      }
    });
    
    // Set the default button to the select button.
    getRootPane().setDefaultButton( selectButton );
    
    // The buttons panel.
    JPanel buttonPane = new JPanel();
    buttonPane.setLayout( new BoxLayout(buttonPane, BoxLayout.LINE_AXIS) );
    buttonPane.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );
    buttonPane.add( Box.createHorizontalGlue() );
    buttonPane.add( cancelButton );
    buttonPane.add( Box.createRigidArea(new Dimension(10, 0)) );
    buttonPane.add( selectButton );

    // Put the top and bottom panels together.
    Container contentPane = getContentPane();
    contentPane.add( textArea, BorderLayout.PAGE_START );
    contentPane.add( inputPanel, BorderLayout.CENTER );
    contentPane.add( buttonPane, BorderLayout.PAGE_END );

    // Pack and/or restore locations.
    if( prefs == null )
      pack();
    else {
      // Saved bounds replace pack(); first use opens at 0,0 with size 300x200.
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

      // Size and position are saved on each change so the next dialog reopens in the same place.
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
}
