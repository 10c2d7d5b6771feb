package com.evrinex.actions;

import com.evrinex.actions.Showcase.Tessellate;
import com.evrinex.util.Debug;
import com.evrinex.util.DynamicLoader;
import com.evrinex.util.Pair;
import com.evrinex.util.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is responsible for creating instances of Action and Trigger
 * classes.
 *
 */
public class NodeFactory
{
	/**
	 * rebuild() never clears this map, so IDs from earlier rebuilds stay mapped unless a later
	 * node reuses them.
	 */
	private final static Map<String, Node> idMap=new HashMap<String, Node>();
	
	private static Map<String, Node> triggers=null;
	private static Map<String, Node> actions=null;
	
	public static abstract class NodeFactoryListener implements EventListener
	{
		public abstract void nodesChanged();
	}
	private static final List<NodeFactoryListener> listeners=new LinkedList<NodeFactoryListener>();

	/**
	 * The maps are built on first use of the class. On a text change only the name keys are
	 * redone; idMap is left alone because IDs do not change.
	 */
	static
	{
		rebuild();
		Text.addTextChangeListener(new Text.TextChangeListener()
		{
			public void textChanged()
			{
				actions=rebuild(actions);
				triggers=rebuild(triggers);
			}
		});
	}
	
	/**
	 * Rebuilds the list of Triggers and Actions.
	 */
	public static void rebuild()
	{
		// Create the internal actions.
		ArrayList<Node> nodes=new ArrayList<Node>();
		try
		{
			nodes.add(new Tessellate());
		} catch(Exception e)
		{
			Debug.debug.warning("Failed to instantiate " +
					"com.evrinex.actions.Showcase.Tessellate.");
			Debug.debug.info(e.getMessage());
		}
		Node[] actionArray=nodes.toArray(new Node[nodes.size()]);
		
		// Register the internal actions.
		actions=new HashMap<String, Node>();
		for(Node node : actionArray)
		{
			idMap.put(node.getID(),node);
			actions.put(node.getName(),node);
		}
		
		triggers=new HashMap<String, Node>();
		
		// Process the XML documents.
		List<Node> list=XMLNodeFactory.getXMLNodes();
		if(list!=null)
		{
			for(Node node : list)
			{
				idMap.put(node.getID(),node);
				if(node instanceof Trigger)
				{
				    triggers.put(node.getName(),node);
				} else
				{
				    actions.put(node.getName(),node);
				}
			}
		}
		
		// Instantiate the dynamically loaded classes through their
		// zero-argument constructors.
		for(Class<?> clazz : DynamicLoader.getClasses(Action.class))
		{
			try
			{
				// XML based actions were already picked up above.
				if(!XMLAction.class.isAssignableFrom(clazz))
				{
				    // Needs an accessible zero-argument constructor. Errors are caught separately
				    // because NoClassDefFoundError is not an Exception.
				    Action a = (Action)(clazz.newInstance());
					actions.put(a.getName(),a);
					idMap.put(a.getID(),a);
				}
			} catch(InstantiationException ie)
			{
				Debug.debug.warning("Unable to instantiate " + clazz.getName());
			} catch(IllegalAccessException iae)
			{
				Debug.debug.warning("Unable to access Action(String) " +
					"constructor on " + clazz.getName());
			} catch (Exception e)
			{
				Debug.debug.warning(clazz.getName() + " threw an exception " +
						"during creation.");
				Debug.debug.info(e.toString());
			} catch (NoClassDefFoundError ncdfe)
            {
                Debug.debug.severe("NodeFactory threw NoClassDefFoundError " +
						"looking for " + clazz.getName());
				Debug.debug.info(ncdfe.toString());
            }
		}
		
		for (Class<?> clazz : DynamicLoader.getClasses(Trigger.class))
		{
			try
			{
				// If this is an XML based trigger, well we should've picked it
				// up above.
				if(!XMLTrigger.class.isAssignableFrom(clazz))
				{
				    Trigger t = (Trigger)clazz.newInstance();
					triggers.put(t.getName(), t);
					idMap.put(t.getID(),t);
				}
			} catch(InstantiationException ie)
			{
				Debug.debug.warning("Unable to instantiate " + clazz.getName());
			} catch(IllegalAccessException iae)
			{
				Debug.debug.warning("Unable to access Trigger(String) " +
					"constructor on " + clazz.getName());
			} catch (Exception e)
			{
				Debug.debug.warning(clazz.getName() + " threw an exception " +
						"during creation.");
				Debug.debug.info(e.toString());
			} catch (NoClassDefFoundError ncdfe)
            {
                Debug.debug.severe("NodeFactory threw NoClassDefFoundError " +
						"looking for " + clazz.getName());
				Debug.debug.info(ncdfe.toString());
            }
		}
		fireNodeListChanged();
	}
	

	/*
	 * What we want to happen here:
	 * 
	 * Put all of the nodes back into the mapping, but change the mapping to the
	 * new locale.
	 * 
	 */
	private static Map<String, Node> rebuild(Map<String, Node> map)
	{
		// Re-keys by current name. If two nodes now share a name, only one survives, and which one
		// depends on HashMap order. Listeners are not notified.
		Map<String, Node> result=new HashMap<String, Node>(map.size());
		Set<Map.Entry<String, Node>> entrySet=map.entrySet();
		if(entrySet==null||entrySet.isEmpty())
		{
			return result;
		}
		Iterator<Map.Entry<String, Node>> iter=entrySet.iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, Node> entry=iter.next();
			Node node=entry.getValue();
			result.put(node.getName(),node);
		}
		
