/*
 * Presents the action catalogue from NodeFactory as a tree for a JTree. The whole tree is built
 * once, on construction. Section paths create nested Branch nodes, and branches tagged with a
 * section ID are collected into a map. Every action pair is then filed as a Leaf under the branch
 * its ID names. A missing or unknown ID sends the action to the branch with ID misc, or to the
 * root if there is none. Each branch keeps its children sorted by display name, and index lookups
 * run over a cached array of that sorted set.
 */
package com.evrinex.editor;

import com.evrinex.actions.NodeFactory;
import com.evrinex.util.Pair;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class WidgetTreeModel implements TreeModel
{
    private final Branch root;
    private final List<TreeModelListener> treeModelListeners = new ArrayList<TreeModelListener>();

    public WidgetTreeModel()
    {
        root = buildTree();
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        treeModelListeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        treeModelListeners.remove(l);
    }

    public void valueForPathChanged(TreePath path,
                                    Object newValue)
    {
        // Edits are not applied; the call only prints the path and the new value to standard
        // output.
        System.out.println("*** valueForPathChanged : " + path + " --> " + newValue);
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        // Only Branch nodes have children, so every plain Leaf, including each action entry, is
        // reported as a leaf.
        return !(node instanceof Branch);
    }

    public int getChildCount(Object parent)
    {
        if (parent instanceof Branch)
        {
            return ((Branch) parent).getChildCount();
        }
        return 0;
    }

    public Object getChild(Object parent,
                           int index)
    {
        Leaf child = null;

        if (parent instanceof Branch)
        {
            child = ((Branch) parent).getChild(index);
        }
        return child;
    }

    public int getIndexOfChild(Object parent,
                               Object child)
    {
        if ((parent instanceof Branch) &&
            (child instanceof Leaf))
        {
            return ((Branch) parent).getIndexOfChild((Leaf) child);
        }
        // A non-branch parent or a non-Leaf child gives 0 here.
        return 0;
    }

    private class Leaf
    {
        /**
         * ID is mutable because a branch created as an intermediate path segment can receive its
         * ID later, when another section path ends at it.
         */
        private String ID;
        private final String displayName;

        public Leaf(String ID,
                    String name)
        {
            this.ID = ID;
            this.displayName = name;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getID()
        {
            return ID;
        }

        public void setID(String ID)
        {
            this.ID = ID;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    private class LeafComparator implements Comparator<Leaf>
    {
        /**
         * Orders by display name with the default locale's collator, so sorting follows language
         * rules rather than raw character codes.
         */
        private final Collator collator = Collator.getInstance();

        public int compare(Leaf left,
                           Leaf right)
        {
            return collator.compare(left.getDisplayName(), right.getDisplayName());
        }
    }

    // Branches have names and contain children or Leaves.
    private class Branch extends Leaf
    {
        /**
         * The TreeSet decides equality with the comparator, so two children whose display names
         * compare equal collapse into one and the second add is dropped.
         */
        private final Set<Leaf> children = new TreeSet<Leaf>(new LeafComparator());
        /**
         * The children as a sorted array; add clears it, and getChild or getIndexOfChild rebuild
         * it on demand.
         */
        private Leaf[] leafArray = null;

        public Branch(String id,
                      String name)
        {
            super(id, name);
        }

        public Set<Leaf> getChildren()
        {
            return children;
        }

        public int getChildCount()
        {
            return children.size();
        }

        public void add(Leaf child)
        {
            children.add(child);
            leafArray = null;
        }

        /**
         * A linear search by exact display name, used while building so that sections sharing a
         * path prefix reuse the same branch.
         */
        public Leaf getChildByDisplayName(String name)
        {
            assert name != null;
            for (Leaf child : children)
            {
                if (name.equals(child.getDisplayName()))
                {
                    return child;
                }
            }
            return null;
        }

        public Leaf getChild(int index)
        {
            if (leafArray == null)
            {
                leafArray = new Leaf[children.size()];
                leafArray = children.toArray(leafArray);
            }
            return leafArray[index];
        }

        public int getIndexOfChild(Leaf child)
        {
            if (leafArray == null)
            {
                leafArray = new Leaf[children.size()];
                leafArray = children.toArray(leafArray);
            }
            for (int i = 0; i < leafArray.length; i++)
            {
                // Leaf does not override equals, so this compares object identity.
                if (leafArray[i].equals(child))
                {
                    return i;
                }
            }
            return -1;
        }
    }

    private Branch buildTree()
    {
        Branch root = new Branch("__root__", "Root");
        // Each entry maps a section ID to its path of display names; for example ID s with path
        // {A, B} yields Root > A > B, with B tagged s.
        Map<String, String[]> sections = NodeFactory.getActionSections();

        for (Map.Entry<String, String[]> entry : sections.entrySet())
        {
            String sectionID = entry.getKey();
            String[] names = entry.getValue();

            addSectionToBranch(root, sectionID, 0, names);
        }

        Map<String, Branch> idMap = new TreeMap<String, Branch>();

        // IDs are collected only after every section has been added, so any branch tagged by a
        // section can be looked up by ID.
        buildIDMap(idMap, root);
        final String miscKey = "misc";
        Branch miscNode = idMap.get(miscKey);
        if (miscNode == null)
        {
            miscNode = root;
        }

        List<Pair<String, String>> actions = NodeFactory.getActionPairs();

        for (Pair<String, String> pair : actions)
        {
            // The right side of each pair is the section ID and the left side is the action name
            // shown in the tree.
            String id = pair.getRight();
            Branch branch = null;

            if (id != null)
            {
                branch = idMap.get(id);
            }
            if (branch == null)
            {
                branch = miscNode;
            }
            // Action leaves get a null ID; only branches carry IDs.
            branch.add(new Leaf(null, pair.getLeft()));
        }

        return root;
    }

    private void addSectionToBranch(Branch branch,
                                    String ID,
                                    int index,
                                    String[] names)
    {
        // Recursion ends once every path segment has been consumed; an empty path adds nothing.
        if (index >= names.length)
        {
            return;
        }

        // All sections are added before any action leaf, so any child found here is a Branch
        // created by an earlier path.
        Branch child = (Branch) branch.getChildByDisplayName(names[index]);

        if (child == null)
        {
            child = new Branch(null, names[index]);
            branch.add(child);
        }
        if (index + 1 == names.length)
        {
            // Only the last segment receives the ID. A later null ID never erases one set earlier,
            // but a later non-null ID replaces it.
            if (child.getID() == null || ID != null)
            {
                child.setID(ID);
            }
        }
        else
        {
            addSectionToBranch(child, ID, index + 1, names);
        }
    }

    /**
     * Only branches with non-null IDs enter the map. If two branches share an ID, the one visited
     * later in this depth-first, name-ordered walk wins.
     */
    private void buildIDMap(Map<String, Branch> map,
                            Branch branch)
    {
        // Walk tree and track IDs
        for (Leaf child : branch.getChildren())
        {
            String id = child.getID();

            if (child instanceof Branch)
            {
                if (id != null)
                {
                    map.put(id, (Branch) child);
                }
                buildIDMap(map, (Branch) child);
            }
        }
    }
}
