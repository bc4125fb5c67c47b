/*
 * A base activity for the camera screens that opens the shared preferences, gives every activity
 * start and finish a slide transition, and builds the ad table once remote data loads. It also
 * checks whether the chosen save location still has free space, lets the user pick a new save
 * directory and shows queued in-layout toasts. onResume registers a media receiver and runs
 * checkSavePath, which may open one of three storage dialogs. The storageCheckRunning flag blocks
 * a second check until the first ends. A chosen directory is stored under "imageSavePath" and in
 * CameraConfig.defaultDirectory, then passed to the onDirectoryChosen hook. showToast and
 * createToastObservable share toastShowing and toastQueue, so toasts play one after another.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdEntry;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.InitCallback;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.AdAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.BannerAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.FallbackAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.InterstitialAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NativeAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.a.NullAdapter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.HomeAdLoader;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.SettingsManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.StorageUtils;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.DirectoryChooserConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.DirectoryChooserFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.directory.SAFFileWriter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.jpbrothers.base.JPActivity;
import com.jpbrothers.base.ui.ActivityListener;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Observer;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the shared lifecycle, storage, ad and dialog behaviour for subclasses. onPreload,
 * onExtraCleanup, onDirectoryChosen, onStorageChanged and LoadingListener are empty here, so a
 * subclass supplies their behaviour by overriding them.
 */
public class CandyActivity extends JPActivity implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener, ActivityListener {

    /**
     * Opened in onCreate from CameraConfig.prefName. Keys read and written in this class are
     * imageSavePath, recentSavePath, mRateInitCount, mIsRate, isShowRecommandUpdate and
     * isLastMinimumVersion.
     */
    protected SharedPreferences prefs;
    /**
     * One editor made in onCreate and reused by every writer below. Some writers call apply
     * (asynchronous) and others call commit (blocking), so both kinds of write go through the same
     * editor.
     */
    public SharedPreferences.Editor prefsEditor;

    /**
     * Cleared in onStop, which ends the InitCallback subscription that loadRemoteData adds when
     * ads are not ready yet.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set true by checkSavePath once a non-empty save path is being checked. It is set false again
     * only when the checked storage has space, or when a storage dialog's dismiss listener runs.
     * While it is true, checkSavePath returns at once, so a resume that happens while a dialog is
     * open does not start a second check.
     */
    private boolean storageCheckRunning = false;
    protected boolean permissionChecked = false;
    /**
     * Set true by onRefreshRequested right after the settings reload.
     */
    protected boolean refreshPending = false;
    /**
     * Written under "isLastMinimumVersion" when the update dialog is refused with its check box
     * ticked.
     */
    private int minimumVersion = 50320;
    protected int savedResultCode = RESULT_OK;
    protected boolean transitionEnabled = true;

    /**
     * True from the moment a toast is scheduled until its animation set ends. While it is true,
     * showToast puts new toasts in the queue instead of starting them.
     */
    private boolean toastShowing;
    /**
     * Starts false. The dialog's check box flips it, and onResultNegative writes the preference
     * keys only while it is true.
     */
    private boolean showUpdateRecommend = false;
    private BaseDialog rateDialog;
    private CandyDialog googleUpdateDialog;

    private DirectoryChooserFragment directoryChooser;
    private ConstraintLayout toastLayout;
    /**
     * Created on the first showToast call. It holds toast Completables that have not been
     * subscribed yet, in the order they were requested, and the animation end listener polls it.
     */
    private ConcurrentLinkedQueue<Completable> toastQueue;
    private CandyDialog storageDialog;

