/*
 * A wizard page that can show the program lists of SelectProgramsPage and then up to three
 * settings groups: direction, resources and level limit. Each choice is written into the wizard
 * under the key constants. Each group stores its default value when it is created, so the wizard
 * holds a value even if the user changes nothing. Groups that are not shown leave their keys
 * unset. The level limit is checked on each edit, and while it is invalid updateStatus keeps the
 * page from completing.
 */
package com.ez.mainframe.gui.wizard;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import com.ez.mainframe.gui.utils.Utils;
import com.ez.mainframe.model.Direction;
import com.ez.report.application.ui.wizard.SelectProgramsPage;
import com.ez.workspace.preferences.WorkspacePrefUtils;

/**
 * Call graph inputs (available and selected lists) with the graph settings: direction, resources and level limit.
 * The settings are stored in the wizard under the context keys the call graph jobs read.
 */
@SuppressWarnings("rawtypes")
public class InputsWithSettingsPage extends SelectProgramsPage {

	/**
	 * These texts match the keys AbstractProjectInputsFilter copies from the wizard into the
	 * analysis context, so renaming one here breaks that copy.
	 */
	public static final String DIRECTION_KEY = "graph direction: forward or backward or both";
	public static final String WITHOUT_RESOURCES_KEY = "graph without resources";
	public static final String RESOURCES_KEY = "graph resources checked or not";
	public static final String LIMITED_KEY = "is graph limited";
	public static final String LIMIT_KEY = "limit number for graph levels";

	private final boolean showDirection;
	private final boolean showLimit;
	private final boolean withResourceOption;
	private String directionGroupText = "Direction";
	/**
	 * Maps each resource label to its checked state. This same map instance is stored in the
	 * wizard, so later check changes reach the wizard without another set call. Its order follows
	 * Utils.resourceTypesLbl.
	 */
	private final Map<String, Boolean> resources = new LinkedHashMap<>();
	private Text limitText;
	/**
	 * Null while the limit is valid or limiting is off.
	 */
	private String limitError;

	/**
	 * @param showDirection whether the direction can be chosen
	 * @param showLimit whether the number of levels can be limited
	 * @param withResourceOption whether the resources shown can be chosen
	 */
	public InputsWithSettingsPage(String pageName, boolean showDirection, boolean showLimit, boolean withResourceOption) {
		super(pageName, true, true);
		this.showDirection = showDirection;
		this.showLimit = showLimit;
		this.withResourceOption = withResourceOption;
		// A selection is required only when the page lists inputs; a settings-only subclass
		// returns false from withInputs.
		selectionRequired = withInputs();
	}

	public void setDirectionGroupText(String text) {
		this.directionGroupText = text;
	}

	/**
	 * @return false for a settings-only page
	 */
	protected boolean withInputs() {
		return true;
	}

	@Override
	protected void createContent(Composite composite) {
		// A settings-only page skips the superclass lists, so only the settings composite is
		// built.
		if (withInputs()) {
			super.createContent(composite);
		}
		Composite settings = new Composite(composite, SWT.NONE);
		// Three columns let the up-to-three groups sit side by side.
		settings.setLayout(new GridLayout(3, false));
		settings.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		if (showDirection) {
			createDirectionGroup(settings);
		}
		if (withResourceOption) {
			createResourcesGroup(settings);
		}
		if (showLimit) {
			createLimitGroup(settings);
		}
	}

