/*
 * One photo or video cell in the album grid. durationSeconds decides the form: -1, the default, is
 * an image, and any value from 0 up is a video. getLayoutRes, createViewHolder and bindViewHolder
 * all apply that same test. Each holder sizes itself to a third of the screen width when it is
 * created. Each bind then copies the item's state onto the views: adapter selection, rotation,
 * badge, loading spinner, thumbnail, check mark and, for videos, the duration.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.RotateImageView;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.circleprogress.CandyCircleProgress;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.items.IHeader;
import com.jpbrothers.base.ui.flexibleadapter.items.ISectionable;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.jpbrothers.base.util.FontUtils;

import java.util.List;

public class GalleryImageItem extends AbstractFlexibleItem implements MediaItem, ISectionable {
    /**
     * Media id. -1 marks a cell still loading, which shows a spinner and no thumbnail. equals
     * compares only this value.
     */
    public int albumId = 0;
    public int thumbSize;

    public String path;
    public String title;
    public String bucketName;
    public boolean enabled;
    public int orientation;
    public int columnIndex;
    /**
     * Decimal text. The bind parses it with Long.parseLong for the cache signature, so it must
     * hold a number whenever albumId is not -1, or the bind throws NumberFormatException.
     */
    public String dateAdded;
    /**
     * When true, the bind shows the newBadge view.
     */
    public boolean selected = false;
    /**
     * The check mark shows only while FragmentGridAlbum.isFlagEnabled is also true.
     */
    public boolean showCheck = false;
    /**
     * -1 means the item is an image; 0 or more picks the video layout and shows the formatted
     * duration.
     */
    public long durationSeconds = -1; // duration of video
    public int videoWidth;
    public int videoHeight;

    public AlbumHeaderItem header;
    private String mediaUri;
    private int position;
    private String dateKey;
    /**
     * Package-private so the position-bound click handler in this package can read it at click
     * time.
     */
    OnItemClickListener onItemClickListener;

    public GalleryImageItem(int id) {
        albumId = id;
    }

    public GalleryImageItem(int id, AlbumHeaderItem header) {
        this(id);
        this.header = header;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GalleryImageItem) {
            GalleryImageItem inItem = (GalleryImageItem) o;
            return this.albumId == inItem.albumId;
        }
        return false;
    }

    // Untyped entry points required by the adapter, forwarding to the typed versions
    @Override
    public void setHeader(IHeader header) {
        setHeader((AlbumHeaderItem) header);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    @Override
    public AlbumHeaderItem getHeader() {
        return header;
    }

    @Override
    public void setHeader(AlbumHeaderItem header) {
        this.header = header;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }

    @Override
    public String getDateKey() {
        return dateKey;
    }

    public void setDateKey(String dateKey) {
        this.dateKey = dateKey;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public int getLayoutRes() {
        int layoutId = 0;
        if (durationSeconds > -1) {
            layoutId = R.layout.select_album_video;
        } else {
            layoutId = R.layout.select_album_image;
        }
        return layoutId;
    }

    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (durationSeconds > -1) {
            return new GalleryImageItem.VideoViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        } else {
            return new GalleryImageItem.ImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        }
    }

    public int getAlbumId() {
        return albumId;
    }

    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        // The adapter's selected state is re-applied on every bind, since a recycled view may
        // still carry another position's state.
        if (adapter.isSelected(position)) {
            adapter.setSelectedState(holder.itemView, position, true);
        } else {
            adapter.setSelectedState(holder.itemView, position, false);
        }
        // Each bind copies the adapter's current item rotation onto the cell.
        holder.itemView.setRotation(adapter.getItemRotation());
        RotateImageView thumbnail;
        RotateImageView checkedButton;
        int thumbSize = 0;
        if (holder instanceof GalleryImageItem.VideoViewHolder) {
            GalleryImageItem.VideoViewHolder videoViewHolder = (GalleryImageItem.VideoViewHolder) holder;
            thumbnail = videoViewHolder.thumbnail;
            checkedButton = videoViewHolder.checkedButton;
            thumbSize = videoViewHolder.thumbSize;
            if (selected) {
                videoViewHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                videoViewHolder.newBadge.setVisibility(View.GONE);
            }
            if (albumId == -1) {
                videoViewHolder.loadingProgress.setVisibility(View.VISIBLE);
            } else {
                videoViewHolder.loadingProgress.setVisibility(View.GONE);
            }
        } else {
            GalleryImageItem.ImageViewHolder imageViewHolder = (GalleryImageItem.ImageViewHolder) holder;
            thumbnail = imageViewHolder.thumbnail;
            checkedButton = imageViewHolder.checkedButton;
            thumbSize = imageViewHolder.thumbSize;
            if (selected) {
                imageViewHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.newBadge.setVisibility(View.GONE);
            }
            if (albumId == -1) {
                imageViewHolder.loadingProgress.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.loadingProgress.setVisibility(View.GONE);
            }
        }

        if (albumId != -1) {
            // Any request still pending on this recycled view is cancelled before the new load, so
            // a late image from the previous item cannot land in it.
            GlideApp.with(holder.itemView.getContext()).clear(thumbnail);
            // The memory cache is skipped and the decoded resource is cached on disk. The
            // MediaStoreSignature keyed on dateAdded gives a new cache key when that value
            // changes. override decodes at the cell's pixel size, and centerCrop fills the square.
            RequestOptions options = new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .signature(new MediaStoreSignature(null, Long.parseLong(dateAdded), 0))
                    .placeholder(R.drawable.transparent)
                    .override(thumbSize, thumbSize);
            GlideApp.with(holder.itemView.getContext())
                    .load("file://" + getPath())
                    .apply(options.centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(thumbnail);
        } else {
            // Cancel any pending request, then set image to null
            GlideApp.with(holder.itemView.getContext()).clear(thumbnail);
            thumbnail.setImageBitmap(null);
        }

        if (checkedButton != null) {
            // The check mark shows only when both the grid flag and showCheck are true. INVISIBLE
            // rather than GONE keeps its layout space.
            if (FragmentGridAlbum.isFlagEnabled) {
                if (showCheck) {
                    checkedButton.setVisibility(View.VISIBLE);
                } else {
                    checkedButton.setVisibility(View.INVISIBLE);
                }
            } else {
                checkedButton.setVisibility(View.INVISIBLE);
            }
        }

        if (durationSeconds > -1 && holder instanceof GalleryImageItem.VideoViewHolder) {
            GalleryImageItem.VideoViewHolder videoViewHolder = (GalleryImageItem.VideoViewHolder) holder;
            videoViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
            // Splits total seconds into hours, minutes and seconds. 3725 gives hour 1 with 125
            // left, then minute 2 and seconds 5, shown as "01:02:05". 75 gives hour 0 and the
            // shorter form "01:15".
            long seconds = durationSeconds;
            long hour = seconds / 3600;
            seconds -= hour * 3600;
            long minute = seconds / 60;
            seconds -= minute * 60;
            if (hour == 0) {
                videoViewHolder.durationText.setText(String.format("%02d:%02d", minute, seconds));
            } else {
                videoViewHolder.durationText.setText(String.format("%02d:%02d:%02d", hour, minute, seconds));
            }
            videoViewHolder.durationText.setVisibility(View.VISIBLE);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onImageClick(int position);
    }

    static final class ImageViewHolder extends FlexibleViewHolder {
        public int thumbSize = 0;
        public RotateImageView thumbnail;
        public RotateImageView checkedButton;
        public ImageView newBadge;
        public CandyCircleProgress loadingProgress;

        public ImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            initViews(view);
        }

        private void initViews(View view) {
            int screenWidth = CameraConfig.screenSize.x;
            Context context = view.getContext();
            // Three square cells with two spacing gaps fill the screen width. With a width of
            // 1080px and spacing of 6px, (1080 - 12) / 3 = 356px per side; integer division drops
            // any remainder.
            thumbSize = (screenWidth - 2 * context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing)) / 3;
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            // Leaves a 1dp gap below each cell.
            view.setPadding(0, 0, 0, ScreenLayoutManager.getInstance(view.getContext()).dpToPx(1));

            thumbnail = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams thumblayout = thumbnail.getLayoutParams();
            thumblayout.width = thumbSize;
            thumblayout.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            checkedButton = (RotateImageView) view.findViewById(R.id.btn_checked);
            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);
        }
    }

    static final class VideoViewHolder extends FlexibleViewHolder {
        public Context context;
        public int thumbSize = 0;
        public RotateImageView thumbnail;
        public RotateImageView checkedButton;
        public ImageView videoPlayIcon;
        public TextView durationText;
        public ImageView newBadge;
        public CandyCircleProgress loadingProgress;

        public VideoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            initViews(view);
        }

        private void initViews(View view) {
            context = view.getContext();
            int screenWidth = CameraConfig.screenSize.x;
            // Same three-column size as ImageViewHolder, so images and videos line up in one grid.
            thumbSize = (screenWidth - 2 * context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing)) / 3;
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            view.setPadding(0, 0, 0, ScreenLayoutManager.getInstance(view.getContext()).dpToPx(1));

            thumbnail = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams thumblayout = thumbnail.getLayoutParams();
            thumblayout.width = thumbSize;
            thumblayout.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) view.findViewById(R.id.iv_new);
            checkedButton = (RotateImageView) view.findViewById(R.id.btn_checked);
            videoPlayIcon = (ImageView) view.findViewById(R.id.iv_video_play);
            loadingProgress = (CandyCircleProgress) view.findViewById(R.id.pb_loading);
            durationText = (TextView) view.findViewById(R.id.tv_video_duration);
            durationText.setTypeface(FontUtils.getTypeface(view.getContext()));
            // Stays hidden until a bind with durationSeconds of 0 or more shows it.
            durationText.setVisibility(View.INVISIBLE);
            ScreenLayoutManager.getInstance(view.getContext()).setTextSize(durationText, R.dimen.album_grid_content_font_size);
        }
    }
}
