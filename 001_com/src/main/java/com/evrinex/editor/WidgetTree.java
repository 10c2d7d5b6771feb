/*
 * Shows the available actions as a tree that the user can drag from. The panel builds a new JTree
 * over a fresh WidgetTreeModel and swaps it in whenever the text resources or the node factory's
 * nodes change, so labels and contents follow those sources. The inner tree recognizes drags
 * itself: it records which mouse button went down and when. A later drag over a row then exports
 * that row through an ActionNameTransferHandler as a copy.
 */
package com.evrinex.editor;

import com.evrinex.actions.NodeFactory;
import com.evrinex.util.Text;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class WidgetTree extends JPanel
{
    private JTree tree = null;

    public WidgetTree()
    {
        tree = buildTree();
        add(tree);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setBackground(Color.WHITE);
        Text.addTextChangeListener(new Text.TextChangeListener()
        {
            public void textChanged()
            {
                rebuild();
            }
        });
        NodeFactory.addNodeFactoryListener(new NodeFactory.NodeFactoryListener()
        {
            public void nodesChanged()
            {
                rebuild();
            }
        });
    }

    /**
     * Replaces the whole tree rather than updating it, so expansion and selection from the old
     * tree are lost; validate and repaint make the swap visible.
     */
    void rebuild()
    {
        removeAll();
        tree = buildTree();
        add(tree);
        validate();
        repaint();
    }

    private JTree buildTree()
    {
        JTree tree = new MyTree(new WidgetTreeModel());

        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
        tree.setDragEnabled(true);
        // With the root hidden, row 0 is the first top-level entry, so only that one starts
        // expanded.
        tree.expandRow(0);
        tree.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Pins the minimum size to the size needed at build time, which keeps the BoxLayout from
        // shrinking the tree below its content.
        tree.setMinimumSize(tree.getPreferredSize());
        return tree;
    }

    private static class MyTree extends JTree
    {
        public MyTree(TreeModel model)
        {
            super(model);
            initCustomDragGestureRecognizer();
            setTransferHandler(new ActionNameTransferHandler());
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        /**
         * Least time in milliseconds between press and drag before motion counts as a drag
         * gesture.
         */
        private final static int gestureDelay = 1; // Millis
        private int mouseButtonDown = 0;
        private long mouseButtonDownSince = 0;

        private void initCustomDragGestureRecognizer()
        {
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    mouseButtonDownSince = System.currentTimeMillis();
                    mouseButtonDown = e.getButton();
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    mouseButtonDown = 0;
                }
            });
            addMouseMotionListener(new MouseMotionAdapter()
            {
                @Override
                public void mouseDragged(MouseEvent e)
                {
                    // A drag with no recorded press, or one arriving within gestureDelay of the
                    // press, clears the button. Later motion in the same press is then ignored as
                    // well, until the next press.
                    if ((mouseButtonDown == 0) || ((System.currentTimeMillis() - mouseButtonDownSince) <= gestureDelay))
                    {
                        mouseButtonDown = 0;
                        return;
                    }
                    // Only drag events located over a row start an export; dragging over empty
                    // space does nothing.
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null)
                    {
                        // The drag gesture is recognized manually; start the export as a copy.
                        getTransferHandler().exportAsDrag(MyTree.this, e, TransferHandler.COPY);
                    }
                }
            });
        }
    }
}