	private Group group(Composite parent, String text) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(text);
		g.setLayout(new GridLayout(1, false));
		g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return g;
	}

	private void createDirectionGroup(Composite parent) {
		Group g = group(parent, directionGroupText);
		// BOTH is stored before the buttons exist, so the wizard has a direction even when the
		// user clicks nothing.
		wizard.set(DIRECTION_KEY, Direction.BOTH);
		for (Direction d : new Direction[] { Direction.FORWARD, Direction.BACKWARD, Direction.BOTH }) {
			Button b = new Button(g, SWT.RADIO);
			b.setText(d == Direction.FORWARD ? "Forward" : d == Direction.BACKWARD ? "Backward" : "Both");
			b.setData(d);
			b.setSelection(d == Direction.BOTH);
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT radio buttons fire for both the button losing and the button gaining
					// selection; only the newly selected one writes its direction.
					if (b.getSelection()) {
						wizard.set(DIRECTION_KEY, d);
					}
				}
			});
		}
	}

	private void createResourcesGroup(Composite parent) {
		Group g = group(parent, "Resources");
		Button without = new Button(g, SWT.CHECK);
		without.setText("Graph without resources");
		wizard.set(WITHOUT_RESOURCES_KEY, Boolean.FALSE);
		// The map is stored before it is filled, and every label starts out checked.
		wizard.set(RESOURCES_KEY, resources);
		java.util.List<Button> checks = new java.util.ArrayList<>();
		for (String lbl : Utils.resourceTypesLbl.keySet()) {
			resources.put(lbl, Boolean.TRUE);
			Button b = new Button(g, SWT.CHECK);
			b.setText(lbl);
			b.setSelection(true);
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					resources.put(lbl, b.getSelection());
				}
			});
			checks.add(b);
		}
		without.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Turning on "without" keeps the per-type map as it is; disabling the checks only
				// stops edits, and the separate flag tells readers to ignore the map.
				wizard.set(WITHOUT_RESOURCES_KEY, without.getSelection());
				for (Button b : checks) {
					b.setEnabled(!without.getSelection());
				}
			}
		});
	}

	private void createLimitGroup(Composite parent) {
		Group g = group(parent, "Levels");
		IPreferenceStore store = WorkspacePrefUtils.getPreferenceStore();
		// The preferences give the initial state, and the limit is stored only when limiting
		// starts out on, otherwise null.
		boolean limited = store.getBoolean("callgraphLevelsLimitedPreference");
		int limit = store.getInt("callgraphLimitExceed");
		Button limitButton = new Button(g, SWT.CHECK);
		limitButton.setText("Limit the number of levels");
		limitButton.setSelection(limited);
		limitText = new Text(g, SWT.BORDER);
		limitText.setText(String.valueOf(limit));
		limitText.setEnabled(limited);
		limitText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		wizard.set(LIMITED_KEY, limited);
		wizard.set(LIMIT_KEY, limited ? limit : null);
		limitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean on = limitButton.getSelection();
				wizard.set(LIMITED_KEY, on);
				limitText.setEnabled(on);
				readLimit(on);
			}
		});
		// The text can be edited only while it is enabled, that is while limiting is on, so each
		// edit is checked as on.
		limitText.addModifyListener(e -> readLimit(true));
	}

	/**
	 * Stores the level limit; a limit that is not a number of at least 0 is an error while limiting is on.
	 */
	private void readLimit(boolean on) {
		Integer value = null;
		limitError = null;
		if (on) {
			try {
				// Surrounding blanks are trimmed, so " 5 " stores 5. "-1" gives the range error
				// and "abc" the number error. With limiting off, null is stored and no error is
				// set.
				value = Integer.valueOf(limitText.getText().trim());
				if (value < 0) {
					limitError = "The number of levels must be 0 or more.";
				}
			} catch (NumberFormatException ex) {
				limitError = "The number of levels must be a number.";
			}
		}
		// An invalid limit, or one set while limiting is off, is stored as null, never as the
		// rejected number.
		wizard.set(LIMIT_KEY, limitError == null ? value : null);
		updateStatus();
	}

	@Override
	protected void updateStatus() {
		if (limitError != null) {
			setErrorMessage(limitError);
			setPageComplete(false);
			return;
		}
		// Only messages from this page's own limit check, matched by their prefix, are cleared
		// here, so other messages are left for super.updateStatus.
		if (getErrorMessage() != null && getErrorMessage().startsWith("The number of levels")) {
			setErrorMessage(null);
		}
		super.updateStatus();
	}
}
