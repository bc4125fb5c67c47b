/*
 * Builds one page view per entry of items through DetailAdapter, keeping the live page views in
 * pages and decoded image bitmaps in bitmaps, both keyed by list position. currentIndex is the
 * shared cursor: the pager's page listener updates it, and getCurrentItem, getCurrentBitmap,
 * seekTo and handleBackPress read it. setItems and setCurrentIndex can be called before init; they
 * only store state then, and init applies it to the pager and reports the first page. Image
 * decodes run on the io scheduler and land on the main thread; detachFragment, onDestroyView and
 * setItems cancel pending ones through disposables.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Full-screen viewer of album items, one page each: images are decoded to screen size, videos play
 * in place (tap the play icon; seekTo moves the playhead). Page changes and decoded bitmaps are
 * reported to the ImageListener. A downward fling asks the host to close the viewer.
 */
public class FragmentAlbumDetail extends CandyFragment {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public interface ImageListener {
        /**
         * @param editable true for an image page (the photo editor can take it)
         * @param mediaId  the media store id of the page
         */
        void onPageSelected(boolean editable, int mediaId, String title, String path, String date, int index);

        void onBitmapLoaded(int index, Bitmap bitmap, GalleryImageItem item);
    }

    private ViewPager pager;
    private DetailAdapter pagerAdapter;
    /**
     * getItems returns this list itself, not a copy.
     */
    private ArrayList<AbstractFlexibleItem> items = new ArrayList<>();
    /**
     * Position of the shown page; it can be 0 while items is empty, so readers range-check it.
     */
    private int currentIndex = 0;
    private VisibilityListener visibilityListener;
    private ImageListener imageListener;
    /**
     * Decoded bitmaps by position. loadBitmap fills it, destroyItem prunes it for pages other than
     * the current one, and setItems empties it without recycling.
     */
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
    /**
     * Page views by position for the pages the ViewPager currently holds; instantiateItem adds
     * them and destroyItem removes them.
     */
    private final SparseArray<View> pages = new SparseArray<>();
    /**
     * Holds the pending decode subscriptions, so clearing it stops late results from touching the
     * views of a torn-down page.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last rotation given to rotateButtons, applied to the play icons of pages built later.
     */
    private float buttonRotation = 0f;

    public void setOnVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setOnImageListener(ImageListener listener) {
        imageListener = listener;
    }

    /**
     * The list is copied; index is the page to open (clamped to the list).
     */
    public void setItems(ArrayList<AbstractFlexibleItem> newItems, int index) {
        items = newItems == null ? new ArrayList<AbstractFlexibleItem>() : new ArrayList<>(newItems);
        // Clamps into range. With an empty list min(index, -1) is -1 and max(0, -1) gives 0, so
        // getCurrentItem then returns null. Example: 5 items and index 9 give 4.
        currentIndex = Math.max(0, Math.min(index, items.size() - 1));
        // Pending decodes belong to the old list positions, so they are cancelled before the cache
        // is emptied.
        disposables.clear();
        bitmaps.clear();
        // Before init there is no adapter; init later opens currentIndex and reports it.
        if (pagerAdapter != null) {
            // getItemPosition returns POSITION_NONE, so this rebuilds every live page for the new
            // list.
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(currentIndex, false);
            // The page is reported here because the pager listener fires only when the page
            // actually changes.
            notifyPageSelected(currentIndex);
        }
    }

    public ArrayList<AbstractFlexibleItem> getItems() {
        return items;
    }

    public AbstractFlexibleItem getCurrentItem() {
        if (currentIndex < 0 || currentIndex >= items.size()) return null;
        return items.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored and the current page stays.
        if (index < 0 || index >= items.size()) return;
        if (pager != null && pager.getCurrentItem() != index) {
            // the page listener reports the change
            pager.setCurrentItem(index, false);
            return;
        }
        // Reached before init, when there is no pager, or when the pager already shows index; init
        // later opens this stored index.
        currentIndex = index;
        notifyPageSelected(currentIndex);
    }

    public Bitmap getCurrentBitmap() {
        return getBitmap(currentIndex);
    }

    /**
     * Null until the page's image is decoded, and again after destroyItem or setItems drops it;
     * video pages never get an entry.
     */
    public Bitmap getBitmap(int index) {
        return bitmaps.get(index);
    }

    /**
     * Back inside the viewer: a playing video is stopped first (true, the viewer stays); otherwise
     * the viewer detaches itself and false is returned.
     */
    public boolean handleBackPress() {
        // Searches every live page, not only the current one.
        VideoView playing = findPlayingVideo();
        if (playing != null) {
            playing.pause();
            // Rewinds so the next play starts from the beginning.
            playing.seekTo(0);
            showPlayIcon(currentIndex, true);
            return true;
        }
        detachFragment();
        return false;
    }

