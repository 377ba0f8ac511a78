/*
 * Wraps a project name as a resource input for the selection page: ProjectInput holds the name and
 * a localized type label, and ProjectInputGUI adapts it for display without an image.
 */
package com.ez.graphs.viewer.callgraph.api;

import com.ez.common.model.BaseResourceInput;
import com.ez.common.ui.BaseResourceInput4GUI;
import com.ez.graphs.viewer.callgraph.internal.Messages;

import org.eclipse.jface.resource.ImageDescriptor;

public class ProjectInputGUI extends BaseResourceInput4GUI {

	/** legal text */
	public static final String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" + //$NON-NLS-1$
			"5737-B16\n" + //$NON-NLS-1$
			"© Copyright IBM Corp. 2003, 2019.\n" + //$NON-NLS-1$
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" + //$NON-NLS-1$
			"restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$



	public ProjectInputGUI(
		ProjectInput prj) {
		super(prj);
	}

	@Override
	public ImageDescriptor getTypeImageDescriptor() {
		return null;
	}

	/**
	 * Package-visible so PrjsCollector can build inputs from plain names; the type label comes
	 * from the "prj.lbl" message.
	 */
	static class ProjectInput extends BaseResourceInput {

		public ProjectInput(String name) {
			super(name);
		}

		@Override
		public String getTypeText() {
			return Messages.getString(ProjectInputGUI.class, "prj.lbl"); //$NON-NLS-1$
		}
	}
}
