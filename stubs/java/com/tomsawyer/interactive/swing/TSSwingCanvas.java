// Stand-in for the graph-drawing library: the canvas; it shows nothing and runs no command.
package com.tomsawyer.interactive.swing;

import java.util.List;

import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.swing.tool.TSToolManager;

public class TSSwingCanvas {

	private final TSToolManager toolManager = new TSToolManager();

	public TSToolManager getToolManager() {
		return toolManager;
	}

	/** The object holding the preferences: the canvas itself. */
	public Object getPreferenceData() {
		return this;
	}

	/** The object commands are sent to: the canvas itself. */
	public TSSwingCanvas getCommandManager() {
		return this;
	}

	public void transmit(TSCommand command) {
	}

	public void addInvalidRegion(List members) {
	}

	public void updateInvalidRegion(boolean b) {
	}
}
