/*
 * Feeds a RecyclerView a row of ratio buttons, a divider and collage icons, with the selected
 * entry drawn highlighted. The slot layout depends on fullPicture: with it, positions 0 to 2 are
 * ratio buttons, 3 is the divider and 4 onward map to CameraConfig.cameraItems. Without it there
 * are two ratio buttons, the divider at 2 and collage items from 3. View types are the layout
 * resource ids themselves, so getItemViewType, onCreateViewHolder and onBindViewHolder all branch
 * on the same ids. Taps call setSelection, which rebinds the old and new rows, and then notify the
 * RatioSelectListener.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CollagueIconView;

public class RatioListAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// Variables
	// ------------------------------------------------------------------------------------------------------------
	public enum CollageMode {
		excludeCollage, includeCollage
	}

	public interface RatioSelectListener {
		boolean canSelectRatio(CameraListener ratio);

		void onRatioSelected(CameraListener ratio, int position);
	}

	public class RatioViewHolder extends RecyclerView.ViewHolder {
		private ImageView image;

		public RatioViewHolder(View itemView) {
			super(itemView);

			// A ratio slot is one seventh of the screen width, e.g. 154 px on a 1080 px screen; it
			// is set here because the view is inflated without a parent.
			int w = CameraConfig.screenSize.x / 7;
			itemView.setLayoutParams(new ViewGroup.LayoutParams(w,
					ViewGroup.LayoutParams.MATCH_PARENT));

			image = (ImageView) itemView.findViewById(R.id.iv_ratio);
		}
	}

	public class CollageViewHolder extends RecyclerView.ViewHolder {
		private CollagueIconView image;

		public CollageViewHolder(View itemView) {
			super(itemView);
			image = (CollagueIconView) itemView.findViewById(R.id.img_collage);
			image.enableShadow(false);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Collage taps report PIC_4X3 together with the adapter position, not the
					// collage index.
					setSelection(getAdapterPosition());
					if (null != ratioListener)
						ratioListener.onRatioSelected(CameraListener.PIC_4X3,
								getAdapterPosition());
				}
			});
		}
	}

	public class DividerViewHolder extends RecyclerView.ViewHolder {
		public DividerViewHolder(View itemView) {
			super(itemView);
			// One ninth of the screen width, e.g. 120 px on a 1080 px screen.
			int w = CameraConfig.screenSize.x / 9;
			itemView.setLayoutParams(new ViewGroup.LayoutParams(w,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Both dp values become pixel margins that onBindViewHolder passes to each collage icon.
	 */
	private final int itemWidthDp = 52;
	private final int itemMarginDp = 13;

	private boolean fullPicture = true;
	/**
	 * -1 means nothing is selected yet; setSelection rebinds both previousSelection and selection.
	 */
	private int previousSelection = -1;
	private int selection = -1;
	private CollageMode collageMode = CollageMode.includeCollage;
	private RatioSelectListener ratioListener;
	private int startMargin;
	private int endMargin;

	// Variables
	// ------------------------------------------------------------------------------------------------------------

	// Constructor
	// ------------------------------------------------------------------------------------------------------------
	public RatioListAdapter(Context context, boolean fullPicture) {
		startMargin = ScreenLayoutManager.getInstance(context).dpToPx(itemWidthDp);
		endMargin = ScreenLayoutManager.getInstance(context).dpToPx(itemMarginDp);

		this.fullPicture = fullPicture;
	}

	// Constructor
	// ------------------------------------------------------------------------------------------------------------

	// Override Functions
	// ------------------------------------------------------------------------------------------------------------
	@Override
	public int getItemViewType(int position) {
		// These slots must stay in step with getItemCount, getRatioCount and the collage offsets
		// in onBindViewHolder.
		if(fullPicture){
			if (position == 0)
				return R.layout.line_ratio;
			else if (position == 1)
				return R.layout.line_ratio;
			else if (position == 2)
				return R.layout.line_ratio;
			else if (position == 3)
				return R.layout.line_divider;
			else
				return R.layout.line_collage;
		}else{
			if (position == 0)
				return R.layout.line_ratio;
			else if (position == 1)
				return R.layout.line_ratio;
			else if (position == 2)
				return R.layout.line_divider;
			else
				return R.layout.line_collage;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		{
			// viewType is a layout id and is inflated directly; any other id yields null, though
			// getItemViewType only returns these three.
			if (viewType == R.layout.line_ratio) {
				return new RatioViewHolder(View.inflate(parent.getContext(),
						viewType, null));
			} else if (viewType == R.layout.line_divider) {
				return new DividerViewHolder(View.inflate(parent.getContext(),
						viewType, null));
			} else if (viewType == R.layout.line_collage) {
				return new CollageViewHolder(View.inflate(parent.getContext(),
						viewType, null));
			}
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			final int position) {
		if (holder.getItemViewType() == R.layout.line_ratio) {
			if (position == 0) {
				// Slot 0 shows the ratio_full image with fullPicture and the 3x4 image otherwise;
				// its tap passes PIC_FULL or PIC_4X3 to match.
				if(fullPicture) {
					((RatioViewHolder) holder).image
							.setImageResource(R.drawable.camera_btn_ratio_full);
				}else{
					((RatioViewHolder) holder).image
							.setImageResource(R.drawable.camera_btn_ratio_3x4);
				}

				((RatioViewHolder) holder).image
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							setSelection(0);
							if(null != ratioListener){
								if(fullPicture) {
									ratioListener.canSelectRatio(CameraListener.PIC_FULL);
								}else{
									ratioListener.canSelectRatio(CameraListener.PIC_4X3);
								}
							}
						}
					});
			}else if (position == 1) {
				// Slot 1 is 3x4 with PIC_4X3 when fullPicture is set, and 1x1 with PIC_1X1
				// otherwise.
				if(fullPicture) {
					((RatioViewHolder) holder).image
							.setImageResource(R.drawable.camera_btn_ratio_3x4);

				}else{
					((RatioViewHolder) holder).image
							.setImageResource(R.drawable.camera_btn_ratio_1x1);
				}

				((RatioViewHolder) holder).image
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							setSelection(1);
							if(null != ratioListener){
								if(fullPicture) {
									ratioListener.canSelectRatio(CameraListener.PIC_4X3);
								}else{
									ratioListener.canSelectRatio(CameraListener.PIC_1X1);
								}
							}
						}
					});
			}else if (position == 2) {
				// Without fullPicture, slot 2 is the divider type, so this path binds nothing.
				if(!fullPicture) {
					return;
				}
				((RatioViewHolder) holder).image
						.setImageResource(R.drawable.camera_btn_ratio_1x1_w);

				((RatioViewHolder) holder).image
					.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							setSelection(2);
							if(null != ratioListener){
								ratioListener.canSelectRatio(CameraListener.PIC_1X1);
							}
						}
					});
			}

			// The selected ratio button is opaque; the rest are drawn at 0.4 alpha.
			if (selection == position)
				((RatioViewHolder) holder).image.setAlpha(1.0f);
			else
				((RatioViewHolder) holder).image.setAlpha(0.4f);
		}
		else if (holder.getItemViewType() == R.layout.line_collage) {

			int collagueIdx;
			if(fullPicture) {
				// The collage index is the position minus the leading slots: with fullPicture,
				// position 6 is cameraItems index 2.
				collagueIdx = position - 4;
			}else{
				collagueIdx = position - 3;
			}

			// A missing or out-of-range item leaves the holder showing whatever it was bound to
			// before.
			if (null != CameraConfig.cameraItems && 0 <= collagueIdx && collagueIdx < CameraConfig.cameraItems
					.size()) {
				FaceData data = CameraConfig.cameraItems.get(collagueIdx);
				// The first collage icon passes endMargin as its third margin argument and the
				// last passes it as its fourth; the others pass zero for both.
				if (collagueIdx == 0) {
					((CollageViewHolder) holder).image.setCollague(data,
							startMargin, endMargin, 0);
				} else {
					if (position == getItemCount() - 1) {
						((CollageViewHolder) holder).image.setCollague(data,
								startMargin, 0, endMargin);
					} else {
						((CollageViewHolder) holder).image.setCollague(data,
								startMargin, 0, 0);
					}
				}

				// The highlight needs this position to be selected and the face data count to be
				// above -1.
				if (position == selection && data.count > -1)
					((CollageViewHolder) holder).image.setSelect(true);
				else
					((CollageViewHolder) holder).image.setSelect(false);
			}
		}
	}

	@Override
	public int getItemCount() {
		// fullPicture with 5 camera items gives 4 + 5 = 9 slots; with collage excluded or no items
		// it gives 3, which is only the ratio buttons and drops the divider.
		int cnt = 0;
		if(fullPicture) {
			cnt = 4;
		}else{
			cnt = 3;
		}

		if (null != CameraConfig.cameraItems &&
				collageMode != CollageMode.excludeCollage) {
			return cnt + CameraConfig.cameraItems.size();
		} else
			return (cnt - 1);
	}
	// Override Functions
	// ------------------------------------------------------------------------------------------------------------

	// Public Functions
	// ------------------------------------------------------------------------------------------------------------
	public int getRatioCount() {
		// Returns the number of leading non-collage slots, divider included, which is also the
		// collage offset.
		if(fullPicture){
			return 4;
		}
		return 3;
	}

	public void setRatioListener(RatioSelectListener ratioListener) {
		this.ratioListener = ratioListener;
	}

	public void setSelection(int selection) {
		this.previousSelection = this.selection;
		this.selection = selection;
		// Both rows are rebound so the alpha and the collage highlight move from the old entry to
		// the new one.
		notifyItemChanged(this.previousSelection);
		notifyItemChanged(this.selection);
	}

	public void setCollageMode(CollageMode collageMode) {
		this.collageMode = collageMode;
		// A full rebind is needed because the item count changes with the mode.
		this.notifyDataSetChanged();
	}
	// Public Functions
	// ------------------------------------------------------------------------------------------------------------
}
