/*
 * Turns a set of input files into APF files by running an external tessellation command on each
 * file, with a settings file chosen per file from a user-edited table of filename globs or regular
 * expressions. getPanel builds a two-part form whose named components (importTable, choice, table)
 * supply the vars that runImpl reads. runImpl gathers translator options, converts globs to
 * regexes when the Files choice is set, and hands off to tessellatePatterns. tessellatePatterns
 * matches each input path against the rows in order and starts a thread per matched file that
 * calls process to write a temporary settings copy, run the command and rename the result. The
 * settings table keeps a final default row that removeRows never deletes and the move buttons
 * never pass, and its add, remove and move actions push undoable changes.
 */
package com.evrinex.actions.Showcase;

import com.evrinex.actions.Action;
import com.evrinex.actions.Showcase.tessellate.FileCellEditor;
import com.evrinex.actions.Showcase.tessellate.ImportTableModel;
import com.evrinex.actions.Showcase.tessellate.InputDialog;
import com.evrinex.actions.Showcase.tessellate.InputOptionsDialog;
import com.evrinex.actions.Showcase.tessellate.InputOptionsEditor;
import com.evrinex.actions.Showcase.tessellate.InputTableCellRenderer;
import com.evrinex.actions.Showcase.tessellate.PatternCellRenderer;
import com.evrinex.actions.Showcase.tessellate.TessellateTableModel;
import com.evrinex.actions.Showcase.tessellate.UndoableMoveRowsChange;
import com.evrinex.actions.WorkflowDelegate;
import com.evrinex.objects.FilesObject;
import com.evrinex.objects.IOObject;
import com.evrinex.ui.ButtonPanel;
import com.evrinex.ui.ChoiceItem;
import com.evrinex.ui.Panel;
import com.evrinex.ui.RadioButton;
import com.evrinex.ui.UndoableTable;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;
import com.evrinex.util.Lock;
import com.evrinex.util.Text;
import com.evrinex.workflows.Autodesk;
import com.evrinex.workflows.Response;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
  Takes any set of input files, passes them through the Showcase tessellation command
  and outputs a set of APF files.
 */
public class Tessellate extends Action {

    /**
     * Label and value of the first radio choice; runImpl compares the "choice" var against it to
     * decide whether table entries are globs that need convert or regexes used as they are.
     */
    private static final String FILES = "Files";

    /************************************************************/

    private static class UndoableAddRowChange implements UndoableChange {

        /**
         * Undo record for the + button, which always inserts at row 0. Undo removes that row; redo
         * inserts a new row with an empty name and the default row's setting, just as the original
         * add did.
         */
        private JTable              table = null;
        private DefaultTableModel   model = null;

        public UndoableAddRowChange(JTable table, 
                                    DefaultTableModel model) {
            this.table = table;
            this.model = model;
        }

        // Undoable methods

        public void undo() {
            removeRows(table, model, new int[] {0});
        }

        public void redo() {
            addRow(table, model, 0);
        }

        /**
         * Returning false from merge and sameGroup keeps each change as its own undo step.
         */
        public boolean merge(UndoableChange item) {
            return false;
        }

        public boolean sameGroup(UndoableChange item) {
            return false;
        }

        /**
         * die drops the table and model references, so the record can't be undone or redone
         * afterwards.
         */
        public void die() {
            this.table = null;
            this.model = null;
        }
    }

    /************************************************************/

    private static class UndoableRemoveRowsChange implements UndoableChange {

        /**
         * Undo record for the - button. The constructor copies the row indices and reads each
         * row's name and setting from the model, so it has to be built before removeRows deletes
         * them, as the remove button does.
         */
        private JTable              table = null;
        private DefaultTableModel   model = null;
        private int[]               rows  = null;
        private String[]            names = null;
        private Object[]            values = null;

        public UndoableRemoveRowsChange(JTable table, 
                                        DefaultTableModel model,
                                        int[] rows) {
            this.table = table;
            this.model = model;
            this.rows  = rows == null ? null : rows.clone();
            this.names = new String[rows.length];
            this.values = new Object[rows.length];

            for (int i = 0; i < rows.length; ++i) {
                // Column 0 is cast to String, so the name cell is expected to hold a String;
                // column 1 keeps whatever object the setting cell holds.
                this.names[i] = (String)model.getValueAt(rows[i], 0);
                this.values[i] = model.getValueAt(rows[i], 1);
            }
        }

        // Undoable methods

        public boolean merge(UndoableChange item) {
            return false;
        }

        public boolean sameGroup(UndoableChange item) {
            return false;
        }
    
        /**
         * Redo deletes the same indices again, which relies on the table being in the state undo
         * left it in.
         */
        public void redo() {
            removeRows(table, model, rows);
        }

