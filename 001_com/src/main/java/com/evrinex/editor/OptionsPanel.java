package com.evrinex.editor;

import com.evrinex.actions.TriggerInstance;
import com.evrinex.ui.UndoableTabbedPane;
import com.evrinex.util.Text;

/**
 * A panel for choosing various program options.
 */
public class OptionsPanel extends UndoableTabbedPane {
  /**
   * Created during field initialization, before the constructor body runs; the output panel waits
   * for baseName.
   */
  private final TriggerPanel triggerPanel = new TriggerPanel();
  private final OutputPanel outputPanel;
  
  public OptionsPanel( String baseName ) {
    outputPanel = new OutputPanel( baseName );
    // Tab order fixes indices: output is 0 and triggers is 1. The listener below relies on those
    // indices in setTitleAt.
    addTab( Text.get("output"), outputPanel );
    addTab( Text.get("triggers", "TrIgGeRs"), triggerPanel );
    Text.addTextChangeListener(new Text.TextChangeListener() {
      public void textChanged() {
        setTitleAt( 0, Text.get("output") );
        // Unlike the initial title, the refresh passes no fallback text.
        setTitleAt( 1, Text.get("triggers") );
      } });
  }

  /**
   * Returns the stdout output file currently selected.
   * @return  The name of the file to use for stdout.
   */
  public String getStdoutName() {
    return outputPanel.getStdoutName();
  }

  /**
   * Returns the stderr output file currently selected.
   * @return  The name of the file to use for stderr.
   */
  public String getStderrName() {
    return outputPanel.getStderrName();
  }

  /**
   * Sets the stdout output file.
   * @param name  The new name to use for stdout.
   */
  public void setStdoutName(String name) {
    outputPanel.setStdoutName( name );
  }

  /**
   * Sets the stderr output file.
   * @param name  The new name to use for stderr.
   */
  public void setStderrName(String name) {
    outputPanel.setStderrName( name );
  }

  /**
   * Retrieves the selected trigger.
   * @return  The currently selected trigger.
   */
  public TriggerInstance getTrigger() {
    return triggerPanel.getTrigger();
  }

  /**
   * Sets the trigger.
   * @param trigger  The new trigger to use.
   */
  public void setTrigger(TriggerInstance trigger) {
    triggerPanel.setTrigger( trigger );
  }
  
  /**
   * Changes the name of the stdout and stderr log files if appropriate.
   *
   * @param   oldRoot
   *            The old stdout and stderr file names (without directories or extensions).
   * @param   newRoot
   *            The new stdout and stderr file names (without directories or extensions).
   */
  protected void setOutputNames(String oldRoot, String newRoot) {
    // Only names whose base equals oldRoot are changed; see OutputPanel.
    outputPanel.setOutputNames( oldRoot, newRoot );
  }
}
