package com.evrinex.editor;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Drags the name of an action out of the palette tree. Only a selected leaf
 * is carried; a section gives nothing. The palette is never a drop target.
 */
public class ActionNameTransferHandler extends TransferHandler
{
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        if (c instanceof JTree)
        {
            JTree tree = (JTree) c;
            TreePath path = tree.getSelectionPath();

            if (path != null)
            {
                Object leaf = path.getLastPathComponent();

                if (tree.getModel().isLeaf(leaf))
                {
                    return new ActionNameTransferable(leaf.toString());
                }
            }
        }
        return null;
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        return COPY;
    }
}
