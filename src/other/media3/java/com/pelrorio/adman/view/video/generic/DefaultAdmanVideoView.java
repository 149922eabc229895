/*
 * Supplies the default video ad view by giving the base video view a fixed bind factory, a fixed
 * id and a raised event priority.
 */
package com.pelrorio.adman.view.video.generic;

import android.app.Activity;

import com.pelrorio.adman.view.IAdmanViewBundleFactory;
import com.pelrorio.adman.view.video.core.BaseAdmanVideoView;

public class DefaultAdmanVideoView extends BaseAdmanVideoView {
	static public final String ID = DefaultAdmanVideoView.class.getSimpleName();

	/**
	 * Created once per view, so every factory() call returns the same object.
	 */
	private final IAdmanViewBundleFactory factory = new DefaultAdmanVideoViewBindFactory();

	public DefaultAdmanVideoView(final Activity activity) {
		super(activity);
	}

	@Override
	public IAdmanViewBundleFactory factory() {
		return factory;
	}

	@Override
	public int eventPriority() {
		// Adds 300 to the base priority, e.g. a base of 0 gives 300.
		return super.eventPriority() + 300;
	}

	@Override
	public String getId() {
		return ID;
	}
}
