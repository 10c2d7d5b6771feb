/*
 * A modal dialog that lists the workflows from Server.list in a two-column table of name and
 * enabled flag, sorted by name. Toggles in the enabled column write straight into the pairs. The
 * accept button hides the dialog and records the full pair list plus the names of the selected
 * rows; cancel hides it and clears the pair list. Size and position are restored from user
 * preferences and saved back under the WorkflowDialog prefix. The getters expose the outcome once
 * the dialog has been hidden.
 */
package com.evrinex.editor;

import com.evrinex.util.Pair;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

class WorkflowDialog extends JDialog
{
    class WorkflowTableModel extends AbstractTableModel
    {
        /**
         * Sorts workflow pairs by name with the default locale's collator.
         */
        private class PairComparator implements Comparator<Pair<String, Boolean>>
        {
            private final Collator collator = Collator.getInstance();

            public int compare(Pair<String, Boolean> left,
                               Pair<String, Boolean> right)
            {
                return collator.compare(left.getLeft(), right.getLeft());
            }
        }

        final String[] columnNames =
                {
                    Text.get("workflow"),
                    Text.get("enabled")
                };
        private final List<Pair<String, Boolean>> pairs;
        private final boolean editable;

        public WorkflowTableModel(List<Pair<String, Boolean>> pairs,
                                  boolean editable)
        {
            // Collections.sort works in place, so the list passed in is itself reordered by name.
            this.pairs = pairs;
            if (pairs != null)
            {
                Collections.sort(this.pairs, new PairComparator());
            }
            this.editable = editable;
        }

        private WorkflowTableModel()
        {
            this.pairs = null;
            this.editable = false;
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public String getColumnName(int col)
        {
            return columnNames[col];
        }

        public boolean isCellEditable(int row,
                                      int col)
        {
            // Only the enabled column is editable, and only when the model was built as editable
            // and has at least one row.
            return editable && (col == 1) && (pairs != null) && !pairs.isEmpty();
        }

        public int getRowCount()
        {
            return pairs == null ? 0 : pairs.size();
        }

        public Object getValueAt(int row,
                                 int col)
        {
            Pair<String, Boolean> workflow = pairs.get(row);

            if (col == 0)
            {
                return workflow.getLeft();
            }
            return workflow.getRight();
        }

        /**
         * Takes the class from the first row's value, so with rows present column 1 reports
         * Boolean, which JTable renders as a check box.
         */
        public Class getColumnClass(int c)
        {
            return getValueAt(0, c).getClass();
        }

        public void setValueAt(Object value,
                               int row,
                               int col)
        {
            // Edits to the name column, or values that are not Boolean, are ignored.
            if (col == 1 && value instanceof Boolean)
            {
                Pair<String, Boolean> workflow = pairs.get(row);

                workflow.setRight((Boolean) value);
            }
        }

        /**
         * Returns the list the model holds, so it reflects every toggle made in the table.
         */
        public List<Pair<String, Boolean>> getData()
        {
            return pairs;
        }
    }
    /**
     * Stays null until accept is pressed; cancel sets it back to null.
     */
    private List<Pair<String, Boolean>> results = null;
    /**
     * Names of the rows selected when accept was pressed, in the order getSelectedRows returns
     * them.
     */
    private List<String> selected = null;
    private static final String PREFS = "WorkflowDialog";

    public WorkflowDialog(JFrame parent,
                          String title,
                          String prompt,
                          String acceptButton,
                          final boolean editable,
                          int selectionMode)
    {
        super(parent, title, true);
        setLayout(new BorderLayout());
        // The same preferences node that editor.main reads the saved locale from, keyed by the
        // editor class's package.
        final Preferences prefs = Preferences.userNodeForPackage(editor.class);
        final List<Pair<String, Boolean>> workflows = Server.list();
        final WorkflowTableModel model = new WorkflowTableModel(workflows, editable);
        final JTable table = new JTable(model);

        table.setSelectionMode(selectionMode);
        JScrollPane scroller = new JScrollPane(table);

        scroller.setPreferredSize(new Dimension(400, 200));
        JPanel listPane = new JPanel();
        listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
        listPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        listPane.add(scroller);
        JButton cancelButton = new JButton(Text.get("cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                WorkflowDialog.this.setVisible(false);
                results = null;
            }
        });
        JButton selectButton = new JButton(acceptButton);
        selectButton.setActionCommand("Set");
        selectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                WorkflowDialog.this.setVisible(false);
                results = model.getData();
                // Row indices map directly into results because the table has no row sorter, so
                // view order equals model order.
                int[] indicies = table.getSelectedRows();

