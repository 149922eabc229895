/*
 * Extends the ad contract with a view that can be attached to a container, shown, closed, rebuilt
 * and made closeable.
 */
package com.pelrorio.adman.view;

import android.view.View;
import android.view.ViewGroup;

import com.pelrorio.adman.IAdman;

public interface IAdmanView extends IAdman {

	public View getView();

	public void setTarget(ViewGroup target);

	public ViewGroup getTarget();

	public void show();

	public void close();

	public void rebuild();

	public void setCloseable(boolean state);
}
