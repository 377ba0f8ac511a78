package com.ez.workspace.analysis.graph.gui;

import com.tomsawyer.interactive.command.TSCommand;
import com.tomsawyer.interactive.swing.TSSwingCanvas;

/**
 * Command fitting the drawing in the canvas (the drawing library fits it when the command is transmitted).
 */
public class EZFitInCanvasCommand extends TSCommand {

	private final TSSwingCanvas canvas;

	/**
	 * Always created with the same canvas whose command manager transmits it.
	 */
	public EZFitInCanvasCommand(TSSwingCanvas canvas) {
		this.canvas = canvas;
	}
}
