/*
 * Connects CodeBlock components to Swing's drag-and-drop and clipboard machinery for widgets. On
 * export it builds a WidgetTransferable from the block's selected widgets. For a cut (MOVE) it
 * also deletes the active widgets before putting the data on the clipboard. On import it accepts
 * data only into a CodeBlock that is offered the widget flavour, reads an Element array from it
 * and passes that to the block's addWidgets. Any other component produces no transferable and
 * refuses imports.
 */
package com.evrinex.editor;

import com.evrinex.util.Debug;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.jdom.Element;

public class WidgetTransferHandler extends TransferHandler
{
    @Override
    protected Transferable createTransferable(JComponent c)
    {
        // Only CodeBlock sources produce data; returning null tells Swing there is nothing to
        // export.
        if (c instanceof CodeBlock)
        {
            CodeBlock cb = (CodeBlock) c;
            return new WidgetTransferable(cb.getSelectedWidgets());
        }
        return null;
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        return COPY_OR_MOVE;
    }

    @Override
    public void exportToClipboard(JComponent comp, Clipboard clip,
                                  int action)
    {
        if (comp instanceof CodeBlock)
        {
            Transferable t = createTransferable(comp);

            // createTransferable has already run at this point, so the selected widgets are
            // gathered before deleteActive removes them, which turns a MOVE into a cut.
            if (action == MOVE)
            {
                CodeBlock cb = (CodeBlock) comp;

                cb.deleteActive();
            }
            // The anonymous owner does nothing on loss of ownership, so nothing happens when later
            // clipboard contents replace these.
            clip.setContents(t,
                             new ClipboardOwner()
                             {
                                 public void lostOwnership(Clipboard clipboard,
                                                           Transferable contents)
                                 {

                                 }
                             });
        }
    }

    @Override
    public boolean importData(JComponent c,
                              Transferable t)
    {
        Element[] widgets;

        try
        {
            // Rejects the data before any cast when the target is not a CodeBlock or the widget
            // flavour is not among those offered.
            if (!canImport(c, t.getTransferDataFlavors()))
            {
                return false;
            }

            if (c instanceof CodeBlock)
            {
                CodeBlock cb = (CodeBlock) c;
                widgets = (Element[]) t.getTransferData(WidgetTransferable.widgetFlavour);
                return cb.addWidgets(widgets);
            }
            else
            {
                return false;
            }
        }
        catch (UnsupportedFlavorException ufe)
        {
            // Both failures are logged and fall through to the final false, so a failed import
            // reports that nothing was added.
            Debug.debug.severe("WidgetTransferHandler.importData(): widgetFlavour is not recognized.");
        }
        catch (IOException ioe)
        {
            Debug.debug.severe("WidgetTransferHandler.importData(): getTransferData threw an IOException.");
            Debug.debug.info(ioe.getMessage());
        }

        return false;
    }

    @Override
    public boolean canImport(JComponent c,
                             DataFlavor[] flavors)
    {
        if (!(c instanceof CodeBlock))
        {
            return false;
        }

        // A linear scan of the offered flavours; a match on widgetFlavour anywhere in the array is
        // enough.
        for (int i = 0; i < flavors.length; ++i)
        {
            if (WidgetTransferable.widgetFlavour.equals(flavors[i]))
            {
                return true;
            }
        }
        return false;
    }
}
