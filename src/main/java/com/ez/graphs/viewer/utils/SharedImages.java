package com.ez.graphs.viewer.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

import com.ez.graphs.viewer.callgraph.Activator;

/**
 * Shared images of the graphs: registered by key (any thread), created once on first use (UI thread);
 * callers must not dispose them.
 */
public class SharedImages {

	private static final Map<String, ImageDescriptor> descriptors = new HashMap<String, ImageDescriptor>();
	private static final Map<String, Image> images = new HashMap<String, Image>();

	/**
	 * Only the first registration of a key counts. A path without a descriptor gets the
	 * missing-image descriptor.
	 */
	public static synchronized void registerImage(String key, String path) {
		if (!descriptors.containsKey(key)) {
			ImageDescriptor desc = Activator.getImageDescriptor(path);
			descriptors.put(key, desc != null ? desc : ImageDescriptor.getMissingImageDescriptor());
		}
	}

	public static synchronized Image getImage(String key) {
		Image img = images.get(key);
		// A disposed image is created again. An unregistered key gives null, and that null is
		// stored.
		if (img == null || img.isDisposed()) {
			ImageDescriptor desc = descriptors.get(key);
			img = desc == null ? null : desc.createImage();
			images.put(key, img);
		}
		return img;
	}
}
