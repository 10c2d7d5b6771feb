package com.evrinex.actions;

import com.evrinex.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * a node factory for keeping track of instances of the node classes
 */
public class NodeInstanceFactory {	
	
	// list all of the node instances
	private static final List<NodeInstance> instances = new ArrayList<NodeInstance> ();

	/**
	 * replace all nodes that have this file as their source code file with
	 * the new node code
	 * @param file the file
	 * @return true if a node was replaced
	 */
	public static boolean replaceNode (File file) {
		// find the new node
		Pair<Node,Node> nodes = NodeFactory.loadAndReplace(file);
		// Null means the file produced no replacement, so no instance is touched.
		if (nodes == null)
			return false;
		
		Node oldNode = nodes.getLeft();
		Node newNode = nodes.getRight();
		// A new ID has no instances to replace: it is loaded.
		if (oldNode == null)
			return true;
		
		// find all the nodes that need to be replaced
		String oldName = oldNode.getName();
		
		boolean replaced = false;
		
		// The list is static and shared by every workflow. Every instance whose name matches the
		// old node is swapped, not just the first one.
		for (NodeInstance instance : instances) {
			if (instance.getNodeName().equals (oldName)) {
				replaced = true;
				instance.replaceNode(newNode);
			}
		}
		
		return replaced;
	}
	
	/**
	 * remove a node instance from the list
	 * @param instance the instance
	 */
	public static void removeNodeInstance (NodeInstance instance) {
		assert instance != null;
		
		instances.remove (instance);
	}
	
	/**
	 * Every call creates and registers a new instance, and the list keeps it until
	 * removeNodeInstance. Any node that is not a Trigger must be an Action, or the cast fails.
	 */
	private static NodeInstance getNodeInstance (Node node) {
		NodeInstance instance = null;
		
		if (node instanceof Trigger) {
			instance = new TriggerInstance ((Trigger)node);
		} else {
			instance = new ActionInstance ((Action)node);
		}
		instances.add (instance);
		
		return instance;
	}
	
	/**
	 * get the node instance by id
	 * @param id the id
	 * @return THe node instance
	 */
	public static NodeInstance getNodeInstanceByID (String id) {
		Node node = NodeFactory.getNodeByID(id);
		if (node == null)
			return null;
			
		return getNodeInstance (node);
	}
	
	/**
	 * get the node instance by Name
	 * @param name the name
	 * @return THe node instance
	 */
	public static NodeInstance getNodeInstanceByName (String name) {
		Node node = NodeFactory.getNodeByName(name);
		
		// Null when no node has that name. Nothing is registered then.
		return node == null ? null : getNodeInstance (node);
	}
	
	private NodeInstanceFactory (){}
	
}
