/*
 * Shows a list of trigger names beside the settings panel of the chosen trigger, in a split pane.
 * Selecting a name reuses the TriggerInstance kept under that name in triggerMap, or asks
 * NodeInstanceFactory for a new one, and hands it to setTrigger. The settingTrigger flag is true
 * while setTrigger runs, so the list's own selection events and the text and node change listeners
 * do nothing during that time. When text or the set of nodes changes, the names are reloaded and
 * the current trigger is shown again.
 */
package com.evrinex.editor;

import com.evrinex.actions.NodeFactory;
import com.evrinex.actions.NodeInstance;
import com.evrinex.actions.NodeInstanceFactory;
import com.evrinex.actions.TriggerInstance;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TriggerPanel extends JPanel
{
  /**
   * The trigger whose panel is shown, or null when none is shown.
   */
  private TriggerInstance currentTrigger = null;

  private final JPanel widgetPanel = new JPanel();
  private final JList triggersList = new JList(getTriggerNames());
  /**
   * Holds one instance per trigger name, so selecting a name again returns to that instance and
   * its earlier settings.
   */
  private final Map<String, TriggerInstance> triggerMap = new HashMap<String, TriggerInstance>();
  private boolean settingTrigger = false;

  @SuppressWarnings("unchecked")
public TriggerPanel()
  {
    super(true);
    setLayout(new BorderLayout());

    triggersList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    widgetPanel.setLayout(new BoxLayout(widgetPanel, BoxLayout.PAGE_AXIS));
    widgetPanel.setPreferredSize(new Dimension(300, 50));
    widgetPanel.setMinimumSize(new Dimension(300, 50));
    widgetPanel.setBorder(BorderFactory.createTitledBorder(""));

    triggersList.addListSelectionListener(new ListSelectionListener()
    {
      // Selecting the name of the trigger shown does nothing, so it keeps its settings. The name
      // is compared with the trigger shown, which setTrigger may have changed since the last
      // selection.
      public void valueChanged(ListSelectionEvent e)
      {
        // Ignores selection events that setTrigger causes itself through setSelectedValue and
        // clearSelection.
        if(e.getValueIsAdjusting() || settingTrigger)
          return;

        String newValue = (String)triggersList.getSelectedValue();

        // The empty-selection test comes first because getSelectedValue returns null when nothing
        // is selected.
        if(!triggersList.isSelectionEmpty()
           && (currentTrigger == null || !newValue.equals(currentTrigger.getNodeName())))
        {
          // First search to see if we have an instance of this trigger or a prior trigger.
          currentTrigger = triggerMap.get(newValue);
          if(currentTrigger != null && currentTrigger.getNodeName().equals(newValue))
            setTrigger(currentTrigger);
          else
          {
            // No previous trigger instance -OR- it is not the current trigger instance.
            // So get a new instance of the selected trigger.
            NodeInstance tmp = NodeInstanceFactory.getNodeInstanceByName(newValue);
            // A name that yields no TriggerInstance leaves the panel as it was.
            if(tmp instanceof TriggerInstance)
            {
              currentTrigger = (TriggerInstance)tmp;
              setTrigger((TriggerInstance)tmp);
            }
          }
        }
      }
    });

    JScrollPane triggersScroller = new JScrollPane(triggersList);
    triggersScroller.setPreferredSize(new Dimension(250, 80));
    triggersScroller.setMinimumSize(new Dimension(250, 80));
    triggersScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, triggersScroller, widgetPanel);
    add(splitPane, BorderLayout.CENTER);

    Text.addTextChangeListener(new Text.TextChangeListener()
    {
      public void textChanged()
      {
        if(settingTrigger)
          return;

        // setListData drops the selection; calling setTrigger again selects the name once more and
        // rebuilds the panel with the new text.
        triggersList.setListData(getTriggerNames());
        if(currentTrigger != null)
          setTrigger(currentTrigger);
      }
    });

    NodeFactory.addNodeFactoryListener(new NodeFactory.NodeFactoryListener()
    {
      public void nodesChanged()
      {
        if(settingTrigger)
          return;

        triggersList.setListData(getTriggerNames());
        if(currentTrigger != null)
          setTrigger(currentTrigger);
      }
    });
  }


  /** The names of the triggers; empty, not null, when there are none. */
  private static String[] getTriggerNames()
  {
    String[] names = NodeFactory.getTriggerNames();
    // A null result becomes an empty array, so the JList constructor and setListData always
    // receive an array.
    return names == null ? new String[0] : names;
  }


  public TriggerInstance getTrigger()
  {
    return currentTrigger;
  }


  public void setTrigger(TriggerInstance trigger)
  {
    // Set before any change to the list, so listeners fired by the selection calls below return at
    // once.
    settingTrigger = true;

    currentTrigger = trigger;
    widgetPanel.removeAll();

    // For null, the list selection is cleared and the widget panel stays empty, though its border
    // keeps the previous title.
    if(trigger == null)
      triggersList.clearSelection();
    else
    {
      widgetPanel.setBorder(BorderFactory.createTitledBorder(trigger.getNodeName()));

      JPanel panel = trigger.getPanel();

      // Capping the maximum size at the preferred size stops BoxLayout from stretching the panel,
      // and the glue placed above and below it centres it vertically.
      panel.setMaximumSize(panel.getPreferredSize());
      panel.setAlignmentX(Component.CENTER_ALIGNMENT);

      JScrollPane widgetScroller = new JScrollPane(panel);
      widgetScroller.setAlignmentX(Component.CENTER_ALIGNMENT);
      widgetScroller.setBorder(BorderFactory.createEmptyBorder());

      widgetPanel.add(Box.createVerticalGlue());
      widgetPanel.add(widgetScroller);
      widgetPanel.add(Box.createVerticalGlue());

      // The true argument scrolls the list so that the selected name is visible.
      triggersList.setSelectedValue(trigger.getNodeName(), true);
      // The entry for this name now points to this instance, so a later selection of the name
      // brings it back.
      triggerMap.remove(trigger.getNodeName());
      triggerMap.put(trigger.getNodeName(), trigger);
    }
    // Needed after removeAll and add, otherwise the already visible panel keeps its old layout.
    widgetPanel.validate();
    widgetPanel.repaint();

    settingTrigger = false;
  }
}