        /**
         * The table allows only single-interval selection, so the removed rows are contiguous:
         * inserting rows.length blank rows at rows[0] recreates the gap and the second loop fills
         * it. For rows {2,3}, two rows go in at index 2, then row 2 gets names[0] and row 3 gets
         * names[1].
         */
        public void undo() {
            for (int i = 0; i < rows.length; ++i) {
                addRow(table, model, rows[0]);
            }

            for (int i = 0; i < rows.length; ++i) {
                model.setValueAt(names[i], rows[i], 0);
                model.setValueAt(values[i], rows[i], 1);
            }
        }

        public void die() {
            table = null;
            model = null;
            rows = null;
            names = null;
            values = null;
        }
    }

    /************************************************************/
    /**
      Make sure we can run the tessellator.
     */

    private static final Class[] inputClasses = new Class[] {
        FilesObject.class,
    };

    private static final Class[] outputClasses = new Class[] {
        FilesObject.class,
    };

    /**
     * Construction fails on any platform but Windows and when no global installation location is
     * found, so the action can't be created where the command can't run.
     */
    public Tessellate() throws InstantiationException {
        super(Tessellate.class.getName(),
                inputClasses,
                outputClasses);

        if (!Globals.isWindows()) {
            throw new InstantiationException("The Tessellate action only runs on Windows.");
        }

        if (Globals.getShowcaseLocation(null, Globals.Showcase.GLOBAL) == null) {
            throw new InstantiationException("Showcase is not installed.");
        }
    }

    /************************************************************/
    /**
      Tessellate a single file with the given settings file.
     */
    private File process(File file, File setting, String options) {
        // Create APF file name
        String name = file.getName();
        // The output name replaces the last extension: part.igs gives part.apf, a.b.igs gives
        // a.b.apf, and a name without a dot such as model gives model.apf. The output sits beside
        // the input file.
        int index = name.lastIndexOf('.');
        String newName = (index == -1 ? name : name.substring(0, index)) + ".apf";
        File newFile = new File(file.getParentFile(), newName);

        // Make sure we can overwrite the file if it already exists
        if (newFile.exists() && !newFile.canWrite()) {
            // Checked before any work so a read-only existing output is not tessellated for
            // nothing; it is checked again after the run.
            System.err.println("Cannot overwrite "+newFile.getPath());
            return null;
        }


        // Create a temporary APF file
        File apfFile = null;
        try {
            // The temporary APF goes in the input's own directory, so the later renameTo stays
            // within one directory; the settings copy below uses the default temporary directory.
            apfFile = File.createTempFile("tessellation", ".apf", file.getParentFile());
        }
        catch (IOException ioe) {
            System.err.println("Unable to create temporary output file.");
            System.err.println(ioe.getMessage());
            return null;
        }

        File newSetting = null;
        try {
            newSetting = File.createTempFile("Setting", ".j");
        }
        catch (IOException ioe) {
            System.err.println("Unable to create temporary settings file.");
            System.err.println(ioe.getMessage());
            return null;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(setting));
        }
        catch (IOException ioe) {
            System.err.println("Unable to open "+setting.getPath()+" for reading.");
            System.err.println(ioe.getMessage());
            return null;
        }

        BufferedWriter writer = null;
        try {
            // If the writer can't be opened, the already opened reader is closed here, since the
            // finally block below only covers the copy.
            writer = new BufferedWriter(new FileWriter(newSetting));
        }
        catch (IOException ioe) {
            System.err.println("Unable to open "+newSetting.getPath()+" for writing.");
            System.err.println(ioe.getMessage());
            try {
                reader.close();
            }
            catch (IOException e) {
                System.err.println("Got an exception closing IO streams.");
                System.err.println(ioe);
            }
            return null;
        }

