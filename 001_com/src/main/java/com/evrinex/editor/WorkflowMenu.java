/*
 * Workflow menu with two items, built from the given window's run action and then its stop action.
 */
package com.evrinex.editor;

import javax.swing.JMenuItem;

class WorkflowMenu extends Menu
{
    WorkflowMenu(UserWindow window)
    {
        super("workflow");
        JMenuItem menuItem = new MenuItem(window.getRunAction());
        this.add(menuItem);
        menuItem = new MenuItem(window.getStopAction());
        this.add(menuItem);
    }

    private WorkflowMenu()
    {
        super("workflow");
    }
}
