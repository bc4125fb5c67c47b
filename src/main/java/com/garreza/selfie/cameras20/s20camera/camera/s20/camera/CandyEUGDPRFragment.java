/*
 * Specialises the GDPR consent fragment for this app. The factory creates an instance and attaches
 * the caller's click listener, getTitle reads the title from string resources, and onSetup adds no
 * further setup.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.view.View;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.jpbrothers.base.eugdpr.EUGDPRFragment;

public class CandyEUGDPRFragment extends EUGDPRFragment {

	public static final String TAG = "CandyEUGDPRFragment";

	public static CandyEUGDPRFragment newInstance(View.OnClickListener clickListener) {
		CandyEUGDPRFragment frag = new CandyEUGDPRFragment();
		frag.setClickListener(clickListener);
		return frag;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.eu_title);
	}

	@Override
	protected void onSetup() {
	}

}
