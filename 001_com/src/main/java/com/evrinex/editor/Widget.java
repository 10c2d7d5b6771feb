package com.evrinex.editor;

import com.evrinex.actions.ActionInstance;
import com.evrinex.actions.NodeInstance;
import com.evrinex.actions.NodeInstanceFactory;
import com.evrinex.ui.CustomBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Class that handles the UI for a single action node
 * 
 */
class Widget extends JPanel implements DragGestureListener, MouseListener {

  /**
   * Precondition: the widget's parent must be a CodeBlock, or the cast fails.
   */
  private static void addToSelectionList(Widget w) {
    w.setSelected(true);
    CodeBlock parent = (CodeBlock) w.getParent();
    parent.addToSelectionList(w);
  }

  private static void removeFromSelectionList(Widget w) {
    w.setSelected(false);
    CodeBlock parent = (CodeBlock) w.getParent();
    parent.removeFromSelectionList(w);
  }
  
  /*
   * Make sure a widget is in the selection list
   */
  static void select(Widget w) {
    // Always adds the widget to the selection and never toggles it, unlike a mouse click.
    addToSelectionList(w);
  }

  // define our selected and unselected colours
  private static final Color selectedColour = Color.RED;
  private static final Color unselectedColour = Color.BLACK;

  /**
   * Whether or not we are selected
   */
  private boolean selected = false;

  /**
   * The node that this widget represents
   */
  private ActionInstance instance = null;

  /**
   * Default constructor for the widget class
   * 
   * @param instance The ActionInstance associated with this widget
   */
  public Widget(ActionInstance instance) {
    // this is a widget
    super(true);

    // get our node
    this.instance = instance;

    // create the GUI
    buildWidget(false);

    // set up drag
    DragSource dragSource = DragSource.getDefaultDragSource();
    // Dragging this panel starts a copy or move, with this widget receiving the gesture.
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

    // add a mouse listener so we can be selected
    addMouseListener(this);

    // The border title turns green while the node runs. When the run ends, the title colour from
    // before the run is restored.
    instance.addRunListener(new NodeInstance.RunListener() {
      private Color oldColour;
      public void runStarted(NodeInstance.RunEvent e) {
        Border border = Widget.this.getBorder();
        if (border instanceof CustomBorder) {
          CustomBorder cb = (CustomBorder) border;
          oldColour = cb.getTitleColour();
          cb.setTitleColour(Color.GREEN);
          Widget.this.repaint();
        }
      }

      public void runEnded(NodeInstance.RunEvent e) {
        Border border = Widget.this.getBorder();
        if (border instanceof CustomBorder) {
          CustomBorder cb = (CustomBorder) border;
          cb.setTitleColour(oldColour);
          Widget.this.repaint();
        }
      }

    });

  }

  /**
   * Build (or rebuild) our UI
   * 
   * @param rebuild Whether or not we're being rebuilt
   */
  private void buildWidget(boolean rebuild) {

    // get a custom border
    CustomBorder border = new CustomBorder(instance.getNodeName());
    // Each build makes a fresh border with the output indicator hidden. rebuild restores the
    // previous output state afterwards.
    setBorder(border);
    border.showOutput(false);

    // set the widget to align itself left with the previous widget
    setAlignmentX(Component.LEFT_ALIGNMENT);

    // add the panel into this widget
    if (rebuild) {
      // A rebuild asks the node for a new panel. The first build uses the node's existing one.
      add(instance.rebuildPanel());
    } else {
      add(instance.getPanel());
    }

    // disable drop on this widget's components
    disableDropOnComponents(getComponents());

  }

  /**
   * Removes the drop target from every nested component, at any depth, so none of them accepts
   * drops.
   */
  private void disableDropOnComponents(Component[] components) {
    if (components == null) {
      return;
    }

    for (Component component : components) {
      // disable drop
      component.setDropTarget(null);

      // recurse
      if (component instanceof Container) {
        Container c = (Container) component;
        disableDropOnComponents(c.getComponents());
      }
    }
  }

  /**
   * Method to rebuild this widget. This method is called when we want to rebuild our panel when our node has changed. We have to be careful not
   * to lose the "has output" state.
   */
  void rebuild() {

    // remember our output state
    boolean state = ((CustomBorder) getBorder()).getState();

    // nuke the UI
    removeAll();

    // rebuild the UI from our node
    buildWidget(true);

    // we need to reset our layout
    this.invalidate();

    // restore our output state, and the selected colour on the new border
    setOutputState(state);
    setSelected(selected);

  }