                selected = null;
                if (indicies == null)
                {
                    return;
                }
                selected = new ArrayList<String>(indicies.length);
                for (int i = 0; i < indicies.length; i++)
                {
                    // For example, selecting rows 0 and 2 yields the names of the first and third
                    // workflows in sorted order.
                    selected.add(i, results.get(indicies[i]).getLeft());
                }
            }
        });
        // With no workflows the accept button is disabled and Enter triggers cancel instead.
        if ((workflows == null) || workflows.isEmpty())
        {
            getRootPane().setDefaultButton(cancelButton);
            selectButton.setEnabled(false);
        }
        else
        {
            getRootPane().setDefaultButton(selectButton);
        }
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(selectButton);
        JPanel promptPane = null;
        // The prompt area appears only for a non-empty prompt; it wraps at word boundaries and
        // takes the button panel's background.
        if ((prompt != null) &&
            (prompt.length() > 0))
        {
            promptPane = new JPanel();
            promptPane.setLayout(new BoxLayout(promptPane, BoxLayout.PAGE_AXIS));
            promptPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JTextArea promptArea = new JTextArea(prompt);

            promptArea.setEditable(false);
            promptArea.setLineWrap(true);
            promptArea.setWrapStyleWord(true);
            promptArea.setBackground(buttonPane.getBackground());
            promptPane.add(promptArea);
        }
        Container contentPane = getContentPane();
        if (promptPane != null)
        {
            contentPane.add(promptPane, BorderLayout.PAGE_START);
        }
        contentPane.add(listPane, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
        // Without preferences the dialog sizes to its contents. Otherwise the saved bounds are
        // applied, with defaults of position 0,0 and size 300 by 200.
        if (prefs == null)
        {
            pack();
        }
        else
        {
            int x = prefs.getInt(PREFS + ".x", 0);
            int y = prefs.getInt(PREFS + ".y", 0);
            int width = prefs.getInt(PREFS + ".width", 300);
            int height = prefs.getInt(PREFS + ".height", 200);

            setBounds(x, y, width, height);
        }
        addComponentListener(new ComponentListener()
        {
            public void componentHidden(ComponentEvent e)
            {
            }

            public void componentShown(ComponentEvent e)
            {
            }

            public void componentResized(ComponentEvent e)
            {
                // Each resize or move writes the new size or location back, so the next dialog
                // opens where this one was left.
                if (prefs != null)
                {
                    Dimension bounds = WorkflowDialog.this.getSize();

                    prefs.putInt(PREFS + ".width", bounds.width);
                    prefs.putInt(PREFS + ".height", bounds.height);
                }
            }

            public void componentMoved(ComponentEvent e)
            {
                if (prefs != null)
                {
                    Point bounds = WorkflowDialog.this.getLocation();

                    prefs.putInt(PREFS + ".x", bounds.x);
                    prefs.putInt(PREFS + ".y", bounds.y);
                }
            }
        });
    }

    public List<Pair<String, Boolean>> getPairs()
    {
        return results;
    }

    public Pair<String, Boolean> getFirstPair()
    {
        // Returns the first workflow in name order, or null when nothing was accepted or the list
        // was empty.
        if (results != null && !results.isEmpty())
        {
            return results.get(0);
        }
        return null;
    }

    public List<String> getSelectedWorkflows()
    {
        return selected;
    }
}