    /**
     * Pairs registerMediaReceiver with unregisterMediaReceiver, so the receiver is registered at
     * most once between onResume and onPause. A new receiver object is built on each registration.
     */
    private boolean mediaReceiverRegistered = false;
    private BroadcastReceiver mediaReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences and their editor are set up before initActivity and before any later
        // lifecycle call that reads them.
        prefs = getSharedPreferences(CameraConfig.prefName, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        initActivity(false);
        ScreenLayoutManager.getInstance(this).applyDefaultLayout();

        registerDialogLayout(R.layout.candy_dialog_permission, R.layout.candy_dialog_permission_item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up again after each setContentView. A layout without layout_toast leaves this
        // null, and showToast then only logs and drops the message.
        toastLayout = findViewById(R.id.layout_toast);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // clear, unlike dispose, leaves the CompositeDisposable usable, so subscriptions added
        // after a restart are still tracked.
        disposables.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the media receiver comes back and the save path is checked
        // again after the user may have freed space or swapped cards.
        refreshStorage();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration made from onResume.
        unregisterMediaReceiver();

        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();

        // Set after super.finish so this slide-out pair replaces the default close animation.
        overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
    }

    @Override
    public void startActivity(Intent intent) {
        // All four startActivity and startActivityForResult overloads apply the same slide-in pair
        // after the start, so every screen opened from here animates the same way.
        super.startActivity(intent);

        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);

        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    protected void loadRemoteData() {
        super.loadRemoteData();

        // The ad table is built only once per process state. If AdManager is already initialized,
        // the whole block is skipped. The strings are placement ids passed to HomeAdLoader.
        if (!AdManager.getInstance().isInitialized()) {
            new HomeAdLoader(CandyActivity.this).load(CandyActivity.this
                    , "place_home_top"
                    , "place_album_line"
                    , "place_home_ad"
                    , "place_home_menu"
                    , "place_save"
                    , "place_share"
                    , "place_save_done"
                    , "place_finish"
                    , "place_home_feed"
                    , "place_edit_abs_sticker_download"
                    , "place_shot_landing"
                    , "place_shot_btn")
                    .subscribe(new Observer<AdEntry>() {
                        // Filled by onNext. It is created in onSubscribe, which runs before any
                        // onNext, so it is never null when an entry arrives.
                        ConcurrentHashMap<String, AdAdapter> ads;

                        @Override
                        public void onSubscribe(Disposable d) {
                            Logger.debug("getRemoteData onSubscribe");
                            ads = new ConcurrentHashMap<>();
                        }

                        @Override
                        public void onNext(AdEntry adEntry) {
                            Logger.debug("getRemoteData onNext : " + adEntry.getId() + " / " + adEntry.getType() + " / " + adEntry.getLabel());
                            // Entry types map to adapters as follows: -1 to NullAdapter, 0 to
                            // FallbackAdapter, 6 to BannerAdapter, 7 to NativeAdapter (which also
                            // takes the id) and 8 to InterstitialAdapter. Any other type is
                            // skipped. A repeated id replaces the earlier adapter, because put
                            // overwrites.
                            if (adEntry.getType() == -1) {
                                ads.put(adEntry.getId(), new NullAdapter());
                            } else if (adEntry.getType() == 0) {
                                ads.put(adEntry.getId(), new FallbackAdapter(adEntry.getLabel()));
                            } else if (adEntry.getType() == 6) {
                                ads.put(adEntry.getId(), new BannerAdapter(adEntry.getLabel()));
                            } else if (adEntry.getType() == 7) {
                                ads.put(adEntry.getId(), new NativeAdapter(adEntry.getId(), adEntry.getLabel()));
                            } else if (adEntry.getType() == 8) {
                                ads.put(adEntry.getId(), new InterstitialAdapter(adEntry.getLabel()));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Logger.error("getRemoteData onError : " + e);
                            // On error, the entries received so far are still handed to AdManager
                            // and initialization still runs. A failed load therefore leaves a
                            // partial table, for example only the first three placements, rather
                            // than none.
                            AdManager.getInstance().putAds(ads).initialize(CandyActivity.this);
                        }

                        @Override
                        public void onComplete() {
                            Logger.debug("getRemoteData onComplete");
                            AdManager.getInstance().putAds(ads).initialize(CandyActivity.this);
                        }
                    });

            // This is tested right after subscribe. It is true only if initialization had already
            // finished by then, in which case the three placements are prepared directly.
            // Otherwise the preparation waits for the InitCallback event.
            if (AdManager.getInstance().isInitialized()) {
                AdManager.getInstance().prepareAds(getApplicationContext()
                        , "place_album_line"
                        , "place_finish"
                        , "place_edit_abs_sticker_download");
            } else {
                // Prepare the ads once the ad manager reports it is initialized
                disposables.add(EventBus.getInstance()
                        .subscribe(InitCallback.class, event -> {
                            // The subscription sits in disposables. If the activity stops before
                            // the event arrives, onStop clears it and the preparation does not run
                            // from this activity.
                            loadStickerPlaces(event);
                        }));
            }
        }
    }

    protected void onPreload() {

    }

    /**
     * Whether a long task (such as face detection) may start: the activity must not be finishing
     * and, with requireStarted, must be at least started. A refusal is shown as an error toast when
     * showError is set.
     */
    public boolean canProceed(boolean showError, boolean requireStarted) {
        // Example: an activity in the CREATED state called with requireStarted=true gives
        // started=false. It returns false and, if showError is set, shows the error_busy toast.
        // With requireStarted=false, only finishing or destroyed state causes a refusal.
        boolean alive = !isFinishing() && !isDestroyed();
        boolean started = !requireStarted || getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.STARTED);
        if (!(alive && started) && showError) {
            showToast(true, getString(R.string.error_busy));
        }
        return alive && started;
    }

    /**
     * Prepares the same three placements as the direct path in loadRemoteData; the event itself is
     * not read. The throws clause lets it be called from the EventBus consumer lambda.
     */
    private void loadStickerPlaces(InitCallback event) throws Exception {
        AdManager.getInstance().prepareAds(getApplicationContext()
                , "place_album_line"
                , "place_finish"
                , "place_edit_abs_sticker_download");
    }

    @Override
    protected void onDestroy() {
        // A chooser that is still attached is dismissed so it does not outlive the activity. The
        // state may be saved by now (a turn of the phone), and a chooser it holds comes back.
        if (directoryChooser != null && !directoryChooser.isDetached()) {
            directoryChooser.dismissAllowingStateLoss();
            directoryChooser = null;
        }

        // Frees Glide's in-memory cache before the activity is torn down.
        GlideApp.get(this).clearMemory();

        super.onDestroy();
    }

    private void onRefreshRequested(Void event) {
        // Reloads the settings first, then marks that a refresh is pending.
        SettingsManager.getInstance().reload();
        refreshPending = true;
    }

    protected void onExtraCleanup() {

    }

    private void onLoadError(Exception event) {

    }

    /**
     * Builds and shows the plz_update dialog with the custom_dialog_update layout. Its positive
     * button records the rating and opens the app's store page; its negative button may store the
     * "don't show again" choice.
     */
    public void showRateDialog() {
        BaseDialog.DialogResultListener listener = new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                // Reads the stored count and writes it back plus one. For example, a stored 2
                // becomes 3, and with no stored value the result is 1.
                int count = 0;
                if (prefs != null) {
                    count = prefs.getInt("mRateInitCount", count);
                }

                if (prefsEditor != null) {
                    prefsEditor.putBoolean("mIsRate", true);
                    prefsEditor.putInt("mRateInitCount", ++count);
                    prefsEditor.apply();
                }
                if (rateDialog != null)
                    rateDialog.cancel();

                // Open the app page in the T store when configured, otherwise in the market
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                if (CameraConfig.useTStore && getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040") != null) {
                    marketIntent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    marketIntent.setAction("COLLAB_ACTION");
                    marketIntent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
                    marketIntent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                } else {
                    marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                }
                startActivity(marketIntent);
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                // The "don't show again" choice is saved only when the check box was ticked.
                // Either way the dialog is dismissed.
                if (prefsEditor != null && showUpdateRecommend) {
                    prefsEditor.putBoolean("isShowRecommandUpdate", false);
                    prefsEditor.putInt("isLastMinimumVersion", minimumVersion);
                    prefsEditor.apply();
                }
                dialog.dismiss();
            }
        };

