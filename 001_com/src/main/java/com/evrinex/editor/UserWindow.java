package com.evrinex.editor;

import com.evrinex.actions.TriggerInstance;
import com.evrinex.actions.Workflow;
import com.evrinex.ui.ConfirmationDialog;
import com.evrinex.ui.Status;
import com.evrinex.ui.UndoableScrollPane;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoChangeEvent;
import com.evrinex.undo.UndoChangeListener;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Frame holding one editable workflow with its own Undo history. Every instance is put in the
 * static windows list by the constructor and taken out again by dispose.
 */
public class UserWindow extends JFrame implements UndoRoot {

  /**
   * Appended to the shown title while unsavedChanges is true, so "flow.xml" is displayed as
   * "flow.xml *".
   */
  private static final String CHANGE_MARKER = " *";

  private final Undo undo = new Undo();

  private CodeBlock workflowPanel = null;
  private WidgetTree actionTree = null;
  private OptionsPanel optionsPanel = null;
  private boolean unsavedChanges = false;
  /**
   * Holds the title without the change marker, so the marker can be added or dropped again by
   * calling setTitle(windowTitle).
   */
  private String windowTitle = FileMenu.getDefaultName();
  private final WindowMenu windowMenu;

  /*
   * Our UndoableChange implementation
   * 
   */
  private class TriggerChange implements UndoableChange {

    /**
     * Each trigger edit is its own undo step, because merge and sameGroup always return false.
     * After die, undo and redo would pass null to setTrigger.
     */
    private TriggerInstance originalTrigger;
    private TriggerInstance finalTrigger;

    public TriggerChange(TriggerInstance oldTrigger, TriggerInstance newTrigger) {
      this.originalTrigger = oldTrigger;
      this.finalTrigger = newTrigger;
    }

    public void undo() {
      optionsPanel.setTrigger(originalTrigger);
    }

    public void redo() {
      optionsPanel.setTrigger(finalTrigger);
    }

    public boolean merge(UndoableChange item) {
      return false;
    }

    public void die() {
      this.finalTrigger = null;
      this.originalTrigger = null;
    }

    /*
     * @see com.evrinex.undo.UndoableChange#sameGroup(com.evrinex.undo.UndoableChange)
     */
    public boolean sameGroup(UndoableChange item) {
      return false;
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.undo.UndoRoot#getUndoObject()
   */
  public Undo getUndoObject() {
    return this.undo;
  }

  /**
   * Get the mask key to be used with a KeyStroke accelerator. This method abstracts the platform specific meta mask used with menu item and
   * action short cut keys.
   * 
   * @return The meta mask to be used.
   */
  static int getMaskKey() {
    // Windows shortcuts use Ctrl. Every other platform uses Meta, which is Command on macOS.
    return Globals.isWindows() ? ActionEvent.CTRL_MASK : ActionEvent.META_MASK;
  }

  // our RunAction object
  private class RunAction extends AbstractAction {

    /**
     * Runs the workflow on a background thread. Run is disabled and Stop enabled until the
     * workflow returns.
     */
    private final CodeBlock workflowPanel;
    private final StopAction stopAction;

    public RunAction(CodeBlock panel, StopAction stopAction) {

      super(Text.get("run"), null);

      // remember who our delegate is
      this.workflowPanel = panel;
      this.stopAction = stopAction;

      // set our accelerator key
      putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, getMaskKey()));

      // set our description
      putValue(SHORT_DESCRIPTION, Text.get("run_desc"));

      // set up our language change listener
      Text.addTextChangeListener(new Text.TextChangeListener() {
        public void textChanged() {
          // update our name for the new language
          putValue(NAME, Text.get("run"));
        }
      });
    }

