/*
 * Smile-editing screen that drives a SmileView from an amount seek bar and a centred balance bar.
 * applyLayoutSizes sizes the bottom bar, text sizes, margins and padding, and binds the view to a
 * bitmap. It then leaves both sliders disabled until onValueChanged enables them, installs their
 * listeners, sets backEnabled and attaches the hold-to-compare listener. The shared flags exiting
 * and inputLocked gate every input path, and moveMode toggles the view between editing and moving
 * its area. hideAnimation keeps the last amount so a balance change re-renders at that strength.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SmileView;
import com.jpbrothers.base.ui.StartPointSeekBar;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Single;

public class FragmentSmile extends JPBeautyFragment {
	private SmileView smileView; 
	private TextView balanceText, balanceLeftText, balanceRightText;
	private TextView amountLabel; 

	/**
	 * Returns a bare instance; all setup happens in applyLayoutSizes.
	 */
	public static FragmentSmile verifyEditableImage() {
		return new FragmentSmile(); 
	}

	@Override
	protected void applyLayoutSizes(View v) {
		// Runs before root and the inherited controls are used below.
		super.applyLayoutSizes(v);
		smileView = (SmileView) root.findViewById(R.id.layout_smile);

		ConstraintLayout clBottom = (ConstraintLayout) root
				.findViewById(R.id.layout_bottom);

		ViewGroup.LayoutParams bottomLp = clBottom.getLayoutParams();
		bottomLp.height = CameraConfig.bottomBarHeight;
		clBottom.setLayoutParams(bottomLp);
		clBottom.setBackgroundColor(Color.WHITE);
		moveButton.setOnClickListener(this);
		balanceSeekBar.setValue(0.0);
		ConstraintLayout.LayoutParams balanceLp = (ConstraintLayout.LayoutParams) balanceSeekBar
				.getLayoutParams();
		// Measuring with spec 0 (UNSPECIFIED) gives the amount bar's natural height, which the
		// balance bar copies so both slider rows match.
		valueSeekBar.measure(0, 0);
		valueSeekBar.setProgress(0);
		balanceLp.height = valueSeekBar.getMeasuredHeight();

		balanceText = (TextView) root.findViewById(R.id.tv_balance);
		balanceLeftText = (TextView) root
				.findViewById(R.id.tv_balance_left);
		balanceRightText = (TextView) root
				.findViewById(R.id.tv_balance_right);

		amountLabel = (TextView) root.findViewById(R.id.tv_amount);

		root.findViewById(R.id.layout_bottom).bringToFront();
		undoRedoVisible = true; 

		// Unlike the nose screen, these calls have no null guards, so the layout must provide all
		// four labels.
		layoutHelper.setTextSize(
				FontUtils.getTextScale(getContext()),
				R.dimen.fragment_edit_beauty_tv_comment_text_size,
				new TextView[]{amountLabel, balanceText});

		layoutHelper.setTextSize(FontUtils.getTextScale(getContext()),
				R.dimen.fragment_edit_beauty_tv_hint_text_size,
				new TextView[]{balanceLeftText, balanceRightText});

		// Each dimension is truncated to whole pixels before use, e.g. 8.5 becomes 8.
		int textCommentMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
		int hintMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
		int hintPaddingLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

		// The amount and balance captions share one bottom margin so they sit at the same height
		// above their sliders.
		ViewGroup.MarginLayoutParams amountLp = (ViewGroup.MarginLayoutParams) amountLabel.getLayoutParams();
		amountLp.bottomMargin = textCommentMargin;
		amountLabel.setLayoutParams(amountLp);
		ViewGroup.MarginLayoutParams balanceLp2 = (ViewGroup.MarginLayoutParams) balanceText.getLayoutParams();
		balanceLp2.bottomMargin = textCommentMargin;
		balanceText.setLayoutParams(balanceLp2);

		// Each hint is padded only on its outer side, and its other padding values are kept.
		balanceLeftText.setPadding(hintPaddingLR, balanceLeftText.getPaddingTop(),balanceLeftText.getPaddingRight() ,balanceLeftText.getPaddingBottom());
		ViewGroup.MarginLayoutParams leftLp = (ViewGroup.MarginLayoutParams) balanceLeftText.getLayoutParams();
		leftLp.topMargin = hintMarginTop;
		balanceLeftText.setLayoutParams(leftLp);
		balanceRightText.setPadding(balanceRightText.getPaddingLeft(), balanceRightText.getPaddingTop(),hintPaddingLR ,balanceRightText.getPaddingBottom() );
		ViewGroup.MarginLayoutParams rightLp = (ViewGroup.MarginLayoutParams) balanceRightText.getLayoutParams();
		rightLp.topMargin = hintMarginTop;
		balanceRightText.setLayoutParams(rightLp);


		resetButton.setOnClickListener(this);

		// The image is bound before the reset action is registered and before the sliders are
		// disabled.
		checkEditableImage();

		undoRedoLayout = null;

		// Reset zeroes both sliders and calls smileView.reset(true), then rebinds the bitmap.
		// onEditStarted shows the buttons again, and the moved-area flag is cleared. MemoryCleaner
		// runs even with no view.
		setResetAction(new Runnable() {
			@Override
			public void run() {
				if (smileView != null) {
					if (valueSeekBar != null) {
						valueSeekBar.setProgress(0);
					}
					if (balanceSeekBar != null) {
						balanceSeekBar.setValue(0.0);
					}
					smileView.reset(true);
					undoRedoVisible = true;
					checkEditableImage();
					hideButtons(false);
					onEditStarted();
					smileView.setAreaMoved(false);
					smileView.invalidate();

				}
				MemoryCleaner.clean();
			}
		});
		// The sliders stay disabled until onValueChanged enables them and installs their
		// listeners.
		valueSeekBar.setEnabled(false);
		balanceSeekBar.setEnabled(false);

		postFragmentEvent(R.raw.guide_smile, R.string.guide_smile);
		Logger.e("end");
	}

	@Override
	protected void setExitingState(boolean exiting) {
		// Only forwards the exiting state to the view.
		if (smileView != null) {
			smileView.setHideStatus(exiting);
		}
	}

	/**
	 * Prefers the fragment's bitmap and falls back to CameraConfig.lastBitmap. The amount bar's
	 * maximum sets the range the view reads progress against.
	 */
	private void checkEditableImage() {
		smileView.setActivity(getActivity());
		if (bitmap != null) {
			smileView.setData(bitmap, imageSize, valueSeekBar.getMax(),
					progressBar, this);
		} else {
			smileView.setData(CameraConfig.lastBitmap, imageSize,
					valueSeekBar.getMax(), progressBar, this);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClickView(View v) {

		// A held compare press or an exiting screen blocks clicks before the base handler runs.
		if (inputLocked) {
			return;
		}

		if (exiting) {
			return;
		}

		super.onClickView(v);

		if (v.getId() == R.id.btn_move) {
			if (smileView == null) {
				return;
			}

			// The toggled moveMode goes to the view after the moved-area flag is cleared.
			toggleMoveMode();
			smileView.setAreaMoved(false);
			smileView.setMoving(moveMode);

		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is swallowed until onValueChanged sets backEnabled. In move mode the first press
		// only exits move mode.
		if (!backEnabled) {
			return true;
		}

		if (moveMode) {
			toggleMoveMode();
			smileView.setMoving(false);
			return true;
		}

		return super.onBackPressed();
	}

	public Single<Bitmap> saveBitmap(Bitmap bitmap) {
		// A visible progress bar doubles as an in-flight flag, so an overlapping call returns
		// null. If the view yields no Single, the bar is hidden and null is returned.
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;
			}
			progressBar.setVisibility(View.VISIBLE);
		}
		Single<Bitmap> observable = smileView.saveBitmap(bitmap);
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
		// Starting an edit re-arms auto-hide and shows the buttons; the reset action reuses this.
		autoHide = true;
		showButtons(true);
	}

	@Override
	public void onEditFinished() {
		ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
		// Sets 25 dp side margins on both sliders through layoutHelper and keeps their top and
		// bottom margins.
		layoutParams.setMargins(layoutHelper.dpToPx(25),layoutParams.topMargin,layoutHelper.dpToPx(25),layoutParams.bottomMargin);
		ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		layoutParams2.setMargins(layoutHelper.dpToPx(25),layoutParams2.topMargin,layoutHelper.dpToPx(25),layoutParams2.bottomMargin);

		valueSeekBar.setProgress(0);

		moveButton.setVisibility(View.VISIBLE);
		// Pushes the just-zeroed amount (0) to the view, so the displayed effect matches the
		// slider.
		smileView.setProgress(valueSeekBar.getProgress());
		undoRedoVisible = true; 
	}

	@Override
	public void onValueChanged(int modeIndex, final int value) {
		// Each call replaces both listeners rather than adding to them, and re-attaches the
		// compare listener.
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

				// Releasing the amount slider clears the processing flag set on touch-down.
				smileView.setProcessingFlag(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				if (originalButton.getVisibility() == View.INVISIBLE)
					showButtons(true);

				autoHide = true;
				smileView.setProcessingFlag(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				// Stores the amount so balance changes can reapply it, e.g. 30 stays in effect
				// while the balance moves.
				hideAnimation = i;
				smileView.setProgress(hideAnimation);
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

				// The balance slider only restores hidden buttons while autoHide is on. Unlike the
				// amount slider, it never sets the processing flag.
				if (autoHide) {
					if (originalButton.getVisibility() == View.INVISIBLE)
						showButtons(true);
				}

			}

			@Override
			public void onProgressChanged(StartPointSeekBar StartPointSeekBar, double v) {
				if (exiting) {
					return;
				}

				if (inputLocked) {
					return;
				}

				// The value is truncated toward zero, e.g. 7.9 becomes 7. The stored amount is
				// then reapplied to render the new balance.
				smileView.setBalance((int) v);
				smileView.setProgress(hideAnimation);
			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar StartPointSeekBar) {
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
		// Destroys the view before recycling it, then drops the touch listener reference.
		if (smileView != null) {
			smileView.destory();
			ViewRecycler.recycle((View)smileView);
		}
		originalTouchListener = null;
	}
	@Override
	protected int getLayoutRes() {
		// Inflated layout; it must contain every id looked up in applyLayoutSizes.
		return R.layout.layout_smile;
	}

	@Override
	protected void init() {

	}


	/**
	 * Hold-to-compare. DOWN locks input and shows the original bitmap, and UP or CANCEL restores both.
	 * Events are consumed unless the screen is exiting.
	 */
	private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (exiting) {
				return false;
			}

			if (v.getId() == R.id.btn_original) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						inputLocked = true;
						originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);

						smileView.showOriginalBitmap(true);
						break;

					case MotionEvent.ACTION_MOVE:
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						inputLocked = false;
						originalButton.setBackgroundResource(R.drawable.edit_btn_original);

						smileView.showOriginalBitmap(false);
						break;
				}

				// Reports the current lock state after every button event, including MOVE, where
				// it is unchanged.
				notifyEditFragment(inputLocked);
			}
			return true;
		}
	};
}
