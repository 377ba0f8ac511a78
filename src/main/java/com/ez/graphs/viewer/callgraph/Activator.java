package com.ez.graphs.viewer.callgraph;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Activator of this plug-in: its shared instance and its images, loaded from the class path.
 */
public class Activator {

	/**
	 * One instance, created when the class loads.
	 */
	private static final Activator plugin = new Activator();

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @param path plug-in relative path such as "icons/x.png"
	 * @return the descriptor, or null when there is no such image
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The class loader takes names without a leading slash, so repeated slashes are collapsed
		// and a leading one dropped: "/icons//x.png" becomes "icons/x.png".
		String p = path.replaceAll("/+", "/");
		if (p.startsWith("/")) {
			p = p.substring(1);
		}
		URL url = Activator.class.getClassLoader().getResource(p);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}
}