    @Override
    public void detachFragment() {
        // Stops playback and pending decodes before the base class detaches the fragment.
        stopVideos();
        disposables.clear();
        super.detachFragment();
    }

    /**
     * Turns the play icons with the device.
     */
    public void rotateButtons(float rotation, int duration) {
        buttonRotation = rotation;
        // Image pages have no play icon, so findViewById returns null for them and they are
        // skipped.
        for (int i = 0; i < pages.size(); i++) {
            View icon = pages.valueAt(i).findViewById(R.id.iv_detail_play);
            if (icon != null) {
                icon.animate().setDuration(duration).rotation(rotation);
            }
        }
    }

    /**
     * Moves the current video to the given share of its length (0..1).
     */
    public void seekTo(float progress) {
        View page = pages.get(currentIndex);
        if (page == null) return;
        VideoView video = page.findViewById(R.id.vv_detail_video);
        if (video == null) return;
        // VideoView gives no positive duration before its player is ready, so the item's stored
        // seconds are used instead. Example: durationSeconds 12 and progress 0.5 seek to 6000 ms;
        // progress 1.3 is clamped to 1 and seeks to 12000 ms.
        int duration = video.getDuration();
        if (duration <= 0) {
            GalleryImageItem item = getImageItem(currentIndex);
            if (item != null) duration = (int) (item.durationSeconds * 1000);
        }
        float clamped = Math.max(0f, Math.min(1f, progress));
        video.seekTo((int) (duration * clamped));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album_detail;
    }

    @Override
    protected void findViews(View view) {
        pager = (ViewPager) view.findViewById(R.id.vp_album_detail);
    }

