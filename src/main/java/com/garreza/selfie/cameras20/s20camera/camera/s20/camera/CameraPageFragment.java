/*
 * Shows one pager page for a shot mode item: a text label whose color depends on whether the item
 * is the chosen one and whether highlighting is on. A pager adapter builds each page with
 * newInstance, then passes in a position and a selection through setPosition and setSelected.
 * Those calls store state, and refreshViews only applies it once onCreateView has found the views,
 * so anything set before the view exists appears when the view is built. Tapping the page reports
 * its stored position to the PageClickListener.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.LetterSpacingAutoFitTextView;
import com.jpbrothers.base.util.FontUtils;

public class CameraPageFragment extends Fragment
{
	// Variables
	// ------------------------------------------------------------------------------------------------------------
	private LetterSpacingAutoFitTextView label;
	private ImageView _ivNew;
	private int position;
	/**
	 * Last ratio value passed to setRatio; onCreateView passes it back in together with
	 * selectedRatioIndex.
	 */
	private CameraListener ratio;
	private ShotModeItem item;
	private PageClickListener clickListener;

	/**
	 * Highlight flag from setSelected; true picks the white colors and false the black ones.
	 */
	private boolean selected;

	private int blackColor = 0xFF000000;
	private int translucentBlack = 0x7F454545;

	private int whiteColor = 0xFFFFFFFF;
	private int translucentWhite = 0x99FFFFFF;

	private int currentColor = blackColor;
	// Variables
	// ------------------------------------------------------------------------------------------------------------

	// Public Functions
	// ------------------------------------------------------------------------------------------------------------
	public interface PageClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * The item must be set here before setRatio or setSelected runs, since both call
	 * item.setSelected directly.
	 */
	public static CameraPageFragment newInstance(ShotModeItem item)
	{
		CameraPageFragment fragment = new CameraPageFragment();
		fragment.setItem(item);
		return fragment;
	}

	private void setItem(ShotModeItem item)
	{
		this.item = item;
	}
	// Public Functions
	// ------------------------------------------------------------------------------------------------------------

	// Manage Fragment LifeCycle
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.pager_camera_camera, container,
				false);

		label = (LetterSpacingAutoFitTextView) v.findViewById(R.id.textView);
		_ivNew = (ImageView) v.findViewById(R.id.iv_new);

		ScreenLayoutManager.getInstance(v.getContext()).applyTextStyle(
				FontUtils.getFont(getContext()), R.dimen.main_btn_text_size,
				new TextView[] { label });

		refreshViews();
		// Replays the stored ratio so item selection matches selectedRatioIndex; with no ratio
		// stored, the item's own selection is kept.
		setRatio(selectedRatioIndex, ratio);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (clickListener != null)
				{
					// Reports the position given by setPosition, which is 0 if it was never set.
					clickListener.onItemClick(position);
				}
			}
		});
		return v;
	}
	// Manage Fragment LifeCycle
	// ------------------------------------------------------------------------------------------------------------

	// Inner Functions
	// ------------------------------------------------------------------------------------------------------------
	private void refreshViews()
	{
		// Both null checks let the setters run before the view exists; in that case they only
		// change state.
		if (null != item && null != label)
		{
			label.setText(item.getTitle());
			// The chosen item gets opaque text and the others translucent text, white when
			// highlighting and black otherwise; e.g. setSelected(2, true) gives page 2 0xFFFFFFFF
			// and page 0 0x99FFFFFF.
			if (item.isSelected())
			{
				currentColor = selected ? whiteColor : blackColor;
			}
			else
			{
				currentColor = selected ? translucentWhite : translucentBlack;
			}
			label.setTextColor(currentColor);
		}
		if (null != item && null != _ivNew)
		{
			// The iv_new image follows item.isEnabled(), not selection.
			_ivNew.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
		}
	}
	// Inner Functions
	// ------------------------------------------------------------------------------------------------------------

	// Getter & Setter
	// ------------------------------------------------------------------------------------------------------------
	public void setClickListener(PageClickListener listener)
	{
		this.clickListener = listener;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	private int selectedRatioIndex;

	public void setRatio(int position, CameraListener ratio)
	{
		if (null != ratio)
		{
			// The item's selection changes only when a ratio is supplied; a null ratio just stores
			// the index.
			item.setSelected((position == this.position));
		}
		this.selectedRatioIndex = position;
		this.ratio = ratio;
		this.refreshViews();
	}

	public void setSelected(int position, boolean selected)
	{
		// The item counts as chosen exactly when the given position equals this page's position.
		item.setSelected((position == this.position));
		this.selectedRatioIndex = position;
		this.selected = selected;
		this.refreshViews();
	}
	// Getter & Setter
	// ------------------------------------------------------------------------------------------------------------
}
