package com.ez.common.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

import com.ez.common.model.BaseResourceInput;

/**
 * A resource as a wizard list shows it.
 */
public abstract class BaseResourceInput4GUI {

	private final BaseResourceInput obj;

	public BaseResourceInput4GUI(BaseResourceInput obj) {
		this.obj = obj;
	}

	public BaseResourceInput getObject() {
		return obj;
	}

	public String getListableName() {
		return obj.getName();
	}

	public abstract ImageDescriptor getTypeImageDescriptor();

	/**
	 * @return the wrapped resources; elements that are not wrappers are kept as they are
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List extractNonGUIObjects(List list) {
		List ret = new ArrayList();
		if (list != null) {
			for (Object o : list) {
				// Elements that are not wrappers, null included, pass through unchanged and in
				// order. A null list gives an empty list.
				ret.add(o instanceof BaseResourceInput4GUI ? ((BaseResourceInput4GUI) o).getObject() : o);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		// Shows the listable name, which by default is the wrapped resource's name.
		return getListableName();
	}
}
