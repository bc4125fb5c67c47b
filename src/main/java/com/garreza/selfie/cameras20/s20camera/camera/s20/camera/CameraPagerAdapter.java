/*
 * Serves a fixed list of prebuilt page fragments to a pager and keeps them all agreeing on one
 * selected position and one highlight flag. setSelection pushes the new state into every page at
 * once, and getItem and getItemPosition push it again whenever the pager asks for a page.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CameraPagerAdapter extends FragmentStatePagerAdapter
{
	private List<CameraPageFragment> pages;
	private int selectedPosition = 0;
	private boolean highlight = false;

	public CameraPagerAdapter(FragmentManager fm, @NonNull List<CameraPageFragment> pages)
	{
		super(fm);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position)
	{
		CameraPageFragment fragment = pages.get(position);
		// The position must be set before setSelected, which compares against it.
		fragment.setPosition(position);
		fragment.setSelected(selectedPosition, highlight);
		return fragment;
	}

	@Override
	public int getItemPosition(Object object)
	{
		CameraPageFragment fragment = (CameraPageFragment) object;
		if (fragment != null)
		{
			fragment.setSelected(selectedPosition, highlight);
		}
		// This only refreshes the page's state; the value from super decides whether the pager
		// keeps the page.
		return super.getItemPosition(object);
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	public void setSelection(int position, boolean highlight)
	{
		this.highlight = highlight;
		this.selectedPosition = position;
		for (CameraPageFragment fragment : pages)
		{
			fragment.setSelected(selectedPosition, highlight);
		}
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}
}
