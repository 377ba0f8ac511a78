package com.ez.workspace.analysis.graph.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.ez.workspace.analysis.graph.model.GraphFilterInfo;

/**
 * Legend of a graph: one row per entry (image and label); node entries of a filtered class get a check box
 * that shows or hides the nodes of that class.
 */
public class LegendPanel extends Composite {

	private GraphFilterInfo filters;
	private Function<String, ImageDescriptor> imageProvider;
	private final List<Image> images = new ArrayList<Image>();

	public LegendPanel(Composite parent, int style) {
		super(parent, style);
		// Three columns: each entry must add exactly three controls (check box or filler, image,
		// text), or the rows shift.
		setLayout(new GridLayout(3, false));
		// Images from the provider belong to the panel. SWT images are not garbage collected, so
		// they are freed here.
		addDisposeListener(e -> {
			for (Image img : images) {
				img.dispose();
			}
			images.clear();
		});
	}

	public void setFilters(GraphFilterInfo filters) {
		this.filters = filters;
	}

	public void setImageProvider(Function<String, ImageDescriptor> imageProvider) {
		this.imageProvider = imageProvider;
	}

	public void placeLegendEntry(String imagePath, String label) {
		placeLegendEntry(null, imagePath, label);
	}

	/**
	 * @param nodeTypeClass the node class of the entry, for its filter; may be null
	 * @param imagePath the image of the entry; may be null
	 */
	public void placeLegendEntry(Class<?> nodeTypeClass, String imagePath, String label) {
		if (nodeTypeClass != null && filters != null && filters.getFilterTypes().contains(nodeTypeClass)) {
			Button show = new Button(this, SWT.CHECK);
			show.setSelection(filters.isVisible(nodeTypeClass));
			show.setToolTipText(label);
			// Toggling changes the class's visibility directly in the shared filter info.
			show.addListener(SWT.Selection, e -> filters.setVisible(nodeTypeClass, show.getSelection()));
		} else {
			// An empty filler keeps the three-column grid aligned when there is no check box.
			new Label(this, SWT.NONE);
		}
		Label imageLabel = new Label(this, SWT.NONE);
		Image img = createImage(imagePath);
		if (img != null) {
			imageLabel.setImage(img);
		}
		Label text = new Label(this, SWT.NONE);
		// A null label shows as empty text.
		text.setText(label == null ? "" : label);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private Image createImage(String imagePath) {
		if (imagePath == null || imageProvider == null) {
			return null;
		}
		ImageDescriptor desc = imageProvider.apply(imagePath);
		// Passing false makes createImage return null on failure instead of a default image. Only
		// created images are tracked for disposal.
		Image img = desc == null ? null : desc.createImage(false);
		if (img != null) {
			images.add(img);
		}
		return img;
	}
}