        rateDialog = new CandyDialog(this, getString(R.string.plz_update), listener) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // The check box state is read by comparing the current drawable with the two
                // Drawable objects created here. This works because setImageDrawable keeps that
                // same object, which getDrawable then returns.
                View checkBox_view = ly_dialog.findViewById(R.id.btn_dont_show_again);
                ImageView checkBox = ly_dialog.findViewById(R.id.iv_dont_show_again);
                final Drawable ic_cb = getResources().getDrawable(R.drawable.pic_ic_cb);
                final Drawable ic_cb_sel = getResources().getDrawable(R.drawable.pic_ic_cb_sel);
                checkBox.setImageDrawable(ic_cb);
                checkBox_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox != null) {
                            if (checkBox.getDrawable() == ic_cb) {
                                checkBox.setImageDrawable(ic_cb_sel);
                                showUpdateRecommend = true;
                            } else if (checkBox.getDrawable() == ic_cb_sel) {
                                checkBox.setImageDrawable(ic_cb);
                                showUpdateRecommend = false;
                            }
                        }
                    }
                });
                if (ly_dialog != null) {
                    // The dialog height is the sum of the two CameraConfig height values.
                    ly_dialog.getLayoutParams().height = CameraConfig.dialogBaseHeight + CameraConfig.dialogExtraHeight;
                }
            }

            @Override
            protected void resizeCustomResizeLayout(View customLayout) {
                final TextView tvTitle = customLayout.findViewById(R.id.tv_dont_show_again);
                final TextView alertTvTitle = ly_dialog.findViewById(com.jpbrothers.android.engine.R.id.tv_title);
                final TextView updateBtn = ly_dialog.findViewById(R.id.btn_posi);
                final TextView cancelButton = ly_dialog.findViewById(R.id.btn_nega);

                // Sets the typeface and text size of the "don't show again" label and of both
                // buttons before the title is handled.
                mDisHelper.applyFont(getAppTypeface(), R.dimen.custom_dialog_rate_btn_again_text_size, new TextView[]{tvTitle});
                mDisHelper.applyFont(getAppTypeface(), R.dimen.custom_dialog_rate_btn_posi_text_size, new TextView[]{updateBtn, cancelButton});
                // The title takes the app typeface for the Korean locale and the FontUtils
                // typeface otherwise.
                if (CameraConfig.isKorea) {
                    mDisHelper.applyFont(getAppTypeface(), R.dimen.custom_dialog_rate_btn_title_text_size, new TextView[]{alertTvTitle});
                } else {
                    mDisHelper.applyFont(FontUtils.getTypeface(CandyActivity.this), R.dimen.custom_dialog_rate_btn_title_text_size, new TextView[]{alertTvTitle});
                }

                // The same left space is used twice: as left padding on the "don't show again" row
                // and as the left margin of its label.
                int space = (int) mDisHelper.getDimension(R.dimen.custom_dialog_rate_btn_again_space_left);
                ConstraintLayout againLayout = ly_dialog.findViewById(R.id.btn_dont_show_again);
                againLayout.setPadding(space, againLayout.getPaddingTop(), againLayout.getPaddingRight(), againLayout.getPaddingBottom());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tvTitle.getLayoutParams();
                params.leftMargin = space;
                tvTitle.setLayoutParams(params);

                ViewGroup titleLayout = customLayout.findViewById(R.id.ly_button_wrapper);
                // Fixes the button wrapper at 80 dp and gives the title a 4 dp bottom margin. It
                // then zeroes the dialog's outer margins.
                titleLayout.getLayoutParams().height = mDisHelper.dpToPx(80);

                ConstraintLayout.LayoutParams alertParams = (ConstraintLayout.LayoutParams) alertTvTitle.getLayoutParams();
                alertParams.bottomMargin = mDisHelper.dpToPx(4);
                ConstraintLayout.LayoutParams alertLayout = (ConstraintLayout.LayoutParams) ly_dialog.getLayoutParams();
                alertLayout.setMargins(0, 0, 0, 0);
                ly_dialog.setLayoutParams(alertLayout);
            }
        }.setLayoutView(R.layout.custom_dialog_update).setDialogType(BaseDialog.DialogType.CUSTOM).setAlertButtonPosi(R.string.update).setAlertButtonNega(R.string.cancel);
        rateDialog.show();
    }

    private void refreshStorage() {
        // The registration check means that repeated calls without a pause in between do not
        // register a second receiver.
        if (!mediaReceiverRegistered)
            registerMediaReceiver();

        checkSavePath();
    }

    public void onDirectoryChosen(String s) {

    }

    public void openDirectoryChooser() {
        // From API 21 the system folder picker opens with request code 2488, the code
        // onActivityResult checks. Below API 21 the chooser fragment opens, except on KitKat,
        // where nothing opens. The fragment reports back through onSelectDirectory or
        // onCancelChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SAFFileWriter.getInstance(this).show(2488);
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("S20Camera")
                    .allowReadOnlyDirectory(false).allowNewDirectoryNameModification(true).build();

            directoryChooser = DirectoryChooserFragment.newInstance(config, this);
            directoryChooser.show(getSupportFragmentManager(), null);
        }
    }

    @SuppressLint("NewApi")
    private void checkSavePath() {
        if (storageCheckRunning)
            return;

        // An empty or missing path skips the whole check and leaves storageCheckRunning false.
        String path = "";
        if (prefs != null)
            path = prefs.getString("imageSavePath", path);

        if (storageDialog != null && storageDialog.isShowing()) {
            storageDialog.dismiss();
            storageDialog = null;
        }

        if (!path.isEmpty()) {
            Uri tempUri = Uri.parse(path);

            storageCheckRunning = true;
            Logger.error("tomas check storage " + tempUri);

            boolean hasPrimary = StorageUtils.hasFreeExternalSpace();
            boolean hasSecondary = StorageUtils.hasFreeSecondarySpace(this);
            Logger.error("tomas check storage2 " + hasPrimary + " " + hasSecondary + " " + StorageUtils.isExternalStorageDocument(tempUri));
            // A document id such as "primary:DCIM" splits at the colon to the type "primary",
            // which marks internal storage. Any other type is treated as secondary storage.
            if (StorageUtils.isExternalStorageDocument(tempUri)) {
                String id = DocumentsContract.getDocumentId(tempUri);
                String[] split = id.split(":");
                String type = split[0];
                Logger.error("tomas check storage3 " + type);
                if ("primary".equalsIgnoreCase(type)) {
                    if (!hasPrimary) {
                        if (hasSecondary) {
                            Logger.error("tomas check storage4 ");
                            // The primary location is full but secondary has space, so the user is
                            // asked to pick another directory.
                            showNoSpaceDialog();
                        } else {
                            Logger.error("tomas check storage4-1 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                } else {
                    if (!hasSecondary) {
                        if (hasPrimary) {
                            Logger.error("tomas check storage5 ");
                            // The secondary location is full but primary has space, so the user is
                            // offered the last primary path saved under recentSavePath.
                            showMoveToExternalDialog();
                        } else {
                            Logger.error("tomas check storage6 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                }
            } else {
                // A plain file path counts as secondary only when it contains the secondary root
                // from StorageUtils. A null or empty root makes every plain path count as primary.
                String secondary = StorageUtils.getSecondaryStoragePath(this);
                if (secondary != null && !secondary.isEmpty() && path.contains(secondary)) {
                    if (!hasSecondary) {
                        if (hasPrimary) {
                            Logger.error("tomas check storage7 ");
                            showMoveToExternalDialog();
                        } else {
                            Logger.error("tomas check storage8 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                } else {
                    if (!hasPrimary) {
                        if (hasSecondary) {
                            Logger.error("tomas check storage9 ");
                            showNoSpaceDialog();
                        } else {
                            Logger.error("tomas check storage10 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                }
            }
        }
    }

    private void showNoSpaceDialog() {
        // Its positive button opens the same picker branches as openDirectoryChooser, and its
        // negative button dismisses the dialog.
        storageDialog = new CandyDialog(this, "", "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SAFFileWriter.getInstance(CandyActivity.this).show(2488);
                } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                            .newDirectoryName("S20Camera")
                            .allowReadOnlyDirectory(false).allowNewDirectoryNameModification(true).build();

                    directoryChooser = DirectoryChooserFragment.newInstance(config, CandyActivity.this);
                    directoryChooser.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                storageDialog.dismiss();
            }
        });

        // Each storage dialog clears storageCheckRunning through this dismiss listener, so the
        // next resume can check again.
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    private void showMoveToExternalDialog() {
        storageDialog = new CandyDialog(this, "", getString(R.string.move_to_external_alert), new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                if (prefs != null) {
                    // Restores recentSavePath, or CameraConfig.cameraDirectory if none is saved,
                    // as the save path. It commits synchronously before the onDirectoryChosen hook
                    // is told about the change.
                    CameraConfig.defaultDirectory = prefs.getString("recentSavePath", CameraConfig.cameraDirectory);
                    if (prefsEditor != null) {
                        prefsEditor.putString("imageSavePath", CameraConfig.defaultDirectory);
                        prefsEditor.commit();
                    }
                    onDirectoryChosen(CameraConfig.defaultDirectory);
                }

                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    private void showClearStorageDialog() {
        storageDialog = new CandyDialog(this, "", getString(R.string.clear_storage_alert), new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    // Probes the path by creating and removing a ".check" file
    private boolean isPathWritable(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (path.contains("content://")) {
                try {
                    DocumentFile appDir = SAFFileWriter.getInstance(this).getAppDirectory(path);
                    DocumentFile file = SAFFileWriter.getInstance(this).createFile(appDir, ".check", "text/plain");
                    file.delete();
                    return true;
                } catch (Exception e) {
                    Logger.error("SAFileWriter e: " + e.getLocalizedMessage());
                }
                return false;
            } else {
                FileOutputStream os = null;
                try {
                    File check = new File(path, ".check");
                    os = new FileOutputStream(check);
                    check.delete();
                } catch (Exception e) {
                    return false;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return false;
        } else {
            FileOutputStream os = null;
            try {
                File check = new File(path, ".check");
                os = new FileOutputStream(check);
                check.delete();
            } catch (Exception e) {
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }
    }

    private void registerMediaReceiver() {
        // When media is removed, badly removed or ejected, a custom save path falls back to
        // CameraConfig.cameraDirectory and onStorageChanged runs. An empty path or one already
        // equal to the camera directory is left alone, compared without regard to case.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                        || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                    if (prefs != null) {
                        String path = prefs.getString("imageSavePath", "");
                        if (!path.isEmpty() && !path.equalsIgnoreCase(CameraConfig.cameraDirectory)) {
                            CameraConfig.defaultDirectory = CameraConfig.cameraDirectory;
                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", CameraConfig.cameraDirectory);
                                prefsEditor.apply();
                            }

                            onStorageChanged();
                        }
                    }
                }
            }
        };

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // These media broadcasts carry a file: URI for the mount point, and a filter without a
        // data scheme matches only intents that have no data. Without this line, the receiver
        // would never fire.
        mediaFilter.addDataScheme("file");

        registerReceiver(mediaReceiver, mediaFilter);
        mediaReceiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        if (mediaReceiverRegistered) {
            unregisterReceiver(mediaReceiver);
            mediaReceiverRegistered = false;
        }
    }

    protected void onStorageChanged() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2488 is the request code used by both picker calls. Results with other codes are left to
        // super.
        if(requestCode == 2488) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.error("tomas 1");
                    try{
                        Uri treeUri = data.getData();
                        // Takes a persistable grant so the chosen tree stays usable after a
                        // restart. Only the read and write bits of the returned flags are
                        // requested. A failure here is logged, and the result is still processed
                        // below.
                        grantUriPermission(this.getPackageName(), treeUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    } catch (Exception e) {
                        Logger.error("robin e : " + e.getLocalizedMessage());
                    }

                    Uri uri = SAFFileWriter.getInstance(this).handleResult(requestCode, resultCode, data);
                    if (uri != null) {
                        if (StorageUtils.isExternalStorageDocument(uri)) {
                            String id = DocumentsContract.getDocumentId(uri);
                            String[] split = id.split(":");
                            String type = split[0];
                            String nPath = StorageUtils.getFilePathFromUri(this, uri);

                            // A tree on primary storage is stored as the plain file path from
                            // getFilePathFromUri. Any other tree keeps its content URI string,
                            // which isPathWritable then probes through SAF.
                            String savePath = uri.toString();
                            if ("primary".equalsIgnoreCase(type)) {
                                savePath = nPath;
                            }

                            // A location is kept only if a probe file can be written there.
                            // Otherwise a fixed error toast is shown and the saved path stays
                            // unchanged.
                            if(isPathWritable(savePath)) {
                                Logger.error("tomas 8 " + nPath + " / " + savePath);
                                CameraConfig.defaultDirectory = savePath;
                                if (prefsEditor != null) {
                                    prefsEditor.putString("imageSavePath", savePath);
                                    prefsEditor.commit();
                                }

                                // recentSavePath records only locations that are not on external
                                // storage. The move-to-external dialog later restores this value.
                                if (!StorageUtils.isOnExternalStorage(this, savePath)) {
                                    if (prefsEditor != null) {
                                        prefsEditor.putString("recentSavePath", savePath);
                                        prefsEditor.commit();
                                    }
                                }
                                // The hook gets the file path form nPath, even when the stored
                                // value is the content URI string.
                                onDirectoryChosen(nPath);
                            } else {
                                this.showToast(true, "해당 경로는 이용할 수 없습니다.");
                            }

                            // Runs the free-space check again against whatever path is now saved.
                            checkSavePath();
                        }
                    }
                }
            } else {
                // The picker was cancelled. default_path becomes true only when a custom path
                // other than the camera directory is saved; otherwise defaultDirectory falls back
                // to the camera directory. The hook is told in both cases.
                String path = "";
                boolean default_path = false;
                if (prefs != null) {
                    path = prefs.getString("imageSavePath", path);
                    if (!path.isEmpty() && !path.equalsIgnoreCase(CameraConfig.cameraDirectory)) {
                        default_path = true;
                    }
                }

                if (!default_path) {
                    CameraConfig.defaultDirectory = CameraConfig.cameraDirectory;
                }

                onDirectoryChosen(CameraConfig.defaultDirectory);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A chooser the system restores is the one that select and cancel dismiss.
        if (fragment instanceof DirectoryChooserFragment) {
            directoryChooser = (DirectoryChooserFragment) fragment;
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // @NonNull is not enforced at run time, so a null path is still screened out here before
        // anything is stored.
        if(path == null){
            return;
        }

        CameraConfig.defaultDirectory = path;
        // Depends on directoryChooser being set, either by openDirectoryChooser, showNoSpaceDialog
        // or onAttachFragment.
        directoryChooser.dismiss();

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePath", path);
            prefsEditor.apply();
        }

        onDirectoryChosen(CameraConfig.defaultDirectory);
    }

    @Override
    public void onCancelChooser() {
        directoryChooser.dismiss();
        onDirectoryChosen(null);
    }

    @Override
    public void CancelListener() {
        // Behaves like onCancelChooser: the chooser is closed and the hook receives null.
        directoryChooser.dismiss();
        onDirectoryChosen(null);
    }

    protected void showToast(final boolean error, final String msg) {
        // Without the toast layout in the current content view, the message is only logged.
        if (toastLayout == null) {
            Logger.error("showToast error, need include toast layout");
            return;
        }

        if (toastQueue == null) {
            toastQueue = new ConcurrentLinkedQueue<>();
        }

        // The first toast starts at once. Later ones are queued in call order and started one by
        // one from the animation end listener.
        if (!toastShowing) {
            // Set now, as the subscribe below runs on a later main-loop turn.
            toastShowing = true;
            createToastObservable(error, msg).subscribe();
        } else {
            toastQueue.offer(createToastObservable(error, msg));
        }
    }

    /**
     * Nothing runs until the Completable is subscribed. subscribeOn moves the subscribe body to
     * the main thread, where the views can be changed.
     */
    private Completable createToastObservable(final boolean error, final String msg) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                toastShowing = true;
                // A GONE layout is made INVISIBLE so it is measured and laid out before the fade
                // shows it. A VISIBLE layout is left as it is.
                if (toastLayout.getVisibility() == View.GONE) {
                    toastLayout.setVisibility(View.INVISIBLE);
                }
                View background = toastLayout.findViewById(R.id.toast_background);
                if (background != null) {
                    background.setBackgroundResource(error ? R.drawable.toast_error : R.drawable.toast_info);
                }
                TextView textView = toastLayout.findViewById(R.id.toast_tv);
                if (textView != null) {
                    textView.setText(msg);
                }

                // The post runs the animation on a later main-loop turn, after the visibility and
                // text changes have been handled.
                toastLayout.post(() -> animateToast());
            }

            private void animateToast() {
                if (toastLayout != null) {
                    toastLayout.setVisibility(View.VISIBLE);
                    final ConstraintSet constraintSet = new ConstraintSet();
                    // Fades in from the current alpha to 1 over 250 ms, waits 1500 ms, then fades
                    // out from 1 to 0 over 250 ms. Played in sequence, each toast takes about 250
                    // + 1500 + 250 = 2000 ms.
                    ValueAnimator fadeInAnim = ValueAnimator.ofFloat(toastLayout.getAlpha(), 1F);
                    fadeInAnim.setDuration(250);
                    fadeInAnim.addUpdateListener(valueAnimator -> fadeIn(constraintSet, valueAnimator));

                    ValueAnimator fadeOutAnim = ValueAnimator.ofFloat(1F, 0F);
                    fadeOutAnim.setDuration(250);
                    fadeOutAnim.setStartDelay(1500);
                    fadeOutAnim.addUpdateListener(valueAnimator -> fadeOut(constraintSet, valueAnimator));

                    AnimatorSet set = new AnimatorSet();
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Cleared, and set again at once when a queued toast follows.
                            toastShowing = false;
                            // Show the next queued toast, if any
                            if (toastQueue != null && !toastQueue.isEmpty()) {
                                toastShowing = true;
                                toastQueue.poll().subscribe();
                            }
                        }
                    });
                    set.playSequentially(fadeInAnim, fadeOutAnim);
                    set.start();
                }
            }

            // Each frame clones the parent's constraints, sets the toast's alpha and applies them
            // back. If the parent is not a ConstraintLayout, the alpha does not change and the
            // toast stays fully visible.
            private void fadeIn(ConstraintSet constraintSet, ValueAnimator animation) {
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animation.getAnimatedValue();
                    constraintSet.clone((ConstraintLayout) toastLayout.getParent());
                    constraintSet.setAlpha(toastLayout.getId(), alpha);
                    constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
                }
            }

            private void fadeOut(ConstraintSet constraintSet, ValueAnimator animation) {
                if (toastLayout != null && toastLayout.getParent() != null && toastLayout.getParent() instanceof ConstraintLayout) {
                    float alpha = (float) animation.getAnimatedValue();
                    constraintSet.clone((ConstraintLayout) toastLayout.getParent());
                    constraintSet.setAlpha(toastLayout.getId(), alpha);
                    constraintSet.applyTo((ConstraintLayout) toastLayout.getParent());
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void showUpdateDialog(boolean lock) {
        googleUpdateDialog = new CandyDialog(this, getString(lock ? R.string.plese_update_google_func : R.string.plese_update_google), new BaseDialog.DialogResultListener() {
            @Override
            public void onResultPositive(BaseDialog dialog) {
                onRefreshRequestedUpdate();
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
            }

            @Override
            public void onResultNegative(BaseDialog dialog) {
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
                onUpdateLater();
            }
        });

        googleUpdateDialog.setDialogType(BaseDialog.DialogType.CUSTOM);
        googleUpdateDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        googleUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (googleUpdateDialog != null) {
                    googleUpdateDialog.dismiss();
                }
                onUpdateCancelled();
            }
        });
        googleUpdateDialog.setAlertButtonPosi(R.string.update);
        googleUpdateDialog.setAlertButtonNega(R.string.later);
        googleUpdateDialog.setCautionIcon(R.drawable.alert_ic_caution);
        googleUpdateDialog.show();
    }

    @Override
    public void LoadingListener() {

    }
}