		return result;
	}
	
	/**
	 * Reloads the given file, which will replace the old Action/Trigger with
	 * the same ID.
	 * @param file The XML file to reload.
	 * @return A Pair of Nodes -- the first Node is the old Node, the second
	 *         is the new Node -- or null if nothing was loaded.
	 */
	static Pair<Node, Node> loadAndReplace(File file)
	{
		// The assert only runs with -ea.
		assert file!=null;
		
		Node node=null;
		// Only files ending in ".xml", in any case, are loaded. oldNode is null when the ID is
		// new. The old node's by-name entry is removed and the new node is added under its own
		// name. Listeners are not notified.
		String filename=file.getPath().toLowerCase();
		if(filename.endsWith(".xml"))
		{
			node=XMLNodeFactory.load(file);
		}
		if(node==null) return null;
		
		String name=node.getName();
		String id=node.getID();
		
		Node oldNode=idMap.get(id);
		if(oldNode!=null)
		{
			idMap.remove(id);
			if(oldNode instanceof Trigger)
			{
				triggers.remove(oldNode.getName());
			} else
			{
				actions.remove(oldNode.getName());
			}
		}

		idMap.put(id,node);
		if(node instanceof Trigger)
		{
			triggers.put(name,node);
		} else
		{
			actions.put(name,node);
		}

		return new Pair<Node, Node>(oldNode,node);
	}

	/**
	 * Gets the names of all of the triggers found.
	 * @return The array of names, or null if no triggers found.
	 */
	public static String[] getTriggerNames()
	{
		Set<String> keys=triggers.keySet();
		// Returns null, not an empty array, when nothing is registered. Sorting uses String order,
		// so "Zoom" comes before "apply".
		if (keys == null || keys.isEmpty()) return null;
		
		// Sort the keys before returning them.
		String[] names=keys.toArray(new String[keys.size()]);
		Arrays.sort(names);
		return names;
	}
	
	/**
	 * Gets the names of all of the actions found.
	 * @return The array of names, or null if no actions found.
	 */
	public static String[] getActionNames()
	{
		Set<String> keys=actions.keySet();
		if (keys == null || keys.isEmpty()) return null;
		
		// Sort the keys before returning them.
		String[] names=keys.toArray(new String[keys.size()]);
		Arrays.sort(names);
		return names;
	}

	/**
	 * Returns a List of the Actions, with the Pair.first being the
	 * name of the Action, and the Pair.second being the section the action
	 * belongs to.
	 * @return A List of the Actions, or null if no actions found.
	 */
	public static List<Pair<String, String>> getActionPairs()
	{
		// Pairs come in HashMap order and are not sorted.
		Set<Map.Entry<String, Node>> entrySet=actions.entrySet();
		if(entrySet==null||entrySet.isEmpty()) return null;
		
		List<Pair<String,String>> pairs=
							new ArrayList<Pair<String,String>>(entrySet.size());
		Iterator<Map.Entry<String, Node>> iter=entrySet.iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, Node> entry=iter.next();
			pairs.add(new Pair<String, String>(entry.getKey(),
							entry.getValue().getSectionID()));
		}
		return pairs;
	}
	
	static Node getNodeByID(String id)
	{
		return idMap.get(id);
	}
	/**
	 * Gets a specific Action or Trigger by name.
	 * @param name The name of the Action or Trigger.
	 * @return A Node object, or null if no Trigger or Action was found.
	 */
	static Node getNodeByName(String name)
	{
		// Actions are checked first, so an action hides a trigger with the same name.
		Node node = actions.get(name);
		if (node == null)
		{
			node = triggers.get(name);
		}
		return node;
	}

	/**
	 * Do not use.
	 *
	 */
	private NodeFactory()
	{
		super();
	}


	public static Map<String, String[]> getActionSections()
	{
		return getSections(actions.values());
	}

	public static Map<String, String[]> getTriggerSections()
	{
		return getSections(triggers.values());
	}
	
	private static Map<String, String[]> getSections(Collection<Node> values)
	{
		// Keys are sorted, and "filters" and "misc" are always present. A section's name is
		// replaced only when the stored one is null and the node supplies one. For example,
		// "render" stored with null becomes ["Render"] when a later node provides it. Nodes with a
		// null section ID are skipped.
		Map<String, String[]> map=new TreeMap<String, String[]>();
		map.put("filters", new String[] { Text.get("filters") });	
		map.put("misc", new String[] { Text.get("misc") });	
		for(Node node : values)
		{
			String section=node.getSectionID();
			String[] sectionName=node.getSectionNames();
			if(section==null) continue;
			if(map.containsKey(section)&&
				(map.get(section)!=null||sectionName==null)) continue;
			map.put(section,sectionName);
		}
		return map;
	}
	
	public static void addNodeFactoryListener(NodeFactoryListener listener)
	{
		assert listener!=null;
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public static void removeNodeFactoryListener(NodeFactoryListener listener)
	{
		assert listener!=null;
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private static void fireNodeListChanged()
	{
		synchronized(listeners)
		{
			// The lock is held while calling listeners, and the list is being iterated. A listener
			// must not add or remove listeners from nodesChanged().
			for(NodeFactoryListener listener : listeners)
			{
				listener.nodesChanged();
			}
		}
	}

}