  /**
   * Sets us as either selected or not
   * 
   * @param isSelected Whether we are selected or not
   */
  void setSelected(boolean isSelected) {

    // remember our state
    this.selected = isSelected;

    // change our colour
    CustomBorder b = (CustomBorder) getBorder();
    if (b != null) {
      b.setTitleColour(isSelected ? selectedColour : unselectedColour);
      repaint();
    }
  }

  private boolean isSelected() {
    return this.selected;
  }

  // to help in debugging
  public String toString() {
    return this.instance.getNodeName();
  }

  /**
   * Lets someone know if we will accept a certain list of classes
   * 
   * @param classes array of classes that we are interested in
   * @return true if we will accept this list, or false if we won't
   */
  public boolean accepts(Class[] classes) {
    return this.instance.accepts(classes);
  }

  /**
   * Retrieves the type of classes that we will return as our output
   * 
   * @return array of classes represented
   */
  public Class[] getOutputClasses() {
    return this.instance.getOutputClasses();
  }

  /**
   * Updates the output state of our widget.
   * 
   * @param state The new output state of this widget
   */
  public void setOutputState(boolean state) {

    // get our custom border
    CustomBorder border = (CustomBorder) getBorder();

    // make sure the output is enabled
    enableOutput(true);
    // The output indicator is always shown first, so even setOutputState(false) makes it visible.
    border.setState(state);

  }

  public void enableOutput(boolean state) {
    CustomBorder border = (CustomBorder) getBorder();
    border.showOutput(state);
  }

  public void dragGestureRecognized(DragGestureEvent dge) {

    // Only plain move and copy drags are started. Any other drag action is ignored.
    if (dge.getDragAction() != DnDConstants.ACTION_MOVE && dge.getDragAction() != DnDConstants.ACTION_COPY) {
      return;
    }

    // create our transferable widget list
    Transferable transferable = new WidgetTransferable(new Widget[]{this});

    // initiate the drag
    try {
      if (dge.getDragAction() == DnDConstants.ACTION_MOVE) {
        dge.startDrag(DragSource.DefaultMoveDrop, transferable);
      } else {
        dge.startDrag(DragSource.DefaultCopyDrop, transferable);
      }
    } catch (InvalidDnDOperationException idoe) {
      // the drag could not be started, e.g. another drag is current
      return;
    }

    // highlight us as we're being dragged
    final boolean wasSelected = isSelected();
    // The widget stays highlighted during the drag, and its earlier selection state is restored
    // when the drop ends.
    setSelected(true);

    // wait for the drag end
    DragSource dragSource = DragSource.getDefaultDragSource();
    // The listener is registered on the shared default DragSource and removes itself when the drop
    // ends, so it acts only once.
    dragSource.addDragSourceListener(new DragSourceListener() {

      public void dropActionChanged(DragSourceDragEvent dsde) {
      }

      public void dragOver(DragSourceDragEvent dsde) {
      }

      public void dragExit(DragSourceEvent dse) {
      }

      public void dragEnter(DragSourceDragEvent dsde) {
      }

      public void dragDropEnd(DragSourceDropEvent dsde) {
        // remove ourselves as a listener
        DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.removeDragSourceListener(this);

        setSelected(wasSelected);

        // handle the move action
        if (dsde.getDropSuccess()) {
          // see if we need to do a remove
          if (dsde.getDropAction() == DnDConstants.ACTION_MOVE) {
            // After a successful move, the source widget is removed through the undo history, so
            // undo can bring it back.
            CodeBlock parent = (CodeBlock) getParent();
            parent.removeUndoably(Widget.this);
          }
        }
      }
    });
  }

  /**
   * Retrieves the node instance for this widget
   * 
   * @return The instance's node instance
   */
  ActionInstance getNodeInstance() {
    return instance;
  }

  /**
   * When the widget is collected, its node is removed from NodeInstanceFactory.
   */
  @Override
  protected void finalize() throws Throwable {
    // make sure the node is removed from the factory
    NodeInstanceFactory.removeNodeInstance(instance);
    instance = null;

    super.finalize();
  }

  /**
   * Every click toggles membership in the selection. No modifier key is checked, so clicks build
   * up a multiple selection.
   */
  public void mouseClicked(MouseEvent e) {
    // we need to toggle whether we're in the selection list or not
    if (isSelected()) {
      removeFromSelectionList(this);
    } else {
      addToSelectionList(this);
    }

    return;
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  // w = w, but h = the preferred height
  public Dimension getMaximumSize() {
    // Width comes from the superclass and height is capped at the preferred height, so a layout
    // that honours maximum size never stretches the widget taller.
    Dimension result = super.getMaximumSize();
    Dimension preferred = getPreferredSize();
    result.height = preferred.height;
    return result;
  }

}
