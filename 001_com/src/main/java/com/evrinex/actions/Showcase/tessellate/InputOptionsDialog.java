/*
 * Shows a modal dialog of import options for one CAD or mesh file format at a time, and separately
 * turns collected option values into a one-line option command for that format. The constructor
 * builds one options panel per format key. Each panel registers its controls with rootPanel under
 * a name and a default string. setVisible(state, type) swaps the panel for that key into the
 * content pane. The static getOptions path looks up a formatter by the same key and reads a vars
 * map whose keys must match the registered names. The dialog's screen position is saved in user
 * Preferences and restored on construction.
 */
package com.evrinex.actions.Showcase.tessellate;

import com.evrinex.ui.ButtonPanel;
import com.evrinex.ui.ChoiceItem;
import com.evrinex.ui.Panel;
import com.evrinex.util.Text;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Each instance owns one set of option controls, created once in the constructor and reused every
 * time the dialog is shown, so a user's choices persist between showings of the same instance.
 */
public class InputOptionsDialog extends JDialog {

	/**
	 * Receives every option control through addNamedComponent(name, defaultString, component); the
	 * names given here are the keys the static option builders later read from vars.
	 */
	private final Panel rootPanel;
	/**
	 * Maps a lowercase format key to its prebuilt options panel; it is filled only in the
	 * constructor, with the same nine keys as processMap.
	 */
	private final Map<String, JPanel> panelMap = new HashMap<String, JPanel>();

	/**
	 * Formats the option line for one format from the name-to-value map; it lets getOptions
	 * dispatch by key without a switch.
	 */
	private interface Process {
		String get(Map<String, Object> vars);
	}

	// Builds the import option string for each supported file type
	private static final Map<String, Process> processMap = new HashMap<String, Process>();
	static {
		// The keys here must stay identical to those put into panelMap in the constructor, or a
		// format would get a panel but no option line, or the reverse.
		processMap.put("iges", new Process() {
			public String get(Map<String, Object> vars) {
				return getIGESOptions(vars);
			}
		});
		processMap.put("catiav5", new Process() {
			public String get(Map<String, Object> vars) {
				return getCatiaV5Options(vars);
			}
		});
		processMap.put("csb", new Process() {
			public String get(Map<String, Object> vars) {
				return getCosmoOptions(vars);
			}
		});
		processMap.put("iv", new Process() {
			public String get(Map<String, Object> vars) {
				return getInventorOptions(vars);
			}
		});
		processMap.put("jt", new Process() {
			public String get(Map<String, Object> vars) {
				return getJTOptions(vars);
			}
		});
		processMap.put("stl", new Process() {
			public String get(Map<String, Object> vars) {
				return getSTLOptions(vars);
			}
		});
		processMap.put("solidworks", new Process() {
			public String get(Map<String, Object> vars) {
				return getSolidworksOptions(vars);
			}
		});
		processMap.put("spf", new Process() {
			public String get(Map<String, Object> vars) {
				return getSPFOptions(vars);
			}
		});
		processMap.put("ug", new Process() {
			public String get(Map<String, Object> vars) {
				return getUGOptions(vars);
			}
		});
	}

