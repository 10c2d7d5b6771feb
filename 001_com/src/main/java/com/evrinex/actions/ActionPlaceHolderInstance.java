/*
 * Stands in for a node by ID without any Action. It passes null to ActionInstance, so the
 * inherited accepts gives false and runs return null, while the values, ID, name and an empty
 * panel come from its own fields.
 */
package com.evrinex.actions;

import com.evrinex.util.Text;

import java.util.Map;

import javax.swing.JPanel;

/**
 * This class does nothing.  It's used as a placeholder for a Node.
 *
 */
class ActionPlaceHolderInstance extends ActionInstance
{
    private JPanel panel = null;
    private Map<String, Object> state = null;
    private final String id;

    public ActionPlaceHolderInstance(String id)
    {
        super(null);
        this.id = id;
    }
    
    public Map<String, Object> getValues()
    {
        return state;
    }

    /**
     * The map is kept as given and returned unchanged by getValues.
     */
    public void setValues(Map<String, Object> map)
    {
        state = map;
    }
    
    public String getID()
    {
        return id;
    }

    public String getNodeName()
    {
        return Text.get("placeholder");
    }

    public JPanel getPanel()
    {
        if (panel == null)
        {
            panel = new JPanel();
        }
        return panel;
    }


}
