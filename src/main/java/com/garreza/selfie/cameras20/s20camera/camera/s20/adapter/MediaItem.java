/*
 * Grid cell item for a flexible RecyclerView adapter that shows one media file as a square
 * thumbnail with an optional count badge. The adapter calls createViewHolder, which inflates the
 * layout into an ImageViewHolder whose constructor sizes the cell. It then calls bindViewHolder,
 * which mirrors the adapter's selection state, loads the file through Glide and shows or hides the
 * badge based on count. The item also belongs to an AlbumHeaderItem section through the header
 * accessors. It carries a path, dateModified, a date key, a media tag and a stored sequence
 * number, all set by its callers.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumHeaderItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateImageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.items.IHeader;
import com.jpbrothers.base.ui.flexibleadapter.items.ISectionable;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class MediaItem<VH extends FlexibleViewHolder>
        extends AbstractFlexibleItem
        implements com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.MediaItem, ISectionable {
	/**
	 * Modification time as decimal text. bindImage parses it with Long.parseLong for the Glide
	 * cache signature, so it must hold a number before binding or parsing throws.
	 */
	public String dateModified;
	public String path;
	public String name;
	private int sequence;
	/**
	 * A count above zero turns on the badge and remove button in bindImage, while type alone
	 * decides equality and the hash code.
	 */
	public int count = 0, type = 0;
	public AlbumHeaderItem media;

	@Override
	public void setHeader(IHeader face) {
		// Casts to AlbumHeaderItem, so any other IHeader implementation throws ClassCastException
		// here.
		setHeader((AlbumHeaderItem) face);
	}

	@Override
	public void bindViewHolder(com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter adapter,
	                           RecyclerView.ViewHolder holder, int position, List payloads) {
		// The cast holds because createViewHolder returns an ImageViewHolder for this item.
		bindImage(adapter, (ImageViewHolder) holder, position, payloads);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(
			com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater,
			ViewGroup parent) {
		return inflateViewHolder(adapter, inflater, parent);
	}

	@Override
	public IHeader getHeader() {
		return getMedia();
	}

	public MediaItem(int type) {
		this.type = type;
	}

	public MediaItem(int type, AlbumHeaderItem item) {
		this(type);
		this.media = item;
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests on type only, so two items with different paths but the same type compare
		// equal. hashCode returns the same type to keep the equals and hashCode contract.
		if (o instanceof MediaItem) {
			MediaItem inItem = (MediaItem) o;
			return this.type == inItem.type;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return type;
	}

	public AlbumHeaderItem getMedia() {
		return media;
	}

	@Override
	public void setHeader(AlbumHeaderItem album) {
		media = album;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String getMediaUri() {
		return mediaTag;
	}

	private String mediaTag;

	public void setMediaTag(String tag) {
		mediaTag = tag;
	}

	private String dateKey;

	@Override
	public String getDateKey() {
		return dateKey;
	}

	public void setDateKey(String dateKey) {
		this.dateKey = dateKey;
	}

	@Override
	public int getPosition() {
		// Returns the sequence stored through setPosition, not the adapter's live position.
		return sequence;
	}

	@Override
	public void setPosition(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.select_imageview_en;
	}

	@Override
	public boolean isDraggable() {
		return false;
	}

	public ImageViewHolder inflateViewHolder(
			com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater,
			ViewGroup parent) {
		return new ImageViewHolder(
				inflater.inflate(getLayoutRes(), parent, false),
				adapter);
	}

	@SuppressWarnings("unchecked")
	public void bindImage(com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter adapter, ImageViewHolder holder, int position,
	                          List payloads) {
		// The selected state is set in both branches because holders are recycled and may still
		// show a previous item's state.
		if (adapter.isSelected(position)) {
			adapter.setSelectedState(holder.itemView, position, true);
		} else {
			adapter.setSelectedState(holder.itemView, position, false);
		}

		GlideApp
				.with(holder.context)
				.load("file://" + getPath())
				.apply(new RequestOptions()
						.signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0))
						.placeholder(R.drawable.transparent)
						.override(ImageViewHolder.thumbWidth, ImageViewHolder.thumbHeight)
						.centerCrop()
				)
				.transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
				.into(holder.imageView);

		removeButton = holder.removeButton;

		// INVISIBLE rather than GONE keeps the badge views' space in the layout, so the cell does
		// not shift when the count changes from, say, 1 to 0.
		if (count > 0) {
			holder.countBorder.setVisibility(View.VISIBLE);
			holder.countText.setText("" + count);
			holder.countLayout.setVisibility(View.VISIBLE);
			holder.removeButton.setVisibility(View.VISIBLE);
			holder.removeButton.setOnClickListener(removeListener);
		} else {
			holder.countBorder.setVisibility(View.INVISIBLE);
			holder.countLayout.setVisibility(View.INVISIBLE);
			holder.removeButton.setVisibility(View.INVISIBLE);
		}
	}


	private ImageView removeButton;

	private View.OnClickListener removeListener;


	static final class ImageViewHolder extends FlexibleViewHolder {
		/**
		 * Static, so the size is computed once by the first holder and reused by every later one.
		 * Zero means not yet computed.
		 */
		public static int thumbWidth = 0;
		public static int thumbHeight = 0;

		public Context context;
		public RotateImageView imageView;
		public ImageView countBorder;
		public RotateImageView checkedButton;
		public TextView countText;
		public ImageView countBack;
		private RelativeLayout countLayout;

		public ImageView removeButton;

		public ImageViewHolder(View itemView, com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter adapter) {
			super(itemView, adapter);
			initViews(itemView);
		}

		private void initViews(View view) {
			context = view.getContext();
			// Square thumbnails sized for a three-column grid
			if (thumbWidth == 0) {
				// Three columns fit across the screen width minus two spacing gaps. For a 1080 px
				// screen and 6 px spacing this gives (1080 - 12) / 3 = 356 px.
				thumbWidth = (CameraConfig.screenSize.x - context.getResources()
						.getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
			}

			if (thumbHeight == 0) {
				thumbHeight = thumbWidth;
			}

			view.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));

			imageView = view.findViewById(R.id.image_view);
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = thumbWidth;
			// The image is one spacing shorter than the cell, for example 356 - 6 = 350 px, which
			// leaves a vertical gap between rows.
			params.height = thumbHeight
					- context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing);
			imageView.setMaxHeight(thumbHeight);
			imageView.setMaxWidth(thumbWidth);

			countLayout = view.findViewById(R.id.layout_pic_count);
			removeButton = view.findViewById(R.id.btn_img_remove);

			countText = view.findViewById(R.id.tx_pic_count);
			countBack = view.findViewById(R.id.iv_count_back);
			countBorder = view.findViewById(R.id.iv_count_border);
			checkedButton = view.findViewById(R.id.btn_checked);
			// The check mark is hidden in every cell, and selection is shown through the adapter's
			// selected state instead.
			checkedButton.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
		}

		@Override
		public boolean onLongClick(View view) {
			return super.onLongClick(view);
		}
	}
}