	/**
	 * Setting modal before any showing makes setVisible(true) block the caller until OK hides the
	 * dialog. Each panel builder registers its controls with rootPanel as a side effect, so
	 * constructing a second dialog registers the same names again.
	 */
	public InputOptionsDialog(Panel rootPanel) {
		super();
		this.rootPanel = rootPanel;
		this.setModal(true);
		this.setTitle("Edit Import Options");
		panelMap.put("iges", getIGESPanel());
		panelMap.put("catiav5", getCatiaV5Panel());
		panelMap.put("csb", getCosmoPanel());
		panelMap.put("iv", getInventorPanel());
    	panelMap.put("jt", getJTPanel());
		panelMap.put("stl", getSTLPanel());
		panelMap.put("solidworks", getSolidworksPanel());
		panelMap.put("spf", getSPFPanel());
		panelMap.put("ug", getUGPanel());
		// Reads the last saved position under the keys "InputOptionsDialog.x" and
		// "InputOptionsDialog.y"; if none were saved, the dialog opens at (0, 0).
		final Preferences prefs = Preferences.userNodeForPackage(InputOptionsDialog.class);
		if (prefs != null) {
			int x = prefs.getInt(NAME + ".x", 0);
			int y = prefs.getInt(NAME + ".y", 0);
			this.setLocation(new Point(x, y));
		}
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {
			}
			public void componentShown(ComponentEvent e) {
			}
			public void componentResized(ComponentEvent e) {
			}
			// Writes the position on every move, so the next dialog constructed opens where this
			// one was last placed; resize, show and hide are ignored.
			public void componentMoved(ComponentEvent e) {
				if (prefs != null) {
					Point loc = getLocation();
					prefs.putInt(NAME + ".x", loc.x);
					prefs.putInt(NAME + ".y", loc.y);
				}
			}
		});
	}

	/**
	 * Rebuilds the content pane on every call: removeAll drops the previously shown panel, and the
	 * cached panel for the new type is added with its controls in their current state. pack() runs
	 * before showing, so the size fits whichever panel was chosen.
	 */
	public void setVisible(boolean state, String type) {
		Container contentPane = this.getContentPane();
		contentPane.removeAll();
		String key = type.toLowerCase(Locale.ENGLISH);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		JPanel panel = panelMap.get(key);
		// An unknown type such as "obj" gets a fresh placeholder panel that uses the type exactly
		// as the caller wrote it, not the lowercased key.
		if (panel == null) {
			panel = getNoOptionsPanel(type);
		}
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		mainPanel.add(panel);
		// Puts a fixed 10-pixel vertical gap between the options panel and the OK button.
		mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));

		JPanel buttonPanel = new JPanel();
		JButton okButton = new JButton(Text.get("ok", "OkAy"));
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		okButton.setSelected(true);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK only hides the dialog; it neither reads nor resets the controls, and there is
				// no cancel path that undoes changes.
				InputOptionsDialog.this.setVisible(false);
			}
		});
		buttonPanel.add(okButton);
		mainPanel.add(buttonPanel);
		contentPane.add(mainPanel);
		pack();

		// Because the dialog is modal, a call with state true returns only after the dialog is
		// hidden again.
		this.setVisible(state);
	}

	/**
	 * Static, so option lines can be built without a dialog instance. Unlike setVisible, this does
	 * not lowercase type, so callers must pass the exact lowercase key; an unmatched type returns
	 * null.
	 */
	public static String getOptions(String type, Map<String, Object> vars) {
		Process process = processMap.get(type);
		if (process == null)
			return null;
		return process.get(vars);
	}

	/**
	 * The text area is made non-editable, non-draggable, unhighlighted and given the panel's
	 * background, so it reads like a plain label but still wraps long text.
	 */
	private JPanel getNoOptionsPanel(String type) {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(type + " Options"));
		JTextArea text = new JTextArea("There are no options for " + type + " import.");
		text.setEditable(false);
		text.setDragEnabled(false);
		text.setHighlighter(null);
		text.setBackground(panel.getBackground());
		panel.add(text);
		return panel;
	}

	/**
	 * Prefix for the Preferences keys that store the dialog position.
	 */
	private static final String NAME = "InputOptionsDialog";
	/**
	 * Default strings passed to addNamedComponent for check boxes; each default matches that box's
	 * initial selected state.
	 */
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	private JPanel getIGESPanel() {
		// The choice values "0", "1" and "2" are what appear after useTrimmingCurves in the IGES
		// option line.
		ChoiceItem[] choices = {
				  new ChoiceItem("Use 3D model space curves", "0")
				, new ChoiceItem("Use 2D parameter space curves", "1")
				, new ChoiceItem("Use the preference flag in the IGES file", "2")
		};
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("IGES Options"));
		ButtonPanel buttonPanel = new ButtonPanel(choices, 0);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.PAGE_AXIS));
		panel.add(buttonPanel);
		// The registered default "0" is the value of the first choice.
		rootPanel.addNamedComponent("igesChoices", "0", buttonPanel);
		return panel;
	}

	/**
	 * This is the only builder that tolerates a missing value: it returns null instead of failing.
	 * It also adds no trailing newline. Example: igesChoices = "2" gives "iges useTrimmingCurves
	 * 2".
	 */
	private static String getIGESOptions(Map<String, Object> vars) {
		Object value = vars.get("igesChoices");
		if (value == null)
			return null;
		return "iges useTrimmingCurves " + value.toString();
	}

	/**
	 * Four import check boxes start selected and three start cleared; the defaults registered with
	 * rootPanel mirror that split.
	 */
	private JPanel getCatiaV5Panel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Catia V5 Options"));
		JCheckBox wantSolids = new JCheckBox("Import solid bodies");
		wantSolids.setSelected(true);
		panel.add(wantSolids);
		rootPanel.addNamedComponent("catiav5WantSolids", TRUE, wantSolids);
		JCheckBox wantSheets = new JCheckBox("Import skins or open bodies");
		wantSheets.setSelected(true);
		panel.add(wantSheets);
		rootPanel.addNamedComponent("catiav5WantSheets", TRUE, wantSheets);
		JCheckBox wantCurves = new JCheckBox("Import curves");
		wantCurves.setSelected(true);
		panel.add(wantCurves);
		rootPanel.addNamedComponent("catiav5WantCurves", TRUE, wantCurves);
		JCheckBox wantPoints = new JCheckBox("Import points");
		wantPoints.setSelected(true);
		panel.add(wantPoints);
		rootPanel.addNamedComponent("catiav5WantPoints", TRUE, wantPoints);
		JCheckBox wantInvisible = new JCheckBox("Import invisible (noshow) geometry");
		wantInvisible.setSelected(false);
		panel.add(wantInvisible);
		rootPanel.addNamedComponent("catiav5WantInvisible", FALSE, wantInvisible);
		JCheckBox wantInfinite = new JCheckBox("Import infinite (unbounded) geometry");
		wantInfinite.setSelected(false);
		panel.add(wantInfinite);
		rootPanel.addNamedComponent("catiav5WantInfinite", FALSE, wantInfinite);
		JCheckBox wantUnstitch = new JCheckBox("Convert solids and open sheet bodies to surfaces");
		wantUnstitch.setSelected(false);
		panel.add(wantUnstitch);
		rootPanel.addNamedComponent("catiav5WantUnstitch", FALSE, wantUnstitch);
		
		JPanel tolPanel = new JPanel();
		tolPanel.setLayout(new BoxLayout(tolPanel, BoxLayout.LINE_AXIS));
		// Starts at 0.01, bounded to 0.001 through 10.0, with a step of 0.01; the registered
		// default "0.01" matches the starting value.
		JSpinner fitTolerance = new JSpinner(new SpinnerNumberModel(0.01, 0.001, 10.0, 0.01));
		tolPanel.add(new JLabel("Tolerance for fitting geometry to BSplines"));
		tolPanel.add(fitTolerance);
		panel.add(tolPanel);
		rootPanel.addNamedComponent("catiav5FitTolerance", "0.01", fitTolerance);
		
		return panel;
	}
	
	/**
	 * Every catiav5 key must be present in vars, or toString on the null value throws. With the
	 * defaults, the line is "catiaV5Input wantSolids true wantSheets true wantCurves true
	 * wantPoints true wantInvisible false wantInfinite false wantUnstitch false fitTolerance 0.01"
	 * followed by a newline.
	 */
	private static String getCatiaV5Options(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("catiaV5Input wantSolids ");
		buf.append(vars.get("catiav5WantSolids").toString());
		buf.append(" wantSheets ");
		buf.append(vars.get("catiav5WantSheets").toString());
		buf.append(" wantCurves ");
		buf.append(vars.get("catiav5WantCurves").toString());
		buf.append(" wantPoints ");
		buf.append(vars.get("catiav5WantPoints").toString());
		buf.append(" wantInvisible ");
		buf.append(vars.get("catiav5WantInvisible").toString());
		buf.append(" wantInfinite ");
		buf.append(vars.get("catiav5WantInfinite").toString());
		buf.append(" wantUnstitch ");
		buf.append(vars.get("catiav5WantUnstitch").toString());
		buf.append(" fitTolerance ");
		buf.append(vars.get("catiav5FitTolerance").toString());
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * The length unit is free text defaulting to "mm" and is passed through unvalidated into the
	 * option line.
	 */
	private JPanel getCosmoPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Cosmo Options"));
		JPanel tolPanel = new JPanel();
		tolPanel.setLayout(new BoxLayout(tolPanel, BoxLayout.LINE_AXIS));
		JTextField lengthUnit = new JTextField("mm", 6);
		tolPanel.add(new JLabel("The length unit"));
		tolPanel.add(Box.createRigidArea(new Dimension(10,0)));
		tolPanel.add(lengthUnit);
		panel.add(tolPanel);
		rootPanel.addNamedComponent("cosmoLengthUnit", "mm", lengthUnit);
		JCheckBox wantNurbs = new JCheckBox("Import NURBs geometry");
		wantNurbs.setSelected(true);
		panel.add(wantNurbs);
		rootPanel.addNamedComponent("cosmoWantNurbs", TRUE, wantNurbs);
		JCheckBox wantMeshes = new JCheckBox("Import meshes");
		wantMeshes.setSelected(true);
		panel.add(wantMeshes);
		rootPanel.addNamedComponent("cosmoWantMeshes", TRUE, wantMeshes);
		JCheckBox wantCleanupMeshes = new JCheckBox("Remove degenerate and duplicate triangles in meshes");
		wantCleanupMeshes.setSelected(false);
		panel.add(wantCleanupMeshes);
		rootPanel.addNamedComponent("cosmoWantCleanupMeshes", FALSE, wantCleanupMeshes);
		return panel;
	}

	/**
	 * The value stored under cosmoWantCleanupMeshes is emitted under the token wantCleanupMesh
	 * (singular), so renaming either side must keep that pairing.
	 */
	private static String getCosmoOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("csbInput lengthUnit ");
		buf.append(vars.get("cosmoLengthUnit").toString());
		buf.append(" wantNurbs ");
		buf.append(vars.get("cosmoWantNurbs").toString());
		buf.append(" wantMeshes ");
		buf.append(vars.get("cosmoWantMeshes").toString());
		buf.append(" wantCleanupMesh ");
		buf.append(vars.get("cosmoWantCleanupMeshes").toString());
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * Optimize starts cleared and hierarchy compaction starts selected; the length unit is free
	 * text defaulting to "mm".
	 */
	private JPanel getInventorPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Inventor Options"));
		JPanel tolPanel = new JPanel();
		tolPanel.setLayout(new BoxLayout(tolPanel, BoxLayout.LINE_AXIS));
		JTextField lengthUnit = new JTextField("mm", 6);
		tolPanel.add(new JLabel("The length unit"));
		tolPanel.add(Box.createRigidArea(new Dimension(10,0)));
		tolPanel.add(lengthUnit);
		panel.add(tolPanel);
		rootPanel.addNamedComponent("inventorLengthUnit", "mm", lengthUnit);
		JCheckBox optimize = new JCheckBox("Optimize the data");
		optimize.setSelected(false);
		panel.add(optimize);
		rootPanel.addNamedComponent("inventorOptimize", FALSE, optimize);
		JCheckBox compactHierarchy = new JCheckBox("Remove redundant groups in the hierarchy");
		compactHierarchy.setSelected(true);
		panel.add(compactHierarchy);
		rootPanel.addNamedComponent("inventorCompactHierarchy", TRUE, compactHierarchy);
		return panel;
	}

	/**
	 * Emits optimize before lengthUnit, an order that differs from the panel layout. With the
	 * defaults: "inventorInput optimize false lengthUnit mm compactHierarchy true" plus a newline.
	 */
	private static String getInventorOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("inventorInput optimize ");
		buf.append(vars.get("inventorOptimize").toString());
		buf.append(" lengthUnit ");
		buf.append(vars.get("inventorLengthUnit").toString());
		buf.append(" compactHierarchy ");
		buf.append(vars.get("inventorCompactHierarchy").toString());
		buf.append('\n');
		return buf.toString();
	}

	private JPanel getSTLPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("STL Options"));
		JPanel tolPanel = new JPanel();
		tolPanel.setLayout(new BoxLayout(tolPanel, BoxLayout.LINE_AXIS));
		// Starts at 0.00001 with a step of 0.001, so one up-click gives 0.00101; the range runs
		// from 0.0 to 0.1.
		JSpinner mergeTolerance = new JSpinner(new SpinnerNumberModel(0.00001, 0.0, 0.1, 0.001));
		JComponent editor = mergeTolerance.getEditor();
		if (editor instanceof JSpinner.NumberEditor) {
			// show enough fraction digits for the small default tolerance
			JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor)editor;
			DecimalFormat format = numberEditor.getFormat();
			// Ten fraction digits let 0.00001 display in full; the widened pattern is then given
			// to a new NumberEditor that replaces the spinner's original editor.
			format.setMaximumFractionDigits(10);
			numberEditor = new JSpinner.NumberEditor(mergeTolerance, format.toPattern());
			mergeTolerance.setEditor(numberEditor);
		}
		tolPanel.add(new JLabel("Tolerance for merging vertices"));
		tolPanel.add(mergeTolerance);
		panel.add(tolPanel);
		rootPanel.addNamedComponent("stlMergeTolerance", "0.00001", mergeTolerance);
		JCheckBox mergeVertices = new JCheckBox("Merge vertices");
		mergeVertices.setSelected(false);
		panel.add(mergeVertices);
		rootPanel.addNamedComponent("stlMergeVertices", FALSE, mergeVertices);
		JCheckBox deleteDuplicates = new JCheckBox("Delete duplicate or degenerate triangles");
		deleteDuplicates.setSelected(false);
		panel.add(deleteDuplicates);
		rootPanel.addNamedComponent("stlDeleteDuplicates", FALSE, deleteDuplicates);
		return panel;
	}

	/**
	 * Emits wantMergeVertices first, even though the tolerance spinner sits above that box in the
	 * panel. With the defaults: "stl wantMergeVertices false mergeVerticesTolerance 0.00001
	 * wantDeleteDuplicateTriangles false" plus a newline.
	 */
	private static String getSTLOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("stl wantMergeVertices ");
		buf.append(vars.get("stlMergeVertices").toString());
		buf.append(" mergeVerticesTolerance ");
		buf.append(vars.get("stlMergeTolerance").toString());
		buf.append(" wantDeleteDuplicateTriangles ");
		buf.append(vars.get("stlDeleteDuplicates").toString());
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * Has a single option, which starts selected.
	 */
	private JPanel getSolidworksPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Solidworks Options"));
		JCheckBox useSTEP = new JCheckBox("Translate using STEP");
		useSTEP.setSelected(true);
		panel.add(useSTEP);
		rootPanel.addNamedComponent("solidworksUseSTEP", TRUE, useSTEP);
		return panel;
	}

	/**
	 * With the default this gives "solidworks useSTEP true" plus a newline.
	 */
	private static String getSolidworksOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("solidworks useSTEP ");
		buf.append(vars.get("solidworksUseSTEP").toString());
		buf.append('\n');
		return buf.toString();
	}

	/**
	 * All three translate options start selected.
	 */
	private JPanel getUGPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("UG Options"));
		JCheckBox wantCategories = new JCheckBox("Translate categories");
		wantCategories.setSelected(true);
		panel.add(wantCategories);
		rootPanel.addNamedComponent("ugTranslateCategories", TRUE, wantCategories);
		JCheckBox wantCurves = new JCheckBox("Translate independent curves");
		wantCurves.setSelected(true);
		panel.add(wantCurves);
		rootPanel.addNamedComponent("ugTranslateCurves", TRUE, wantCurves);
		JCheckBox wantPoints = new JCheckBox("Translate independent points");
		wantPoints.setSelected(true);
		panel.add(wantPoints);
		rootPanel.addNamedComponent("ugTranslatePoints", TRUE, wantPoints);
		return panel;
	}

	/**
	 * Requires all three ug keys in vars; with the defaults the line is "ug wantCategories true
	 * wantCurves true wantPoints true" plus a newline.
	 */
	private static String getUGOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("ug wantCategories ");
		buf.append(vars.get("ugTranslateCategories").toString());
		buf.append(" wantCurves ");
		buf.append(vars.get("ugTranslateCurves").toString());
		buf.append(" wantPoints ");
		buf.append(vars.get("ugTranslatePoints").toString());
		buf.append('\n');
		return buf.toString();
	}

	private JPanel getJTPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("JT Options"));
		final JCheckBox wantMeshes = new JCheckBox("Translate meshes");
		wantMeshes.setSelected(true);
		panel.add(wantMeshes);
		rootPanel.addNamedComponent("jtWantMeshes", TRUE, wantMeshes);
		final JCheckBox wantBreps = new JCheckBox("Translate Breps");
		wantBreps.setSelected(true);
		panel.add(wantBreps);
		rootPanel.addNamedComponent("jtWantBreps", TRUE, wantBreps);
		final JCheckBox wantAllLODs = new JCheckBox("Translate all levels of detail");
		wantAllLODs.setSelected(true);
		panel.add(wantAllLODs);
		rootPanel.addNamedComponent("jtWantAllLODs", TRUE, wantAllLODs);
		// Clearing "Translate meshes" disables the all-LODs box without changing its selection.
		// The listener fires only on a change, so the initial state of both boxes (both selected)
		// leaves it enabled.
		wantMeshes.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				wantAllLODs.setEnabled(wantMeshes.isSelected());
			}
		});
		final JCheckBox wantCurves = new JCheckBox("Translate all curves");
		wantCurves.setSelected(false);
		panel.add(wantCurves);
		rootPanel.addNamedComponent("jtWantCurves", FALSE, wantCurves);
		// This listener is added after wantCurves exists because it captures that box. Clearing
		// Breps disables the curves box and leaves its selection as it was.
		wantBreps.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				wantCurves.setEnabled(wantBreps.isSelected());
			}
		});
		JCheckBox wantExplosions = new JCheckBox("Copy assembly instances prior to translation");
		wantExplosions.setSelected(false);
		panel.add(wantExplosions);
		rootPanel.addNamedComponent("jtWantExplodeAssembly", FALSE, wantExplosions);
		JCheckBox wantDeleteDegenAssem = new JCheckBox("Delete degenerate assemblies prior to translation");
		wantDeleteDegenAssem.setSelected(false);
		panel.add(wantDeleteDegenAssem);
		rootPanel.addNamedComponent("jtWantDeleteDegenAssem", FALSE, wantDeleteDegenAssem);
		return panel;
	}

	/**
	 * Reads six jt keys in the same order as the panel. With the defaults: "jtInput wantMeshes
	 * true wantBreps true wantAllLODs true wantCurves false wantExplodeAssembly false
	 * wantDeleteDegenAssem false" plus a newline.
	 */
	private static String getJTOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("jtInput wantMeshes ");
		buf.append(vars.get("jtWantMeshes").toString());
		buf.append(" wantBreps ");
		buf.append(vars.get("jtWantBreps").toString());
		buf.append(" wantAllLODs ");
		buf.append(vars.get("jtWantAllLODs").toString());
		buf.append(" wantCurves ");
		buf.append(vars.get("jtWantCurves").toString());
		buf.append(" wantExplodeAssembly ");
		buf.append(vars.get("jtWantExplodeAssembly").toString());
		buf.append(" wantDeleteDegenAssem ");
		buf.append(vars.get("jtWantDeleteDegenAssem").toString());
		buf.append('\n');
		return buf.toString();
	}

	private JPanel getSPFPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder("Autodesk Wire Options"));
		final JCheckBox wantNurbs = new JCheckBox("Translate NURBS geometry");
		wantNurbs.setSelected(true);
		panel.add(wantNurbs);
		rootPanel.addNamedComponent("spfWantNurbs", TRUE, wantNurbs);
		final JCheckBox wantCurves = new JCheckBox("Translate Curves");
		wantCurves.setSelected(true);
		panel.add(wantCurves);
		rootPanel.addNamedComponent("spfWantCurves", TRUE, wantCurves);
		// Clearing the NURBS box disables the curves box without clearing it; both start selected,
		// so curves starts enabled.
		wantNurbs.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				wantCurves.setEnabled(wantNurbs.isSelected());
			}
		});
		JCheckBox wantMeshes = new JCheckBox("Translate mesh geometry");
		wantMeshes.setSelected(true);
		panel.add(wantMeshes);
		rootPanel.addNamedComponent("spfWantMeshes", TRUE, wantMeshes);
		JCheckBox keepEmptyNodes = new JCheckBox("Keep NULL nodes");
		keepEmptyNodes.setSelected(true);
		panel.add(keepEmptyNodes);
		rootPanel.addNamedComponent("spfKeepEmptyNodes", TRUE, keepEmptyNodes);
		return panel;
	}

	/**
	 * Keys prefixed "spf" produce a line starting with "wireInput". With the defaults: "wireInput
	 * wantNurbs true wantCurves true wantMeshes true keepEmptyNodes true" plus a newline.
	 */
	private static String getSPFOptions(Map<String, Object> vars) {
		StringBuilder buf = new StringBuilder();
		buf.append("wireInput wantNurbs ");
		buf.append(vars.get("spfWantNurbs").toString());
		buf.append(" wantCurves ");
		buf.append(vars.get("spfWantCurves").toString());
		buf.append(" wantMeshes ");
		buf.append(vars.get("spfWantMeshes").toString());
		buf.append(" keepEmptyNodes ");
		buf.append(vars.get("spfKeepEmptyNodes").toString());
		buf.append('\n');
		return buf.toString();
	}

}
