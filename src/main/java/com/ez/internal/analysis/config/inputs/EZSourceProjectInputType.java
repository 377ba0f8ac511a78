package com.ez.internal.analysis.config.inputs;

import com.ez.internal.id.EZEntityID;
import com.ez.mainframe.model.ProjectInfo;
import com.ez.workspace.model.segments.EZSourceProjectIDSg;

/** A whole mainframe project selected as input; its id holds the project segment. */
public class EZSourceProjectInputType extends EZObjectType {

	public EZSourceProjectInputType(ProjectInfo project) {
		// The project must not be null. It is also kept under "PROJECT_INFO".
		super(project.getName());
		addProperty("PROJECT_INFO", project);
		EZEntityID id = new EZEntityID();
		id.addSegment(new EZSourceProjectIDSg(project));
		setEntID(id);
	}
}