    public void actionPerformed(ActionEvent e) {

      // Figure out if the user wants to run the trigger or not.
      ConfirmationDialog cd = null;
      // The confirmation dialog appears only when a trigger is set. With no trigger, runTrigger
      // stays false and nothing is asked.
      if (optionsPanel.getTrigger() != null) {
        cd = new ConfirmationDialog(UserWindow.this, Text.get("run_trigger"), Text.get("yes"), Text.get("no"));
        // The dialog size is stored under the "run_trigger" key, with a first-time default of 300
        // by 175.
        cd.retrieveSize("run_trigger", 300, 175);
        cd.setVisible(true);
        cd.saveSize("run_trigger");
      }
      final boolean runTrigger = cd == null ? false : cd.getChoice();

      // build the workflow
      final Workflow workflow = new Workflow(optionsPanel.getTrigger(), workflowPanel.getActions());

      final String stdout = optionsPanel.getStdoutName();
      final String stderr = optionsPanel.getStderrName();
      // A null or empty name leaves the workflow's output target as it is. The same rule applies
      // to stderr below.
      if (stdout != null && stdout.length() > 0) {
        workflow.setOutputFile(stdout);
      }
      if (stderr != null && stderr.length() > 0) {
        workflow.setErrorFile(stderr);
      }

      // define the code we need to actually run something
      Runnable runTask = new Runnable() {
        // Running here rather than on the event thread keeps the window, and the Stop button,
        // responsive while workflow.run blocks.
        public void run() {

          // set our wait cursor
          UserWindow.this.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          // run the workflow
          workflow.run(runTrigger);

          // handle any cleanup
          Runnable awtTask = new Runnable() {
            public void run() {
              // enable/disable
              stopAction.setEnabled(false);
              // This setEnabled belongs to the RunAction itself, so Run comes back once the
              // workflow has finished.
              setEnabled(true);
            }
          };

          // The action state is changed on the event thread, so the cleanup is posted there.
          EventQueue.invokeLater(awtTask);

          // set our default cursor
          UserWindow.this.getContentPane().setCursor(Cursor.getDefaultCursor());

          // clear any status displayed
          Status.clear();
        }
      };

      // get a thread to run the task
      Thread t = new Thread(runTask);
      t.setPriority(Thread.NORM_PRIORITY);

      // disable us, and enable the stop action
      setEnabled(false);
      // The workflow is handed to Stop before Stop is enabled, so a click always reaches the
      // running workflow. Run is disabled before the thread starts, so a second run cannot begin.
      stopAction.setWorkflow(workflow);
      stopAction.setEnabled(true);

      // start the thread
      t.start();
      return;
    }
  }

  // our StopAction object
  private class StopAction extends AbstractAction {

    /**
     * Null until the first run. Pressing Stop without a workflow only posts the status text.
     */
    private Workflow workflow = null;

    public StopAction() {

      super(Text.get("stop"), null);

      // we're disabled to start with
      setEnabled(false);

      // set our description
      putValue(SHORT_DESCRIPTION, Text.get("stop_desc"));

      // set up our language change listener
      Text.addTextChangeListener(new Text.TextChangeListener() {
        public void textChanged() {
          // update our name for the new language
          putValue(NAME, Text.get("stop"));
        }
      });
    }

    protected void setWorkflow(Workflow workflow) {
      this.workflow = workflow;
    }

    public void actionPerformed(ActionEvent e) {
      if (this.workflow != null) {
        this.workflow.stop();
      }
      Status.update(Text.get("stopping_workflow"));
    }
  }

