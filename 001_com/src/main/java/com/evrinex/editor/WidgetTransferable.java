/*
 * Carries a selection of widgets between components under a single custom flavour. The widgets are
 * stored as given and converted only when data is requested. Each getTransferData call maps every
 * widget's node instance to an XML Element through Workflow.getActionState, so the receiver gets
 * an Element array rather than the widget objects.
 */
package com.evrinex.editor;

import com.evrinex.actions.Workflow;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.jdom.Element;

public class WidgetTransferable implements Transferable
{
    public static DataFlavor widgetFlavour = new DataFlavor(Widget.class, "Widget");
    private Widget[] widgets = null;

    public WidgetTransferable(Widget[] widgets)
    {
        this.widgets = widgets;
    }

    private WidgetTransferable()
    {
    }

    public Object getTransferData(DataFlavor flavour)
            throws UnsupportedFlavorException
    {
        // Any other flavour, including null, throws UnsupportedFlavorException instead of
        // returning data.
        if (isDataFlavorSupported(flavour))
        {
            Element[] xmlNodes = new Element[widgets.length];
            
            for (int i = 0; i < widgets.length; i++)
            {
                xmlNodes[i] = Workflow.getActionState(widgets[i].getNodeInstance());
            }
            return xmlNodes;
        }
        else
        {
            throw new UnsupportedFlavorException(flavour);
        }
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        DataFlavor[] flavors = new DataFlavor[1];

        flavors[0] = widgetFlavour;
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavour)
    {
        if ((flavour == null) ||
            (!flavour.equals(widgetFlavour)))
        {
            return false;
        }
        return true;
    }
}
