package com.ez.report.application.ui.collectors;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Supplies the resources a wizard page offers.
 */
@SuppressWarnings("rawtypes")
public interface ResourcesCollector {

	/**
	 * @return the resources of the project, never null
	 */
	List collect(boolean useFilters, Set apps, String prjName, IProgressMonitor monitor) throws Exception;

	/**
	 * Used as a raw list, like the resources.
	 */
	List getAvailableImages();
}
