/*
 * Builds and runs a slide-in settings panel. The list entries are parsed off the main thread from
 * the setting XML resource into SettingItem objects, which wrap adapter rows and are indexed by
 * option key; the panel then slides in over a fading background. SettingItem reads each entry's
 * attributes and loads its saved value from shared preferences. On user action it writes the new
 * value back to preferences and CameraConfig static fields and asks the other rows with the same
 * key to redraw. A second list of logo stamps slides in beside the main list when a logo row asks
 * for it, and the shared animating flag blocks closing or sliding while an animation runs.
 * Permission and location-settings results come back through onActivityResult with request code 9
 * and re-enable the pending row.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo.LogoManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterExActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.StorageUtils;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.LocationService;
import com.jpbrothers.android.engine.base.util.EngineUtils;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.analytics.Analytics;
import com.jpbrothers.base.layout.LayoutUtils;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.ui.flexibleadapter.FlexibleAdapter;
import com.jpbrothers.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.jpbrothers.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.jpbrothers.base.ui.flexibleadapter.items.IFlexible;
import com.jpbrothers.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.MemoryCleaner;
import com.jpbrothers.base.util.ViewRecycler;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FragmentSetting extends CandyFragment {

    public static final String TAG = "FragmentSetting";

    /**
     * Receives a row's still-denied permissions with request code 9; set through
     * setPermissionCallback, and while null requestItemPermissions does nothing.
     */
    private PermissionCallback permissionCallback;
    /**
     * Rows currently backing the adapter; loadItems replaces the whole list once a parse
     * completes.
     */
    private ArrayList<IFlexible> items = null;
    /**
     * Rows being collected by parseItems on the io thread; created in onSubscribe and null
     * whenever no load is in progress.
     */
    private ArrayList<IFlexible> pendingItems;
    private FlexibleAdapter<IFlexible> adapter;

    private GridLayoutManager mainLayoutManager;
    private GridLayoutManager watermarkLayoutManager;
    private RecyclerView navigationList;
    private RecyclerView watermarkList;
    private View rootView;
    private View backgroundView;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Option rows grouped by setting key so that choosing one value can redraw its siblings;
     * parseItems fills it only for option-type rows that carry a value attribute.
     */
    private HashMap<String, ArrayList<SettingItem>> itemsByKey;
    /**
     * Visible rows without an option key that had denied permissions when parsed;
     * removeGrantedPermissions drops the ones whose permissions have since been granted.
     */
    private ArrayList<SettingItem> categoryItems;

    private SettingActionListener settingListener;

    /**
     * Row waiting for a permission or location-settings result; onActivityResult hands the grant
     * to this row before searching the adapter.
     */
    private SettingItem pendingLocationItem;
    private LocationManager locationManager;
    private LocationService locationService;

    /**
     * Current save folder shown by the save-path rows; read by isActive and getDisplayValue and
     * written by loadSavedValue, setSavePath and applyPreferenceValue.
     */
    private String savePath = null;

    /**
     * Width shared by the main list and the logo list; computed once in initViews and kept while
     * it is non-zero.
     */
    private int navWidth;
    private SettingMode mode = SettingMode.CAMERA;

    /**
     * True while any panel or logo-list animation runs; closeSetting and slideWatermark refuse to
     * act while it is set.
     */
    private boolean animating;

    private LogoAdapter logoAdapter;
    private LogoManager logoManager;
    private Animation slideInAnim;
    private Animation slideOutAnim;
    /**
     * Selection listener handed to the logo adapter each time the logo list slides in, and
     * detached again on slide-out.
     */
    private LogoAdapter.SelectListener logoSelection;

    private SettingChangeListener visibilityListener;
    private View softKeyView;
    /**
     * When true, isDisabledState reports the isAutoSave row as disabled.
     */
    private boolean autoSaveEnabled;

    /**
     * Creates a new instance.
     *
     * @param listener Setting action listener to handle selection.
     * @return The new instance to attach.
     */
    public static FragmentSetting newInstance(SettingActionListener listener) {
        // The listener is stored before the fragment is attached, so rows can reach it as soon as
        // they are parsed.
        FragmentSetting fragment = new FragmentSetting();
        fragment.setSettingListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.trace();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.trace();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void findViews(View view) {
        // rootView must be set before initViews, which looks up every child view from it.
        rootView = view;
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        initViews();
    }

    @Override
    protected void init() {

        // Logo setup and item parsing both start here and run on io threads; an error in the logo
        // setup, such as a missing context, closes the panel.
        final Completable logoCompletable = Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                initLogoAndAnimations(emitter);
            }
        });

        // The work runs on an io thread and its result is delivered on the main thread, so
        // detachFragment in onError touches views on the main thread.
        logoCompletable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onError(Throwable e) {
                detachFragment();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {
            }
        });
        // Parsing runs alongside the logo setup; the panel slides in from loadItems' onComplete,
        // not from init.
        loadItems();
    }

    /**
     * Creates the logo manager and adapter, then prepares the 1000 ms slide-in and 500 ms
     * slide-out animations for the logo list. It signals onError when the fragment has no context
     * and onComplete otherwise, and the animations are only loaded after the adapter exists, since
     * their listeners use it.
     */
    private void initLogoAndAnimations(CompletableEmitter emitter) throws Exception {
        Context context = getContext();
        if (context == null) {
            emitter.onError(new Throwable("context is null"));
        } else {
            logoManager = LogoManager.getInstance(context);
            logoManager.applyShotDate(CameraConfig.lastSelectedIndex, false);
            logoAdapter = new LogoAdapter(context, logoManager);
            // The adapter is configured before any list shows it, and the last chosen logo index
            // is preselected so that the list opens on the current choice.
            logoAdapter.setWatermarkOff(true);
            logoAdapter.setScale(1.2f);
            logoAdapter.selectPosition(CameraConfig.lastSelectedIndex);
            logoAdapter.setInitialIndex(ScreenLayoutManager.getInstance(context).scaled(7.5f));
            slideInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
            slideInAnim.setDuration(1000);
            // On slide-in the list becomes visible and the selection listener is reattached; it
            // was removed on slide-out so that taps during or after hiding are ignored.
            slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (watermarkList != null) watermarkList.setVisibility(View.VISIBLE);
                    if (logoAdapter != null) logoAdapter.setListener(logoSelection);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
            slideOutAnim.setDuration(500);
            slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                    // Detaching the listener at slide-out start stops logo taps from registering
                    // while the list leaves.
                    if (logoAdapter != null) clearLogoSelection();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the list's layout space, and closeSetting
                    // treats anything other than VISIBLE as already hidden.
                    if (watermarkList != null) watermarkList.setVisibility(View.INVISIBLE);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            emitter.onComplete();
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter adapter) {
        // The base animator and its adapter argument are not used; the panel's real entrance runs
        // from animateNavigationIn after the items are loaded.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.trace();
        super.onHiddenChanged(hidden);
        // Hiding the fragment runs the same slide-out as closing, and the base detach follows when
        // that animation ends.
        if (hidden) {
            detachFragment();
        }
    }

    /**
     * Sets up Setting action listener
     *
     * @param settingListener
     */
    private void setSettingListener(SettingActionListener settingListener) {
        this.settingListener = settingListener;
    }

    /**
     * Sets up setting change listener
     *
     * @param listener
     */
    public void setVisibilityListener(SettingChangeListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * Sets up Setting camera/video mode
     *
     * @param mode
     */
    public void setMode(SettingMode mode) {
        this.mode = mode;
    }

    /**
     * load items in list
     */
    public void loadItems() {
        // A pending list left from an earlier parse is emptied first so that its rows are not
        // mixed into the new result.
        if (pendingItems != null) clearPendingItems();
        final Completable itemsCompletable = Completable.create(new CompletableOnSubscribe() {

            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                parseItems(emitter);
            }
        });

        // Parsing runs on an io thread and the swap into the adapter happens on the main thread.
        itemsCompletable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs synchronously during subscribe, before the io thread starts, so
                // pendingItems already exists when parseItems adds to it.
                pendingItems = new ArrayList<IFlexible>();
            }

            @Override
            public void onComplete() {
                // The old list is emptied before being replaced, and refreshAdapter then copies
                // the new rows into the adapter.
                if (items != null) {
                    items.clear();
                    items = null;
                }
                items = pendingItems;
                refreshAdapter();
                pendingItems = null;
                // The slide-in only starts after the adapter holds the new rows, so the panel
                // never appears empty.
                animateNavigationIn();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the partly collected rows are dropped and the panel keeps its
                // previous rows without sliding in.
                e.printStackTrace();
                clearPendingItems();
            }
        });
    }

    private void parseItems(CompletableEmitter emitter) throws Exception {
        XmlResourceParser parser = null;
        try {
            parser = getResources().getXml(R.xml.setting);
            int eventType = parser.next();

            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        SettingItem settingItem = new SettingItem(parser);
                        if (settingItem.getItem() != null) {
                            if (isItemVisible(settingItem)) {
                                pendingItems.add(settingItem.getItem());
                                String optionKey = settingItem.getOptionKey();
                                if (optionKey != null) {
                                    if (!itemsByKey.containsKey(optionKey)) itemsByKey.put(optionKey, new ArrayList<SettingItem>());
                                    itemsByKey.get(optionKey).add(settingItem);
                                } else if(settingItem.getPermissions() != null) {
                                    categoryItems.add(settingItem);
                                }
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
            pendingItems.add(new CopyrightItem("copyright"));
        } catch (final Exception e) {
            emitter.onError(e);
        } finally {
            // The parser is closed on success and on failure alike.
            if (parser != null) parser.close();
        }
        emitter.onComplete();
    }

    private void clearPendingItems() {
        if (pendingItems != null) pendingItems.clear();
        pendingItems = null;
    }

    /**
     * Only isPicQuality rows whose value is 0 or 1 are hidden, and only on limited devices; the
     * value 2 row stays, and readHint gives it the unsupported-device hint instead.
     */
    private boolean isItemVisible(SettingItem settingItem) {
        boolean overrided = false;
        if (EngineUtils.isLimitedDevice() == true) {
            if(settingItem.getKey()!=null&&settingItem.getKey().equals("isPicQuality")) {
                Logger.e("casey key : "+settingItem.getKey() +" / "+ settingItem.isFolderOption() );
                if (settingItem.isFolderOption() == true) overrided = true;
            }
        }
        if (overrided == true) {
            return false;
        }
        return true;
    }

    /**
     * Refresh Adapter with all items in list.
     */
    public void refreshAdapter() {
        // Does nothing before findViews or after onDestroyView, when adapter is null; otherwise it
        // removes every row and re-adds the whole items list from position 0.
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, items);
            adapter.notifyDataSetChanged();
        }
    }

    public void setAutoSaveEnabled(boolean enabled) {
        this.autoSaveEnabled = enabled;
    }

    private void initViews() {
        // Mode 0 is MODE_PRIVATE; the single editor created here is shared by every row for its
        // writes.
        prefs = getActivity().getSharedPreferences(CameraConfig.prefName, 0);
        prefsEditor = prefs.edit();
        itemsByKey = new HashMap<>();
        categoryItems = new ArrayList<>();
        items = new ArrayList<>();
        // The width leaves an eighth of the screen and the shadow uncovered; for a 1080-pixel
        // screen it is 1080 - 135 minus the shadow size, using integer division for the eighth.
        if (navWidth == 0) {
            navWidth = (int) (CameraConfig.screenSize.x
                    - CameraConfig.screenSize.x / 8
                    - ScreenLayoutManager.getInstance(getContext()).getDimension(R.dimen.main_page_navigation_shadow_size));
        }
        // Releasing a touch outside the lists closes the setting panel
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking with 0xff strips the pointer index, so an up event from any pointer
                // closes the panel; returning true consumes every touch that reaches the root
                // view.
                if ((event.getAction() & 0xff) == MotionEvent.ACTION_UP) {
                    closeSetting();
                }
                return true;
            }
        });
        // The adapter is built on the items list so that refreshAdapter can later replace its
        // rows.
        adapter = new FlexibleAdapter<>(items, getActivity());
        adapter.setAnimationOnScrolling(true).setAnimationOnReverseScrolling(false);
        mainLayoutManager = createLayoutManager();
        backgroundView = rootView.findViewById(R.id.v_setting_background);
        // The background and list start invisible and are shown by animateNavigationIn when the
        // slide-in begins.
        backgroundView.setVisibility(View.INVISIBLE);
        navigationList = (RecyclerView) rootView.findViewById(R.id.lv_navigation);
        navigationList.setAdapter(adapter);
        navigationList.setLayoutManager(mainLayoutManager);
        navigationList.setHasFixedSize(true);
        navigationList.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams navParams = (ConstraintLayout.LayoutParams) navigationList.getLayoutParams();
        navParams.width = navWidth;
        navigationList.setLayoutParams(navParams);
        watermarkList = (RecyclerView) rootView.findViewById(R.id.lv_watermark);
        watermarkLayoutManager = new GridLayoutManager(getContext(), 1);
        // A zero change duration makes notifyItemChanged on logo rows redraw at once instead of
        // cross-fading.
        watermarkList.getItemAnimator().setChangeDuration(0);
        watermarkList.setLayoutManager(watermarkLayoutManager);
        ConstraintLayout.LayoutParams watermarkParams = (ConstraintLayout.LayoutParams) watermarkList.getLayoutParams();
        watermarkParams.width = navWidth;
        // Without a soft-key bar the logo list is anchored straight to the parent's bottom and its
        // bottom-to-top constraint is removed.
        if (CameraConfig.softKeyHeight == 0) {
            watermarkParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            watermarkParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }
        watermarkList.setLayoutParams(watermarkParams);
        ScreenLayoutManager screenManager = ScreenLayoutManager.getInstance(getContext());
        if (screenManager.isTablet()) {
            int padding = (int) screenManager.getDimension(R.dimen.main_page_navigation_padding_lr);
            navigationList.setPadding(padding, navigationList.getPaddingTop(), padding, navigationList.getPaddingBottom());
        }
        softKeyView = rootView.findViewById(R.id.dummy_softkey);
        // The dummy view reserves the soft-key height at the bottom of the panel.
        LayoutUtils.setHeight(CameraConfig.softKeyHeight, softKeyView);
    }

    /**
     * Detaches the logo selection listener; the stored logoSelection is attached again on the next
     * slide-in.
     */
    public void clearLogoSelection() {
        if (logoAdapter != null) {
            logoAdapter.setListener(null);
        }
    }

    private void slideWatermark(boolean show) {
        // Ignored while the panel or the list is animating, so overlapping slides cannot start.
        if (watermarkList != null && !animating && !watermarkList.isAnimating()) {
            watermarkList.startAnimation(show ? slideInAnim : slideOutAnim);
        }
    }

    /**
     * One column, every row spanning one cell, with auto-measure turned off.
     */
    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager manager = new SmoothScrollGridLayoutManager(getActivity(), 1);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        manager.setAutoMeasureEnabled(false);
        return manager;
    }

    /**
     * If the fragment has lost its context it is removed instead of animated. Otherwise the list
     * slides in and the background fades in together over 500 ms, and animating stays true until
     * the slide ends.
     */
    private void animateNavigationIn() {
        if (getContext() == null) {
            remove();
            return;
        }
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        slideIn.setDuration(500);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                // The root view becomes visible only when the slide starts, so the panel does not
                // flash before it moves.
                rootView.setVisibility(View.VISIBLE);
                if (navigationList != null) {
                    navigationList.setVisibility(View.VISIBLE);
                    navigationList.setAlpha(1.0f);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (navigationList != null) {
            navigationList.startAnimation(slideIn);
        }
        if (backgroundView != null) {
            backgroundView.startAnimation(fadeIn);
        }
    }

    /**
     * Slides the list out and fades the background over 300 ms; the real detach in the base class
     * runs only from onAnimationEnd, after the slide has finished.
     */
    @Override
    public void detachFragment() {
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        slideOut.setDuration(300);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                FragmentSetting.super.detachFragment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setDuration(300);
        if (navigationList != null) {
            navigationList.startAnimation(slideOut);
        }
        if (backgroundView != null) {
            backgroundView.startAnimation(fadeOut);
        }
    }

    /**
     * Hides the watermark list if shown, otherwise closes the setting panel.
     *
     * @return true if the event was consumed without closing
     */
    public boolean closeSetting() {
        // While an animation runs the event is consumed and nothing happens.
        if (animating) {
            return true;
        }
        // A visible logo list is hidden first, so the panel needs a second close to leave.
        if (watermarkList != null && watermarkList.getVisibility() == View.VISIBLE) {
            slideWatermark(false);
            return true;
        }
        detachFragment();
        return false;
    }

    // Back (HomeActivity's handleBack) closes the panel the same way.
    @Override
    public boolean onBackPressed() {
        return closeSetting();
    }

    @Override
    public void onDestroyView() {
        // Releases the location service, parsed rows and key groups before the base class tears
        // down the view; nulling adapter turns later refresh calls into no-ops.
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }
        if (pendingItems != null) {
            clearPendingItems();
        }
        if (categoryItems != null) {
            categoryItems.clear();
            categoryItems = null;
        }
        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (rootView != null) {
            ViewRecycler.recycle(rootView);
        }
        MemoryCleaner.clean();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger.trace();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.trace();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 is the one requestItemPermissions passes on. The waiting row is granted
        // first; otherwise the first isGeoTag row in the adapter is found and granted.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (pendingLocationItem != null) {
                pendingLocationItem.onPermissionGranted();
            } else {
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    if (adapter.getItem(i) instanceof SettingItemHolder) {
                        SettingItem settingItem = ((SettingItemHolder) adapter.getItem(i)).getSettingItem();
                        if (settingItem != null && "isGeoTag".equals(settingItem.settingKey)) {
                            settingItem.onPermissionGranted();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws only the first row whose key matches; a null key or a missing adapter does nothing.
     */
    public void refreshItemByKey(String key) {
        if (key != null && adapter != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingItemHolder) {
                    SettingItem settingItem = ((SettingItemHolder) adapter.getItem(i)).getSettingItem();
                    if (settingItem != null && key.equals(settingItem.settingKey)) {
                        settingItem.refreshItem();
                        return;
                    }
                }
            }
        }
    }

    public void onStorageChanged() {
        // Value 0 and status false redraw every save-path row, and the returned status is not
        // used.
        updateItemsForKey("imageSavePathVisible", 0, false);
    }

    public void setSavePath(String path) {
        // A null path falls back to the camera folder; the value is stored under
        // imageSavePathVisible before the rows redraw.
        if (path == null) {
            savePath = CameraConfig.cameraDirectory;
        } else {
            savePath = path;
        }
        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", savePath);
            prefsEditor.apply();
        }
        // Grouped rows never have value -1, because getOptionKey requires a value, so this call
        // only redraws the group without matching any row.
        updateItemsForKey("imageSavePathVisible", -1, false);
    }

    /**
     * Redraws only the first isFlipLeft row so that its toggle reflects the new flip state.
     */
    public void notifyFlipChanged(boolean flipped) {
        if (adapter != null && adapter.getItems() != null) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (adapter.getItem(i) instanceof SettingItemHolder) {
                    SettingItem settingItem = ((SettingItemHolder) adapter.getItem(i)).getSettingItem();
                    if (settingItem != null && "isFlipLeft".equals(settingItem.settingKey)) {
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Converts the inline markers of a setting text into HTML.
     * "-=" and "==" enclose colored text, "_=" is a line break.
     */
    public Spanned formatHtml(String text) {
        // Example: "a -=b== c_=d" becomes "a <font color='#FF77CDC9'>b</font> c<br />d" before
        // Html.fromHtml parses it. Null text gives null.
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text.replace("-=", "<font color='#FF77CDC9'>").replace("==", "</font>")
                .replace("_=", "<br />"));
    }

    /**
     * Redraws every row grouped under the key and returns true if status was already true or any
     * of those rows has the given value. For example, key isStartPage with rows of values 0, 1 and
     * 2, value 1 and status false returns true after three redraws. An unknown key returns status
     * unchanged with no redraw.
     */
    public boolean updateItemsForKey(String key, int value, boolean status) {
        if (itemsByKey.containsKey(key)) {
            ArrayList<SettingItem> list = itemsByKey.get(key);
            boolean result = status;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).value == value && !status) {
                    result = true;
                }
                adapter.notifyItemChanged(adapter.getPositionOf(list.get(i).getItem()));
            }
            status = result;
        }
        return status;
    }

    /**
     * needsPermission rechecks each row and narrows its permissions; rows with nothing left denied
     * are dropped, and the whole list redraws so hints and states update.
     */
    public void removeGrantedPermissions() {
        if (categoryItems != null) {
            Iterator<SettingItem> iterator = categoryItems.iterator();
            while (iterator.hasNext()) {
                SettingItem settingItem = iterator.next();
                if (settingItem != null && !settingItem.needsPermission()) {
                    iterator.remove();
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setting;
    }

    /**
     * onSettingChanged is called when picture quality changes to a level other than NORMAL;
     * onToggleChanged is forwarded from notifyWatermarkVisibility.
     */
    public interface SettingChangeListener {

        void onSettingChanged();

        void onToggleChanged(boolean visible);
    }

    /**
     * Footer row appended after every setting row; it cannot be selected, dragged or swiped, and
     * two instances are equal when their keys match.
     */
    private class CopyrightItem extends AbstractFlexibleItem {

        private String key = null;

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            onBindCopyright(adapter, (CopyrightViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return inflateViewHolder(adapter, inflater, parent);
        }

        public CopyrightItem(String key) {
            setSelectable(false);
            setDraggable(false);
            setSwipeable(false);
            this.key = key;
        }

        public CopyrightViewHolder inflateViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            View schemeView = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false);
            return new CopyrightViewHolder(schemeView, adapter);
        }

        @Override
        public boolean equals(Object inObject) {
            if (inObject != null) {
                if (inObject instanceof CopyrightItem) {
                    String otherKey = ((CopyrightItem) inObject).key;
                    return otherKey != null && otherKey.equals(key);
                }
            }
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        public void onBindCopyright(FlexibleAdapter adapter, CopyrightViewHolder vh, int position, List payloads) {

        }

        public class CopyrightViewHolder extends FlexibleViewHolder {

            private TextView copyrightText;
            private ImageView instagramButton;
            private ImageView facebookButton;

            public CopyrightViewHolder(View v, FlexibleAdapter adapter) {
                super(v, adapter, true);
                copyrightText = (TextView) v.findViewById(R.id.tv_copyright);
                instagramButton = (ImageView) v.findViewById(R.id.btn_insta);
                facebookButton = (ImageView) v.findViewById(R.id.btn_facebook);
                instagramButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInstagram();
                    }
                });
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });
                ScreenLayoutManager layoutManager = ScreenLayoutManager.getInstance(v.getContext());
                RelativeLayout panel = (RelativeLayout) v.findViewById(R.id.ly_navigation_header);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
                params.topMargin = (int) layoutManager.getDimension(R.dimen.main_page_navigation_header_margin_top);
                params.height = (int) layoutManager.getDimension(R.dimen.main_page_navigation_copyright_height) + CameraConfig.softKeyHeight;
                panel.setLayoutParams(params);
                layoutManager.applyTextSize(FontUtils.getTypeface(FragmentSetting.this.getContext()), R.dimen.main_page_navigation_copyright_font_size, new TextView[]{copyrightText});
                if (layoutManager.isTablet()) {
                    ViewGroup.MarginLayoutParams panelLayoutParams = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
                    panelLayoutParams.rightMargin = (int) layoutManager.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    panel.setLayoutParams(panelLayoutParams);
                }
            }

            /**
             * Uses the installed app's version code to choose between two app links; if the
             * package is not installed, or any other exception occurs, it falls back to a plain
             * view intent.
             */
            private void openFacebook() {
                try {
                    try {
                        if (getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                            Uri fbUri = Uri.parse("fb://facewebmodal/f?href=");
                            startActivity(new Intent(Intent.ACTION_VIEW, fbUri));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID")));
                        }
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                }
            }

            /**
             * The intent is restricted to one package; when no activity in that package handles
             * it, a plain view intent is started instead.
             */
            private void openInstagram() {
                try {
                    Uri instagramUri = Uri.parse("");
                    Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);
                    instagramIntent.setPackage("com.instagram.android");
                    try {
                        startActivity(instagramIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
                }
            }
        }
    }

    /**
     * reqType is the request code; requestItemPermissions always passes 9 so that onActivityResult
     * can match it.
     */
    public interface PermissionCallback {
        void onCheckPermission(String[] permission, int reqType);
    }

    /**
     * A setting entry read from the setting xml.
     */
    public class SettingItem {

        /**
         * Null for tags that are not shown, and parseItems then skips the entry.
         */
        private IFlexible holder;
        private Drawable icon;
        private String permissionHint;
        private String[] permissions = null;
        private String title = "";
        private Spanned summary = null;
        private String hint = "";
        private String settingKey = "";
        /**
         * Stays -1 when the tag has no numeric value attribute, and such rows are never grouped by
         * key.
         */
        private int value = -1;
        // 1 option, 2 toggle, 3 button, 4 logo, 5 version
        private int itemType = 1;
        private Boolean booleanValue = null;
        private String stringValue = null;
        private Integer intValue = null;

        /**
         * Must be built while the parser is positioned on a start tag, since every read uses that
         * tag's attributes.
         */
        public SettingItem(XmlPullParser parser) {
            parseFromXml(parser);
        }

        /**
         * Title and key are read before the support check because isNotSupported needs the key.
         * Within item, value is read before hint because readHint checks it, and summary comes
         * last because it formats the resolved title. Category tags only get a header row.
         */
        public void parseFromXml(XmlPullParser parser) {
            title = readTitle(parser);
            settingKey = readKey(parser);
            if (isNotSupported(parser) == true) {
                holder = null;
                return;
            }
            switch (parser.getName()) {
                case "category":
                    holder = new SettingHeaderItem(title);
                    break;
                case "item":
                    value = readValueAttribute(parser);
                    hint = readHint(parser);
                    loadSavedValue(parser);
                    permissions = readPermissions(parser);
                    icon = readIcon(parser);
                    itemType = readType(parser);
                    summary = readColoredText(parser);
                    holder = new SettingItemHolder(this);
                    break;
            }
        }

        // CHECKSTYLE IGNORE FOR NEXT 5 LINES
        private boolean isNotSupported(XmlPullParser parser) {
            if ("imageSavePathVisible".equals(settingKey) && Build.VERSION.SDK_INT == 19) {
                return true;
            }
            String notsupport = readNotSupported(parser);
            if (notsupport != null && mode.toString().equalsIgnoreCase(notsupport)) {
                return true;
            }
            return false;
        }

        /**
         * The savetype attribute picks the branch, and a missing attribute reads as "", which
         * matches no case and leaves every value null.
         */
        private void loadSavedValue(XmlPullParser parser) {
            if (settingKey == null) return;
            switch (readSaveType(parser)) {
                case "boolean":
                    booleanValue = prefs.getBoolean(settingKey, readDefaultBoolean(parser));
                    break;

                case "int":
                    // Priority is the user's stored choice, then "isPicQualityFromFirebase", then
                    // the XML default. A stored -1 counts as unset. The level is what isActive
                    // shows.
                    if ("isPicQuality".equals(settingKey)) {
                        int pref = prefs.getInt(settingKey, -1);
                        int setO = prefs.getInt("isPicQualityFromFirebase", -1);
                        if(pref!=-1) {
                            intValue = prefs.getInt(settingKey, readDefaultInt(parser));
                        } else if(setO!=-1) {
                            intValue = setO;
                        } else {
                            intValue = prefs.getInt(settingKey, readDefaultInt(parser));
                        }
                        // The level is the enum constant at the ordinal stored in intValue; for
                        // example a stored choice of -1 and an isPicQualityFromFirebase value of 2
                        // selects ordinal 2.
                        CameraConfig.qualityLevel = CameraConfig.QualityLevel.values()[intValue];
                    }
                    break;

                case "string":
                    // Runs once, guarded by fixSavePath: the URI stored under imageSavePath is
                    // turned into a file path and saved under this key, and later loads read it
                    // directly.
                    if ("imageSavePathVisible".equals(settingKey)) {
                        if(!prefs.getBoolean("fixSavePath", false)) {
                            prefsEditor.putBoolean("fixSavePath", true).apply();
                            Uri uri = Uri.parse(prefs.getString("imageSavePath", CameraConfig.defaultDirectory));
                            String path = StorageUtils.getFilePathFromUri(getActivity(), uri);
                            prefsEditor.putString(settingKey, path).apply();
                        }
                        stringValue = prefs.getString(settingKey, CameraConfig.defaultDirectory);
                        // Sets the panel-wide savePath so that isActive and getDisplayValue show
                        // the loaded folder.
                        savePath = stringValue;
                    } else {
                        stringValue = prefs.getString(settingKey, readDefaultString(parser));
                    }
                    break;
            }
        }

        /**
         * Start-page and quality rows are active when their value equals the current ordinal. For
         * save-path rows, value 0 is active when savePath is the camera folder and value 1 in
         * every other case; for example a custom folder makes only the value 1 row active.
         */
        public boolean isActive() {
            boolean isFolder = false;
            if (settingKey == null) return isFolder;
            switch (settingKey) {
                case "isStartPage":
                    if (CameraConfig.startPage.ordinal() == value) {
                        return true;
                    }
                    break;
                case "isPicQuality":
                    if (CameraConfig.qualityLevel.ordinal() == value) {
                        return true;
                    }
                    break;
                case "imageSavePathVisible":
                    isFolder = (savePath != null && savePath.equals(CameraConfig.cameraDirectory));
                    if (value == 1) isFolder = !isFolder;
                    return isFolder;
            }
            return isFolder;
        }

        /**
         * Only option rows with a value attribute get a key; toggles, buttons and rows without a
         * value return null.
         */
        public String getOptionKey() {
            return (value == -1 || itemType != 1) ? null : settingKey;
        }

        /**
         * True only for values 0 and 1, the two save-path choices; isItemVisible uses it to pick
         * which quality rows to hide.
         */
        public boolean isFolderOption() {
            return (value == 0 || value == 1);
        }

        /**
         * Retrieve the state of Toggle item.
         *
         * @return {@code boolean} value of saved by key
         */
        public boolean isSettingOn() {
            // Each toggle key reads its state from the preference or CameraConfig field named in
            // its case; any other key is logged and reads as off.
            switch (settingKey) {
                case "startActivity":
                    return getPref().getBoolean("isStartAtCamera", false);
                case "isAutoSave":
                    return CameraConfig.isTransparentBar;
                case "isSaveOrig":
                    return (CameraConfig.isSaveOrigAllowed && CameraConfig.isSwapped);
                case "isFlipLeft":
                    return CameraConfig.isFlipLeft;
                case "isGeoTag":
                    return CameraConfig.isHdrEnabled;
                default:
                    Logger.d("TK", "***** Unknown Setting item : " + settingKey);
                    break;

            }
            return false;
        }


        /**
         * isSaveOrig is disabled when saving originals is not allowed, and isAutoSave is disabled
         * whenever autoSaveEnabled is true.
         */
        public boolean isDisabledState() {
            boolean disabled = settingKey.equals("isSaveOrig") && !CameraConfig.isSaveOrigAllowed;
            disabled = settingKey.equals("isAutoSave") && autoSaveEnabled ? true : disabled;
            return disabled;
        }

        /**
         * A missing or non-numeric value attribute throws inside the try, and the row keeps -1.
         */
        private int readValueAttribute(XmlPullParser parser) {
            int value = -1;
            try {
                String stringValue = parser.getAttributeValue(null, "value");
                value = Integer.parseInt(stringValue);
            } catch (Exception e) {
                /// 값이 없으면 pass
            }
            return value;
        }

        /**
         * xml 에서 permission 값을 읽어 와서 이미 사용자가 permission 을 허용해 놓았는지 여부를 체크 하여
         * 허용해 놓았으면 null 을 리턴하여 다시 허용하지 않도록 해야함.
         *
         * @param parser xml 데이터
         * @return null 이 아니면 permission 그렇지 않으면 permission 없음.
         */
        @Nullable
        private String[] readPermissions(XmlPullParser parser) {
            if (Build.VERSION.SDK_INT < 23) {
                return null;
            }
            String[] deniedPermissions = null;
            ArrayList<String> temp = new ArrayList<>();
            try {
                String permission = parser.getAttributeValue(null, "permission");
                if (permission == null) {
                    return null;
                }

                if (permission.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                    if (Settings.canDrawOverlays(getContext())) {
                        return null;
                    }
                }
                String[] permissionsArray = permission.split(";");

                for (String temp_permission : permissionsArray) {
                    if (getActivity().checkSelfPermission(temp_permission) != PackageManager.PERMISSION_GRANTED) {
                        temp.add(temp_permission);
                    }
                }
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            if (temp.size() > 0) {
                deniedPermissions = (String[]) temp.toArray(new String[temp.size()]);
            }

            if (deniedPermissions != null) {
                permissionHint = resolveResourceString("setting_" + settingKey.toLowerCase() + "_permission");
            }
            return deniedPermissions;
        }

        /**
         * Checks again which of the item's permissions are still denied.
         *
         * @return 권한 요청해야 하는 상태면 true 아니면 false
         */
        public boolean needsPermission() {
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            ArrayList<String> temp = new ArrayList<>();
            String[] deniedPermissions;
            if (permissions != null && permissions.length > 0) {
                for (String temp_permission : permissions) {
                    if (getActivity().checkSelfPermission(temp_permission) != PackageManager.PERMISSION_GRANTED) {
                        temp.add(temp_permission);
                    }
                }
                deniedPermissions = temp.size() > 0 ? (String[]) temp.toArray(new String[temp.size()]) : null;
            } else {
                return false; /// permission 항목 자체가 없음.
            }

            boolean requestPermission = false;
            if (deniedPermissions != null) {
                permissionHint = resolveResourceString("setting_" + settingKey.toLowerCase() + "_permission");
                requestPermission = true;
            }
            permissions = deniedPermissions;
            return requestPermission;
        }

        /**
         * A missing hascolor attribute throws on equals, and the catch returns null; the title
         * must already be resolved, since that is what gets formatted.
         */
        private Spanned readColoredText(XmlPullParser parser) {
            try {
                String value = parser.getAttributeValue(null, "hascolor");
                if (value.equals("true")) {
                    return formatHtml(title);/// Resource 읽어 들인 값이 대상이어야함. 즉 title 값은 처리 한 후 만들어야함.
                }
            } catch (Exception e) {
                //pass
            }
            return null;
        }

        /**
         * Resolves the drawable attribute by resource name; a missing attribute, or a failed
         * lookup that is caught, leaves the icon null.
         */
        private Drawable readIcon(XmlPullParser parser) {
            Drawable iconDrawable = null;
            try {
                String iconName = parser.getAttributeValue(null, "drawable");
                String packageName = getContext().getApplicationContext().getPackageName();
                if (iconName != null) {
                    int resId = getResources().getIdentifier(iconName, "drawable", packageName);
                    iconDrawable = getResources().getDrawable(resId);
                }
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return iconDrawable;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Never returns null, so the switch in loadSavedValue can use it directly.
         */
        private String readSaveType(XmlPullParser parser) {
            String value = "";
            try {
                value = parser.getAttributeValue(null, "savetype");
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return value == null ? "" : value;
        }

        private String readNotSupported(XmlPullParser parser) {
            String value = null;
            try {
                value = parser.getAttributeValue(null, "notsupport");
            } catch (Exception e) {
                //pass
            }
            return value;
        }

        private String readKey(XmlPullParser parser) {
            String value = null;
            try {
                value = parser.getAttributeValue(null, "key");
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return value;
        }

        private boolean readDefaultBoolean(XmlPullParser parser) {
            // The flip toggle's default follows CameraConfig.isKorea, not the XML. A missing
            // attribute ends in the catch and gives false.
            try {
                if (settingKey.equals("isFlipLeft")) {
                    return CameraConfig.isKorea ? true : false;
                }
                String value = parser.getAttributeValue(null, "defaultvalue");
                return value.equals("true");
            } catch (Exception e) {
                //pass
            }
            return false;
        }

        /**
         * A missing or non-numeric defaultvalue gives -1.
         */
        private int readDefaultInt(XmlPullParser parser) {
            int value = -1;
            try {
                value = Integer.parseInt(parser.getAttributeValue(null, "defaultvalue"));
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return value;
        }

        private String readDefaultString(XmlPullParser parser) {
            String value = null;
            try {
                value = parser.getAttributeValue(null, "defaultvalue");
            } catch (Exception e) {
                Logger.d("TK", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return value;
        }

        /**
         * On limited devices the quality row with value 2 gets the unsupported-device text;
         * otherwise the hint attribute is a resource name, and a missing attribute gives null.
         */
        private String readHint(XmlPullParser parser) {
            if (EngineUtils.isLimitedDevice() == true) {
                if (settingKey != null && settingKey.equals("isPicQuality") && value == 2) {
                    return resolveResourceString("setting_unsupported_device");
                }
            }
            return resolveResourceString(parser.getAttributeValue(null, "hint"));
        }

        /**
         * Maps the type attribute to the codes listed at itemType; any other name gives -1, which
         * makes getOptionKey return null.
         */
        private int readType(XmlPullParser parser) {
            switch (parser.getAttributeValue(null, "type")) {
                case "option":
                    return 1;
                case "toggle":
                    return 2;
                case "button":
                    return 3;
                case "logo":
                    return 4;
                case "version":
                    return 5;
                default:
                    return -1;
            }
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getItemType() {
            return itemType;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return settingKey;
        }

        public Spanned getSummary() {
            return summary;
        }

        /**
         * The value 1 save-path row shows the chosen folder while active; every other row shows
         * its hint.
         */
        public String getDisplayValue() {
            if ("imageSavePathVisible".equals(settingKey) && value == 1 && isActive()) {
                return savePath;
            }
            return hint;
        }

        public IFlexible getItem() {
            return holder;
        }

        /**
         * The normal-quality title gets " - " and the mute-mode text appended when that resource
         * resolves; other titles are plain resource lookups, and a missing attribute gives null.
         */
        private String readTitle(XmlPullParser parser) {
            String rs = parser.getAttributeValue(null, "string");
            if (rs != null && rs.equals("setting_pic_quality_normal")) {
                String muteModeStr = resolveResourceString("setting_mute_mode");
                rs = resolveResourceString(rs) + (((muteModeStr != null) ? " - " + muteModeStr : ""));
            } else {
                rs = resolveResourceString(rs);
            }
            return rs;
        }

        /**
         * Looks up a string resource by its name.
         *
         * @param rsString Resource 이름.
         * @return the string, or null if it can't be found
         */
        private String resolveResourceString(String rsString) {
            if (rsString == null) {
                return null;
            }
            try {
                rsString.equalsIgnoreCase("setting_S20");
                int stringId = getResources().getIdentifier(rsString, "string", getContext().getApplicationContext().getPackageName());

                return getString(stringId);
            } catch (Exception e) {
                Logger.e("Robin : " + rsString + " error");
                Logger.d("Robin", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Item click에 대한 handler.
         */
        public void handleClick() {
            switch (itemType) {
                case 3:
                    runAction();
                    break;
            }
        }

        /**
         * Only logo rows, type 4, react to a position change; toggle and option rows ignore it.
         */
        public void onPositionChanged(int position) {
            switch (itemType) {
                case 4:
                    showLogoSelector(position);
                    break;

                case 2:
                    break;

                case 1:
                    break;
            }
        }

        /**
         * Only position 1 opens the list; it attaches the adapter, scrolls to and selects the last
         * chosen logo, refreshes stamps and then slides the list in.
         */
        public void showLogoSelector(int position) {

            if (watermarkList != null && position == 1) {
                if (logoAdapter != null) {
                    watermarkList.setVisibility(View.VISIBLE);
                    watermarkList.setAdapter(logoAdapter);
                    watermarkList.scrollToPosition(CameraConfig.lastSelectedIndex);
                    logoAdapter.selectPosition(CameraConfig.lastSelectedIndex);
                    if (logoManager != null) logoManager.refreshStamps();
                    slideWatermark(true);
                }
            }
        }

        /**
         * Applies an option row's value to CameraConfig and preferences, then redraws its key
         * group through updateItemsForKey when the choice changed. A value matching no enum
         * ordinal falls back to START_PAGE_MAIN or HIGH. For example a current start page at
         * ordinal 0 and a value of 2 sets updateNeeded, and the group redraws. Without a key or
         * key groups the status is returned unchanged.
         */
        public boolean applyPreferenceValue(boolean status) {
            Logger.d("TK", title + " : " + value + " / " + status);
            if (settingKey != null && itemsByKey != null) {
                boolean updateNeeded = false;
                switch (settingKey) {
                    case "isStartPage":
                        CameraConfig.CameraPage startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
                        if (CameraConfig.CameraPage.START_PAGE_MAIN.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.START_PAGE_MAIN;
                        } else if (CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.BEAUTY_CAMERA_FRONT;
                        } else if (CameraConfig.CameraPage.FILTER_CAMERA_BACK.ordinal() == value) {
                            startPage = CameraConfig.CameraPage.FILTER_CAMERA_BACK;
                        }
                        updateNeeded = CameraConfig.startPage.ordinal() != value;
                        CameraConfig.startPage = startPage;
                        prefsEditor.putInt(settingKey, value);
                        prefsEditor.apply();
                        break;

                    case "isPicQuality":
                        CameraConfig.QualityLevel qualityMode = CameraConfig.QualityLevel.HIGH;
                        if (CameraConfig.QualityLevel.HIGH.ordinal() == value) {
                            qualityMode = CameraConfig.QualityLevel.HIGH;
                        } else if (CameraConfig.QualityLevel.MEDIUM.ordinal() == value) {
                            qualityMode = CameraConfig.QualityLevel.MEDIUM;
                        } else if (CameraConfig.QualityLevel.NORMAL.ordinal() == value) {
                            qualityMode = CameraConfig.QualityLevel.NORMAL;
                        }
                        boolean needsWarning = CameraConfig.qualityLevel != qualityMode;
                        try {

                            // Analytics failures are swallowed so that they cannot block the
                            // quality change.
                            Analytics.getInstance(getActivity()).sendEvent("Pic_Quality", "Option", "Click", "" + qualityMode);
                        } catch (Exception e) {
                        }
                        CameraConfig.qualityLevel = qualityMode;
                        prefsEditor.putInt(settingKey, value);
                        prefsEditor.apply();
                        // The listener is told only when the level actually changes to something
                        // other than NORMAL.
                        if (visibilityListener != null && needsWarning && qualityMode != CameraConfig.QualityLevel.NORMAL) {
                            visibilityListener.onSettingChanged();
                        }
                        updateNeeded = needsWarning;
                        break;

                    case "imageSavePathVisible":
                        if (getActivity() != null) {
                            if (getActivity() instanceof JPActivity) {
                                boolean changed = savePath != null && !savePath.equals(CameraConfig.cameraDirectory);
                                // Value 0 resets to the camera folder at once; any other value
                                // opens the directory chooser and the folder is applied later.
                                if (value == 0) {
                                    savePath = CameraConfig.cameraDirectory;
                                    CameraConfig.defaultDirectory = savePath;
                                    prefsEditor.putString("imageSavePath", CameraConfig.defaultDirectory);
                                    prefsEditor.putString("imageSavePathVisible", savePath);
                                    prefsEditor.apply();
                                    updateNeeded = changed;
                                    break;
                                }
                                updateNeeded = !changed;
                                ((CandyActivity) getActivity()).openDirectoryChooser();
                            }
                        }
                        break;
                }
                if (updateNeeded) {
                    status = updateItemsForKey(settingKey, value, status);
                }

            }
            return status;
        }

        /**
         * Applies a toggle row's new state and returns whether it was handled. Known keys also
         * save the boolean under the row's key, even when the isGeoTag branch leaves it unhandled;
         * unknown keys are logged, not saved, and count as handled.
         */
        public boolean applySettingValue(boolean checkedstatus) {
            boolean save = true;
            boolean handled = false;
            switch (settingKey) {
                case "startActivity":
                    if (settingListener != null) {
                        settingListener.changeStartActivity(checkedstatus);
                    }
                    handled = true;
                    break;

                case "isAutoSave":
                    if (settingListener != null) {
                        settingListener.changeShowResult();
                    }
                    handled = true;
                    break;

                case "isSaveOrig":
                    CameraConfig.isSwapped = checkedstatus;
                    handled = true;
                    break;

                case "isFlipLeft":
                    CameraConfig.isFlipLeft = checkedstatus;
                    handled = true;
                    break;

                case "isGeoTag":
                    // Denied permissions are requested first; turning the feature on also requires
                    // the network location provider.
                    if (getPermissions() != null) {
                        requestItemPermissions();
                        handled = true;
                    } else if (checkedstatus) {
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            CameraConfig.isHdrEnabled = checkedstatus;
                            handled = true;
                        } else {
                            // The row waits for the location settings result; the flag stays false
                            // and the call returns unhandled until onActivityResult grants it.
                            pendingLocationItem = this;
                            CameraConfig.isHdrEnabled = false;
                            if (locationService != null) locationService.destory();
                            locationService = new LocationService(getActivity());
                            locationService.init();
                            locationService.checkLocationSettings();
                        }
                    } else {
                        CameraConfig.isHdrEnabled = checkedstatus;
                        handled = true;
                    }
                    break;

                default:
                    Logger.d("TK", "***** Unknown Setting item : " + settingKey);
                    save = false;
                    handled = true;
                    break;
            }
            if (save) {
                prefsEditor.putBoolean(settingKey, checkedstatus);
                prefsEditor.apply();
            }
            return handled;
        }

        /**
         * Dispatches button rows by key; unknown keys do nothing.
         */
        public void runAction() {
            switch (settingKey) {
                case "faq":
                    // The FAQ dialog lists questions in a recycler view; its positive button opens
                    // the feedback email and either button dismisses it.
                    CandyDialog dialog = new CandyDialog(getContext()) {

                        @Override
                        protected void onInitLayout() {
                            super.onInitLayout();
                            ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);
                            RecyclerView lv_faq = (RecyclerView) findViewById(R.id.lv_faq);

                            lv_faq.setLayoutManager(new LinearLayoutManager(getContext()));
                            lv_faq.setAdapter(new FaqAdapter(getContext()));
                        }

                        @Override
                        protected void resizeLayout() {
                            RelativeLayout ly_dialog_buttons = (RelativeLayout) ly_dialog.findViewById(R.id.ly_dialog_buttons);
                            TextView btn_posi = (TextView) ly_dialog_buttons.findViewById(R.id.btn_posi);
                            TextView btn_nega = (TextView) ly_dialog_buttons.findViewById(R.id.btn_nega);

                            // The panel's softKeyView field is reassigned to the dialog's dummy
                            // view, which is then sized to the soft-key height.
                            FragmentSetting.this.softKeyView = ly_dialog.findViewById(R.id.dummy_softkey);
                            if (FragmentSetting.this.softKeyView != null) {
                                FragmentSetting.this.softKeyView.getLayoutParams().height = CameraConfig.softKeyHeight;
                            }
                            mDisHelper.applyTextSize(FontUtils.getTypeface(getContext()), R.dimen.faq_title_text_size, new TextView[]{(TextView) ly_dialog.findViewById(R.id.tv_faq_title)});
                            mDisHelper.applyTextSize(FontUtils.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{btn_nega, btn_posi});
                        }
                    };

                    dialog.setLayoutView(R.layout.custom_dialog_faq);
                    dialog.setDialogType(BaseDialog.DialogType.CUSTOM);
                    dialog.setAlertButtonPosi(getString(R.string.setting_faq_question))
                            .setAlertButtonNega(getString(R.string.setting_cancel));
                    dialog.setOnDialogResult(new BaseDialog.OnDialogResultListener() {

                        @Override
                        public void onResultPositive(BaseDialog dialog) {
                            sendFeedbackEmail();
                            dialog.dismiss();
                        }

                        @Override
                        public void onResultNegative(BaseDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    break;

                case "tell":
                    shareApp();
                    break;

                case "give":
                    rateApp();
                    break;

                case "email_to":
                    sendFeedbackEmail();
                    break;

                case "opensource":
                    openOpenSource();
                    break;

                case "agreement":
                    openAgreement();
                    break;

                case "privacy":
                    openPrivacy();
                    break;

                case "S20CAMERA":
                    openWebsite();
                    break;

                case "experience":
                    openFilterEditor();
                    break;
            }
        }

        public void openPrivacy() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        }

        public void openAgreement() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        }

        public void openOpenSource() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        }

        /**
         * 일부 설정 항목이 permission 이 필요한 경우인데 이때 해당 permission을 요청 해야함.
         */
        public void requestItemPermissions() {
            if (permissionCallback != null) {
                permissionCallback.onCheckPermission(permissions, 9);
                pendingLocationItem = this;
            }
        }

        /**
         * Redraws only this row, at its current adapter position.
         */
        public void refreshItem() {
            if (adapter != null) {
                int position = adapter.getPositionOf(holder);
                adapter.notifyItemChanged(position);
            }
        }

        /**
         * 위치 permission이 granted 되면 호출됨.
         */
        public void onPermissionGranted() {
            permissions = null;
            refreshItem();
        }

        /**
         * The body carries model, app version, brand and SDK level; if the package lookup fails
         * the body is null. The rfc822 type with a chooser lets the user pick a mail app.
         */
        private void sendFeedbackEmail() {
            String deviceInfo = null;
            try {
                String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                deviceInfo = "[" + Build.MODEL + " / " + version + " / " + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] " + "\n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
            String subject = "";
            if (!"".equals(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, getString(R.string.plese_select_mailback)));
        }

        /**
         * Uses the alternative store's collaboration intent when CameraConfig.useTStore is set and
         * that store's launch intent exists; otherwise it opens the market details page for this
         * package.
         */
        private void rateApp() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (CameraConfig.useTStore && getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040") != null) {
                intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("COLLAB_ACTION");
                intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/PRODUCT_ID/0".getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            } else {
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            }
            startActivity(intent);
        }

        /**
         * Shares a plain-text message made of the viral message and the store link for the app.
         */
        private void shareApp() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            String msg = "[" + getString(R.string.viral_message) + "]\n" + " https://play.google.com/store/apps/details?id=com.garreza.selfie.cameras20.s20camera.camera.s20";
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setType("text/plain");
            startActivity(intent);
        }

        private void openWebsite() {
            Uri webpage = Uri.parse("http://www.company.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }

        /**
         * The result of request 1002 goes to the activity, not to this fragment.
         */
        private void openFilterEditor() {
            if (getActivity() != null) {
                getActivity().startActivityForResult(new Intent(getActivity(), FilterExActivity.class), 1002);
            }
        }

        /**
         * The listener is stored so that each slide-in can reattach it, and it is applied at once
         * when the adapter exists.
         */
        public void setLogoSelection(LogoAdapter.SelectListener selection) {
            logoSelection = selection;
            if (logoAdapter != null) logoAdapter.setListener(selection);
        }

        /**
         * Does nothing while an animation runs.
         */
        public void hideWatermark() {
            if (watermarkList != null && !animating) slideWatermark(false);
        }

        public LogoManager getLogoManager() {
            return logoManager;
        }

        /**
         * Forwards the logo visibility change to the panel's listener when one is set.
         */
        public void notifyWatermarkVisibility(boolean visible) {
            if (visibilityListener != null) visibilityListener.onToggleChanged(visible);
        }
    }

    /**
     * isNotSupported compares the name of the mode, ignoring case, with an entry's notsupport
     * attribute.
     */
    public enum SettingMode {
        CAMERA,
        VIDEO
    }

}
