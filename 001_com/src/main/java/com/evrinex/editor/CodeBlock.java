package com.evrinex.editor;

import com.evrinex.actions.ActionInstance;
import com.evrinex.actions.NodeFactory;
import com.evrinex.actions.Workflow;
import com.evrinex.ui.CaretComponent;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jdom.Element;

/**
 * The drop target at the heart of the node editor.
 * 
 */
@SuppressWarnings("serial")
class CodeBlock extends JPanel implements DropTargetListener, UndoRoot, MouseListener, 
MouseMotionListener, FocusListener {

	/**
	 * A recording of a widget change made to the code block.
	 * 
	 */
	private static class NodeChange implements UndoableChange {

		private CodeBlock parent = null;                //< The parent element
		private Widget node = null;                     //< The affected widget
		private int originalIndex;                      //< The original index of the widget, or (-1) if it was added (redo)
		private int finalIndex;         								//< The final index of the widget, or (-1) if it was deleted (undo)


		/**
		 * Standard constructor.
		 * 
		 * @param parent         The parent; i.e., the code block
		 * @param node           The affected widget
		 * @param originalIndex  The original index of the widget, or (-1) if it was added (redo)
		 * @param finalIndex     The final index of the widget, or (-1) if it was deleted (undo)
		 */
		public NodeChange(CodeBlock parent, Widget node, int originalIndex, int finalIndex) {
			super();
			this.parent = parent;
			this.node = node;
			this.originalIndex = originalIndex;
			this.finalIndex = finalIndex;
		}


		@Override
		public void undo() {
			// Removal comes before insertion so that each index refers to the layout in which it
			// was recorded.
			if (finalIndex >= 0) parent.remove(finalIndex);
			if (originalIndex >= 0) parent.add(node, originalIndex);
			parent.updateOutputs();
			parent.refresh();
		}


		@Override
		public void redo() {
			if (originalIndex >= 0) parent.remove(originalIndex);
			if (finalIndex >= 0) parent.add(node, finalIndex);
			parent.updateOutputs();
			parent.refresh();
		}


		/**
		 * Folds an addition recorded here and a removal of a different widget with the same node
		 * name into one move. The removal's index counts the added widget. Example: added at 4 and
		 * removed from 1 becomes a move from 1 to 3; added at 2 and removed from 6 becomes a move
		 * from 5 to 2.
		 */
		@Override
		public boolean merge(UndoableChange item) {
			if (item instanceof NodeChange) {
				final NodeChange other = (NodeChange) item;
				if (originalIndex == -1 && other.finalIndex == -1 && 
						node.getNodeInstance().getNodeName().equals(other.node.getNodeInstance().getNodeName()) &&
						!other.node.equals(node)) {
					if (other.originalIndex < finalIndex) {
						finalIndex--;
						originalIndex = other.originalIndex;
					} else if (other.originalIndex > finalIndex) {
						originalIndex = other.originalIndex - 1;
					}
					return(true);
				}
			}
			return(false);
		}


		@Override
		public void die() {
			parent = null;
			node = null;
		}


		@Override
		public boolean sameGroup(UndoableChange item) {
			return(false);
		}
	}

	/**
	 * List of selected widgets. 
	 */
	private final List<Widget> selectionList = new ArrayList<Widget>();


	/**
	 * Callback method for when the specified widget has been selected by the user with a mouse click.
	 * 
	 * @param node  The selected widget
	 */
	void addToSelectionList(Widget node) {
		// Takes focus so the cut, copy and paste keys reach this block. There is no duplicate
		// check, and removeFromSelectionList drops only the first occurrence.
		requestFocusInWindow();
		selectionList.add(node);
	}


	/**
	 * Callback method for when the specified widget has been unselected by the user.
	 * 
	 * @param node  The unselected widget
	 */
	void removeFromSelectionList(Widget node) {
		selectionList.remove(node);
	}


	/**
	 * Clears internal selection list.
	 */
	void clearSelectionList() {
		// Clears each widget's selected state before emptying the list.
		for (Widget node: selectionList) node.setSelected(false);
		selectionList.clear();
	}


	/**
	 * Get a temporary list of selected widgets from this code block.
	 * 
	 * @return The list of selected widgets; not a live list.
	 */
	Widget[] getSelectedWidgets() {
		return(selectionList.toArray(new Widget[selectionList.size()]));
	}


	/**
	 * Shared by every CodeBlock. Adding it to one block takes it out of any other, since a Swing
	 * component has only one parent.
	 */
	private static final CaretComponent caret = new CaretComponent();  //< Used as a placeholder when dragging is in progress
	private final Undo undo;                                           //< Undo object used for undo operations

	@Override
	public Undo getUndoObject() {
		return(undo);
	}


	/**
	 * Standard constructor.
	 * 
	 * @param undo	 The Undo object
	 */
	public CodeBlock(Undo undo) {
		super(true);                                    // Sets double buffering
		this.undo = undo;
		setBackground(Color.WHITE);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setTransferHandler(new WidgetTransferHandler());
		setFocusable(true);
		addMouseListener(this);
		addFocusListener(this);

		// The keys are TransferHandler's action names, which EditMenu also uses as action
		// commands, so cut, copy and paste from the menu and from the keyboard go through
		// WidgetTransferHandler.
		final ActionMap map = getActionMap();
		// Enable copy, cut and paste
		map.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
		map.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
		map.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());

		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this, true);

		// Every widget is rebuilt whenever the text or the node factory changes.
		Text.addTextChangeListener(new Text.TextChangeListener() {
			@Override
			public void textChanged() {
				CodeBlock.this.rebuild();
			}
		});

		NodeFactory.addNodeFactoryListener(new NodeFactory.NodeFactoryListener() {
			@Override
			public void nodesChanged() {
				CodeBlock.this.rebuild();
			}
		});
	}


	/**
	 * Finds the index of a component within this code block.
	 * 
	 * @param component  The component to find the index of
	 * @return           The index of this component or (-1) if not found
	 */
	private int findIndex(Component component) {
		final Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) if (components[i].equals(component)) return (i);
		return (-1);
	}


	/**
	 * Removes caret from this CodeBlock. Must be done whenever the mouse drifts out
	 * of the block or is otherwise no longer over the block.
	 */
	private void removeCaret() {
		// Visibility is restored after removal so the caret shows when next added. Removing it
		// when it is not a child has no effect.
		caret.setVisible(false);
		remove(caret);
		caret.setVisible(true);
	}


	/**
	 * Convenience method for refreshing display when something changes.
	 */
	private void refresh() {
		// Validates the parent because adding or removing children changes this block's size. The
		// block must already sit inside a container.
		getParent().validate();
		getParent().repaint();
	}


	/**
	 * Rebuilds every widget in this code block. It is called in response to
	 * text or node factory changes.
	 */
	void rebuild() {
		for (Component component: getComponents()) {
			if (component instanceof Widget) {
				Widget node = (Widget) component;
				node.rebuild();
			}
		}
		// Widget sizes may change after a rebuild, so the layout is invalidated.
		invalidate();
		updateOutputs();
		refresh();
	}


	@Override
	public void drop(DropTargetDropEvent dtde) {
		if (!isDropOK(dtde)) {
			dtde.rejectDrop();
			validate();
			removeCaret();
			return;
		}

		// Widget data wins when both flavours are offered. isDropOK has already rejected every
		// other case, so the last branch is only a fallback.
		if (dtde.isDataFlavorSupported(WidgetTransferable.widgetFlavour)) {
			dropNodes(dtde);
		} else if (dtde.isDataFlavorSupported(ActionNameTransferable.nameFlavour)) {
			dropActionName(dtde);
		} else {
			removeCaret();
			dtde.rejectDrop();
		}
	}


	/**
	 * Called to handle the case that widgets are being dragged into the
	 * code block.
	 *
	 * @param dtde		The drop target drop event
	 */
	private void dropNodes(DropTargetDropEvent dtde) {
		final Transferable transferable	 = dtde.getTransferable();
		Element[] elements = null;
		try {
			elements = (Element[]) transferable.getTransferData(WidgetTransferable.widgetFlavour);
		} catch (Exception e) {
			dtde.rejectDrop();
			refresh();
			return;
		}

		dtde.acceptDrop(dtde.getDropAction());

		// An empty drop succeeds without changing the block or the undo stack.
		if (elements.length == 0) {
			dtde.dropComplete(true);
			return;
		}

		// New widgets take the caret's slot and push the caret down; with no caret they are
		// appended. The index advances so the dropped elements keep their order.
		final Component[] components = getComponents();
		int insertionIndex = -1;                    // The space to add new widgets
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(caret)) {
				insertionIndex = i;
				break;
			}
		}
		if (insertionIndex == -1) {
			insertionIndex = components.length;
		}

		for (Element element: elements) {
			// An element that is not an action fails this cast after the drop has already been
			// accepted.
			final ActionInstance action = (ActionInstance) Workflow.getNodeInstanceByXML(element);
			final Widget node = new Widget(action);
			add(node, insertionIndex);
			// Each addition is its own undo entry, unlike in addWidgets, so NodeChange.merge can
			// pair it with a later removal of a same-named widget.
			undo.push(new NodeChange(this, node, -1, insertionIndex));
			insertionIndex++;
		}
		dtde.dropComplete(true);
		removeCaret();
		updateOutputs();
		refresh();
	}

	/**
	 * Adds widgets built from the given XML elements at the caret position, or at
	 * the end if there is no caret, as one undoable operation.
	 *
	 * @param elements  The XML elements
	 * @return          True if any widgets were added; else false
	 */
	boolean addWidgets(Element[] elements) {
		if (elements == null || elements.length == 0) {
			return false;
		}
		final Component[] components = getComponents();
		int insertionIndex = -1;                    // The space to add new widgets
		for (int i = 0; i < components.length; i++) {
			if (components[i].equals(caret)) {
				insertionIndex = i;
				break;
			}
		}
		if (insertionIndex == -1) {
			insertionIndex = components.length;
		}
		// Grouped so the whole paste undoes in one step, apart from the changes before it. Null or
		// empty input leaves the undo stack untouched.
		undo.commit(false);
		undo.startGroup();
		for (Element element: elements) {
			final ActionInstance action = (ActionInstance) Workflow.getNodeInstanceByXML(element);
			final Widget node = new Widget(action);
			add(node, insertionIndex);
			undo.push(new NodeChange(this, node, -1, insertionIndex));
			insertionIndex++;
		}
		undo.endGroup();
		updateOutputs();
		refresh();
		return true;
	}


	/**
	 * Called to handle the case that an action is being added to the workflow.
	 *
	 * @param dtde		The Drop Target Drop event
	 */
	private void dropActionName(DropTargetDropEvent dtde) {
		final Transferable transferable	 = dtde.getTransferable();
		String name = null;
		try {
			name = (String) transferable.getTransferData(ActionNameTransferable.nameFlavour);
		} catch (Exception e) {
			dtde.rejectDrop();
			refresh();
			return;
		}

		dtde.acceptDrop(dtde.getDropAction());

		if (name == null) {
			dtde.dropComplete(false);
			refresh();
			return;
		}
		final Widget node = WidgetFactory.getWidget(name);
		// A name the factory cannot build fails the drop.
		if (node == null) {
			dtde.dropComplete(false);
			refresh();
			return;
		}
		final int caretIndex = findIndex(caret);
		// Unlike dropNodes, an action-name drop needs the caret in place, and it fails rather than
		// appending.
		if (caretIndex == -1) {
			dtde.dropComplete(false);
			refresh();
			return;
		}

		add(node, caretIndex);
		undo.push(new NodeChange(this, node, -1, caretIndex));
		dtde.dropComplete(true);
		removeCaret();
		updateOutputs();
		refresh();
	}


	/**
	 * Go through each pair of widgets in this code block and
	 * indicate the output state of the first widget. 
	 */
	private void updateOutputs() {
		// Pairs skip the caret and any other non-widget. Example: for A, caret, B, C, A's state
		// comes from B, B's from C, and C's output is disabled.
		final Component[] components = getComponents();
		int i;
		for (i = 0; i < components.length && !(components[i] instanceof Widget); i++) ;
		if (i >= components.length) return;           // No components, or no widgets
		Widget fromNode = (Widget) components[i];

		for (i++; i < components.length && !(components[i] instanceof Widget); i++) ;
		if (i >= components.length) {                 // Only one widget; can't really do pair checking
			fromNode.enableOutput(false);
			return;
		}
		do {
			final Widget toNode = (Widget) components[i];

			fromNode.setOutputState(toNode.accepts(fromNode.getOutputClasses()));
			fromNode = toNode;

			// Now go to the next component after skipping any others
			for (i++; i < components.length && !(components[i] instanceof Widget); i++) ;

		} while (i < components.length);          // while there may be pair left to check

		fromNode.enableOutput(false);
	}


	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
		// Re-checked when the user changes the drop action in the middle of a drag.
		if (isDragOK(dtde)) dtde.acceptDrag(dtde.getDropAction());
		else dtde.rejectDrag();
	}


	/**
	 * Figure out where to place the "caret" indicating where the widget will be inserted.
	 * 
	 * @param pos  The Point
	 */
	private void positionCaret(Point pos) {
		final Component[] components = getComponents();
		if (components == null || components.length == 0 || pos.y <= components[0].getY()) {
			add(caret, 0);
			refresh();
			return;
		}
		// The comparisons are strict, so a point exactly on a component edge matches nothing and
		// falls through to the append below.
		for (int i = 0; i < components.length; i++) {
			final Component component = components[i];
			if (pos.y > component.getY() && pos.y < component.getY() + component.getHeight()) {
				if (component.equals(caret)) return;
				int offset = 0;
				if (caret.getY() < component.getY()) offset = -1;
				// Once the pointer is past the component's midpoint by more than the caret height,
				// the caret goes after the component rather than before it.
				if (pos.y > component.getY() + component.getHeight()/2 + caret.getHeight()) {
					offset++;
				}
				// Re-adding the caret first removes it, so when it sits above the hovered
				// component the target index drops by one. Example: with [W0, caret, W1, W2] and
				// the pointer low in W2 (i is 3), offset -1 then +1 gives 3, which places the
				// caret after W2.
				add(caret, i + offset);
				refresh();
				return;
			}
		}
		add(caret);
	}


	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		positionCaret(dtde.getLocation());
	}


	@Override
	public void dragExit(DropTargetEvent dte) {
		removeCaret();
		refresh();
	}


	/**
	 * A drag has entered this block somewhere; places the caret near the given point.
	 * 
	 * @param pos  The intended Point
	 */
	private void enter(Point pos) {
		requestFocusInWindow();
		final Component[] components = getComponents();
		if (components.length == 0) {
			add(caret, 0);
		} else {
			for (int i = 0; i < components.length; i++) {
				final Component component = components[i];
				if (pos.y > component.getY() && pos.y < component.getY() + component.getHeight()) {
					if (pos.y > component.getY() + component.getHeight()/2 + caret.getHeight()) {
						try {
							// Falls back to i when re-adding the caret leaves i+1 out of range.
							add(caret, i+1);
						} catch (Exception e) {
							add(caret, i);
						}
					} else {
						add(caret, i);
					}
					refresh();
					return;
				}
			}
			add(caret);
		}
		refresh();
	}


	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		if (isDragOK(dtde)) {
			enter(dtde.getLocation());
			dtde.acceptDrag(dtde.getDropAction());
		} else {
			dtde.rejectDrag();
		}
	}


	/**
	 * Is an attempted drag OK?
	 * 
	 * @param dtde	The drop target operation
	 * @return      True if the attempted drag is OK; else false
	 */
	private boolean isDragOK(DropTargetDragEvent dtde) {
		final int action = dtde.getDropAction();
		// Widgets may be moved or copied; action names may only be copied.
		if (dtde.isDataFlavorSupported(WidgetTransferable.widgetFlavour)) {
			if (action == DnDConstants.ACTION_MOVE || action == DnDConstants.ACTION_COPY) return (true);
		} else if (dtde.isDataFlavorSupported(ActionNameTransferable.nameFlavour)) {
			if (action == DnDConstants.ACTION_COPY) return (true);
		}
		return (false);
	}


	/**
	 * Is an attempted drop OK?
	 * 
	 * @param dtde	The drop target operation
	 * @return      True if the attempted drop is OK; else false
	 */
	private boolean isDropOK(DropTargetDropEvent dtde) {
		final int action = dtde.getDropAction();
		if (dtde.isDataFlavorSupported(WidgetTransferable.widgetFlavour)) {
			if (action == DnDConstants.ACTION_MOVE || action == DnDConstants.ACTION_COPY) return (true);
		} else if (dtde.isDataFlavorSupported(ActionNameTransferable.nameFlavour)) {
			if (action == DnDConstants.ACTION_COPY) return (true);
		}
		return (false);
	}


	/**
	 * Deletes all actions from the code block.
	 */
	private void deleteActions() {
		final Component[] components = getComponents();
		if (components != null && components.length > 0) {
			// Runs from the end so the indices of components not yet visited stay valid; each
			// index is recorded before its removal. Callers supply the undo group.
			for (int i = components.length - 1; i >= 0; i--) {
				if (components[i] instanceof Widget) {
					undo.push(new NodeChange(this, (Widget) components[i], i, -1));
					remove(i);
				}
			}
		}
	}


	/**
	 * Remove all actions from the code block in an un-doable fashion.
	 */
	void reset() {
		// Deselects first so the removed widgets do not stay in the selection.
		clearSelectionList();
		final Component[] components = getComponents();
		if (components != null && components.length > 0) {
			undo.startGroup();
			deleteActions();
			undo.endGroup();
			refresh();
		}
	}


	/**
	 * Get a list of actions in this code block.
	 * 
	 * @return The list of actions in this code block. It is not a live list and it does
	 *         not need to be otherwise protected from external tampering.
	 */
	public List<ActionInstance> getActions() {
		final List<ActionInstance> actions = new ArrayList<ActionInstance>();

		final Component[] components = getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof Widget) {
				final Widget node = (Widget) components[i];
				actions.add(node.getNodeInstance());
			}
		}
		return (actions);
	}

	/**
	 * Use a list of actions to populate this code block.
	 * 
	 * @param actions  The list of actions; may be null.
	 */
	public void setActions(List<ActionInstance> actions) {
		undo.startGroup();
		// Runs even for a null or empty list, which leaves the block empty.
		deleteActions();

		if (actions != null && !actions.isEmpty()) {
			// Widgets the factory returns null for are skipped without using an index, so
			// positions stay contiguous.
			int i = 0;
			for (ActionInstance node: actions) {
				final Widget control = WidgetFactory.getWidget(node);
				if (control != null) {
					undo.push(new NodeChange(this, control, -1, i));
					add(control, i);
					i++;
				}
			}
		}
		undo.endGroup();
		updateOutputs();
		refresh();
	}


	/**
	 * Delete all selected actions from the CodeBlock as one un-doable operation.
	 */
	public void deleteActive() {
		if (selectionList == null || selectionList.isEmpty()) return;
		final Component[] components = getComponents();
		if (components == null || components.length == 0) return;
		undo.commit(false);
		undo.startGroup();
		int numDeleted = 0;
		// Runs backwards for stable indices and stops once as many widgets as are selected have
		// been removed.
		for (int i = components.length - 1; i >= 0 && numDeleted < selectionList.size(); i--) {
			if (components[i] instanceof Widget) {
				final Widget node = (Widget) components[i];
				if (selectionList.contains(node)) {
					undo.push(new NodeChange(this, node, i, -1));
					remove(i);
					numDeleted++;
				}
			}
		}
		undo.endGroup();
		clearSelectionList();
		updateOutputs();
		refresh();
	}


	/**
	 * A version of remove which adds to undo stack.
	 * 
	 * @param node The widget to remove (undoably, of course).
	 */
	public void removeUndoably(Widget node) {
		// Does nothing when the widget is not a child. The removal is a single, ungrouped undo
		// entry.
		final int index = findIndex(node);
		if (index >= 0) {
			remove(index);
			undo.push(new NodeChange(this, node, index, -1));
			updateOutputs();
			refresh();
		}
	}


	@Override
	public void mouseClicked(MouseEvent e) {
		// no action required
	}


	@Override
	public void mouseEntered(MouseEvent e) {
		requestFocusInWindow();      
	}


	@Override
	public void mouseExited(MouseEvent e) {
		// No action required
	}


	@Override
	public void mousePressed(MouseEvent e) {
		// no action required
	}


	@Override
	public void mouseReleased(MouseEvent e) {
		// no action required
	}


	@Override
	public void mouseDragged(MouseEvent e) {
		// No action required
	}


	@Override
	public void mouseMoved(MouseEvent e) {
		positionCaret(e.getPoint());
	}

	private static final Border border = UIManager.getBorder("TextField.border");
	@Override
	public void focusGained(FocusEvent e) {
		setBorder(UIManager.getBorder("TextField.border"));
	}


	@Override
	public void focusLost(FocusEvent e) {
		// Losing focus swaps the text field border for an empty one with the same insets, so the
		// content does not shift. The caret is removed as well.
		Insets insets = border.getBorderInsets(this);
		if (insets != null) {
			setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		}
		removeCaret();
	}
}
