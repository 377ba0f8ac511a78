package com.ez.report.application.model;

import org.eclipse.jface.resource.ImageDescriptor;

import com.ez.common.model.BaseResourceInput;
import com.ez.common.ui.BaseResourceInput4GUI;

/**
 * A mainframe resource (program, job, screen, transaction) in the input wizards.
 */
public class BaseMainframeResource4GUI extends BaseResourceInput4GUI {

	public BaseMainframeResource4GUI(BaseResourceInput obj) {
		super(obj);
	}

	@Override
	public ImageDescriptor getTypeImageDescriptor() {
		// Mainframe resources show no type image: always null.
		return null;
	}
}
