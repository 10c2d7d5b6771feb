package com.evrinex.editor;

import com.evrinex.ui.UndoableFilePanel;
import com.evrinex.util.Log;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/** An internal class for use with OptionsPanel. */
class OutputPanel extends JPanel {
  private static final String BROWSE = "browse";
  /**
   * One static pair of filters is shared by both file panels and by every OutputPanel.
   */
  private static final FileFilter[] filters = new FileFilter[] {
    // The HTML Filter.
    new FileFilter() {
      public boolean accept( File file ) {
        // Directories are accepted so the chooser can still navigate into them.
        return file.isDirectory() ||
               file.getName().toLowerCase().endsWith( ".html" );
      }
        
      public String getDescription() {
        return Text.get("htmlFiles", "FIXME: HTML files.");
      }
    },
    // The All Filter.
    new FileFilter() {
      // Accepts any files you can read.
      public boolean accept( File file ) {
        // Unreadable files are hidden, so "all" means all readable files.
        return file.canRead();
      }

      public String getDescription() {
        return Text.get("allFiles", "FIXME: All files.");
      }
    } } ;

  private final UndoableFilePanel stdoutPanel;
  private final UndoableFilePanel stderrPanel;
  
  public OutputPanel( String baseName ) {
    // true requests a double-buffered panel.
    super( true );
    setLayout( new BorderLayout() );

    // Create a panel to hold the file-chooser widgets.
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout( new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS) );
    mainPanel.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );

    // Create the panel for stdout.
    JPanel panel = new JPanel();
    panel.setLayout( new BoxLayout(panel, BoxLayout.LINE_AXIS) );

    // Add a label for stdout.
	  JLabel stdoutLabel = new JLabel(Text.get("stdoutLabel", "FIXME: StDoUt"));
    panel.add( stdoutLabel );

    // Add the stdout file panel.
    stdoutPanel = new UndoableFilePanel(Text.get(BROWSE, "BrOwSe"), filters, JFileChooser.FILES_ONLY, false);
    stdoutPanel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
    // Pinning maximum to preferred size keeps BoxLayout from stretching the file panel to fill the
    // row.
    stdoutPanel.setMaximumSize( stdoutPanel.getPreferredSize() );
    panel.add( stdoutPanel );
    panel.setPreferredSize( panel.getMinimumSize() );
    mainPanel.add( panel );

    // Create the panel for stderr.
    panel = new JPanel();
    panel.setLayout( new BoxLayout(panel, BoxLayout.LINE_AXIS) );

    // Add a label for stderr.
	  JLabel stderrLabel = new JLabel(Text.get("stderrLabel", "FIXME: StDeRr"));
	  panel.add( stderrLabel );
  
    // Add the stderr file panel.
    stderrPanel = new UndoableFilePanel(Text.get(BROWSE, "BrOwSe"), filters, JFileChooser.FILES_ONLY, false);
    stderrPanel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
    stderrPanel.setMaximumSize( stderrPanel.getPreferredSize() );
    panel.add( stderrPanel );
    mainPanel.add( panel );

    // Build the explanation panel.
    JTextArea textArea = new JTextArea( Text.get("outputLabel", "FIXME") );
    textArea.setBorder( BorderFactory.createEmptyBorder(20, 20, 20, 20) );
    textArea.setEditable( false );
    textArea.setLineWrap( true );
    textArea.setWrapStyleWord( true );
    textArea.setFont( new Font("Dialog", Font.PLAIN, 14) );
    textArea.setBackground( mainPanel.getBackground() );
    
    // Add the panels.
    add( textArea, BorderLayout.PAGE_START );
    add( mainPanel, BorderLayout.CENTER );
  
    // Add a listener to change the text when the locale changes.
	  Text.addTextChangeListener(new Text.TextChangeListener() {
	    public void textChanged() {
        // Refreshes use the one-argument Text.get, without the fallback strings used at
        // construction.
        stdoutLabel.setText(Text.get("stdoutLabel"));
        stderrLabel.setText(Text.get("stderrLabel"));
        textArea.setText(Text.get("outputLabel"));
        stdoutPanel.setButtonLabel(Text.get(BROWSE));
        stderrPanel.setButtonLabel(Text.get(BROWSE));
	    }
	  } );

    // Set the default names for the stdout and stderr files.
    final File logDir = Log.getLogDirectory();
    // baseName "job" gives "job.out" and "job.err"; with a log directory "/logs" they become
    // "/logs/job.out" and "/logs/job.err".
    final String outName = baseName + ".out";
    final String errName = baseName + ".err";
    if( logDir == null ) {
      stdoutPanel.setFilename( outName );
      stderrPanel.setFilename( errName );
    } else {
      stdoutPanel.setFilename( new File(logDir, outName).getPath() );
      stderrPanel.setFilename( new File(logDir, errName).getPath() );
    }
  }

  /**
   * Returns the stdout output file currently selected.
   * @return  The name of the file to use for stdout.
   */
  public String getStdoutName() {
    return stdoutPanel.getFilename();
  }

  /**
   * Returns the stderr output file currently selected.
   * @return  The name of the file to use for stderr.
   */
  public String getStderrName() {
    return stderrPanel.getFilename();
  }

  /**
   * Sets the stdout output file.
   * @param name  The new name to use for stdout.
   */
  public void setStdoutName(String name) {
    stdoutPanel.setFilename(name);
  }

  /**
   * Sets the stderr output file.
   * @param name  The new name to use for stderr.
   */
  public void setStderrName(String name) {
    stderrPanel.setFilename(name);
  }

  /**
   * Changes the name of the stdout and stderr log files if appropriate.
   *
   * @param   oldRoot
   *            The old stdout and stderr file names (without directories or extensions).
   * @param   newRoot
   *            The new stdout and stderr file names (without directories or extensions).
   */
  protected void setOutputNames(final String oldRoot, final String newRoot) {
    // Log files.
    // Handle the stdout log file.
    File oldFile = new File(stdoutPanel.getFilename());
    // Example: "/logs/job.out" with oldRoot "job" and newRoot "task" becomes "/logs/task.out"; any
    // other base is left as the user set it.
    String oldName = oldFile.getName();
    // Remove the extension.
    String oldBase = oldName;
    // lastIndexOf strips only the final extension, so "job.v2.out" has base "job.v2".
    int index = oldBase.lastIndexOf('.');
    // index > 0 keeps a name such as ".out" whole instead of treating it as an empty base.
    if( index > 0 )
      oldBase = oldBase.substring(0, index);
    // If the oldBase equals oldRoot, then we replace it with newRoot.
    if( oldBase.equals(oldRoot) ) {
      String newName = newRoot;
      if( index > 0 )
        newName = newName + oldName.substring(index);
      // For a bare name getParent() is null, and File(null, child) yields just the child name.
      stdoutPanel.setFilename(new File(oldFile.getParent(), newName).getPath());
    }
    // Handle the stderr log file.
    oldFile = new File(stderrPanel.getFilename());
    // Same renaming rule as for stdout.
    oldName = oldFile.getName();
    // Remove the extension.
    oldBase = oldName;
    index = oldBase.lastIndexOf('.');
    if( index > 0 )
      oldBase = oldBase.substring(0, index);
    // If the oldBase equals oldRoot, then we replace it with newRoot.
    if( oldBase.equals(oldRoot) ) {
      String newName = newRoot;
      if( index > 0 )
        newName = newName + oldName.substring(index);
      stderrPanel.setFilename(new File(oldFile.getParent(), newName).getPath());
    }
  }
}