        // Copy the input setting file to a temporary file replacing '%s' with
        // the name of the temporary APF file
        try {
            // Add the translation options (with the exception of the APF filename)
            if (options != null) {
                // Translator options go ahead of the copied settings lines; null means no import
                // table was given.
                writer.write(options);
                writer.newLine();
            }
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every %s in any line becomes the temporary APF path, so the settings file
                // decides where in its text the output name goes.
                writer.write(line.replace("%s", apfFile.getPath()));
                writer.newLine();
            }
        }
        catch (IOException ioe) {
            System.err.println("Unable to create temporary settings file.");
            System.err.println(ioe);
            return null;
        }
        finally {
            // The writer is closed first so the temporary settings are flushed to disk before the
            // command reads them.
            try {
                writer.close();
                reader.close();
            }
            catch (IOException e) {
                System.err.println("Got an exception closing IO streams.");
                System.err.println(e);
            }
        }
            
        // Run the tessellation command
        System.out.println("Tessellating "+file.getName()+" with "+setting.getName()+".");
        // The call gets the input path, null as its second argument and the rewritten settings
        // path; the temporary settings file is deleted once it returns.
        Response response = Autodesk.tessellate(file.getPath(), null, newSetting.getPath());

        // Remove temporary settings file
        newSetting.delete();

        // A null response means no command result was obtained, and nothing is returned for this
        // file.
        if (response == null) {
            System.err.println("Unable to find the tessellator.");
            return null;
        }

        // A nonzero exit status counts as failure: the command output is printed and any partial
        // temporary APF is deleted, so only finished results get renamed.
        if (response.getJobExitValue() != 0) {
            System.err.println("\n\nTessellation of "+file.getPath()+" failed.");
            System.err.println("Tessellation quit with status = "+response.getJobExitValue());
            System.err.println("Tessellation stdout:\n"+response.getJobStdout());
            System.err.println("\nTessellation stderr:\n"+response.getJobStdout());

            if (apfFile.exists()) {
                apfFile.delete();
            }
                
            return null;
        }

        // Make sure we can still overwrite the file if it already exists
        if (newFile.exists() && !newFile.canWrite()) {
            // The run may take long, so writability of an existing output is checked again before
            // replacing it.
            System.err.println("Cannot overwrite "+newFile.getPath());
            // Remove the temporary APF file
            apfFile.delete();

            return null;
        }

        // Rename the APF file to what it would have been named if it was
        // created directly. An older file of that name goes first, since renameTo does not
        // replace an existing file on every platform.
        newFile.delete();
        apfFile.renameTo(newFile);

        // Returns the final APF path; the worker treats null as failure and leaves that file out
        // of the output.
        return newFile;
    }

    /**
     * data rows are {regex, setting name}. Each regex is compiled once and each setting name
     * resolved once through getSettingFile before any file is processed; a row whose regex fails
     * to compile or whose setting can't be found stays null and is skipped when matching.
     */
    private IOObject tessellatePatterns(String[][] data, FilesObject input, String options, WorkflowDelegate del) {
        if (del.stopRequested()) {
            return null;
        }

        Pattern[] patterns = new Pattern[data.length];
        File[]    settings = new File[data.length];

        for (int i=0; i < data.length; ++i) {
            patterns[i] = null;
            settings[i] = null;

            try {

                Pattern pattern = Pattern.compile(data[i][0]); 
                if (pattern != null) {
                    patterns[i] = pattern;
                }
                
            } catch (PatternSyntaxException pse) {
                System.err.println( this.getClass().getName() + ".tessellatePatterns() unable to compile \"" + data[i][0] + "\".");
            }
            settings[i] = getSettingFile(data[i][1]);
            if (settings[i] == null) {
                System.err.println("Cannot find "+data[i][1]);
            }
        }

        // A key is taken from a Lock built with 10 slots before each worker thread starts, and the
        // worker returns it in finally, so an exception in process still releases it.
        int numLocks = 10;
        Lock lock = new Lock(numLocks);
        // Shared by all worker threads, so additions are synchronized on the list itself.
        final ArrayList<File> results = new ArrayList<File>();

        File[] inputFiles = input.getFiles();
        // A stop request halts starting new files; threads already started run to the end.
        for (File file : inputFiles) {
            if (del.stopRequested()) {
                break;
            }

            File setting = null;
            // Rows are tried in table order and the first whose regex matches the whole path
            // (matches, not find) and has a setting wins, so earlier rows take precedence over the
            // default row at the end.
            for (int i=0; i < patterns.length; ++i) {
                if (patterns[i] != null) {
                    Matcher matcher = patterns[i].matcher(file.getPath());
                    if (matcher.matches()) {
                        if (settings[i] != null) {
                            setting = settings[i];
                            break;
                        }
                    }
                }
            }

            // A file no row matches is reported and left out of the output.
            if (setting == null) {
                System.err.println("Failed to find a settings file for "+file.getPath());
            }
            else {
                Lock.Key key = lock.lock();
                // The local class captures file, setting and key per iteration; options comes from
                // the enclosing method's parameter.
                class Processor implements Runnable {

                    private final File file;
                    private final File setting;
                    private final Lock.Key key;

                    public Processor(File file, File setting, Lock.Key key) {
                        this.file = file;
                        this.setting = setting;
                        this.key = key;
                    }

                    public void run() {
                        try {
                            File result = process(file, setting, options);
                            if (result != null) {
                                synchronized (results) {
                                    results.add(result);
                                }
                            }
                        }
                        finally {
                            this.key.unlock();
                        }
                    }
                }

                Thread thread = new Thread(new Processor(file,setting,key));
                thread.start();
            }
        }

        // Wait for the jobs to finish
        while (numLocks > 0) {
            // Calls getKey once per slot, ten calls in all, before the result list is read.
            lock.getKey();
            --numLocks;
        }

        // The output keeps the input's base directory and lists only the APF files produced, in
        // the order the workers finished rather than input order.
        FilesObject output = new FilesObject(input.getBaseDirectory(),
                               results.toArray(new File[results.size()]));
				
        return output;	
    }

    /**
     * On Windows this is the regex [^\\]*, any run of characters but a backslash; elsewhere any
     * run but a slash. A glob * therefore never crosses a directory boundary.
     */
    private static final String ANYTHING = Globals.isWindows() ? "[^\\\\]*" : "[^/]*";
    /**
     * Returned by getSectionID; sectionNames below holds the same text as its display name.
     */
    private static final String sectionID = "Showcase";

    // Convert file string patterns to regular expressions
    // XXX The expression we're going to match against is the full path name
    // of the file.  This means that if the expression is relative, then we'll 
    // need to prepend '.*' so we can catch an identifier in the path name.
    // This does not apply to an abosolute path name.

    private String convert(String filepattern) {
        // The order of replacements matters. A backslash is escaped first, so a Windows path
        // separator matches itself. '*' is expanded next, and its class contains no '.' or '?'.
        // '.' is escaped next. '?' is turned into '.' last so its dot is not escaped. On Windows
        // "*.igs" becomes [^\\]*\.igs, and after the relative prefix .*[^\\]*\.igs. No other
        // character is translated, so the rest of the pattern is read as regular expression syntax.
        String pattern = filepattern.replace("\\", "\\\\")
                                    .replace("*", ANYTHING)
                                    .replace(".", "\\.")
                                    .replace("?",".");
        // Absolute patterns are matched from the start of the full path; relative ones get a .*
        // prefix so they can match the tail of any path.
        File file = new File(filepattern);

        if (!file.isAbsolute()) {
            pattern = ".*"+pattern;
        }

        return pattern;
    }

    /**
      Process the given input object and return the tessellated outputs.
     */

    private IOObject tessellateFiles(String[][] data, FilesObject input, String options, WorkflowDelegate del) {
        // Rewrites the caller's array in place, so after this call the rows of the table var hold
        // regular expressions instead of globs. Null rows and null patterns are left as they are.
        for (int i=0; i < data.length; ++i) {
            if (data[i] != null && data[i][0] != null) {
                data[i][0] = convert(data[i][0]);
            }
        }

        return tessellatePatterns(data, input, options, del);
    }
    
    /**************************************************************/

    private String getTranslatorOptions(Map<String,Object> vars) {
        // The import table is read as rows of strings: column 0 is the enabled flag as text and
        // column 1 the type name.
        String[][] table = (String[][])vars.get("importTable");

        if (table == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        for (int i=0; i < table.length; ++i) {
            // Only a row whose flag is exactly "false" is skipped; any other text counts as
            // enabled.
            if ("false".equals(table[i][0])) {
                continue;
            }

            String str;
            // Type names are lowercased with an English locale so the lookup key does not change
            // with the user's locale. Entries yielding null or empty options add nothing, and with
            // no enabled rows the result is an empty string, not null.
            if ((str = InputOptionsDialog.getOptions(
                            table[i][1].toLowerCase(Locale.ENGLISH),
                            vars)) != null && str.length() != 0) {
                buf.append(str).append('\n');
            }
        }

        return buf.toString();
    }

    /**************************************************************/

    protected IOObject runImpl(Map<String,Object> vars, IOObject input, WorkflowDelegate del) {
        // Anything but a FilesObject with a file array produces no output.
        if (!(input instanceof FilesObject)) {
            return null;
        }

        FilesObject files = (FilesObject)input;

        if (files.getFiles() == null) {
            return null;
        }

        // Check the job options
        String choice = (String)vars.get("choice");
        // The table var is cast and used directly, so it must be present; an empty table ends the
        // run with no output before any options are gathered.
        String[][] table = (String[][])vars.get("table");

        if (table.length == 0) {
            return null;
        }
        
        // Get the import options
        String options = getTranslatorOptions(vars);

        // Files mode treats the first column as globs and converts them; Patterns mode hands them
        // to Pattern.compile unchanged.
        if (FILES.equals(choice)) {
            return tessellateFiles(table, files, options, del);
        }
        else {
            return tessellatePatterns(table, files, options, del);
        }
    }

    /**************************************************************/

    /**
      Return the name of the action.
     */

    public String getName() {
        return "Tessellate Files";
    }

    /**************************************************************/

    private final String[] sectionNames = new String[] {
        "Showcase",
    };

    /**
      Returns an identifier for the section that this action belongs to.
     */

    public String getSectionID() {
        return sectionID;
    }

    /**
      Returns the names of the section that this action belongs to.
     */

    public String[] getSectionNames() {
        return sectionNames;
    }

    /**************************************************************/
    /**
      Return the panel to get user input.
     */

    public JPanel getPanel() {
        // Both subpanels register components on this root panel by name, and those names are the
        // vars keys runImpl and getTranslatorOptions read.
        Panel panel = new Panel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        panel.add(getImportPanel(panel));

        panel.add(getTessellationPanel(panel));

        return panel;
    }

    private JPanel getImportPanel(final Panel rootPanel) {
        final JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Import Options"));

        // Create the table model with the list of current import inputs
        String[] inputs;
        // On Mac OS X a fixed list of type names is used; elsewhere the list comes from the
        // translation inputs call, and a null list leaves the model with null data.
        if (Globals.isMacOSX()) {
            System.out.println("PJT: Hardcoded input types.");
            inputs = new String[] {
                "CatiaV5",
                "CSB",
                "IGES",
                "IV",
                "JT",
                "STEP",
                "STL",
                "Solidworks",
                "UG",
            };
        }
        else {
            inputs = Autodesk.getTranslationInputs();
        }
        Object[][] data = null; 
        if (inputs != null) {
            data = new Object[inputs.length][3];
            int i = 0;
            for (String type : inputs) {
                // Each row starts disabled, shows the localized description while keeping the raw
                // type as its value, and holds the text Edit for the options column.
                data[i][0] = Boolean.FALSE;
                data[i][1] = new ChoiceItem(getFileTypeDescription(type), type);
                data[i][2] = "Edit";
                ++i;
            }
        }

        ImportTableModel model = new ImportTableModel(data);
        JTable table = new JTable(model);

        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        table.setRowHeight(table.getRowHeight()+5);
        // Column auto-creation is off so the headers, widths, renderers and editors set below are
        // kept if the model fires a structure change.
        table.setAutoCreateColumnsFromModel(false);
        table.setColumnSelectionAllowed(false);
        table.setDragEnabled(false);
        rootPanel.addNamedComponent("importTable", null, table);

        TableColumn firstColumn = table.getColumnModel().getColumn(0);
        TableColumn secondColumn = table.getColumnModel().getColumn(1);
        TableColumn thirdColumn = table.getColumnModel().getColumn(2);
      
        // Create a cell renderer for the type names
        TableCellRenderer renderer = new InputTableCellRenderer();

        // Set up the first column
        firstColumn.setPreferredWidth(60);
        firstColumn.setHeaderValue("Enabled");

        // Set up the second column
        secondColumn.setPreferredWidth(340);
        secondColumn.setHeaderValue("File Type");
        secondColumn.setCellRenderer(renderer);

        // Set up the third column
        thirdColumn.setPreferredWidth(200);
        // Only the options column gets a custom editor, which opens the options dialog owned by
        // the root panel.
        thirdColumn.setCellEditor(new InputOptionsEditor(new InputOptionsDialog(rootPanel)));
        thirdColumn.setHeaderValue("Options");
        thirdColumn.setCellRenderer(renderer);

        // Add the table to the panel
        JScrollPane sp = new JScrollPane(table);

        // Viewport width is the sum of the preferred widths, 60 + 340 + 200 = 600, with a height
        // of 100.
        Dimension dim = new Dimension(table.getColumnModel().getTotalColumnWidth(), 100);
        table.setPreferredScrollableViewportSize(dim);
        table.setGridColor(Color.LIGHT_GRAY);
        table.setShowGrid(true);

        panel.add(sp);

        return panel;
    }

    /**
      The panel that lets the user select/edit tessellation jobs
     */

    private JPanel getTessellationPanel(final Panel rootPanel) {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Tessellation Settings"));

        // Index 0 (Files) is selected at first, matching the FILES default registered for the
        // choice component below.
        ButtonPanel buttons = new ButtonPanel(new ChoiceItem[] {
            new ChoiceItem(FILES,FILES),
            new ChoiceItem("Patterns","Patterns"),
        }, 0);

        final RadioButton fileButton = buttons.getButton(0);
        final RadioButton patternButton = buttons.getButton(1);

        JPanel choicePanel = new JPanel();
        choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.LINE_AXIS));
        choicePanel.add(new JLabel("Use "));
        choicePanel.add(buttons);

        panel.add(choicePanel);

        rootPanel.addNamedComponent("choice", FILES, buttons);

        panel.add(Box.createRigidArea(new Dimension(0,10)));

        /********************************************************/

        final JComboBox comboBox = new JComboBox<>();
        // Items are the settings files found plus a final edit entry; the listener below reacts
        // when that entry is picked.
        buildComboBox(comboBox);

        // Respond to selections in the combo box
        comboBox.addItemListener(new ItemListener() {
            // Holds the item deselected just before; Swing fires DESELECTED for the old item ahead
            // of SELECTED for the new one, so when edit is selected this is the setting to open.
            private ChoiceItem lastItem = null;

            public void itemStateChanged( ItemEvent e) {
                ChoiceItem item = (ChoiceItem)e.getItem();

                switch (e.getStateChange()) {
                    case ItemEvent.SELECTED:
                        if  (item.getValue().equals("edit")) {
                            try {
                                // The dialog opens on the previously selected setting's path, and
                                // its save listener rebuilds the combo box so new or renamed files
                                // appear. The combo box is switched back to that item before the
                                // dialog shows, so edit does not stay selected in the cell.
                                InputDialog dialog = new InputDialog(lastItem.getValue());

                                dialog.addInputDialogListener(new InputDialog.InputDialogListener() {
                                        public void fileSaved(File file) {
                                            buildComboBox(comboBox);
                                        }
                                    });

                                // Rebuild the combo box when settings are saved and
                                // reselect the previously selected item.

                                comboBox.setSelectedItem(lastItem);

                                // Show the dialog
                                dialog.toFront();
                                dialog.setVisible(true);
                            }
                            catch (IOException ex) {
                                System.err.println("IOException.");
                            }
                        }
                        // Cleared after every selection, so only a DESELECTED event in the next
                        // change sets it again.
                        lastItem = null;
                        break;

                    case ItemEvent.DESELECTED:
                        lastItem = item;
                        break;
                }
            }
        });

        /********************************************************/

        final TessellateTableModel model = new TessellateTableModel(new Object[] {
            "*", 
            comboBox.getItemCount() == 0 ? "" : comboBox.getItemAt(0) 
        });

        // The model starts with one row, the default row: pattern * and the first combo item. Rows
        // are added above it and it stays last.
        final JTable table = new UndoableTable(model);

        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        table.setRowHeight(table.getRowHeight()+5);
        table.setAutoCreateColumnsFromModel(false);
        table.setColumnSelectionAllowed(false);
        table.setDragEnabled(false);

        TableColumn firstColumn = table.getColumnModel().getColumn(0);
        // Identifiers First and Second let the listeners find the columns with getColumn whatever
        // their position.
        firstColumn.setIdentifier("First");

        // The first column's editor, header and renderer follow the radio choice; the item
        // listener below swaps them when the choice changes.
        if (fileButton.isSelected()) {
            firstColumn.setCellEditor(new FileCellEditor());
            firstColumn.setHeaderValue("Filename");
        }
        else {
            firstColumn.setCellEditor(new DefaultCellEditor(new JTextField("")));
            firstColumn.setHeaderValue("Pattern");
        }
        firstColumn.setPreferredWidth(400);

        TableColumn tessellationColumn = table.getColumnModel().getColumn(1);
        tessellationColumn.setPreferredWidth(200);
        // Every setting cell is edited with this one combo box, so rebuilding it after a save
        // changes the choices in all cells.
        tessellationColumn.setCellEditor(new DefaultCellEditor(comboBox));
        tessellationColumn.setIdentifier("Second");
        tessellationColumn.setHeaderValue("Setting");

        // Add the table to the panel
        JScrollPane sp = new JScrollPane(table);

        Dimension dim = new Dimension(
                        firstColumn.getPreferredWidth() +
                        tessellationColumn.getPreferredWidth(), 100);
        table.setPreferredScrollableViewportSize(dim);
        table.setGridColor(Color.LIGHT_GRAY);
        table.setShowGrid(true);

        panel.add(sp);

        rootPanel.addNamedComponent("table", null, table);

        /********************************************************/

        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Switch the first column between file names and patterns
                // when a radio button changes
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // index is the default last row; its pattern is reset to * for globs or .* for
                    // regexes so it keeps matching every file in either mode.
                    int index = model.getRowCount()-1;
                    TableColumn firstColumn = table.getColumn("First");
                    
                    // Any cell edit in progress is committed before the editor is replaced.
                    table.editingStopped(null);

                    AbstractButton button = (AbstractButton)e.getItem();
                    if (button.equals(fileButton)) {
                        firstColumn.setHeaderValue("Filename");
                        firstColumn.setCellEditor(new FileCellEditor());
                        // A null renderer returns the column to the table's default renderer;
                        // pattern mode uses PatternCellRenderer instead.
                        firstColumn.setCellRenderer(null);
                        model.setValueAt("*", index, 0);
                    }
                    else {
                        JTextField tf = new JTextField("");
                        firstColumn.setHeaderValue("Pattern");
                        firstColumn.setCellEditor(new DefaultCellEditor(tf));
                        firstColumn.setCellRenderer(new PatternCellRenderer());
                        model.setValueAt(".*", index, 0);
                    }

                    table.moveColumn(0, 0);
                }
            }
        };

        fileButton.addItemListener(itemListener);
        patternButton.addItemListener(itemListener);

        /********************************************************/

        JButton addButton = new JButton("+");
        addButton.addActionListener(new ActionListener() {
            private Undo undo = null;

            public void actionPerformed(ActionEvent e) {
                // New rows always go in at index 0 with an empty name and the default row's
                // setting; editing starts on the new name cell at once.
                addRow(table, model, 0);

                table.changeSelection(0, 0, false, false);
                table.editCellAt(0,0);
                Component editor = table.getEditorComponent();
                if (editor != null) {
                    editor.requestFocus();
                }

                // The Undo is looked up once from the button and cached; when none is found the
                // change is made without an undo record.
                if (undo != null || (undo = Undo.findUndo(addButton)) != null) {
                    undo.push(new UndoableAddRowChange(table, model));
                }
            }
        });

        /********************************************************/

        JButton removeButton = new JButton("-");
        removeButton.addActionListener(new ActionListener() {
            private Undo undo = null;

            public void actionPerformed(ActionEvent e) {
                int[] rows;
                
                // Nothing selected means nothing to remove.
                if ((rows = table.getSelectedRows()) == null ||
                    rows.length == 0) {
                    return;
                }

                if (undo != null || (undo = Undo.findUndo(addButton)) != null) {
                    // The undo record is pushed before the rows are removed because its
                    // constructor reads their contents.
                    undo.push(new UndoableRemoveRowsChange(table, model, rows));
                }

                removeRows(table, model, rows);
            }
        });

        /********************************************************/

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));

        /********************************************************/

        // Move the selected rows up one slot
        char[] up = new char[] {'\u25b2'};

        JButton upButton = new JButton(new String(up));
        upButton.addActionListener(new ActionListener() {
            private Undo undo = null;

            public void actionPerformed(ActionEvent e) {
                // lastRow is the default row. The move is refused when the selection starts at row
                // 0 or reaches the default row.
                int lastRow = model.getRowCount()-1;
                int[] rows;

                if ((rows = table.getSelectedRows()) == null ||
                    rows.length == 0 || rows[0] == 0 ||
                    rows[rows.length-1] >= lastRow) {
                    return;
                }

                int start = rows[0];

                table.editingStopped(null);

                // moveRow shifts the block up one; for rows {2,3} it calls moveRow(2,3,1) and the
                // block then sits at rows 1 and 2, which the two changeSelection calls reselect.
                model.moveRow(start, start+rows.length-1, start-1);           

                table.changeSelection(start-1, 0, false, false);
                if (rows.length > 1) {
                    table.changeSelection(start+rows.length-2, 0, false, true);
                }

                if (undo != null || (undo = Undo.findUndo(upButton)) != null) {
                    // The record stores the original row indices and the new start index.
                    undo.push(new UndoableMoveRowsChange(table, model, rows, start-1));
                }
            }
        });

        /********************************************************/

        // Move the selected rows down one slot
        char[] down = new char[] {'\u25bc'};

        JButton downButton = new JButton(new String(down));
        downButton.addActionListener(new ActionListener() {
            private Undo undo = null;

            public void actionPerformed(ActionEvent e) {
                // Refused when the row after the block would be the default row: with 5 rows
                // (lastRow 4), rows {1,2} give 1+2=3 < 4 and move, while rows {2,3} give 4 and
                // stay.
                int lastRow = model.getRowCount()-1;
                int[] rows;

                if ((rows = table.getSelectedRows()) == null ||
                    rows.length == 0 ||
                    (rows[0]+rows.length) >= lastRow) {
                    return;
                }

                int start = rows[0];

                table.editingStopped(null);

                // For rows {1,2}, moveRow(1,2,2) puts the block at rows 2 and 3, which the
                // selection calls below cover.
                model.moveRow(start, start+rows.length-1, start+1);           

                table.changeSelection(start+1, 0, false, false);
                if (rows.length > 1) {
                    table.changeSelection(start+rows.length, 0, false, true);
                }

                if (undo != null || (undo = Undo.findUndo(downButton)) != null) {
                    undo.push(new UndoableMoveRowsChange(table, model, rows, start+1));
                }
            }
        });

        /********************************************************/

        buttonPanel.add(upButton);
        buttonPanel.add(downButton);

        panel.add(Box.createRigidArea(new Dimension(0,20)));
        panel.add(buttonPanel);

        return panel;
    }

    /**************************************************************/
    // Gets the list of tessellations settings

    private void buildComboBox(JComboBox comboBox) {
        File[] files = getTessellationFiles();

        comboBox.removeAllItems();
        if (files != null) {
            for (File file : files) {
                String filename = file.getName();
                // The label drops the last two characters, the .j extension getTessellationFiles
                // filters on, so Fine.j shows as Fine; the value is the full path.
                comboBox.addItem(new ChoiceItem(filename.substring(0, filename.length()-2), file.getPath()));
            }
        }
        // The edit entry is always appended last, with the value edit that the combo box listener
        // checks; its label comes from the text table.
        comboBox.addItem(new ChoiceItem(Text.get("edit", "EdIt"), "edit"));
    }

    /**************************************************************/
    /**************************************************************/

    private static File[] getShowcaseTessellationDirectories() {
        // Directories are collected in the order user, shared, then the install support folder,
        // each only if readable. getSettingFile searches them in that order, so a user settings
        // file shadows one of the same name elsewhere.
        ArrayList<File> list = new ArrayList<File>();
        File settingsLocation;
        File location;
        File supportLocation;
        File supportSettingsLocation;

        // User location: TessellationSettings
        location = Globals.getShowcaseLocation(null, Globals.Showcase.USER);
        if (location != null) {
            settingsLocation = new File(location, "TessellationSettings");
            if (settingsLocation.canRead()) {
                list.add(settingsLocation);
            }
        }

        // Shared location: TessellationSettings
        location = Globals.getShowcaseLocation(null, Globals.Showcase.SHARED);
        if (location != null) {
            settingsLocation = new File(location, "TessellationSettings");
            if (settingsLocation.canRead()) {
                list.add(settingsLocation);
            }
        }

        // <Install directory>
        location = Globals.getShowcaseLocation(null, Globals.Showcase.GLOBAL);
        if (location != null) {
            // <Install directory>/support
            supportLocation = new File(location, "support");
    
            if (supportLocation.canRead()) {
                // <Install directory>/support/TessellationSettings
                supportSettingsLocation = new File(supportLocation, "TessellationSettings");
    
                if (supportSettingsLocation.canRead()) {
                    list.add(supportSettingsLocation);
                }
            }
        }

        // null, not an empty array, when no directory is readable; both callers check for it.
        if (list.isEmpty()) {
            return null;
        }

        return list.toArray(new File[list.size()]);
    }

    /**************************************************************/

    private static File[] getTessellationFiles() {
        File[] settingsLocations;

        if ((settingsLocations = getShowcaseTessellationDirectories()) == null ||
            settingsLocations.length == 0) {
            return null;
        }

        int i = 0;
        final ArrayList<File> list = new ArrayList<File>();
        for (File file : settingsLocations) {    
            // The filter collects matches into list as a side effect and the array listFiles
            // returns is ignored. Names ending in .j in any case are accepted.
            settingsLocations[i].listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.toLowerCase(Globals.getLocale()).endsWith(".j")) {
                        list.add(new File(dir, name));
                        return true;
                    }
                    return false;
                }
            });

            ++i;
        }

        // Returns an empty array when directories exist but hold no .j files, and null only when
        // no directory was found.
        return list.toArray(new File[list.size()]);
    }

    /**************************************************************/

    private static File getSettingFile(String name) {
        File settingFile, settingsLocations[];

        if (name == null) {
            return null;
        }

        // A name that exists as given, such as a full path taken from the combo box, is used
        // directly; otherwise only its base name is looked up in the settings directories and the
        // first readable file wins.
        settingFile = new File(name);
        if (settingFile.exists()) {
            return settingFile;
        }

        String baseName = settingFile.getName();

        if ((settingsLocations = getShowcaseTessellationDirectories()) == null ||
            settingsLocations.length == 0) {
            return null;
        }

        for (File file : settingsLocations) {    
            settingFile = new File(file, baseName);

            if (settingFile.isFile() && settingFile.canRead()) {
                return settingFile;
            }
        }

        return null;
    }

    /**************************************************************/

    private static void addRow(JTable table, DefaultTableModel model, int location) {
        // location may equal the row count, which appends; anything outside 0..rowCount is
        // ignored.
        if (location < 0 || location > table.getRowCount()) {
            return;
        }

        table.editingStopped(null);

        // Deselect the currently selected row before adding a row.
        table.clearSelection();

        // The new row copies the setting of the last row, the default row, read before the insert
        // shifts the indices.
        int index = table.getRowCount()-1; // index of last row
        model.insertRow(location, new Object[]{"", model.getValueAt(index, 1)});
    }

    private static void removeRows(JTable table, DefaultTableModel model, int[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }

        table.editingStopped(null);

        // Rows are removed from the highest index down so earlier indices stay valid; a row at or
        // past the default row's index is never removed.
        for (int i = rows.length-1; i >= 0; --i) {
            int row = rows[i];
            if (row < (table.getRowCount()-1)) {
                model.removeRow(row);
            }
        }

        // Afterwards the selection moves to the first removed index, or to the default row if that
        // index is now at or past it.
        if (rows[0] >= (table.getRowCount()-1)) {
            table.changeSelection(table.getRowCount()-1, 0, false, false);
        }
        else {
            table.changeSelection(rows[0], 0, false, false);
        }
    }

    private static String getFileTypeDescription(String type) {
        // For IGES the key is iges_desc; the key itself is the fallback text when no entry exists.
        String label = type.toLowerCase(Locale.ENGLISH)+"_desc";
        return Text.get(label,label);
    }
}
