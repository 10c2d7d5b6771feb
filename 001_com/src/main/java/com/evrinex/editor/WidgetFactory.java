package com.evrinex.editor;

import com.evrinex.actions.ActionInstance;
import com.evrinex.actions.NodeInstance;
import com.evrinex.actions.NodeInstanceFactory;

/**
 * Creates widgets for action nodes. Nothing is cached.
 */
public class WidgetFactory {

  /**
   * Method to retrieve the widget associated with a given action name.
   * 
   * @param name The name of the action to find.
   * @return The widget associated with the action of the given name, or null if none found.
   */
  public static Widget getWidget(String name) {
    NodeInstance node = NodeInstanceFactory.getNodeInstanceByName(name);
    // An unknown name, or a node that is not an ActionInstance, gives null.
    if (node instanceof ActionInstance) {
      ActionInstance action = (ActionInstance)node;
      return getWidget(action);
   }
   return null;

  }

  /**
   * Method to retrieve the widget associated with the given ActionInstance.
   * 
   * @param node The action to find.
   * @return The widget associated with the ActionInstance, or null if none found.
   */
  public static Widget getWidget(ActionInstance node) {
    // Each call builds a new Widget, even when called again for the same node.
    if (node == null) {
      return null;
    }

    // construct and return the widget
    return new Widget(node);

  }

  private WidgetFactory() {
  }
}
