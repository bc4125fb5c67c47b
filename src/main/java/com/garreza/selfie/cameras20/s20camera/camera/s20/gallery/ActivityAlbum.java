/*
 * Runs the gallery screen: a GalleryLoader fills the shared items list with image, header and ad
 * rows from the media store, the grid fragment shows that list, and taps open a detail pager with
 * an image or video editor on top of it. Loader callbacks reach the UI through uiHandler and
 * loadItemsForDetail, which also re-enables touch and can open a target or first row. Selection,
 * delete and share all work on the showCheck flag of each GalleryImageItem. The delete and share
 * buttons first arm a mode and a second press acts, with a three-second disarm in the detail view.
 * handleBack unwinds whichever layer is on top in a fixed order, and finishAlbum releases the
 * lists, loader and fragments before finishing.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.gallery;

import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.InitCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.TagMatcher;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.fragment.FragmentGuide;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditImage;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.FragmentEditVideo;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.SaveFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.ShareFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.UriListener;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.AlbumEventBus;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.GalleryLoader;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.IconItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.ImageSource;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.LabelItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.ProgressWheel;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.SwitchButton;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.crashlytics.android.Crashlytics;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.ui.ScaleConstraintLayout;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.bottomsheet.BottomSheetLayout;
import com.jpbrothers.base.ui.bottomsheet.OnSheetDismissedListener;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.SafeAsyncTask;
import com.jpbrothers.base.util.SafeHandler;
import com.jpbrothers.base.util.gif.GifEncoder;
import com.jpbrothers.base.util.log.Logger;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives taps by two routes: the adapter's item click and long click, and GalleryImageItem's own
 * click. onImageClick forwards the second route to onItemClick with itemClickPending set, so that
 * route opens the detail without an editor. Most UI state lives in the fields below and in the
 * visibility flags declared next to showFragment.
 */
