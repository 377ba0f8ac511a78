package com.ez.workspace.analysis.graph.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

import com.ez.internal.id.EZEntityID;
import com.ez.workspace.analysis.graph.gui.ComponentBuilderInterface;
import com.ez.workspace.analysis.graph.job.GraphAnalysisJob;
import com.tomsawyer.interactive.swing.overview.TSEOverviewComponent;

/**
 * What the graphs view shows of a graph beside the drawing: tab text, image and tooltip, legend, filters,
 * overview and structure content providers. Closing it closes its job.
 */
@SuppressWarnings("rawtypes")
public abstract class GraphInfoAdapter {

	protected EZEntityID id;
	protected Image image;
	protected String text;
	protected List<StructureContentProvider> contentProviders;

	/**
	 * The job told once, on the first close.
	 */
	private GraphAnalysisJob closeHook;
	private GraphFilterInfo graphFilterInfo;
	private TSEOverviewComponent overview;

	public GraphInfoAdapter(EZEntityID id) {
		this.id = id;
	}

	public abstract ComponentBuilderInterface getLegendControl();

	public abstract boolean hasLegend();

	public String getText() {
		return text;
	}

	/**
	 * Does nothing here; it is a hook for subclasses.
	 */
	public void disposeImage() {
	}

	/**
	 * @param job the job told when the graph is closed
	 */
	public void setCloseHook(GraphAnalysisJob job) {
		this.closeHook = job;
	}

	/**
	 * The graph is closed: its job releases its parts, then this is disposed.
	 */
	public void close() {
		// The hook is cleared before closing() runs, so a second close, or one reached again from
		// inside closing(), does not call the job again.
		GraphAnalysisJob job = closeHook;
		closeHook = null;
		if (job != null) {
			job.closing();
		}
		// Runs even when no job was set.
		dispose();
	}

	public void setGraphFilterInfo(GraphFilterInfo gfi) {
		this.graphFilterInfo = gfi;
	}

	public GraphFilterInfo getGraphFilterInfo() {
		return graphFilterInfo;
	}

	public TSEOverviewComponent getOverviewComponent() {
		// Created on first use; after dispose the next call creates a new one.
		if (overview == null) {
			overview = new TSEOverviewComponent();
		}
		return overview;
	}

	/**
	 * @return the structure content providers, or null when none is set
	 */
	public List<StructureContentProvider> getContentProviders() {
		// Null until the first setContentProvider, so callers must check for null.
		return contentProviders;
	}

	/**
	 * Appends, despite the name. A provider added twice gets every input tree twice.
	 */
	public void setContentProvider(StructureContentProvider provider) {
		if (contentProviders == null) {
			contentProviders = new ArrayList<StructureContentProvider>();
		}
		contentProviders.add(provider);
	}

	/**
	 * Gives the structure entries (label -> nodes) to the content providers.
	 */
	public void setContentProviderInputTree(Map inputTree) {
		// With no providers the input tree is dropped.
		if (contentProviders != null) {
			for (StructureContentProvider cp : contentProviders) {
				cp.setInputTree(inputTree);
			}
		}
	}

	public void dispose() {
		// Runs before the field is cleared, so an override can still reach the image.
		disposeImage();
		image = null;
		overview = null;
	}
}