  /*
   * Select everything
   */
  public void selectAll() {
    // The selection is cleared first and then every Widget child is selected. Children that are
    // not Widgets are skipped.
    workflowPanel.clearSelectionList();
    Component[] components = workflowPanel.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof Widget) {
        Widget w = (Widget) components[i];
        Widget.select(w);
      }
    }
  }

  /**
   * All open windows, shared by every window and kept sorted by title. Each window's Window menu
   * lists these.
   */
  private static final List<UserWindow> windows = new ArrayList<UserWindow>();

  static boolean anyUnsavedChanges() {
    for (UserWindow window : windows) {
      if (window.unsavedChanges) {
        return true;
      }
    }
    return false;
  }

  /**
   * Frame comparator
   * 
   */
  private static class FrameComparator implements Comparator<JFrame> {
    /**
     * Locale-sensitive ordering, so titles sort the way the default locale expects rather than by
     * character code.
     */
    private final Collator collator = Collator.getInstance();

    /*
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(JFrame left, JFrame right) {
      return collator.compare(left.getTitle(), right.getTitle());
    }
  }

  /**
   * Method to update the window menues for all of the known user windows
   * 
   */
  private static void updateWindowMenues() {
    synchronized (windows) {
      for (UserWindow window : windows) {
        window.rebuildWindowMenu();
      }
    }
  }

  /**
   * Method add the just opened window to the list of windows
   * 
   * @param window The new window
   */
  private static void addNewWindow(UserWindow window) {
    synchronized (windows) {
      windows.add(window);
      // Sorting on insertion keeps the window menus in alphabetical title order.
      Collections.sort(windows, new FrameComparator());
    }
    // Every window's menu is rebuilt, since each one lists all windows. This call takes the lock
    // itself, so it runs after the block above.
    updateWindowMenues();
  }

  /**
   * Method to remove the just closed window
   * 
   * @param window The window to be removed
   */
  private static void removeWindow(UserWindow window) {
    synchronized (windows) {
      windows.remove(window);
    }
    updateWindowMenues();
  }

  private void rebuildWindowMenu() {
    // windowMenu is still null while the constructor runs, because addNewWindow and setTitle can
    // reach here before the menu is created.
    if (windowMenu != null) {
      windowMenu.rebuild(this);
    }
  }

  // our actions
  private Action runAction = null;
  private StopAction stopAction = null;

  // preferences for where we save our dimensions
  private static final String BOUNDS = "MainBounds";
  /**
   * Preference keys for the two split pane dividers. The window bounds use BOUNDS plus ".x", ".y",
   * ".width" and ".height".
   */
  private static final String DIVIDERLOCATION = "MainDividerLocation";
  private static final String RIGHTDIVIDERLOCATION = "RightDividerLocation";

  /**
   * Default constructor
   * 
   */
  public UserWindow() {
    // construct our JFrame
    super(FileMenu.getDefaultName());
    // Registered before windowMenu exists. rebuildWindowMenu's null check covers the menu rebuild
    // this triggers.
    addNewWindow(this);

    // Monitor for unsaved changes
    undo.addUndoChangeListener(new UndoChangeListener() {
      // Reaching the undo mark means nothing is unsaved and leaving it means something is.
      // Re-setting the stored title adds or drops the " *" marker.
      public void markVisited(UndoChangeEvent e) {
        unsavedChanges = false;
        setTitle(windowTitle);
      }

      public void markLeft(UndoChangeEvent e) {
        unsavedChanges = true;
        setTitle(windowTitle);
      }
    });
    // Marks the empty starting state as the saved point.
    undo.mark();

    // this is here so we can use this later in inner classes
    final Preferences prefs = Preferences.userNodeForPackage(editor.class);

    // allow the editor to exit
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    // listen for closing windows
    addWindowListener(new WindowListener() {
      public void windowOpened(WindowEvent we) {
      }

      public void windowClosing(WindowEvent we) {
      }

      public void windowIconified(WindowEvent we) {
      }

      public void windowDeiconified(WindowEvent we) {
      }

      public void windowActivated(WindowEvent we) {
      }

      public void windowDeactivated(WindowEvent we) {
      }

      // dispose removes the window from the list before this event fires, so the list is empty
      // after the last window closes. The process exits here only on Windows.
      public void windowClosed(WindowEvent we) {
        // if this was the last window, shut down
        if (windows.isEmpty() && Globals.isWindows()) {
          shutdown();
        }
      }
    });

    // listen for any changes in our bounds
    addComponentListener(new ComponentListener() {
      public void componentHidden(ComponentEvent e) {
      }

      public void componentShown(ComponentEvent e) {
      }

      public void componentResized(ComponentEvent e) {
        if (prefs != null) {
          Dimension bounds = getSize();
          // Size and position are written on every resize and move, so the last bounds survive a
          // restart.
          prefs.putInt(BOUNDS + ".width", bounds.width);
          prefs.putInt(BOUNDS + ".height", bounds.height);
        }
      }

      public void componentMoved(ComponentEvent e) {
        if (prefs != null) {
          Point bounds = getLocation();
          prefs.putInt(BOUNDS + ".x", bounds.x);
          prefs.putInt(BOUNDS + ".y", bounds.y);
        }
      }
    });

    // retrieve our size
    int x, y, width, height;
    if (prefs == null) {
      width = 700;
      height = 400;
      setSize(width, height);
    } else {
      // With no stored values, the window opens at 0,0 with a size of 700 by 400.
      x = prefs.getInt(BOUNDS + ".x", 0);
      y = prefs.getInt(BOUNDS + ".y", 0);
      width = prefs.getInt(BOUNDS + ".width", 700);
      height = prefs.getInt(BOUNDS + ".height", 400);
      setBounds(x, y, width, height);
    }

    // initialize our various displays
    workflowPanel = new CodeBlock(undo);
    actionTree = new WidgetTree();
    JScrollPane scrollPane = new UndoableScrollPane(workflowPanel);
    optionsPanel = new OptionsPanel(FileMenu.getDefaultRootName());

    // tile all of them in a pane
    JSplitPane rightSide = new JSplitPane(JSplitPane.VERTICAL_SPLIT, optionsPanel, scrollPane);
    // A zero minimum size lets the outer divider move all the way across the right side.
    rightSide.setMinimumSize(new Dimension(0, 0));
    JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, actionTree, rightSide);

    // fix their location
    rightSide.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // Only Integer divider positions are stored. Setting the divider during restore also fires
        // this listener and stores the same value again.
        if (prefs != null && JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName()) && e.getNewValue() instanceof Integer) {
          prefs.putInt(RIGHTDIVIDERLOCATION, ((Integer) e.getNewValue()).intValue());
        }
      }
    });
    sp.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (prefs != null && JSplitPane.DIVIDER_LOCATION_PROPERTY.equals(e.getPropertyName()) && e.getNewValue() instanceof Integer) {
          prefs.putInt(DIVIDERLOCATION, ((Integer) e.getNewValue()).intValue());
        }
      }
    });

    // then retrieve their location
    if (prefs != null) {
      // The default of -1 is a negative location, which JSplitPane treats as "use the top or left
      // component's preferred size".
      rightSide.setDividerLocation(prefs.getInt(RIGHTDIVIDERLOCATION, -1));
      sp.setDividerLocation(prefs.getInt(DIVIDERLOCATION, -1));
    }

    // initialize our actions
    stopAction = new StopAction();
    // stopAction must exist before RunAction, which keeps a reference to it. Both must exist
    // before buildToolBar reads the fields.
    runAction = new RunAction(workflowPanel, stopAction);

    // construct our main display
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(buildToolBar(getBackground()), BorderLayout.PAGE_START);
    mainPanel.add(sp, BorderLayout.CENTER);

    // add in our status area
    JLabel statusLabel = new JLabel(Text.get("copyright"));
    Status.initialize(statusLabel);
    mainPanel.add(statusLabel, BorderLayout.PAGE_END);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
    setContentPane(mainPanel);

    // construct our menus
    final MenuBar menuBar = new MenuBar();
    setJMenuBar(menuBar);
    Text.addTextChangeListener(new Text.TextChangeListener() {
      public void textChanged() {
        menuBar.rebuild();
      }
    });

    // file menu
    menuBar.add(new FileMenu(this, undo));

    // edit menu
    menuBar.add(new EditMenu(this, undo));

    // workflow menu
    menuBar.add(new WorkflowMenu(this));

    // window menu
    windowMenu = new WindowMenu(this);
    menuBar.add(windowMenu);

    // only add in debug menu if specified
    if ("true".equals(Properties.get("greenbox.debug", "false"))) {
      menuBar.add(new DebugMenu(this, undo));
    }

    // yea, we can see
    setVisible(true);

  }

  /**
   * Stores the raw title, shows it with the change marker when needed, and re-sorts the window
   * list. Output names follow the title with its last extension removed: "flow.xml" gives "flow",
   * "a.b.c" gives "a.b", and ".cfg" is kept whole because the dot is at index 0.
   */
  public final void setTitle(String title) {

    String oldTitle = windowTitle;
    windowTitle = title;

    String tmpTitle = title + (unsavedChanges ? CHANGE_MARKER : "");

    super.setTitle(tmpTitle);
    // The title is the sort key, so the list is re-sorted after every change.
    Collections.sort(windows, new FrameComparator());
    updateWindowMenues();

    // setTitle can run before optionsPanel is built, through the undo listener. Output names are
    // only updated once the panel exists.
    if (optionsPanel != null) {
      String oldRoot = oldTitle;
      int index = oldRoot.lastIndexOf('.');
      if (index > 0) {
        oldRoot = oldRoot.substring(0, index);
      }
      String newRoot = title;
      index = newRoot.lastIndexOf('.');
      if (index > 0) {
        newRoot = newRoot.substring(0, index);
      }
      optionsPanel.setOutputNames(oldRoot, newRoot);
    }
  }

  /**
   * The window leaves the list before the frame is disposed, so windowClosed sees the shortened
   * list.
   */
  public final void dispose() {
    removeWindow(this);
    super.dispose();
  }

  /**
   * Icons are loaded from support/images under greenbox.home. If a GIF is missing, the button
   * shows the action name with a painted border instead.
   */
  private JToolBar buildToolBar(Color backgroundColour) {

    // get our image directory
    String home = Properties.get("greenbox.home");
    File imageDir = new File(home, "support/images");

    // turn off the borders
    JToolBar toolbar = new JToolBar();
    toolbar.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    toolbar.setFloatable(false);
    toolbar.setBackground(backgroundColour);
    toolbar.setBorderPainted(false);

    // first is run
    JButton button = new JButton(runAction);
    // Clears the action name the button copied from the action, so only the icon shows. The name
    // stays available as the tooltip.
    button.setText(null);
    button.setToolTipText((String) runAction.getValue(Action.NAME));
    File imageFile = new File(imageDir, "DoNotUseRun.gif");
    if (imageFile.exists()) {
      button.setIcon(new ImageIcon(imageFile.getPath()));
      button.setBorderPainted(false);
    } else {
      button.setText((String) runAction.getValue(Action.NAME));
      button.setBorderPainted(true);
    }
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    toolbar.add(button);

    // next is stop
    button = new JButton(stopAction);
    button.setText(null);
    button.setToolTipText((String) stopAction.getValue(Action.NAME));
    imageFile = new File(imageDir, "DoNotUseStop.gif");
    if (imageFile.exists()) {
      button.setIcon(new ImageIcon(imageFile.getPath()));
      button.setBorderPainted(false);
    } else {
      button.setText((String) stopAction.getValue(Action.NAME));
      button.setBorderPainted(true);
    }
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    toolbar.add(button);

    return toolbar;
  }

  // debug method
  void debugRebuild() {
    this.workflowPanel.rebuild();
    this.actionTree.rebuild();
    // Shows the panel of the trigger's new node.
    this.optionsPanel.setTrigger(this.optionsPanel.getTrigger());
  }

  // accessor methods
  OptionsPanel getOptionsPanel() {
    return this.optionsPanel;
  }

  CodeBlock getWorkflowPanel() {
    return this.workflowPanel;
  }

  Action getRunAction() {
    return this.runAction;
  }

  Action getStopAction() {
    return this.stopAction;
  }

  static List<UserWindow> getUserWindows() {
    return windows;
  }

  // closes (and flushes) any logger
  void cleanup() {
    // Closes every handler on both loggers so buffered output is written.
    Handler[] handlers = Debug.debug.getHandlers();
    if (handlers != null && handlers.length > 0) {
      for (Handler handler : handlers) {
        handler.close();
      }
    }
    handlers = Log.log.getHandlers();
    if (handlers != null && handlers.length > 0) {
      for (Handler handler : handlers) {
        handler.close();
      }
    }
  }

  /**
   * Cleanly shutdown
   *
   */
   void shutdown() {
     // Handlers are closed first, then the process exits with status 0.
     cleanup();
     System.exit(0);
   }
}