public class ActivityAlbum extends CandyActivity implements GalleryImageItem.OnItemClickListener,
        FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {


    /**
     * Single list of grid rows, shared by reference. loadAlbum hands it to the loader with
     * setDataList, the grid receives it through setItems, DeleteSelectedTask removes and reorders
     * entries in its background step, and finishAlbum releases each entry and sets the field to
     * null. It mixes GalleryImageItem, header and AlbumAdItem rows.
     */
    public ArrayList<AbstractFlexibleItem> items;
    /**
     * Section headers in id order. Item positions are 1-based header ids, so onItemClick and
     * onItemLongClick read headerItems.get(position - 1); for an item with position 3 that is
     * index 2. The delete task rebuilds this list.
     */
    private ArrayList<AlbumHeaderItem> headerItems;
    /**
     * Bucket rows for the folder sheet. clickFolder empties and reloads it, and the delete task
     * drops the entry of an album that became empty.
     */
    public ArrayList<LabelItem> folderItems;
    private FragmentGridAlbum gridFragment;
    private ProgressWheel progressWheel;
    private ProgressBar loadingBar;
    private ImageView folderBackground;
    private TextView emptyText;
    protected BottomSheetLayout bottomSheet;
    private ScaleConstraintLayout titleHeaderLayout;
    private TextView titleText;
    private ScaleImageView finishButton;
    private View bottomShadow;

    private ConstraintLayout menuLayout;
    private ConstraintLayout videoDetailLayout;

    /**
     * Holds the EventBus subscriptions from initImageLoader and onResume. onPause clears it, so
     * the ad-refresh subscription is added again on each resume, while the ad-init subscription
     * lapses at the first pause.
     */
    private CompositeDisposable disposables4 = new CompositeDisposable();

    /**
     * Read only by the delete task's header rebuild: nextHeaderId restarts at 1, and headerIdMap
     * maps each date key to the header id already issued for it.
     */
    private int nextHeaderId = 1;
    private Map<String, Integer> headerIdMap = new HashMap<>();
    /**
     * onCreate replaces this start value with a color resource.
     */
    private int titleColor = -8925751;
    /**
     * Message codes for uiHandler. The share-mode timeout uses the literal 13, both in
     * setShareMode and in the handler.
     */
    private static final int HAS_DATA = 10;
    private static final int ITEMS_READY = 11;
    private static final int DELETE_TIMEOUT = 12;
    /**
     * Name of the shown bucket. When it equals GalleryLoader.ALL_PHOTOS_LABEL the screen shows all
     * media, and reloads, saveLastDates and the empty-state checks all test that equality.
     */
    public String albumName;
    private int selectedAlbumId = -1;

    /**
     * The detail pager, plus a flag that reports it visible before its fragment transaction has
     * run. The two are reset together when the detail closes.
     */
    protected FragmentAlbumDetail detailFragment = null;
    private boolean detailShown = false;
    /**
     * Armed states of the delete and share buttons. At most one is armed at a time, because
     * clickDel and showShareOptions each clear the other before arming their own.
     */
    private boolean deleteMode = false;
    private boolean shareMode = false;
    private int deleteIconRes, shareIconRes;
    /**
     * Album id of a row to open directly; -1 means none. When set, the menu starts hidden, the
     * grid list is drawn at alpha 0, loadItemsForDetail opens that row, and leaving the editor
     * finishes the screen.
     */
    private int targetId = -1;

    /**
     * Launch options read from the intent extras in onCreate. hasNavigation is true whenever the
     * navigation extra is not -1, and setNavigationMode turns it off when the image editor opens.
     */
    private boolean fromCamera;
    private boolean fromVideo;
    private boolean hasNavigation;
    private int navigationId;
    /**
     * True when the screen was opened to pick a picture. A tap then returns the file Uri as the
     * result, and share, delete and the mode switch are disabled.
     */
    private boolean imageGetIntent;
    private boolean showFirstOne;
    /**
     * Index whose meaning changes by stage. onItemClick stores a grid position, showFragment
     * converts it into an index of the filtered detail list, and onPageSelected stores an index
     * into items, which the save and share paths read.
     */
    private int selectedIndex;
    /**
     * Selects images over videos for loads unless fromVideo is set; the header switch changes it.
     */
    private boolean imageMode = true;
    /**
     * One-shot requests set by requestDetailBack and requestReturnToGrid. handleBack reads them
     * while the image editor is open, and they are cleared when a detail page is selected with res
     * true.
     */
    private boolean detailBackPending = false;
    private boolean returnToGridPending = false;
    /**
     * When true, back finishes the screen at once; the value is also passed to the image editor in
     * its arguments.
     */
    private boolean firstUse = false;

    private SwitchButton modeSwitch;
    private GalleryLoader albumLoader;

    /**
     * Has no overrides; finishAlbum removes it from AlbumEventBus.
     */
    private AlbumEventBus.EventListener albumEventListener = new AlbumEventBus.EventListener() {
    };

    /**
     * Receives loader and timeout messages. HAS_DATA is sent from the loader's onDataAvailable: it
     * shows the rows loaded so far and hides the loading bar, while click wiring waits for
     * loadItemsForDetail.
     */
    private SafeHandler uiHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HAS_DATA:
                    if (gridFragment != null) {
                        gridFragment.setItems(items);
                        updateHeaderTitle();
                    }
                    if (loadingBar != null) {
                        if (loadingBar.getVisibility() == View.VISIBLE) {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                // Sent only from setDeleteMode, with a 3000 ms delay and only while the detail is
                // visible, so an armed delete in the detail view disarms itself. The check skips
                // the call if delete was already disarmed.
                case DELETE_TIMEOUT:
                    if (deleteMode) setDeleteMode(false);
                    break;
                // Share-mode counterpart of DELETE_TIMEOUT, sent by setShareMode.
                case 13:
                    if (shareMode) setShareMode(false);
                    break;
                default:
                    break;
            }
        }
    };
    private String shareTarget;

    /**
     * Select-all for one section. The header's current state picks the direction: when it is
     * already set, the rows after it are unchecked, otherwise they are checked. The walk stops at
     * the next header or at the last row, and there the header's state is flipped and its row
     * redrawn. Example: header at 5, images at 6 to 8, header at 9, state false: rows 6, 7 and 8
     * get checked, and at 9 the header becomes true.
     */
    private AlbumHeaderItem.OnSelectAllListener headerSelectionListener = new AlbumHeaderItem.OnSelectAllListener() {

        @Override
        public void onSelectAllClick(int headerPosition) {
            if (gridFragment == null) return;

            for (int i = headerPosition + 1; i < gridFragment.getItemCount(); i++) {
                // The header is read again on each step, and the row at headerPosition is cast to
                // AlbumHeaderItem, so the caller must pass a header's grid position.
                AlbumHeaderItem header = (AlbumHeaderItem) gridFragment.getItem(headerPosition);
                if (header != null) {
                    if (header.getSelectAllState()) {
                        if (gridFragment.getItem(i) instanceof GalleryImageItem) {
                            gridFragment.deselectItem(i);
                            ((GalleryImageItem) gridFragment.getItem(i)).showCheck = false;
                            gridFragment.refreshItem(i);
                            if (i == gridFragment.getItemCount() - 1) {
                                // After a section is unchecked, flag mode stays on only if a check
                                // remains elsewhere in the list.
                                gridFragment.setFlagEnabled(hasSelectedItem());
                                header.setSelectAllState(false);
                                gridFragment.refreshItem(header.getLastPosition());
                            }
                        } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                            gridFragment.setFlagEnabled(hasSelectedItem());
                            header.setSelectAllState(false);
                            gridFragment.refreshItem(header.getLastPosition());
                            break;
                        }
                    } else {
                        if (gridFragment.getItem(i) instanceof GalleryImageItem) {
                            gridFragment.selectItem(i);
                            ((GalleryImageItem) gridFragment.getItem(i)).showCheck = true;
                            gridFragment.refreshItem(i);
                            if (i == gridFragment.getItemCount() - 1) {
                                gridFragment.setFlagEnabled(true);
                                header.setSelectAllState(true);
                                gridFragment.refreshItem(header.getLastPosition());
                            }
                        } else if (gridFragment.getItem(i) instanceof AlbumHeaderItem) {
                            gridFragment.setFlagEnabled(true);
                            header.setSelectAllState(true);
                            gridFragment.refreshItem(header.getLastPosition());
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * A header tap opens the folder sheet. The header switch sets imageMode and reloads the
     * current scope, all media or the chosen bucket.
     */
    private AlbumHeaderItem.OnHeaderActionListener headerClickListener = new AlbumHeaderItem.OnHeaderActionListener() {
        @Override
        public void onHeaderClick() {
            if (!canClick()) return;
            clickFolder(null);
        }

        @Override
        public void onSwitchChanged(boolean isChecked) {
            if (!canClick()) return;
            imageMode = isChecked;
            refreshAlbum(albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL));
        }
    };

    /**
     * Reloads the current scope and reports completion to the callback; only the all-media branch
     * of loadAlbum calls it.
     */
    public void reloadAlbum(AlbumLoadCallback albumLoadCallback) {
        loadAlbum(albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL), albumLoadCallback);
    }

    /**
     * Starts a fresh load into the existing items list, which is cleared in place so the field
     * keeps the list object handed to the new loader. Touch is disabled here and re-enabled 500 ms
     * after loadItemsForDetail runs. The previous loader is released before a new one is built.
     */
    public void loadAlbum(boolean allImages, final AlbumLoadCallback callback) {
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        if (headerItems == null) {
            headerItems = new ArrayList<>();
        }
        setTouchEnabled(false);

        if (!fromCamera && loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        if (albumLoader != null) {
            albumLoader.release();
        }

        // Upper date bound for the loader. It is the last saved image or video date, chosen by
        // fromVideo; when that is -1 it falls back to defDate2, then to Long.MAX_VALUE; without
        // prefs it stays Long.MAX_VALUE. Example: fromVideo false, with lastImageDate2 and
        // defDate2 both absent, gives Long.MAX_VALUE.
        long date = Long.MAX_VALUE;
        if (prefs != null) {
            if (fromVideo) {
                date = prefs.getLong("lastVideoDate2", -1L);
            } else {
                date = prefs.getLong("lastImageDate2", -1L);
            }
            if (date == -1L) {
                date = prefs.getLong("defDate2", Long.MAX_VALUE);
            }
        }
        // All-media load: no bucket filter, failed ad rows are queued for a later redraw, and
        // onComplete reports to the callback. Headers are enabled only outside navigation mode.
        // The media type is VIDEOS when fromVideo is set or imageMode is off.
        if (allImages) {
            albumLoader = new GalleryLoader(this);
            albumLoader.setItemClass(GalleryImageItem.class)
                    .setAdConfig(CameraConfig.adEnabled && AdManager.getInstance().hasAd("place_album_line"),
                            GalleryLoader.AdMode.fromOrdinal(CameraConfig.defaultAddMode))
                    .setDataList(items)
                    .setHeaderEnabled(!hasNavigation)
                    .setAdListener(new AlbumAdItem.AdFailedListener() {
                        @Override
                        public void onAdFailed(int position) {
                            // pendingPositions is redrawn by the TagMatcher subscription in
                            // onResume when an event for the album-line ad arrives.
                            if (pendingPositions != null) pendingPositions.add(position);
                        }
                    })
                    .setSectionList(headerItems)
                    .setMaxDate(date)
                    .setMediaType(fromVideo || !imageMode ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setItemListener(headerSelectionListener)
                    .setLoadListener(new GalleryLoader.LoadListener() {
                        @Override
                        public void onDataAvailable() {
                            if (uiHandler != null) uiHandler.sendEmptyMessage(HAS_DATA);
                        }

                        @Override
                        public void onComplete() {
                            // loadItemsForDetail runs before the callback, so the callback sees
                            // the grid already filled and the click listeners set.
                            loadItemsForDetail();
                            if (callback != null) {
                                callback.onCompleted();
                            }
                        }
                    }).loadMedia();
        } else {
            // Bucket load: the same settings plus setBucketName(albumName), without the ad-failure
            // listener. Its onComplete does not call the callback.
            albumLoader = new GalleryLoader(this);
            albumLoader.setItemClass(GalleryImageItem.class)
                    .setAdConfig(CameraConfig.adEnabled && AdManager.getInstance().hasAd("place_album_line"),
                            GalleryLoader.AdMode.fromOrdinal(CameraConfig.defaultAddMode))
                    .setDataList(items)
                    .setHeaderEnabled(!hasNavigation)
                    .setMaxDate(date)
                    .setBucketName(albumName)
                    .setSectionList(headerItems)
                    .setMediaType(fromVideo || !imageMode ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setItemListener(headerSelectionListener)
                    .setLoadListener(new GalleryLoader.LoadListener() {
                        @Override
                        public void onDataAvailable() {
                            if (uiHandler != null) uiHandler.sendEmptyMessage(HAS_DATA);
                        }

                        @Override
                        public void onComplete() {
                            loadItemsForDetail();
                        }
                    }).loadMedia();
        }
    }

    public void refreshAlbum(boolean allImages) {
        loadAlbum(allImages, null);
    }

    /**
     * Paging continues only when at least 90 entries are already loaded and the loader reports
     * more. CONTINUE mode appends to the same items list, so it waits while a delete, shown by the
     * wheel, edits that list on its own thread.
     */
    public void loadMore() {
        if (albumLoader == null) return;
        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) return;
        if (!albumLoader.hasMore()) return;

        if (items != null && items.size() >= 90) {
            // Reconfigures the current loader instead of building a new one. Its onComplete pushes
            // the whole grown list to the grid and updates the title, and onDataAvailable does
            // nothing, so new rows appear only when the page finishes.
            albumLoader.setItemClass(GalleryImageItem.class)
                    .setDataList(items)
                    .setLoadMode(GalleryLoader.LoadMode.CONTINUE)
                    .setMediaType(fromVideo || !imageMode ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setLoadListener(new GalleryLoader.LoadListener() {

                        @Override
                        public void onComplete() {
                            if (gridFragment != null) {
                                gridFragment.setItems(items);
                                updateHeaderTitle();
                            }
                        }

                        @Override
                        public void onDataAvailable() {
                        }
                    }).loadMedia();
        }
    }

    /**
     * Shown when share or delete is pressed with nothing checked.
     */
    private void showSelectPrompt() {
        showToast(false, getString(R.string.select_image));
    }

    // Images with a 512 px side are not opened in the editor.
    protected boolean isPathWritable(String path) {
        // Reads only the header dimensions, because inJustDecodeBounds allocates no pixels. A 512
        // x 300 file returns true; an unreadable path leaves outWidth and outHeight at -1 and
        // returns false.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth == 512 || options.outHeight == 512) {
            return true;
        } else {
            return false;
        }
    }

    private boolean itemClickPending;

    /**
     * Returns false on every path. Its guards are a running delete (wheel shown), the click
     * debounce in canClick, and a missing grid. Outside selection mode a tap either returns the
     * picked file or opens the detail. Inside selection mode it toggles the row's check and
     * updates the row's section header.
     */
    @Override
    public boolean onItemClick(View view, final int pos) {
        if (progressWheel != null && progressWheel.isShown()) {
            return false;
        }
        if (!canClick()) return false;

        if (gridFragment == null) {
            return false;
        }

        GalleryImageItem selectedItem = null;
        final AbstractFlexibleItem item = gridFragment.getItem(pos);

        if (item != null && item instanceof GalleryImageItem) {
            selectedItem = (GalleryImageItem) item;

            // Image rows whose albumId is -1 do not respond; saveLastDates skips them as well.
            if (selectedItem.getAlbumId() == -1) {
                return false;
            }
        }

        // Treated as selection mode: long click and the armed share or delete buttons call
        // setFlagEnabled(true) before taps arrive here.
        if (!gridFragment.isEnabled()) {

            // Picker mode: the editor's GPU view is released, then the file Uri of the tapped path
            // goes back as RESULT_OK and the screen finishes.
            if (imageGetIntent) {
                if (selectedItem != null) {
                    if (editImageFragment != null) editImageFragment.releaseGpuView();
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(new File(selectedItem.path)));
                    setResult(RESULT_OK, intent);
                    finish();
                }

            } else {
                // A ready editor blocks opening another row.
                if (editImageFragment != null && editImageFragment.isReady()) return false;

                if (selectedItem != null) {
                    try {
                        Analytics.getInstance(this).sendEvent("Album_Item_Click", "Click", "Position", "" + pos);
                    } catch (Exception e) {
                        Logger.e("sendFirebaseAnalytics error");
                    }
                    // Files with a 512 px side stop here with a toast instead of opening the
                    // editor.
                    if (isPathWritable(selectedItem.path)) {
                        showToast(true, "편집할 수 없는 이미지입니다");
                        return false;
                    }
                    if (hasNavigation) {
                        AdManager.getInstance().resumeAd("place_home_menu");
                    }

                    // Glide's memory cache is cleared before the detail decodes full images.
                    // selectedIndex holds the grid position until showFragment converts it.
                    selectedIndex = pos;
                    GlideApp.get(this).clearMemory();
                    GlideApp.get(this).trimMemory(60);

                    showFragment("frag_album_detail", false);
                }
            }
        } else {
            if (selectedItem != null) {
                if (selectedItem.showCheck) {
                    gridFragment.deselectItem(pos);
                    selectedItem.showCheck = false;
                } else {
                    gridFragment.selectItem(pos);
                    selectedItem.showCheck = true;
                }

                gridFragment.refreshItem(pos);

                // Finds the row's section header. Positions are 1-based header ids, so position 2
                // selects headerItems.get(1). The header's select-all state is recomputed from the
                // rows after it, and the header is redrawn only when isChanged reports a flip.
                int lastPosition = selectedItem.getPosition() - 1;

                if (headerItems != null && headerItems.size() > lastPosition) {
                    AlbumHeaderItem headerItem = headerItems.get(lastPosition);
                    if (headerItem != null) {
                        headerItem.setSelectAllState(isNextSelected(headerItem.getLastPosition()));
                        if (headerItem.isChanged()) {
                            gridFragment.refreshItem(headerItem.getLastPosition());
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Animates the menu height between half of bottomMenuHeight and bottomMenuHeight plus
     * bottomExtraHeight, over 200 ms. With bottomMenuHeight 200 and extra 40, showing goes from
     * 100 to 240 and hiding from 240 to 100. The integer half drops any remainder, so 201 gives
     * 100.
     */
    private void animateMenuHeight(boolean toShow) {
        ValueAnimator va;
        if (toShow) {
            va = ValueAnimator.ofFloat((CameraConfig.bottomMenuHeight / 2), (CameraConfig.bottomMenuHeight
                    + ((CameraConfig.bottomExtraHeight))));
        } else {
            va = ValueAnimator.ofFloat((CameraConfig.bottomMenuHeight + ((
                    CameraConfig.bottomExtraHeight))), (CameraConfig.bottomMenuHeight / 2));
        }
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) (animation.getAnimatedValue());
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
                lp.height = (int) value;
                menuLayout.setLayoutParams(lp);
            }
        });
        va.setDuration(200);
        va.start();
    }

    /**
     * Checks whether every image of a section is checked, starting at the header's grid row i. An
     * unchecked image gives false, the next header gives true, and reaching the last row with all
     * images checked gives true. Example: header at 4, checked rows 5 and 6, header at 7 gives
     * true. A header in the last row gives false, and navigation mode gives false.
     */
    private boolean isNextSelected(int i) {
        if (gridFragment == null || hasNavigation) return false;

        for (; i + 1 < gridFragment.getItemCount(); i++) {
            if (gridFragment.getItem(i + 1) instanceof GalleryImageItem) {
                if (!((GalleryImageItem) gridFragment.getItem(i + 1)).showCheck) return false;
                else if (i + 1 == gridFragment.getItemCount() - 1) return true;
            } else if (gridFragment.getItem(i + 1) instanceof AlbumHeaderItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * A long press starts selection mode with the pressed row checked. It is ignored in picker and
     * navigation modes, while the delete wheel shows, when selection mode is already on, and
     * inside the click debounce.
     */
    @Override
    public void onItemLongClick(int pos) {
        if (imageGetIntent) return;
        if (hasNavigation) return;
        if (progressWheel.isShown()) return;
        if (gridFragment == null) return;
        if (gridFragment.isEnabled()) {
            return;
        }
        if (!canClick()) return;

        AbstractFlexibleItem item = gridFragment.getItem(pos);
        if (item != null && item instanceof GalleryImageItem) {
            final GalleryImageItem imageItem = (GalleryImageItem) item;
            if (imageItem.getAlbumId() == -1) return;
            imageItem.showCheck = true;
            gridFragment.selectItem(pos);
            gridFragment.setFlagEnabled(true);
            gridFragment.refreshItem(pos);

            // Same section-header update as in onItemClick.
            int lastPosition = imageItem.getPosition() - 1;

            if (headerItems != null && headerItems.size() > lastPosition) {
                AlbumHeaderItem headerItem = headerItems.get(lastPosition);
                if (headerItem != null) {
                    headerItem.setSelectAllState(isNextSelected(headerItem.getLastPosition()));
                    if (headerItem.isChanged()) {
                        gridFragment.refreshItem(headerItem.getLastPosition());
                    }
                }
            }

        }
    }

    /**
     * Called from both onComplete listeners of loadAlbum. It registers this activity as click
     * listener on every image row, then shows the list or the empty state: an empty bucket still
     * gets an empty grid, while an empty all-media view hides the grid. It may then open the
     * detail for targetId or showFirstOne. Touch is re-enabled 500 ms later, undoing loadAlbum's
     * setTouchEnabled(false).
     */
    private void loadItemsForDetail() {
        if (items == null) return;

        if (items.size() > 0) {
            for (int a = 0; a < items.size(); a++) {
                AbstractFlexibleItem item = items.get(a);
                if (item != null && item instanceof GalleryImageItem) {
                    ((GalleryImageItem) item).setOnItemClickListener(this);
                }
            }
            if (gridFragment != null) {
                gridFragment.setItems(items);
                updateHeaderTitle();
            }

            if (emptyText != null) emptyText.setVisibility(View.INVISIBLE);
        } else {
            if (albumName != null && !albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL)) {
                if (gridFragment != null) {
                    gridFragment.setItems(items);
                    updateHeaderTitle();
                }
            } else if (gridFragment != null) {
                gridFragment.hideFragment();
            }
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        if (loadingBar != null) {
            if (loadingBar.getVisibility() == View.VISIBLE) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }

        if (gridFragment != null && gridFragment.getItems() != null) {

            // A target item opens the detail at its grid index. Otherwise showFirstOne opens the
            // first photo or video cell once, after the ad and header rows in front of it.
            if (targetId != -1) {
                for (int a = 0; a < items.size(); a++) {
                    AbstractFlexibleItem item = items.get(a);
                    if (item != null && item instanceof GalleryImageItem) {
                        if (((GalleryImageItem) item).albumId == targetId) {
                            // The index comes from the grid's own list, the form showFragment
                            // expects before it maps the row into the detail list.
                            int index = gridFragment.getItems().indexOf(item);
                            selectedIndex = index;
                            showFragment("frag_album_detail", false);
                            break;

                        }
                    }
                }

            } else if (showFirstOne) {
                showFirstOne = false;

                selectedIndex = 0;
                // The count - 1 bound stops the scan at the last row when no image row is found.
                while (selectedIndex < gridFragment.getItemCount() - 1 && !(gridFragment.getItem(selectedIndex) instanceof GalleryImageItem)) {
                    selectedIndex++;
                }
                GlideApp.get(this).clearMemory();
                GlideApp.get(this).trimMemory(60);
                showFragment("frag_album_detail", false);
            }
        }

        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTouchEnabled(true);
                }
            }, 500);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);

        Intent intent = getIntent();
        if (intent != null) {
            fromVideo = intent.getBooleanExtra("fromVideo", false);
            fromCamera = intent.getBooleanExtra("isFromCamera", false);
            imageGetIntent = intent.getBooleanExtra("isImageGetIntent", false);
            showFirstOne = intent.getBooleanExtra("showFirstOne", false);
            navigationId = intent.getIntExtra("navigation", -1);
            if (navigationId != -1) {
                hasNavigation = true;
            }
        }

        titleColor = getResources().getColor(R.color.text_color_with_icon_mint);
        shareIconRes = R.drawable.album_btn_share_sel;
        deleteIconRes = R.drawable.album_btn_delete_sel;

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setInterceptContentTouch(true);

        // The sheet peeks at a third of the screen height, for example 640 px on a 1920 px screen.
        // clickFolder lowers it to a fifth, 384 px there, when fewer than three folders load.
        bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 3);

        // ALL_PHOTOS_LABEL is a static field of GalleryLoader, so this label is shared with any
        // other code that reads it. albumName starts as that label, which means all media.
        if (fromVideo) GalleryLoader.ALL_PHOTOS_LABEL = getString(R.string.video_album_all);
        else GalleryLoader.ALL_PHOTOS_LABEL = getString(R.string.album_all);
        albumName = GalleryLoader.ALL_PHOTOS_LABEL;

        progressWheel = (ProgressWheel) findViewById(R.id.pb_progress);
        menuLayout = (ConstraintLayout) findViewById(R.id.layout_menu);
        videoDetailLayout = findViewById(R.id.ly_video_album_detail);

        modeSwitch = findViewById(R.id.btn_mode_switch);
        // The switch state is set before its listener is attached, so this does not trigger a
        // reload. Checked means images: the listener passes isChecked to setVideoMode, where true
        // selects images.
        if (fromCamera) {
            modeSwitch.setChecked(true);
        } else {
            modeSwitch.setChecked(false);
        }

        if (!imageGetIntent) {
            modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        setVideoMode(true);
                    } else {
                        setVideoMode(false);
                    }
                }
            });
        } else {
            modeSwitch.setVisibility(View.GONE);
        }

        folderBackground = (ImageView) findViewById(R.id.iv_folder_background);
        emptyText = (TextView) findViewById(R.id.tv_empty_content);
        ScreenLayoutManager.getInstance(this).setFontSize(getRootView(), R.dimen.di_12, new TextView[]{emptyText});
        emptyText.setVisibility(View.INVISIBLE);
        if (fromVideo) {
            emptyText.setText(R.string.album_empty_video);
        }
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        titleHeaderLayout = (ScaleConstraintLayout) findViewById(R.id.btn_title_header);
        titleHeaderLayout.setOnClickListener(this);
        titleText = (TextView) titleHeaderLayout.findViewById(R.id.tv_title_header);

        ScreenLayoutManager manager = ScreenLayoutManager.getInstance(this);
        manager.setTextSize(titleText, R.dimen.album_grid_header_font_size);
        ScreenLayoutManager.setHeight((int) manager.getDimension(R.dimen.album_grid_header_height), titleText);
        int drawablePadding = (int) manager.getDimension(R.dimen.album_grid_header_drawable_padding);
        titleText.setCompoundDrawablePadding(drawablePadding);
        manager.setFontSize(getRootView(), R.dimen.album_grid_header_font_size, new TextView[]{titleText});

        finishButton = (ScaleImageView) findViewById(R.id.btn_album_finish);
        finishButton.setOnClickListener(this);
        bottomShadow = findViewById(R.id.v_bottom_menu_shadow);
        initImageLoader();
        initBottomButtons();

        setNavigationMode(hasNavigation);

        // Picker mode hides the switch and dims the share and delete buttons to alpha 0.2, with
        // their clicks disabled.
        if (imageGetIntent) {
            modeSwitch.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);
        }
    }

    /**
     * true switches to images and false to videos. Both reset albumName to the matching all-media
     * label and reload all media. imageMode is left as it is, so a false imageMode still yields
     * videos.
     */
    private void setVideoMode(boolean isImage) {
        if (isImage) {
            fromCamera = true;
            fromVideo = false;
            GalleryLoader.ALL_PHOTOS_LABEL = getString(R.string.album_all);
        } else {
            fromCamera = false;
            fromVideo = true;
            GalleryLoader.ALL_PHOTOS_LABEL = getString(R.string.video_album_all);
        }
        albumName = GalleryLoader.ALL_PHOTOS_LABEL;
        refreshAlbum(true);
    }

    private ScaleImageView shareButton, deleteButton;
    private ScaleConstraintLayout adLayout;
    private ImageView adIcon;
    private Animation fadeInAnim, fadeOutAnim;

    /**
     * Builds the bottom menu: the share and delete buttons, the ad box (shown only when ads are
     * enabled) and the ad box's frame animation. The menu starts at half of bottomMenuHeight. The
     * detail container keeps a bottom margin of the full height plus bottomExtraHeight, the size
     * animateMenuHeight expands to.
     */
    private void initBottomButtons() {
        menuLayout = (ConstraintLayout) findViewById(R.id.layout_menu);
        if (targetId != -1) {
            menuLayout.setVisibility(View.INVISIBLE);
        }
        shareButton = (ScaleImageView) findViewById(R.id.btn_go_share);
        shareButton.setOnClickListener(this);
        deleteButton = (ScaleImageView) findViewById(R.id.btn_go_del);
        deleteButton.setOnClickListener(this);
        adLayout = (ScaleConstraintLayout) findViewById(R.id.layout_iconAdPresent);
        adLayout.setVisibility(CameraConfig.adEnabled ? View.VISIBLE : View.GONE);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Analytics.getInstance(ActivityAlbum.this).sendEvent("AdBox_Click", "AdBox", "Click", "Gallery");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().resumeAd("place_home_ad");
            }
        });
        adIcon = (ImageView) findViewById(R.id.iv_iconAdPresent);
        if (CameraConfig.isKorea) {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_kr);
        } else {
            adIcon.setBackgroundResource(R.drawable.ad1_animation_eng);
        }

        adIcon.setVisibility(View.VISIBLE);

        // The cast fails when the background is not an AnimationDrawable; the exception is logged
        // and the icon stays still.
        try {
            if (adIcon != null) {
                AnimationDrawable anim = (AnimationDrawable) adIcon.getBackground();
                if (anim != null && !anim.isRunning()) {
                    anim.start();
                }
            }
        } catch (Exception e) {
            Logger.e("jayden landing error : " + e.toString());
            e.printStackTrace();
        }

        ScreenLayoutManager manager = ScreenLayoutManager.getInstance(this);

        manager.setRatio(65);
        ScreenLayoutManager.setHeight((CameraConfig.bottomMenuHeight / 2), menuLayout);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoDetailLayout.getLayoutParams();
        lp.bottomMargin = CameraConfig.bottomMenuHeight + CameraConfig.bottomExtraHeight;
        videoDetailLayout.setLayoutParams(lp);

        if (manager.isTallScreen()) {
            manager.getDimension(R.dimen.bottom_btn_margin_tb);
            manager.getDimension(R.dimen.bottom_btn_ad_size);
        }
    }

    /**
     * Navigation mode hides the switch and disables share and delete at alpha 0.2. Turning it off
     * also resets navigationId to -1. Opening the image editor turns it off.
     */
    private void setNavigationMode(boolean nav) {
        hasNavigation = nav;
        if (nav) {
            modeSwitch.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(0.2f);
            shareButton.setEnabled(false);
            shareButton.setAlpha(0.2f);
        } else {
            navigationId = -1;
            modeSwitch.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1f);
            shareButton.setEnabled(true);
            shareButton.setAlpha(1f);
        }
    }

    /**
     * Besides configuring the global image loader, this prepares the row lists, starts the first
     * all-media load, attaches the grid fragment and sets up ads. The grid field is assigned after
     * the load has started, and each loader callback checks gridFragment for null, so early
     * results skip the grid.
     */
    private void initImageLoader() {
        try {
            // Thread priority NORM_PRIORITY - 2 is 3, and the weak-reference memory cache lets the
            // garbage collector reclaim cached bitmaps. Init failures are reported to Crashlytics
            // and the screen continues.
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .memoryCache(new WeakMemoryCache())
                    .build();
            ImageLoader.getInstance().init(configuration);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }


        if (items == null) {
            items = new ArrayList<>();
        }
        if (headerItems == null) {
            headerItems = new ArrayList<>();
        }

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        refreshAlbum(true);

        gridFragment = FragmentGridAlbum.newInstance(navigationId);

        if (targetId != -1) {
            // A target row hides the grid list; handleBack restores alpha 1 when it returns to the
            // grid.
            gridFragment.setListAlpha(0.0f);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.ly_grid_album, gridFragment, "frag_grid_album")
                .commit();
        gridFragment.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, Glide's memory cache is cleared and trimmed and
                // MemoryCleaner runs.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GlideApp.get(ActivityAlbum.this).clearMemory();
                    GlideApp.get(ActivityAlbum.this).trimMemory(10);
                    MemoryCleaner.clean();
                }
            }
        });

        // Ads are prepared now if the ad manager is ready, otherwise once an InitCallback event
        // arrives on the EventBus.
        if (AdManager.getInstance().isInitialized()) {
            showAds();
        } else {
            disposables4.add(EventBus.getInstance().subscribe(InitCallback.class, new Consumer() {
                @Override
                public void accept(Object initCallback) throws Exception {
                    showAds();
                }
            }));
        }
    }

    /**
     * The album-line ad is prepared in every mode. Outside picker mode the save and share
     * placements are prepared too; in picker mode only the home ad is prepared, and only if it is
     * not ready yet.
     */
    private void showAds() {
        AdManager.getInstance().prepareAd(this, "place_album_line");

        if (!imageGetIntent) {
            AdManager.getInstance().prepareAd(this, "place_save_done");
            AdManager.getInstance().prepareAds(this, "place_save", "place_share");
        } else if (!AdManager.getInstance().isAdReady("place_home_ad")) {
            AdManager.getInstance().prepareAd(this, "place_home_ad");
        }
    }

    /**
     * Arms or disarms delete. The selected icon is used only when deleteIconRes is positive, and
     * the button scales to 1.1 while armed. In the detail view an armed delete schedules
     * DELETE_TIMEOUT after 3000 ms. Disarming cancels that message and, if the grid is in
     * selection mode, clears every check and leaves that mode.
     */
    private void setDeleteMode(boolean visible) {
        deleteMode = visible;

        if (deleteButton != null) {
            if (visible && deleteIconRes > 0) {
                deleteButton.setImageDrawable(ContextCompat.getDrawable(this, deleteIconRes));
            } else {
                deleteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_delete));
            }
            deleteButton.animate().scaleX(visible ? 1.1f : 1.0f).scaleY(visible ? 1.1f : 1.0f).setDuration(150).start();
        }
        if (uiHandler != null) {
            if (visible) {
                if (isDetailVisible()) {
                    uiHandler.sendEmptyMessageDelayed(DELETE_TIMEOUT, 3000);
                }
            } else {
                uiHandler.removeMessages(DELETE_TIMEOUT);
            }
        }

        if (!visible && gridFragment != null && gridFragment.isEnabled()) {
            clearSelectedFlags();
            gridFragment.setFlagEnabled(false);
            gridFragment.refresh();

            if (gridFragment.getScrollListener() != null) {
                gridFragment.getScrollListener().onScrollStateChanged(null, -1);
            }
        }
    }

    /**
     * Same as setDeleteMode but for the share button, with the literal message 13 as its timeout.
     */
    private void setShareMode(boolean visible) {
        shareMode = visible;

        if (shareButton != null) {
            shareButton.setImageDrawable(ContextCompat.getDrawable(this, visible && shareIconRes != 0 ? shareIconRes : R.drawable.album_btn_share));
            shareButton.animate().scaleX(visible ? 1.1f : 1.0f).scaleY(visible ? 1.1f : 1.0f).setDuration(150).start();
        }
        if (uiHandler != null) {
            if (visible) {
                if (isDetailVisible()) {
                    uiHandler.sendEmptyMessageDelayed(13, 3000);
                }
            } else {
                uiHandler.removeMessages(13);
            }
        }

        if (!visible && gridFragment != null && gridFragment.isEnabled()) {
            clearSelectedFlags();
            gridFragment.setFlagEnabled(false);
            gridFragment.refresh();

            if (gridFragment.getScrollListener() != null) {
                gridFragment.getScrollListener().onScrollStateChanged(null, -1);
            }
        }
    }

    /**
     * clickDelay is set to 1200 ms on each resume. The TagMatcher subscription redraws the grid
     * rows of album-line ads that failed to load, when an event for that placement arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        clickDelay = 1200L;
        disposables4.add(EventBus.getInstance().subscribe(TagMatcher.class, new Consumer() {
            @Override
            public void accept(Object event) throws Exception {
                TagMatcher tagMatcher = (TagMatcher) event;
                if (tagMatcher.matches("place_album_line")) {
                    if (gridFragment != null && pendingPositions != null && !pendingPositions.isEmpty()) {

                        for (int position : pendingPositions) {
                            gridFragment.refreshFolderItem(position);
                        }
                    }
                }
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        disposables4.clear();
    }

    /**
     * Stores the date of the first loaded media row as the next load's date limit, and only while
     * all media is shown. The first image row with an albumId other than -1 decides. A
     * durationSeconds of -1 writes lastImageDate2, any value from 0 up writes lastVideoDate2, and
     * then the loop ends. dateAdded must hold a decimal number, or parseLong throws.
     */
    private void saveLastDates() {
        if (albumName != null && !albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL)) return;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                AbstractFlexibleItem item = items.get(i);
                if (item != null && item instanceof GalleryImageItem) {
                    GalleryImageItem m = (GalleryImageItem) item;
                    if (m.getAlbumId() != -1) {
                        if (m.durationSeconds == -1L) {
                            if (prefsEditor != null) {
                                prefsEditor.putLong("lastImageDate2", Long.parseLong(m.dateAdded)).apply();
                            }
                            break;
                        } else if (m.durationSeconds > -1L) {
                            if (prefsEditor != null) {
                                prefsEditor.putLong("lastVideoDate2", Long.parseLong(m.dateAdded)).apply();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean guideVisibleFlag = false;
    private ArrayList<Integer> pendingPositions = new ArrayList<>();


    /**
     * Back handling in priority order: only the first matching state is handled, and every path
     * returns true. A showing loading bar swallows back. After it come the guide, first use, save
     * screen, share screen, armed delete, armed share, image editor, video editor, detail, folder
     * sheet and delete wheel, then grid selection. With nothing open, the screen finishes.
     */
    @Override
    public boolean handleBack() {

        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return true;
        } else if (isGuideVisible()) {
            guideFragment.dismiss();
            guideVisibleFlag = false;
            return true;
        } else if (firstUse) {
            finish();
        } else if (findSaveFragment() != null) {
            // If the save screen does not consume back, the save-done ad is resumed.
            if (!findSaveFragment().onBackPressed()) {
                AdManager.getInstance().resumeAd("place_save_done");
            }
        } else if (findShareFragment() != null) {
            findShareFragment().onBackPressed();
        } else if (deleteMode) {
            setDeleteMode(false);
        } else if (shareMode) {
            setShareMode(false);
        } else if (isEditImageVisible()) {
            Logger.e("");
            // A pending detail-back keeps the editor open. The menu comes back, and the pager
            // jumps to the row at selectedIndex, found with indexOf in the detail's list. The
            // request is consumed.
            if (detailBackPending) {
                if (menuLayout != null) {
                    menuLayout.setVisibility(View.VISIBLE);
                }
                detailBackPending = false;
                if (detailFragment != null && detailFragment.getItems() != null && items != null
                        && selectedIndex >= 0 && selectedIndex < items.size()) {
                    int detailIndex = detailFragment.getItems().indexOf(items.get(selectedIndex));
                    if (detailIndex != -1) detailFragment.setCurrentIndex(detailIndex);
                }
                return true;
            } else {
                // When the editor does not consume back, it is closed. The edit target in
                // CameraConfig is cleared, the ad animation restarts, and the album reloads if the
                // editor's guide was showing. What follows depends on state: return to the grid
                // when requested, finish for a target launch, or otherwise close the detail and
                // restore the menu.
                if (!editImageFragment.onBackPressed()) {
                    CameraConfig.editFromAlbum = false;
                    CameraConfig.editImageUri = null;
                    CameraConfig.editImagePath = null;
                    try {
                        if (adIcon != null) {
                            AnimationDrawable anim = (AnimationDrawable) adIcon.getBackground();
                            if (anim != null && !anim.isRunning()) {
                                anim.start();
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("jayden landing error : " + e.toString());
                        e.printStackTrace();
                    }
                    if (editImageFragment != null && editImageFragment.isGuideShowing()) {
                        refreshAlbum(albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL));
                    }

                    editImageVisibleFlag = false;
                    if (returnToGridPending) {
                        if (isDetailVisible()) {
                            // The detail is dropped only when its own back handler does not
                            // consume the press.
                            if (!detailFragment.handleBackPress()) {
                                detailShown = false;
                                detailFragment = null;
                            }
                        }
                        if (gridFragment != null) {
                            gridFragment.setListAlpha(1.0f);
                        }

                        if (menuLayout != null) {
                            menuLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (targetId != -1) {
                        finishAlbum();
                    } else {
                        if (isDetailVisible()) {
                            if (!detailFragment.handleBackPress()) {
                                if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                                    menuLayout.setVisibility(View.VISIBLE);
                                }
                                clearSelection();
                                detailShown = false;
                                detailFragment = null;
                                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                                }
                            }
                        }
                    }
                }

            }
        } else if (isEditVideoVisible()) {
            // Closing the video editor also closes the detail under it and restores the grid
            // state. Both fragment references are cleared.
            if (!editVideoFragment.closeFragment()) {
                if (isDetailVisible()) {
                    detailFragment.detachFragment();
                    if (menuLayout != null && menuLayout.getVisibility() != View.VISIBLE) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                    clearSelection();
                    detailShown = false;
                    detailFragment = null;
                    if (gridFragment != null && gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }
                }
                editVideoVisibleFlag = false;
                editVideoFragment = null;
            }
        } else if (isDetailVisible()) {
            // Closing the detail also collapses the menu in video mode.
            if (!detailFragment.handleBackPress()) {
                clearSelection();

                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
                if (fromVideo) animateMenuHeight(false);
                detailShown = false;
                detailFragment = null;
            }
        } else if (isFolderVisible()) {
            folderFragment.dismiss();
            folderVisibleFlag = false;
        } else if (progressWheel.isShown()) {
            return true;
        } else {
            if (gridFragment == null) return true;
            // Leaves selection mode: checks and enabled flags are reset row by row, then every
            // header row is redrawn so its select-all mark matches.
            if (gridFragment.isEnabled()) {
                if (gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
                gridFragment.setFlagEnabled(false);
                hideSelectionState();
                if (headerItems != null) {
                    for (int i = 0; i < headerItems.size(); i++) {
                        gridFragment.refreshItem(headerItems.get(i).getLastPosition());
                    }
                }
            } else {
                finishAlbum();
            }
        }
        return true;
    }

    /**
     * Resets the selected flag, which is separate from showCheck. The walk ends at the first image
     * row whose flag is already false, so only a leading run of selected rows is reset. The grid
     * is then redrawn.
     */
    private void clearSelection() {
        if (items != null) {
            for (int a = 0; a < items.size(); a++) {
                AbstractFlexibleItem item = items.get(a);
                if (item != null && item instanceof GalleryImageItem) {
                    try {
                        GalleryImageItem media = (GalleryImageItem) item;
                        if (media.selected) {
                            media.selected = false;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (gridFragment != null) {
                gridFragment.refresh();
            }
        }
    }

    /**
     * Tears the screen down before finish. saveLastDates runs first because it reads items, which
     * are then released and dropped. The editor, grid, Glide cache, folder and header lists and
     * the loader follow, then temporary edit files are deleted on a new thread. Picker mode
     * reports RESULT_CANCELED.
     */
    private void finishAlbum() {
        Logger.e("finish");

        if (AlbumEventBus.getInstance() != null) {
            AlbumEventBus.getInstance().removeListener(albumEventListener);
        }

        saveLastDates();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).release();
            }
            items.clear();
            items = null;
        }

        try {
            if (adIcon != null) {
                AnimationDrawable anim = (AnimationDrawable) adIcon.getBackground();
                if (anim != null && anim.isRunning()) {
                    anim.stop();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bottomShadow != null) {
            bottomShadow.setVisibility(View.INVISIBLE);
        }

        if (editImageFragment != null) {
            editImageFragment.releaseGpuView();
            editImageFragment.detachFragment();
            editImageFragment = null;
        }

        if (gridFragment != null) {
            gridFragment.release();
            gridFragment.detachFragment();
        }

        GlideApp.get(this).clearMemory();
        GlideApp.get(this).trimMemory(60);

        if (AlbumEventBus.getInstance() != null) {
            AlbumEventBus.getInstance().removeListener(albumEventListener);
        }
        if (folderItems != null) {
            folderItems.clear();
        }

        if (headerItems != null) {
            headerItems.clear();
            headerItems = null;
        }

        if (albumLoader != null) {
            albumLoader.release();
        }
        deleteEditFiles();

        try {
            Analytics.getInstance(this).sendEvent("Album_Back", "Album", "Back", "");
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }
        if (imageGetIntent) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Unchecks every image and resets its enabled flag without redrawing; callers refresh the
     * grid.
     */
    private void clearSelectedFlags() {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            AbstractFlexibleItem item = items.get(i);
            if (item != null && item instanceof GalleryImageItem) {
                ((GalleryImageItem) item).showCheck = false;
                ((GalleryImageItem) item).enabled = false;
            }
        }
    }

    /**
     * True at the first checked image row; items must be non-null.
     */
    private boolean hasSelectedItem() {
        for (int i = 0; i < items.size(); i++) {
            AbstractFlexibleItem item = items.get(i);
            if (item instanceof GalleryImageItem) {
                if (((GalleryImageItem) item).showCheck) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unchecks checked images and redraws each one at its index in the grid's list, or redraws the
     * whole grid if the grid has no list. Header rows are redrawn at their indices too.
     */
    private void hideSelectionState() {
        if (gridFragment == null) return;
        if (items == null) return;
        ArrayList<AbstractFlexibleItem> copyList = (ArrayList<AbstractFlexibleItem>) gridFragment.getItems();
        for (int a = 0; a < items.size(); a++) {
            AbstractFlexibleItem item = items.get(a);
            if (item instanceof GalleryImageItem) {
                final GalleryImageItem imageItem = (GalleryImageItem) item;
                if (imageItem.showCheck) {
                    imageItem.showCheck = false;
                    imageItem.enabled = false;
                    if (copyList != null) {
                        int formPosition = copyList.indexOf(imageItem);
                        gridFragment.refreshItem(formPosition);
                    } else {
                        gridFragment.refresh();
                    }
                    continue;
                }
            }

            if (item instanceof AlbumHeaderItem) {
                int formPosition = copyList.indexOf(item);
                gridFragment.refreshItem(formPosition);
            }
        }
    }

    @Override
    protected void onClick2(final View view) {
        // Clicks are ignored while loading or deleting, and any handled click first dismisses the
        // guide.
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) return;

        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) {
            return;
        }

        if (isGuideVisible()) {
            guideFragment.dismiss();
            guideVisibleFlag = false;
        }
        switch (view.getId()) {
            case R.id.btn_album_finish:
                if (!canClick()) return;
                onBackPressed();
                break;
            case R.id.btn_title_header:
                if (!canClick()) return;
                clickFolder(null);
                break;
            case R.id.btn_go_del:
                clickDel(view);
                break;
            case R.id.btn_go_share:
                showShareOptions();
                break;
        }
    }

    /**
     * Delete takes two presses. With nothing checked in the grid, the first press shows a prompt,
     * turns on check flags and arms delete. With checks or an open detail, a press arms delete,
     * and a press while armed runs the delete task through shareSelectedItems. Share's armed state
     * and icon are reset first.
     */
    public void clickDel(View view) {
        if (imageGetIntent) return;

        if (shareButton != null) {
            shareButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.album_btn_share));
            shareButton.setScaleX(1.0f);
            shareButton.setScaleY(1.0f);
        }
        shareMode = false;
        if (!isDetailVisible() && !hasSelectedImages()) {
            showSelectPrompt();
            if (gridFragment != null) gridFragment.setFlagEnabled(true);
            setDeleteMode(true);
            return;
        }

        if (deleteMode) {
            shareSelectedItems();
        } else {
            setDeleteMode(true);
        }
    }

    /***
     * Deletes the checked items, or the item open in the detail view.
     */

    public void shareSelectedItems() {
        if (progressWheel != null && progressWheel.getVisibility() == View.VISIBLE) {
            return;
        }
        if (items == null) return;

        // In the detail view the shown row is checked, so the task's showCheck scan finds it.
        if (isDetailVisible()) {
            AbstractFlexibleItem item = detailFragment.getCurrentItem();
            if (item != null && item instanceof GalleryImageItem) {
                ((GalleryImageItem) item).showCheck = true;
            }
        }
        // The task's constructor shows the progress wheel at 0 before the work starts. That blocks
        // item taps, button clicks and paging until onDeleteComplete hides the wheel.
        new DeleteSelectedTask().execute(new Void[0]);
    }

    /**
     * handleBack reads this while the image editor is open: the next back keeps the editor and
     * re-syncs the detail page.
     */
    public void requestDetailBack() {
        detailBackPending = true;
    }

    /**
     * Makes the next editor close also close the detail and show the grid again.
     */
    public void requestReturnToGrid() {
        returnToGridPending = true;
    }

    /**
     * false when items or the grid is missing; otherwise true at the first checked image.
     */
    private boolean hasSelectedImages() {
        if (items == null) return false;
        if (gridFragment == null) return false;

        boolean hasSelectedImage = false;
        for (int i = 0; i < items.size(); i++) {
            AbstractFlexibleItem item = items.get(i);

            if (item instanceof GalleryImageItem) {
                if (((GalleryImageItem) item).showCheck) {
                    hasSelectedImage = true;
                    break;
                }
            }
        }
        return hasSelectedImage;
    }

    /**
     * itemClickPending is set only for the length of the call, which makes showFragment open the
     * detail without starting an editor.
     */
    @Override
    public void onImageClick(int position) {
        itemClickPending = true;
        onItemClick(null, position);
        itemClickPending = false;
    }

    /**
     * Runs on the main thread after the task. It disarms delete and hides the wheel. In the detail
     * view, success decides the empty state from the detail's own list, and failure first runs
     * handleBack, then unchecks every row and resets the grid before the toast. In the grid, on
     * success an emptied bucket keeps an empty grid and an emptied all-media view hides it.
     */
    private void onDeleteComplete(boolean success) {
        setDeleteMode(false);
        if (progressWheel != null) {
            progressWheel.setVisibility(View.INVISIBLE);
        }
        if (isDetailVisible()) {
            if (success) {
                ArrayList<AbstractFlexibleItem> copyItems = detailFragment.getItems();
                if (copyItems == null || copyItems.size() == 0) {
                    if (emptyText != null) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    if (albumName != null && !albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL)) {
                        if (gridFragment != null) {
                            gridFragment.setFlagEnabled(false);
                            gridFragment.setItems(items);
                            updateHeaderTitle();
                        }
                    } else {
                        if (gridFragment != null) {
                            gridFragment.hideFragment();
                        }
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.setFlagEnabled(false);
                        gridFragment.setItems(items);
                        updateHeaderTitle();
                    }
                }
                GlideApp.get(this).clearMemory();
            } else {
                handleBack();

                for (int a = 0; a < items.size(); a++) {
                    AbstractFlexibleItem item = items.get(a);
                    if (item instanceof GalleryImageItem) {
                        final GalleryImageItem imageItem = (GalleryImageItem) item;
                        if (imageItem.showCheck) {
                            imageItem.showCheck = false;
                        }
                    }
                }
                if (gridFragment != null) {
                    gridFragment.setFlagEnabled(false);
                    gridFragment.setItems(items);
                }

                showToast(true, getString(R.string.gallery_item_delete_fail));
            }

        } else {

            boolean emptyImages = (items.size() < 1);
            if (success) {
                if (emptyImages) {
                    if (emptyText != null) {
                        emptyText.setVisibility(View.VISIBLE);
                    }

                    if (albumName != null && !albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL)) {
                        if (gridFragment != null) {
                            gridFragment.setFlagEnabled(false);
                            gridFragment.setItems(items);
                            updateHeaderTitle();
                        }
                    } else {
                        if (gridFragment != null) {
                            gridFragment.hideFragment();
                        }
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.setFlagEnabled(false);
                        gridFragment.setItems(items);
                        updateHeaderTitle();
                    }
                }
                GlideApp.get(this).clearMemory();
            } else {
                showToast(true, getString(R.string.gallery_item_delete_fail));
            }
        }

    }

    /**
     * The title shows the bucket name or the all-media label.
     */
    private void updateHeaderTitle() {
        if (titleText != null) {
            titleText.setText(albumName);
        }
    }

    /**
     * Leaves grid selection first. The folder list is cleared in place, so the size check below is
     * always true and folders reload on every open. A separate loader reads the LabelItem list.
     */
    public void clickFolder(View view) {
        if (isGuideVisible()) {
            guideFragment.dismiss();
            guideVisibleFlag = false;
        }

        if (gridFragment == null) return;
        if (gridFragment.isEnabled()) {
            clearSelectedFlags();
            gridFragment.setFlagEnabled(false);
            gridFragment.refresh();
        }

        if (folderItems == null) {
            folderItems = new ArrayList<>();
        } else {
            folderItems.clear();
        }

        // A tap while the sheet is open only closes it, leaving folderItems empty until the next
        // open.
        if (isFolderShown()) {
            if (bottomSheet != null) {
                bottomSheet.dismissSheet();
                return;
            }
        }
        if (folderItems.size() == 0) {
            // A loader of its own, so the grid loader's headers and running load are left alone.
            GalleryLoader folderLoader = new GalleryLoader(this);
            folderLoader.setItemClass(LabelItem.class)
                    .setDataList(folderItems)
                    .setMediaType(fromVideo || !imageMode ? GalleryLoader.MediaType.VIDEOS : GalleryLoader.MediaType.IMAGES)
                    .setCompleteListener(new GalleryLoader.CompleteListener() {
                        @Override
                        public void onComplete() {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.INVISIBLE);
                            }
                            if (isFolderShown()) {
                                folderFragment.setFolders(folderItems, albumName, fromVideo);
                            }
                            // Fewer than three folders lowers the sheet peek to a fifth of the
                            // screen height.
                            if (folderItems != null && folderItems.size() < 3) {
                                bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 5);
                            } else {
                                bottomSheet.setPeekSheetTranslation(CameraConfig.screenSize.y / 3);
                            }
                        }
                    })
                    .loadBuckets();
        }
        // The sheet opens at once with the list as it stands. The loader's completion hands the
        // filled list to the fragment if the sheet is still open.
        showFragment("frag_folder", false);
    }

    /**
     * Switches the bucket and reloads. Passing the all-media label as the name reloads all media
     * instead of one bucket.
     */
    public void selectFolder(int albumId, String name) {
        Logger.e("name : " + name);
        selectedAlbumId = albumId;
        albumName = name;

        refreshAlbum(name.equals(GalleryLoader.ALL_PHOTOS_LABEL));
    }

    /**
     * Share counterpart of clickDel. With nothing checked in the grid it prompts and arms share.
     * Otherwise the share sheet opens when rows are checked, when a video detail is shown, or when
     * share is already armed; an image detail with share not armed only arms it. shareTarget is
     * reset to "...", which selects the system chooser unless the sheet supplies a package.
     */
    public void showShareOptions() {
        if (imageGetIntent) return;

        if (deleteButton != null) {
            deleteButton.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.album_btn_delete));
            deleteButton.setScaleX(1.0f);
            deleteButton.setScaleY(1.0f);
        }
        deleteMode = false;
        if (!isDetailVisible() && !hasSelectedImages()) {
            showSelectPrompt();
            if (gridFragment != null) gridFragment.setFlagEnabled(true);
            setShareMode(true);
            return;
        }

        if (hasSelectedImages()) {
            shareTarget = "...";
            try {
                Analytics.getInstance(this).sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
            startShare(true);
        } else if (fromVideo && isDetailVisible()) {
            shareTarget = "...";
            try {
                Analytics.getInstance(this).sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
            startShare(true);
        } else if (shareMode) {
            shareTarget = "...";
            try {
                Analytics.getInstance(this).sendEvent("Share_Clcik", "Share", "Click", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
            startShare(true);
        } else {
            setShareMode(true);
        }
    }

    /**
     * Opens the share sheet; the app picked there drives shareSelectedItemsNow.
     */
    private void startShare(boolean multiple) {
        showShareFragment();
    }

    private void shareSingleItem(ImageSource imageSource) {
        Intent shareIntent = new Intent();
        if (imageSource.type == 1) {
            shareIntent.setType("image/*");
        } else {
            shareIntent.setType("video/*");
        }
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageSource.uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                shareTarget.equals("com.naver.android.pholar") ? "#캔디카메라"
                        : CameraConfig.longShareTag ? "#S20Camera #S20Camera #S20Camera"
                        : "#S20Camera #S20Camera"
        );

        if (!shareTarget.equals("...")) {
            shareIntent.setPackage(shareTarget);
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + shareTarget));
                startActivity(marketIntent);
            }
        } else {
            startActivity(Intent.createChooser(shareIntent, "Choose"));
        }
    }

    /**
     * Saves the detail's current row as a GIF when it is a video (durationSeconds above -1);
     * images do nothing. The detail must be visible and selectedIndex must be a valid index into
     * items.
     */
    public void showSaveFragmentForSelected() {
        if (items == null) return;
        if (selectedIndex < 0 || selectedIndex >= items.size()) return;

        if (isDetailVisible()) {
            final AbstractFlexibleItem item = items.get(selectedIndex);
            if (item instanceof GalleryImageItem) {
                final ImageSource source = new ImageSource();

                final Uri baseUri = MediaStore.Files.getContentUri("external");
                source.uri = ContentUris.withAppendedId(baseUri, ((GalleryImageItem) item).albumId);
                source.type = (((GalleryImageItem) item).durationSeconds > -1L ? 3 : 1);
                if (source.type == 3) {
                    // Encoding runs on the io scheduler, and results are observed on the main
                    // thread, where the loading bar and the toast are touched.
                    Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                            // The output name is the file name without directory and extension,
                            // plus .gif: /DCIM/clip_01.mp4 becomes clip_01.gif. The last dot must
                            // come after the last slash, or substring throws.
                            String onlyFilename = ((GalleryImageItem) item).path.substring(((GalleryImageItem) item).path.lastIndexOf("/") + 1, ((GalleryImageItem) item).path.lastIndexOf(".")) + ".gif";
                            GifEncoder roaGIF = new GifEncoder(2);
                            final String finalOnlyFilename = onlyFilename;
                            roaGIF.setProgressListener(new GifEncoder.ProgressListener() {
                                @Override
                                public void onProgress(int index, int fps) {
                                    Logger.e("roagif save end : " + index + " " + fps);
                                    // The file name is emitted only for progress index 9999; other
                                    // progress calls only log.
                                    if (index == 9999) {
                                        emitter.onNext(finalOnlyFilename);
                                    }
                                }
                            });
                            File f = new File(CameraConfig.gifDirectory);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                            // Encodes from 0 ms to the clip's length in milliseconds; for example,
                            // 5 s gives 5000. A false result reaches onError, which hides the
                            // loading bar.
                            boolean res = roaGIF.encode(ActivityAlbum.this, source.uri,
                                    0L,
                                    ((GalleryImageItem) item).durationSeconds * 1000L,
                                    400L, CameraConfig.gifDirectory + onlyFilename // full path name
                                    , CameraConfig.gifDirectory // File Directory
                            );
                            if (!res) {
                                emitter.onError(new Exception("fail"));
                            }
                            Logger.e("roagif save start " + (((GalleryImageItem) item).durationSeconds * 1000L) + " " + onlyFilename);
                        }
                    }).subscribeOn(Schedulers.io()).
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(new Observer<String>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onComplete() {

                                }

                                @Override
                                public void onNext(String filename) {
                                    saveGifResult(filename);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.INVISIBLE);
                                    }
                                }

                                public void saveGifResult(String filename) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.INVISIBLE);
                                    }
                                    // Registers the GIF in the media store; its title and display
                                    // name are both the file name, and its time is the current
                                    // clock.
                                    insertGifToMediaStore(getContentResolver(), filename, filename, System.currentTimeMillis(), CameraConfig.gifDirectory + filename);
                                    showToast(false, getString(R.string.gif_saved));
                                }
                            });
                }
            }
        }
    }

    private Uri insertGifToMediaStore(
            ContentResolver contentResolver,
            String name,
            String fileName,
            long dateTaken,
            String fullPath) {
        // All three date columns get the same value, and DATA holds the absolute path of the
        // written file.
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.TITLE, name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/gif");
        values.put(MediaStore.Images.ImageColumns.DATA, fullPath);

        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Uri from the editor's share or from the save screen's share. shareSelectedItemsNow uses it
     * once and then clears it.
     */
    private Uri savedShareUri;

    private void shareSelectedItemsNow() {
        // A picture the editor has just saved is shared itself, not the item the viewer shows.
        if (savedShareUri != null) {
            ImageSource saved = new ImageSource();
            saved.uri = savedShareUri;
            saved.type = 1;
            savedShareUri = null;
            shareSingleItem(saved);
            return;
        }
        // This local list shadows the items field, so the field is read through this.items below.
        ArrayList<ImageSource> items = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();

        boolean hasGif = false;

        // The detail view shares the row at selectedIndex; the grid view shares all checked image
        // rows. durationSeconds above -1 marks a video, which becomes type 3.
        if (isDetailVisible()) {

            if (this.items.size() > selectedIndex) {
                final AbstractFlexibleItem item = this.items.get(selectedIndex);
                if (item instanceof GalleryImageItem) {
                    ImageSource source = new ImageSource();
                    final Uri baseUri = MediaStore.Files.getContentUri("external");
                    source.uri = ContentUris.withAppendedId(baseUri, ((GalleryImageItem) item).albumId);
                    source.type = (((GalleryImageItem) item).durationSeconds > -1L) ? 3 : 1;
                    items.add(source);
                    uris.add(source.uri);
                    if (source.type == 3) {
                        hasGif = true;
                    }
                }
            }
        } else {
            for (int a = 0; a < this.items.size(); a++) {
                final AbstractFlexibleItem item = this.items.get(a);
                if (item instanceof GalleryImageItem && ((GalleryImageItem) item).showCheck) {
                    ImageSource source = new ImageSource();
                    final Uri baseUri = MediaStore.Files.getContentUri("external");
                    source.uri = ContentUris.withAppendedId(baseUri, ((GalleryImageItem) item).albumId);
                    source.type = (((GalleryImageItem) item).durationSeconds > -1L) ? 3 : 1;
                    items.add(source);
                    uris.add(source.uri);
                    if (source.type == 3) {
                        hasGif = true;
                    }
                }
            }
        }

        if (items.size() > 1) {
            if (shareTarget.equals("...")) {
                Intent shareIntent = new Intent();
                shareIntent.setType(hasGif ? "*/*" : "image/*");
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                startActivity(Intent.createChooser(shareIntent, "Choose"));
            } else {
                Intent shareIntent = new Intent();
                if (hasGif) {
                    shareIntent.setType("*/*");
                } else {
                    shareIntent.setType("image/*");
                }
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                if (!shareTarget.equals("...")) {
                    shareIntent.setPackage(shareTarget);
                }
                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=" + shareTarget));
                    startActivity(marketIntent);
                }
            }
        } else if (items.size() > 0) {
            shareSingleItem(items.get(0));
        } else {
            showSelectPrompt();
            if (gridFragment != null) gridFragment.setFlagEnabled(true);
        }
    }

    /**
     * Turns the ad icon, both buttons, the controls of any open editor or detail, and the grid
     * rows to the given angle over 250 ms. Nothing happens without a margin.
     */
    @Override
    protected void onSlide(int sLeft, int sTop, int sRight, float rotation, boolean hasMargin) {

        if (hasMargin) {
            if (adIcon != null && adIcon.getVisibility() == View.VISIBLE) {
                adIcon.animate().setDuration(250).rotation(rotation);
            }
            if (shareButton != null) {
                shareButton.animate().setDuration(250).rotation(rotation);
            }
            if (deleteButton != null) {
                deleteButton.animate().setDuration(250).rotation(rotation);
            }
            if (isEditImageVisible()) {
                editImageFragment.setRotation(rotation);
            }
            if (isEditVideoVisible()) {
                editVideoFragment.rotateButtons(rotation, 250);
            }
            if (isDetailVisible()) {
                detailFragment.rotateButtons(rotation, 250);
            }

            if (gridFragment != null) {
                gridFragment.setItemRotation(rotation);
            }
        }
    }

    /**
     * The flag covers the span after commitAllowingStateLoss, which runs the transaction later,
     * while isVisible still reports false. The other visibility helpers follow the same pattern.
     */
    private boolean isDetailVisible() {
        return detailFragment != null && (detailFragment.isVisible() || detailShown);
    }

    private boolean isFolderVisible() {
        return folderFragment != null && (folderFragment.isVisible() || folderVisibleFlag);
    }

    protected FragmentEditImage editImageFragment = null;
    private boolean editImageVisibleFlag = false;

    protected AlbumFolderFragment folderFragment = null;
    private boolean folderVisibleFlag = false;
    private boolean folderDismissListenerAdded = false;

    private boolean editVideoVisibleFlag = false;
    protected FragmentEditVideo editVideoFragment = null;

    private FragmentGuide guideFragment;

    /**
     * Opens one of five fragments by tag. The edit and detail transactions commit allowing state
     * loss and so run later; the visibility flags set here cover that gap.
     */
    protected void showFragment(String tag, boolean manual) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        switch (tag) {
            case "TAG_FRAG_EDIT":
                // The editor is built once. Its save callback opens the save screen for the saved
                // Uri, and its share callback stores the Uri so that the share sheet sends that
                // picture.
                if (editImageFragment == null) {
                    editImageFragment = new FragmentEditImage();
                    editImageFragment.decodeEditImage(new UriListener() {
                        @Override
                        public void onSave(Uri uri) {
                            showSaveFragment(uri);
                        }

                        @Override
                        public void onShare(Uri uri) {
                            savedShareUri = uri;
                            showShareFragment();
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromAlbum", true);
                    bundle.putBoolean("isFromAlbumCamera", false);
                    bundle.putBoolean("isFirstUse", firstUse);
                    bundle.putInt("navigation", navigationId);
                    editImageFragment.setArguments(bundle);

                    ft.replace(R.id.ly_edit, editImageFragment, tag);
                    ft.commitAllowingStateLoss();
                } else {
                    if (editImageFragment.isHidden()) {
                        ft.show(editImageFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                // The editor gets the screen scale and the detail's current bitmap, and opening it
                // ends navigation mode.
                editImageFragment.setScaleFactor((float) screenScale);

                if (detailFragment != null) {
                    Bitmap bit = detailFragment.getCurrentBitmap();
                    editImageFragment.setEditBitmap(bit);
                }

                editImageVisibleFlag = true;
                setNavigationMode(false);
                break;
            case "frag_edit_video":
                // Seek positions are percentages: 45 becomes 0.45 for detailFragment.seekTo. The
                // visible flag is set only when the fragment is first created.
                if (editVideoFragment == null) {
                    editVideoFragment = new FragmentEditVideo();
                    editVideoFragment.setSeekListener(new FragmentEditVideo.SeekListener() {
                        @Override
                        public void onSeek(int position) {
                            if (detailFragment != null) {
                                float progress = ((float) position) / 100;
                                detailFragment.seekTo(progress);
                            }
                        }
                    });
                    ft.replace(R.id.ly_edit_video, editVideoFragment, tag);
                    ft.commitAllowingStateLoss();
                    editVideoVisibleFlag = true;
                }
                break;
            case "frag_folder":
                // A new folder fragment is attached on every call. The dismiss listener is added
                // only once.
                folderFragment = new AlbumFolderFragment();
                folderFragment.attach(ft, R.id.bottomsheet);
                folderFragment.setFolders(folderItems, albumName, fromVideo);
                folderVisibleFlag = true;
                if (!folderDismissListenerAdded) bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                    @Override
                    public void onDismissed(BottomSheetLayout sheet) {
                        Logger.e("");

                        if (folderBackground != null) {
                            folderBackground.clearAnimation();
                            if (folderBackground.getVisibility() == View.VISIBLE) {
                                folderBackground.setVisibility(View.INVISIBLE);
                                folderBackground.startAnimation(AnimationUtils.loadAnimation(ActivityAlbum.this, R.anim.fade_out));
                            }
                        }
                        folderVisibleFlag = false;
                        if (folderFragment != null)
                            folderFragment.refresh();
                    }
                });
                folderDismissListenerAdded = true;
                // The dim background fades in with the sheet; the dismiss listener fades it out
                // and clears folderVisibleFlag.
                folderBackground.setVisibility(View.VISIBLE);
                folderBackground.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
                break;
            case "frag_album_detail":
                // Builds the detail list from the grid's rows and remaps selectedIndex from a grid
                // position to that list. Example: rows header, collapsible ad, A, B with a tap at
                // 3 give the list A, B and selectedIndex 1. An empty grid list returns without
                // opening anything.
                final List<AbstractFlexibleItem> listItems = gridFragment.getItems();
                if (listItems == null || listItems.isEmpty()) return;
                ArrayList<AbstractFlexibleItem> remove = new ArrayList<>(listItems);

                Logger.e("remove before " + listItems.size() + " " + remove.size());
                // The loop runs backwards so removals never shift indices still to be visited. It
                // drops hidden entries (the headers) and ad items that are collapsible.
                for (int i = remove.size() - 1; i >= 0; i--) {
                    if (remove.get(i).isHidden()) {
                        remove.remove(i);
                    } else if (remove.get(i) instanceof AlbumAdItem && ((AlbumAdItem) remove.get(i)).isCollapsible()) {
                        remove.remove(i);
                    }
                }
                Logger.e("remove after " + listItems.size() + " " + remove.size());

                final AbstractFlexibleItem clicked = listItems.get(selectedIndex);
                selectedIndex = remove.indexOf(clicked);

                // A detail is created when the reference is null, which each close sets. While one
                // exists, later calls only show it again, and setItems runs only at creation, so
                // its list and start index come from that first open.
                if (detailFragment == null) {
                    detailFragment = new FragmentAlbumDetail();
                    detailFragment.setOnVisibilityListener(new FragmentAlbumDetail.VisibilityListener() {
                        @Override
                        public void onVisibilityChanged(boolean visible) {
                            if (!visible) {
                                // When the detail hides itself, the same back handling as the back
                                // key runs.
                                handleBack();
                            }
                        }
                    });
                    detailFragment.setOnImageListener(new FragmentAlbumDetail.ImageListener() {
                        @Override
                        public void onPageSelected(boolean res, int durationSeconds, String filetitle, String filepath, String dateTaken, int currentIndex) {
                            // Finds the selected page's row in items by path, scanning forward
                            // from currentIndex. The detail list is the grid list with rows
                            // removed, so a row's index there does not exceed its index in the
                            // full list when the grid holds items.
                            if (currentIndex == -1 || filepath == null) return;
                            int position = -1;
                            for (int a = currentIndex; a < items.size(); a++) {
                                AbstractFlexibleItem item = items.get(a);

                                if (item instanceof GalleryImageItem && filepath.equals(((GalleryImageItem) item).getPath())) {
                                    position = a;
                                    break;
                                }
                            }
                            if (position > -1) {
                                selectedIndex = position;
                            }
                            // res true makes the page the edit target: the ad animation stops,
                            // pending back requests clear, and the CameraConfig edit fields are
                            // set from the page. With the editor open, its GPU view and logo are
                            // reset and it receives the page's bitmap. res false closes the editor
                            // if it is open.
                            if (res) {
                                try {
                                    if (adIcon != null) {
                                        AnimationDrawable anim = (AnimationDrawable) adIcon.getBackground();
                                        if (anim != null && anim.isRunning()) {
                                            anim.stop();
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.e("jayden landing error : " + e.toString());
                                    e.printStackTrace();
                                }
                                detailBackPending = false;
                                returnToGridPending = false;
                                if (isEditImageVisible()) {
                                    CameraConfig.editFromAlbum = true;
                                    CameraConfig.editImageUri = Uri.parse("file://" + filepath);
                                    CameraConfig.editImageId = durationSeconds;
                                    CameraConfig.editImagePath = filepath;
                                    CameraConfig.editImageTitle = filetitle;
                                    CameraConfig.editImageDate = dateTaken;
                                    CameraConfig.editOriginalDate = CameraConfig.editImageDate;
                                    editImageFragment.clearGpuView();
                                    LogoManager.getInstance(ActivityAlbum.this).loadSaveInfo(new LogoManager.OnLoadListener() {
                                        @Override
                                        public void onLoaded() {
                                            editImageFragment.clearLogo();
                                        }
                                    });

                                    if (detailFragment != null) {
                                        Bitmap bit = detailFragment.getBitmap(currentIndex);
                                        if (bit != null && !bit.isRecycled()) {
                                            Logger.e("kang current image resize set : " + bit.getWidth() + " " + bit.getHeight());
                                            editImageFragment.setEditBitmap(bit);
                                        }
                                    }
                                } else {
                                    CameraConfig.editImageUri = Uri.parse("file://" + filepath);
                                    CameraConfig.editImageId = durationSeconds;
                                    CameraConfig.editImagePath = filepath;
                                    CameraConfig.editImageTitle = filetitle;
                                    CameraConfig.editImageDate = dateTaken;
                                    CameraConfig.editOriginalDate = CameraConfig.editImageDate;
                                }
                            } else {
                                if (isEditImageVisible()) {
                                    editImageFragment.onBackPressed();
                                }
                            }

                        }

                        @Override
                        public void onBitmapLoaded(int currentIndex, Bitmap bit, GalleryImageItem img) {
                            if (isDetailVisible() && detailFragment.getCurrentIndex() == currentIndex
                                    && isEditImageVisible() && bit != null && !bit.isRecycled()) {
                                if (img != null) {
                                    CameraConfig.editImageUri = Uri.parse("file://" + img.path);
                                    CameraConfig.editImageId = img.albumId;
                                    CameraConfig.editImagePath = img.path;
                                    CameraConfig.editImageTitle = img.title;
                                    CameraConfig.editImageDate = img.dateAdded;
                                    CameraConfig.editOriginalDate = CameraConfig.editImageDate;
                                }
                                Logger.e("kang current image resize set : " + bit.getWidth() + " " + bit.getHeight());
                                editImageFragment.setEditBitmap(bit);
                            }
                        }
                    });
                    detailFragment.setItems(remove, selectedIndex);
                    ft.replace(R.id.ly_video_album_detail, detailFragment, tag);
                    ft.commitAllowingStateLoss();
                } else {
                    if (detailFragment.isHidden()) {
                        ft.show(detailFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                // detailShown makes isDetailVisible true before the pending transaction runs.
                detailShown = true;

                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }

                // A tap that came through onImageClick opens only the detail. Otherwise a still
                // image (durationSeconds -1) opens the image editor and anything else the video
                // editor, and the menu is hidden.
                if (clicked != null && clicked instanceof GalleryImageItem && !itemClickPending) {
                    if (((GalleryImageItem) clicked).durationSeconds == -1L) {
                        showFragment("TAG_FRAG_EDIT", false);
                    } else {
                        showFragment("frag_edit_video", false);
                    }
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case "frag_guide":
                // Built once. commitNowAllowingStateLoss attaches it synchronously. A touch on the
                // overlay asks the guide to dismiss and, when it does, removes the touch listener.
                // The layout is hidden when the guide's finish animation ends.
                if (guideFragment == null) {
                    final ConstraintLayout guideLayout = (ConstraintLayout) findViewById(R.id.ly_fragment_guide);
                    guideFragment = new FragmentGuide();
                    guideFragment.setOnGuideFinishListener(new FragmentGuide.OnGuideFinishListener() {
                        @Override
                        public void onGuideFinishAnimation(boolean isFinish) {
                            if (guideLayout != null) {
                                guideLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                    guideFragment.setState(FragmentGuide.GuideState.ALBUM_CHOOSE_DIRECTORY);
                    guideLayout.setVisibility(View.VISIBLE);
                    guideLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (guideFragment != null) {
                                if (guideFragment.dismiss()) {
                                    guideVisibleFlag = false;
                                    guideLayout.setOnTouchListener(null);
                                }
                            }
                            return true;
                        }
                    });
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.ly_fragment_guide, guideFragment, tag)
                            .commitNowAllowingStateLoss();

                    guideVisibleFlag = true;
                }
                break;
        }
    }

    protected boolean isEditImageVisible() {
        return editImageFragment != null && (editImageFragment.isVisible() || editImageVisibleFlag);
    }

    private boolean isEditVideoVisible() {
        return editVideoFragment != null && (editVideoFragment.isVisible() || editVideoVisibleFlag);
    }

    protected boolean isFolderShown() {
        return folderFragment != null && (folderFragment.isVisible() || folderVisibleFlag);
    }

    /**
     * Deletes the files listed directly under filesDir/albumEdit on a new thread, holding the
     * activity's lock while it runs. The listing is taken before the thread starts, and
     * File.delete does not remove directories that still hold files.
     */
    private void deleteEditFiles() {
        File root = new File(getFilesDir() + "/albumEdit");
        if (root.exists() && root.isDirectory()) {
            final File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ActivityAlbum.this) {
                            for (File file : files) {
                                if (file != null && file.exists()) {
                                    Logger.e("delete : " + file.getName());
                                    file.delete();
                                }
                            }
                        }


                    }
                });
                t.start();
            }
        }
    }

    private boolean isGuideVisible() {
        return guideFragment != null && (guideFragment.isVisible() || guideVisibleFlag);
    }

    /**
     * Shows the save result screen with four actions. Share sends the saved Uri. Edit more closes
     * the editor and detail and shows the grid with the menu. Go home sets result code 2000 when
     * opened from camera or video, then runs finishAlbum. Close resumes the save-done ad. Each
     * action first removes the save screen. The commit runs now, so findSaveFragment can see the
     * screen at once.
     */
    private void showSaveFragment(Uri result) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_save, SaveFragment.newInstance(result, new SaveFragment.SaveListener() {
            @Override
            public void share() {
                if (findSaveFragment() != null) {
                    findSaveFragment().remove();
                }
                savedShareUri = result;
                showShareFragment();
            }

            @Override
            public void editMore() {
                if (findSaveFragment() != null) {
                    findSaveFragment().remove();
                }
                if (editImageFragment != null) {
                    editImageFragment.detachFragment();
                    CameraConfig.editFromAlbum = false;
                    CameraConfig.editImageUri = null;
                    CameraConfig.editImagePath = null;
                    try {
                        if (adIcon != null) {
                            AnimationDrawable anim = (AnimationDrawable) adIcon.getBackground();
                            if (anim != null && !anim.isRunning()) {
                                anim.start();
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("jayden landing error : " + e.toString());
                        e.printStackTrace();
                    }
                    if (editImageFragment != null && editImageFragment.isGuideShowing()) {
                        refreshAlbum(albumName.equals(GalleryLoader.ALL_PHOTOS_LABEL));
                    }
                    editImageFragment = null;
                    editImageVisibleFlag = false;
                    if (detailFragment != null) {
                        detailFragment.detachFragment();
                        clearSelection();
                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                        if (fromVideo) animateMenuHeight(false);
                        detailShown = false;
                        detailFragment = null;
                    }
                    if (menuLayout != null) menuLayout.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void goHome() {
                if (findSaveFragment() != null) {
                    findSaveFragment().remove();
                }
                if (fromCamera || fromVideo) {
                    setResult(2000);
                }
                finishAlbum();
            }

            @Override
            public void close() {
                if (findSaveFragment() != null) {
                    findSaveFragment().remove();
                }
                AdManager.getInstance().resumeAd("place_save_done");
            }
        }), SaveFragment.TAG).commitNowAllowingStateLoss();
    }

    /**
     * Shows the app-picker sheet. The picked icon's label becomes shareTarget and serves as the
     * package name for setPackage, then the share is sent.
     */
    private void showShareFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_share, ShareFragment.newInstance(new ShareFragment.ShareListener() {
            @Override
            public void onAppSelected(IconItem icon) {
                try {
                    Analytics.getInstance(ActivityAlbum.this).sendEvent("Share_Clcik", "Share", "Click", "Gallery");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
                shareTarget = icon.getLabel();
                shareSelectedItemsNow();
            }
        }), ShareFragment.TAG).commitNowAllowingStateLoss();
    }

    /**
     * Looks the fragment up by tag; returns null when it is absent or of another type.
     */
    private SaveFragment findSaveFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG);
        if (frag != null && frag instanceof SaveFragment) {
            return (SaveFragment) frag;
        }
        return null;
    }

    private ShareFragment findShareFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        if (frag != null && frag instanceof ShareFragment) {
            return (ShareFragment) frag;
        }
        return null;
    }

    /**
     * Destroys the four ad placements prepared here and shuts down the global image loader set up
     * in initImageLoader.
     */
    @Override
    protected void onDestroy() {
        AdManager.getInstance().destroyAds("place_save_done", "place_album_line", "place_save", "place_share");
        if (ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().destroy();
        }
        super.onDestroy();
    }

    /**
     * Results for request 1003 are forwarded to the image editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e("jayden acresult : " + requestCode + " / " + resultCode);
        if (requestCode == 1003) {
            if (editImageFragment != null) {
                editImageFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Deletes the checked rows in doInBackground. The constructor runs on the caller's thread and
     * resets and shows the wheel. The background step deletes rows and edits items, progress
     * updates turn the wheel, and the result goes to onDeleteComplete.
     */
    private class DeleteSelectedTask extends SafeAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteSelected((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResultReady((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        public DeleteSelectedTask() {
            if (progressWheel != null) {
                progressWheel.setProgress(0);
            }
            if (progressWheel != null) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }

        protected Boolean deleteSelected(Void... params) {
            // Checked rows are collected first, so the removals below do not disturb this scan.
            ArrayList<GalleryImageItem> selectedItems = new ArrayList<>();

            boolean shouldRefreshHeader = false;

            for (int a = 0; a < items.size(); a++) {
                AbstractFlexibleItem item = items.get(a);
                if (item instanceof GalleryImageItem) {
                    GalleryImageItem imageItem = (GalleryImageItem) item;
                    if (imageItem.showCheck) {
                        selectedItems.add(imageItem);
                    }
                }
            }
            // Wheel progress in degrees per item: four items give 90, so progress goes 0, 90, 180,
            // 270 after each delete. With no checked rows the value is infinite, but the loop does
            // not run.
            float maxProgress = 360.0f / selectedItems.size();
            for (int i = 0; i < selectedItems.size(); i++) {
                final GalleryImageItem imageItem = selectedItems.get(i);

                // Rows with albumId -99 or -999 are skipped and stay in the list.
                if ((imageItem.albumId == -99) || (imageItem.albumId == -999)) {
                    continue;
                }
                try {
                    Uri baseUri = MediaStore.Files.getContentUri("external");
                    Uri itemUri = ContentUris.withAppendedId(baseUri, imageItem.albumId);
                    // The row is deleted from the external files table by id. A delete count of 0
                    // or any exception ends the task with false; rows deleted before that stay
                    // deleted.
                    int res = ActivityAlbum.this.getContentResolver().delete(itemUri, null, null);
                    ActivityAlbum.this.getContentResolver().notifyChange(itemUri, null);

                    if (res == 0) {
                        return false;
                    }
                    int action = (int) ((float) i * maxProgress);

                    try {
                        publishProgress(new Integer[]{action});
                    } catch (Exception e) {
                        Logger.e("content remove progress update error : " + e.getLocalizedMessage());
                    }

                    if (imageItem.header != null) {
                        shouldRefreshHeader = true;
                    }
                    // This walks the MediaItem entries that follow the deleted image and
                    // stops at the first entry of any other type. Entries of another section
                    // (position not matching and not 0) and unselectable entries are passed over.
                    // An entry whose successor shares the deleted image's position is swapped one
                    // step forward. At most one entry is removed before the walk stops.
                    int si = items.indexOf(imageItem);
                    int position = imageItem.getPosition();
                    while (++si < items.size()) {
                        AbstractFlexibleItem item = items.get(si);
                        if (!(item instanceof MediaItem)) {
                            break;
                        }
                        MediaItem mediaItem = (MediaItem) item;
                        if ((mediaItem.getPosition() != position && mediaItem.getPosition() != 0) || !mediaItem.isSelectable()) {
                            continue;
                        }
                        if (items.size() > si + 1 && items.get(si + 1) instanceof MediaItem && ((MediaItem) items.get(si + 1)).getPosition() == position) {
                            Collections.swap(items, si, si + 1);
                            si++;
                            continue;
                        }
                        if (si - 2 < 0 || (si - 2 >= 0 && ((MediaItem) items.get(si)).getPosition() != position)) {
                            items.remove(mediaItem);
                            break;
                        }
                    }
                    // The image row leaves the list only after the neighbour walk, which needs its
                    // index.
                    items.remove(imageItem);
                } catch (Exception e) {
                    Logger.e("content remove error : " + e.getLocalizedMessage());
                    return false;
                }
            }

            // When the album has no rows left, its folder entry is dropped by subtitle; i-- keeps
            // the index on the element that moved into place.
            if (items.size() == 0) {
                if (folderItems != null) {
                    for (int i = 0; i < folderItems.size(); i++) {
                        if (folderItems.get(i).getSubtitle().equals(albumName)) {
                            folderItems.remove(i--);
                        }
                    }
                }
            }
            // If a deleted image carried a header, the headers are rebuilt. Every row that is
            // neither image nor ad is removed, image header links are cleared, and headers are
            // recreated by date key in list order with ids from 1. Example: dates D1, D1, D2 give
            // positions 1, 1, 2 and two headers, each attached to the first row of its date. The
            // new headers go into headerItems but not into items.
            if (shouldRefreshHeader) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    AbstractFlexibleItem item = items.get(i);
                    if (item instanceof GalleryImageItem) {
                        GalleryImageItem imageItem = (GalleryImageItem) item;
                        if (imageItem.header != null) {
                            imageItem.header = null;
                        }
                    } else if (!(item instanceof AlbumAdItem))
                        items.remove(i);
                }

                if (headerItems != null && headerIdMap != null) {
                    headerIdMap.clear();
                    headerItems.clear();
                    nextHeaderId = 1;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof MediaItem) {
                            MediaItem item = (MediaItem) items.get(i);
                            String date = item.getDateKey();
                            if (!headerIdMap.containsKey(date)) {
                                AlbumHeaderItem header = new AlbumHeaderItem(nextHeaderId, ActivityAlbum.this);
                                header.setCustomTitle(getResources().getString(R.string.gallery_today));
                                header.setTitle(date);
                                header.setSelectAllListener(headerSelectionListener);
                                headerItems.add(header);

                                // 포지션 갱신
                                item.setPosition(nextHeaderId);
                                item.setHeader(header);
                                headerIdMap.put(date, nextHeaderId);
                                nextHeaderId++;
                            } else {
                                // 포지션 갱신
                                item.setPosition(headerIdMap.get(date));
                            }
                        }
                    }
                }
            }
            return true;
        }

        protected void updateProgress(Integer... progress) {
            progressWheel.setProgress(progress[0]);
        }


        /**
         * A null result counts as success. The completion is posted to the UI thread when this
         * runs on any other thread.
         */
        protected void onResultReady(Boolean res) {
            Boolean res2 = res;
            if (res2 == null) res2 = true;
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                final boolean success = res2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDeleteComplete(success);
                    }
                });
            } else {
                onDeleteComplete(res2);
            }
        }
    }

    /**
     * Completion callback for reloadAlbum; only all-media loads invoke it.
     */
    public interface AlbumLoadCallback {
        public void onCompleted();
    }
}
