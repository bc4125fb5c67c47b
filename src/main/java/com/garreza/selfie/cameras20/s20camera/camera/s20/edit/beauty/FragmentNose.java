/*
 * Nose-lift editing screen that drives a NoseLiftView from two sliders: an amount seek bar and a
 * centred balance bar. applyLayoutSizes sizes and styles the bottom controls and hands the view
 * its bitmap. It then leaves both sliders disabled. onValueChanged later enables them, installs
 * their listeners, turns on back handling and attaches the hold-to-compare touch listener. The
 * shared flags exiting and inputLocked gate every click, slider and back event. moveMode switches
 * the view between editing and moving its area, and hideAnimation carries the last amount so
 * balance changes can reapply it.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.NoseLiftView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentNose extends JPBeautyFragment {
	private NoseLiftView noseView;
	private TextView balanceLeftText, balanceRightText, balanceText;

	/**
	 * Returns a bare instance; all view lookup and wiring happens later in applyLayoutSizes.
	 */
	public static FragmentNose verifyEditableImage() {
		return new FragmentNose(); 
	}

	@Override
	protected void applyLayoutSizes(View v) {
		// Runs before any lookup on root so the inherited layout and controls used below are in
		// place.
		super.applyLayoutSizes(v);
		noseView = (NoseLiftView) root.findViewById(R.id.layout_nose);

		ConstraintLayout clBottom = (ConstraintLayout) root
				.findViewById(R.id.layout_bottom);
		ViewGroup.LayoutParams bottomLp = clBottom.getLayoutParams();
		bottomLp.height = CameraConfig.bottomBarHeight;
		clBottom.setLayoutParams(bottomLp);
		clBottom.setBackgroundColor(Color.WHITE);

		moveButton.setOnClickListener(this);

		// A measure spec of 0 is UNSPECIFIED, so this yields the amount bar's natural height,
		// which the balance bar then copies to keep both rows equal.
		valueSeekBar.measure(0, 0);
		ConstraintLayout.LayoutParams balanceLp = (ConstraintLayout.LayoutParams) balanceSeekBar
				.getLayoutParams();
		balanceLp.height = valueSeekBar.getMeasuredHeight();
		Logger.e("Robin sb_value : " + valueSeekBar.getWidth());
		balanceSeekBar.setValue(0.0);

		balanceLeftText = (TextView) root
				.findViewById(R.id.tv_balance_left);
		balanceRightText = (TextView) root
				.findViewById(R.id.tv_balance_right);
		balanceText = (TextView) root
				.findViewById(R.id.tv_balance);

		if (balanceSeekBar != null) {
			balanceSeekBar.setValue(0.0);
		}

		resetButton.setOnClickListener(this);

		undoRedoLayout = null;
		if (amountText != null && balanceText != null) {
			layoutHelper.setTextSize(
					FontUtils.getTextScale(getContext()),
					R.dimen.fragment_edit_beauty_tv_comment_text_size,
					new TextView[]{amountText, balanceText});
		}

		if (balanceLeftText != null && balanceRightText != null) {
			layoutHelper.setTextSize(
					FontUtils.getTextScale(getContext()),
					R.dimen.fragment_edit_beauty_tv_hint_text_size ,
					new TextView[]{balanceLeftText,
							balanceRightText});
		}

		// Dimensions are truncated to whole pixels, e.g. 12.75 becomes 12.
		int hintMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
		int hintPaddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

		// Only the outer side is padded: the left hint gets left padding and the right hint right
		// padding, while the other sides keep their current values.
		balanceLeftText.setPadding(hintPaddingLR, balanceLeftText.getPaddingTop(), balanceLeftText.getPaddingRight(), balanceLeftText.getPaddingBottom());
		ViewGroup.MarginLayoutParams leftLp = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
		leftLp.topMargin = hintMarginTop;
		balanceLeftText.setLayoutParams(leftLp);

		balanceRightText.setPadding(balanceRightText.getPaddingLeft(),balanceRightText.getPaddingTop(), hintPaddingLR, balanceRightText.getPaddingBottom());
		ViewGroup.MarginLayoutParams rightLp = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
		rightLp.topMargin = hintMarginTop;
		balanceRightText.setLayoutParams(rightLp);

		// Raises the bottom bar above the nose view in its parent's drawing order, so its controls
		// draw and take touches over the image.
		root.findViewById(R.id.layout_bottom).bringToFront();
		// Binds the image before onEditFinished zeroes the amount bar and sets the slider margins.
		checkEditableImage();
		onEditFinished();

		// Reset zeroes both sliders before resetting the view, then rebinds the same bitmap source
		// and clears the moved-area flag. MemoryCleaner runs even when no view exists.
		setResetAction(new Runnable() {
			@Override
			public void run() {
				if (noseView != null) {
					if (valueSeekBar != null) {
						valueSeekBar.setProgress(0);
					}
					if (balanceSeekBar != null) {
						balanceSeekBar.setValue(0.0);
					}
					noseView.reset();
					undoRedoVisible = true;
					checkEditableImage();
					hideButtons(false);
					noseView.setAreaMoved(false);
					noseView.invalidate();

				}
				MemoryCleaner.clean();
			}
		});

		// 가이드 정보 전달
		postFragmentEvent(R.raw.guide_nose, R.string.guide_nose);
		// Both sliders stay inert until onValueChanged enables them and installs their listeners.
		valueSeekBar.setEnabled(false);
		balanceSeekBar.setEnabled(false);
		Logger.e("end");
	}

	/**
	 * Uses the fragment's own bitmap when present, otherwise CameraConfig.lastBitmap. The amount
	 * bar's maximum is passed so the view reads progress on the same 0..max range.
	 */
	private void checkEditableImage() {
		noseView.setActivity(getActivity());
		if (bitmap != null) {
			noseView.setData(bitmap, imageSize ,
					valueSeekBar.getMax(), progressBar, this);
		} else {
			noseView.setData(CameraConfig.lastBitmap, imageSize,
					valueSeekBar.getMax(), progressBar, this);
		}
	}

	private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false while exiting leaves the touch unconsumed. Every other touch is
			// consumed, including touches on views other than the original button.
			if (exiting) {
				return false;
			}

			if (v.getId() == R.id.btn_original) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// Holding the button locks all slider, click and back-to-move handling
						// until UP or CANCEL releases it.
						inputLocked = true;
						originalButton
								.setBackgroundResource(R.drawable.edit_btn_original_sel);

						noseView.showOriginalBitmap(true);

						break;

					case MotionEvent.ACTION_MOVE:
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						inputLocked = false;
						originalButton
								.setBackgroundResource(R.drawable.edit_btn_original);

						noseView.showOriginalBitmap(false);

						break;
				}

				// Reports the lock state after every event on the button, including MOVE, where
				// the state is unchanged.
				notifyEditFragment(inputLocked);
			}
			return true;
		}
	};

	@Override
	protected void setExitingState(boolean exiting) {
		// Only forwards the exiting state to the view; the inherited exiting flag is not touched
		// here.
		if (noseView != null) {
			noseView.setHideStatus(exiting);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClickView(View v) {
		// Exiting or a held compare press blocks clicks before the base class sees them.
		if (exiting) {
			return;
		}

		if (inputLocked) {
			return;
		}

		super.onClickView(v);

		if (v.getId() == R.id.btn_move) {
			if (noseView == null) {
				return;
			}
			// The toggled moveMode is pushed to the view after clearing its moved-area flag, so
			// each entry into move mode starts from an unmoved area.
			toggleMoveMode();

			noseView.setAreaMoved(false);
			noseView.setMoving(moveMode);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is swallowed until onValueChanged sets backEnabled. In move mode the first press
		// only leaves move mode, and a later press reaches the base handler.
		if (!backEnabled) {
			return true;
		}

		if (moveMode) {
			toggleMoveMode();
			noseView.setMoving(false);
			return true;
		}

		return super.onBackPressed();
	}

	public Single<Bitmap> saveBitmap(Bitmap bitmap) {
		// A visible progress bar marks a save in flight, so a second call returns null at once. If
		// the view returns no Single, the bar is hidden again and null is returned, so callers
		// must handle null.
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}
		Single<Bitmap> observable = noseView.saveBitmap(bitmap);
		if (observable != null) {
			return observable;
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		return null;
	}

	@Override
	public void onEditStarted() {
		// Starting an edit only zeroes the amount slider; the balance slider keeps its value.
		valueSeekBar.setProgress(0);
	}

	@Override
	public void onEditFinished() {
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
		// Unit 1 is COMPLEX_UNIT_DIP, so 25 dp becomes 75 px per side at density 3.0. Both sliders
		// get the same side margins, and top and bottom are kept.
		layoutParams.setMargins((int) TypedValue.applyDimension(1,25,this.getResources().getDisplayMetrics()), layoutParams.topMargin,(int) TypedValue.applyDimension(1,25,this.getResources().getDisplayMetrics()), layoutParams.bottomMargin);
		ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		layoutParams2.setMargins((int) TypedValue.applyDimension(1,25,this.getResources().getDisplayMetrics()), layoutParams2.topMargin,(int) TypedValue.applyDimension(1,25,this.getResources().getDisplayMetrics()), layoutParams2.bottomMargin);

		valueSeekBar.setProgress(0);

		moveButton.setVisibility(View.VISIBLE);
		undoRedoVisible = true;
	}

	@Override
	public void onValueChanged(int mode, final int value) {
		// Each call replaces both slider listeners, sets backEnabled and re-attaches the compare
		// listener, so repeated calls do not stack handlers.
		valueSeekBar.setEnabled(true);
		balanceSeekBar.setEnabled(true);

		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				// Releasing the amount slider clears the processing flag that onStartTrackingTouch
				// set.
				noseView.setProcessingFlag(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				if (originalButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
				autoHide = true;
				noseView.setProcessingFlag(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}
				// The raw slider position is stored before it is applied, so the balance listener
				// can reapply the same amount.
				hideAnimation = i;
				noseView.setProgress(hideAnimation);
			}
		});
		balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(StartPointSeekBar StartPointSeekBar) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				if (originalButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
				noseView.setProcessingFlag(true);

			}

			@Override
			public void onProgressChanged(StartPointSeekBar StartPointSeekBar, double v) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				// The double is truncated toward zero, e.g. -12.8 becomes -12. The stored amount,
				// e.g. 40, is then reapplied so the new balance shows at once.
				noseView.setBalance((int)v);
				noseView.setProgress(hideAnimation);

			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar StartPointSeekBar) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				noseView.setProcessingFlag(false);
			}
		});
		backEnabled = true;
		originalButton.setOnTouchListener(originalTouchListener);

	}

	@Override
	public void onRangeChanged(int mode, final int min, final int max, final int def) {

	}

	@Override
	protected void clearAnimators() {
		if (noseView != null) {
			// Tears the view down before recycling it, then drops the touch listener reference.
			noseView.destory();
			ViewRecycler.recycle((View)noseView);
		}

		originalTouchListener = null;
	}

	@Override
	protected int getLayoutRes() {
		// Inflated layout for this screen; it must contain every id looked up in applyLayoutSizes.
		return R.layout.layout_noselift;
	}

	@Override
	protected void init() {

	}


}