    @Override
    protected void init() {
        pagerAdapter = new DetailAdapter();
        // Keeps one page alive on each side, so pages normally holds the current page and its
        // neighbours; farther pages go through destroyItem.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        // The pager is positioned before the listener is added, so the listener does not report
        // this jump; the notifyPageSelected call at the end reports the first page.
        pager.setCurrentItem(currentIndex, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving a page pauses any video and restores the play icons before the new page
                // is reported.
                stopVideos();
                currentIndex = position;
                notifyPageSelected(position);
            }
        });
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
        notifyPageSelected(currentIndex);
    }

    @Override
    public void onDestroyView() {
        stopVideos();
        disposables.clear();
        // These views go away with the fragment view; init builds fresh pages through a new
        // adapter.
        pages.clear();
        super.onDestroyView();
    }

    private void notifyPageSelected(int index) {
        GalleryImageItem item = getImageItem(index);
        if (imageListener == null) return;
        // Entries that are not a GalleryImageItem, or that lie out of range, are reported with
        // editable false, mediaId -1 and null texts.
        if (item == null) {
            imageListener.onPageSelected(false, -1, null, null, null, index);
            return;
        }
        // A durationSeconds of -1 marks a still image, which is the editable case; the item's
        // albumId is passed as the mediaId.
        imageListener.onPageSelected(item.durationSeconds == -1L, item.albumId, item.title, item.path, item.dateAdded, index);
    }

    private GalleryImageItem getImageItem(int index) {
        if (index < 0 || index >= items.size()) return null;
        AbstractFlexibleItem item = items.get(index);
        // Other AbstractFlexibleItem kinds give null, which makes createPage return an empty page.
        return item instanceof GalleryImageItem ? (GalleryImageItem) item : null;
    }

    private VideoView findPlayingVideo() {
        for (int i = 0; i < pages.size(); i++) {
            VideoView video = pages.valueAt(i).findViewById(R.id.vv_detail_video);
            if (video != null && video.isPlaying()) return video;
        }
        return null;
    }

    private void stopVideos() {
        // Resets every live page, including ones that are not playing; showPlayIcon does nothing
        // on image pages, which have no icon.
        for (int i = 0; i < pages.size(); i++) {
            VideoView video = pages.valueAt(i).findViewById(R.id.vv_detail_video);
            if (video != null && video.isPlaying()) {
                video.pause();
            }
            showPlayIcon(pages.keyAt(i), true);
        }
    }

    private void showPlayIcon(int index, boolean show) {
        View page = pages.get(index);
        if (page == null) return;
        View icon = page.findViewById(R.id.iv_detail_play);
        if (icon != null) icon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Decodes the image at about the screen size, turned upright by its EXIF orientation.
     */
    private static Bitmap decodeForScreen(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
        BitmapFactory.decodeFile(path, bounds);
        // The longest screen side when CameraConfig knows the screen, otherwise 1920.
        int maxSide = 1920;
        if (CameraConfig.screenSize != null && CameraConfig.screenSize.x > 0) {
            maxSide = Math.max(CameraConfig.screenSize.x, CameraConfig.screenSize.y);
        }
        int sample = 1;
        // Doubles the power-of-two sample while the next halving still leaves a side at or above
        // maxSide. Example: a 4000x3000 file with maxSide 1920: 4000/2 = 2000 >= 1920 gives sample
        // 2; then 4000/4 = 1000 and 3000/4 = 750 end the loop, so the file decodes at 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        int degrees = 0;
        try {
            // Orientations other than the three rotations, such as the mirrored ones, leave
            // degrees at 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (Exception e) {
            // A failed EXIF read is logged and the bitmap is returned unrotated.
            Logger.e("detail exif error : " + e.getLocalizedMessage());
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself, which must then stay alive.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    private void loadBitmap(final int index, final GalleryImageItem item, final ImageView target) {
        Bitmap cached = bitmaps.get(index);
        // A recycled bitmap cannot be drawn, so it counts as a miss and is decoded again.
        if (cached != null && !cached.isRecycled()) {
            target.setImageBitmap(cached);
            return;
        }
        disposables.add(Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap = decodeForScreen(item.path);
                // A Single cannot emit null, so a failed decode becomes an error that the error
                // consumer logs, and the page stays blank.
                if (bitmap == null) throw new IllegalStateException("cannot decode " + item.path);
                return bitmap;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        // Runs on the main thread, so the cache and the view are touched only
                        // there.
                        bitmaps.put(index, bitmap);
                        target.setImageBitmap(bitmap);
                        if (imageListener != null) {
                            imageListener.onBitmapLoaded(index, bitmap, item);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.e("detail decode error : " + throwable.getLocalizedMessage());
                    }
                }));
    }

    private View createPage(ViewGroup container, final int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final GalleryImageItem item = getImageItem(position);
        // Non-image or out-of-range entries get an empty page, which instantiateItem still
        // registers.
        if (item == null) return page;

        final GestureDetector closeGesture = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the down event so that the detector receives the rest of the gesture and
                // can see a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // a downward fling that is mostly vertical closes the viewer
                if (e1 != null && e2 != null && e2.getY() - e1.getY() > Math.abs(e2.getX() - e1.getX()) * 2
                        && velocityY > 0 && visibilityListener != null) {
                    // Example: 300 px down and 100 px sideways closes, since 300 > 200; 300 px
                    // down and 200 px sideways does not. The closing itself is left to the
                    // listener.
                    visibilityListener.onVisibilityChanged(false);
                    return true;
                }
                return false;
            }
        });
        View.OnTouchListener closeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A fling is swallowed only on views that are not clickable. The VideoView has a
                // click listener, so it gets false here and still receives the taps that pause it.
                return closeGesture.onTouchEvent(event) && !v.isClickable();
            }
        };

        // A durationSeconds above -1 marks a video, matching the editable test in
        // notifyPageSelected.
        if (item.durationSeconds > -1) {
            final VideoView video = new VideoView(container.getContext());
            video.setId(R.id.vv_detail_video);
            // item.path is a file system path, turned here into a file URI.
            video.setVideoURI(Uri.parse("file://" + item.path));
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restores the play icon once playback ends so the user can start the video
                    // again.
                    showPlayIcon(position, true);
                }
            });
            video.setOnTouchListener(closeListener);
            page.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            ImageView play = new ImageView(container.getContext());
            play.setId(R.id.iv_detail_play);
            play.setImageResource(android.R.drawable.ic_media_play);
            // Starts at the last rotation from rotateButtons, matching the icons already shown.
            play.setRotation(buttonRotation);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video.start();
                    v.setVisibility(View.GONE);
                }
            });
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while the video is paused do nothing; only the play icon starts
                    // playback.
                    if (video.isPlaying()) {
                        video.pause();
                        showPlayIcon(position, true);
                    }
                }
            });
            page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            ImageView image = new ImageView(container.getContext());
            image.setId(R.id.iv_detail_image);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnTouchListener(closeListener);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Uses the cached bitmap when there is one, otherwise decodes in the background.
            loadBitmap(position, item, image);
        }
        return page;
    }

    private class DetailAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = createPage(container, position);
            container.addView(page);
            // Registers the page so that rotateButtons, seekTo and the video helpers can reach it
            // by position.
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View page = (View) object;
            VideoView video = page.findViewById(R.id.vv_detail_video);
            // Releases the player of a page that is leaving the pager.
            if (video != null) video.stopPlayback();
            container.removeView(page);
            pages.remove(position);
            // the bitmap may be held by the editor, so it is dropped, not recycled
            if (position != currentIndex) bitmaps.remove(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Forces the pager to rebuild every page on notifyDataSetChanged, which setItems
            // relies on.
            return POSITION_NONE;
        }
    }
}
