/*
 * Shows a bottom sheet of share targets plus an ad, and reports the target the user taps.
 * ShareTargetManager supplies the target list, either from its cache or loaded on a computation
 * thread and delivered on the main thread. showShareApps turns each item into an icon-and-label
 * cell whose tag holds the item's index, and onShareAppClick uses that index to pass the chosen
 * IconItem to the ShareListener. The "place_share" ad is attached at once if cached, or later when
 * a matching TagMatcher event arrives. Entry and exit animations fade the background and fade and
 * slide the bottom layout, and onDestroy clears every subscription and resets ShareTargetManager.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.TagMatcher;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.ScreenLayoutManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.loader.ShareTargetManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.IconItem;
import com.jpbrothers.base.screen.ScreenUtil;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.util.EventBus;
import com.jpbrothers.base.util.FontUtils;
import com.jpbrothers.base.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends CandyFragment {

    public final static String TAG = "ShareFragment";
    /**
     * Collects both the EventBus subscription and the share-target load subscription. Clearing it
     * in onDestroy stops both from calling back into a destroyed fragment.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private ShareListener listener;
    private ConstraintLayout bottomLayout;
    private LinearLayout appLayout1;
    private LinearLayout appLayout2;
    private ScaleImageView closeButton;
    private ScreenUtil screenUtil;
    private FrameLayout adContainer;
    /**
     * Set when init runs without a Context, so that onAttach can start the share-target load once
     * a Context is available.
     */
    private boolean pendingAttach;
    private View backgroundView;

    /**
     * The listener is stored directly on the instance. It may be null, in which case taps on
     * targets do nothing.
     */
    public static ShareFragment newInstance(ShareListener listener) {
        ShareFragment fragment = new ShareFragment();
        fragment.setListener(listener);
        return fragment;
    }

    public interface ShareListener {
        void onAppSelected(IconItem item);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_share;
    }

    @Override
    protected void findViews(View rootView) {
        bottomLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom);
        closeButton = (ScaleImageView) rootView.findViewById(R.id.btn_close);
        appLayout2 = (LinearLayout) rootView.findViewById(R.id.layout_app_2);
        appLayout1 = (LinearLayout) rootView.findViewById(R.id.layout_app_1);
        adContainer = (FrameLayout) rootView.findViewById(R.id.frame_ad);
        backgroundView = rootView.findViewById(R.id.view_background);
    }

    @Override
    protected void init() {
        // The subscription is made before the cache check so that an ad loading after prepareAd is
        // still attached by onPlaceLoaded.
        disposables.add(EventBus.getInstance().subscribe(TagMatcher.class, this::onPlaceLoaded));

        // Kept in a field because createIconItem and createDrawableItem use it to size every cell.
        screenUtil = ScreenUtil.getInstance(getActivity());

        if (isPlaceCached()) {
            attachCachedAd();
        } else {
            AdManager.getInstance().prepareAd(getContext(), "place_share");
        }

        closeButton.setOnClickListener(this::onCloseClick);

        // loadShareApps needs a Context for getString and view creation, so without one the load
        // is deferred to onAttach through pendingAttach.
        if (getContext() != null) {
            loadShareApps();
        } else {
            pendingAttach = true;
        }
    }

    private void onPlaceLoaded(TagMatcher it) throws Exception {
        // Only the "place_share" slot is handled. attachCachedAd checks indexOfChild, so a second
        // delivery does not add the view twice.
        if (it.matches("place_share")) {
            attachCachedAd();
        }
    }

    private void onCloseClick(View v) {
        // Closing goes through remove(), the same path the back button uses.
        remove();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs the load that init deferred because it had no Context.
        if (pendingAttach) {
            loadShareApps();
        }
    }

    /**
     * Uses the manager's cached list when it has at least one item. Otherwise it starts
     * loadShareTargets with the application Context and the CameraConfig.isKorea flag. The load
     * runs on the computation scheduler and results arrive on the main thread, where views may be
     * touched. Without an Activity there is nothing to load from, so the fragment removes itself.
     */
    private void loadShareApps() {
        ArrayList<IconItem> appItems = ShareTargetManager.getInstance().getShareItems();

        if (appItems != null && appItems.size() > 0) {
            showShareApps(appItems);
        } else {
            if (getActivity() != null) {
                ShareTargetManager.getInstance().loadShareTargets(getActivity().getApplicationContext(), CameraConfig.isKorea)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.Observer() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                                // Registering the Disposable lets onDestroy cancel a load that is
                                // still running.
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(Object appItems) {
                                // The raw Observer delivers Object, so the value is cast to the
                                // list type here.
                                onAppsLoaded((ArrayList<IconItem>) appItems);
                            }

                            void onAppsLoaded(ArrayList<IconItem> appItems) {
                                // A result that arrives after the fragment has lost its Context is
                                // dropped, since building the cells needs one.
                                if (getContext() != null) {
                                    showShareApps(appItems);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Load errors are only logged. No cells are added and no retry is
                                // made.
                                Logger.e("load share error : " + e.getLocalizedMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } else {
                remove();
            }

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.clear();

        if (ShareTargetManager.getInstance() != null)
            ShareTargetManager.getInstance().reset();
    }

    /**
     * Each item's label is compared, ignoring case, against a fixed set of package names to pick a
     * bundled icon and a name string resource. "..." maps to the more entry, and the device's
     * default SMS package, checked last, maps to the SMS entry. A label matching none of these
     * keeps appIcon at -1 and an empty name. If the item carries its own Drawable, that image is
     * used and the bundled icon is ignored, though the name still comes from the match.
     */
    private void showShareApps(List<IconItem> shareItems) {
        if (shareItems != null && shareItems.size() > 0) {
            for (int i = 0; i < shareItems.size(); i++) {
                ViewGroup iconItem;
                String appName = "";
                int appIcon = -1;

                Drawable icon = shareItems.get(i).getIcon();

                if (shareItems.get(i).getLabel().equalsIgnoreCase("com.kakao.talk")) {
                    appIcon = R.drawable.share_ic_kakaotalk;
                    appName = getString(R.string.share_kakaotalk);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.instagram.android")) {
                    appIcon = R.drawable.share_ic_insta;
                    appName = getString(R.string.share_instagram);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.facebook.katana")) {
                    appIcon = R.drawable.share_ic_facebook;
                    appName = getString(R.string.share_facebook);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.kakao.story")) {
                    appIcon = R.drawable.share_ic_kakaostory;
                    appName = getString(R.string.share_kakaostory);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.pinterest")) {
                    appIcon = R.drawable.share_ic_pinterest;
                    appName = getString(R.string.share_pinterest);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.facebook.orca")) {
                    appIcon = R.drawable.share_ic_orca;
                    appName = getString(R.string.share_facebook_orca);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.twitter.android")) {
                    appIcon = R.drawable.share_ic_twitter;
                    appName = getString(R.string.share_twitter);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.whatsapp")) {
                    appIcon = R.drawable.share_ic_whatsapp;
                    appName = getString(R.string.share_whatapp);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.tumblr")) {
                    appIcon = R.drawable.share_ic_tumblr;
                    appName = getString(R.string.share_tumblr);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.tencent.minihd.qq")) {
                    appIcon = R.drawable.share_ic_tencent;
                    appName = getString(R.string.share_tencent_qq);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.tencent.mm")) {
                    appIcon = R.drawable.share_ic_wechat;
                    appName = getString(R.string.share_tencent);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("jp.naver.line.android")) {
                    appIcon = R.drawable.share_ic_line;
                    appName = getString(R.string.share_line);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("com.google.android.apps.plus")) {
                    appIcon = R.drawable.share_ic_googleplus;
                    appName = getString(R.string.share_google_plus);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase("...")) {
                    appIcon = R.drawable.share_ic_more;
                    appName = getString(R.string.share_more);
                } else if (shareItems.get(i).getLabel().equalsIgnoreCase(ShareTargetManager.getInstance().getDefaultSmsPackage())) {
                    appIcon = R.drawable.share_ic_sms;
                    appName = getString(R.string.share_sms);
                }

                final int index = i;
                // only the first five apps are shown, in the first row
                if (i < 5 && appLayout1 != null) {
                    if (icon != null) {
                        iconItem = createDrawableItem(appName, icon, index);
                    } else {
                        iconItem = createIconItem(appName, appIcon, index);
                    }
                    // The click handler reads the index back from the cell's tag, so that tag must
                    // stay the item's position in shareItems.
                    iconItem.setOnClickListener(v -> onShareAppClick(shareItems, v));
                    appLayout1.addView(iconItem);
                    // The row is made visible when its first cell is added, so an empty list
                    // leaves the row in the state its layout defines.
                    if (appLayout1.getVisibility() != View.VISIBLE) {
                        appLayout1.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The tag is unboxed to int and checked against the list bounds. A tag past the end, or a null
     * entry, is ignored rather than passed on.
     */
    private void onShareAppClick(List<IconItem> items, View v) {
        if (listener != null) {
            int index = (int) v.getTag();
            if (index >= 0 && items.size() > index && items.get(index) != null) {
                listener.onAppSelected(items.get(index));
            }
        }
    }

    /**
     * A non-null view from AdManager means the "place_share" ad is already loaded.
     */
    private boolean isPlaceCached() {
        return AdManager.getInstance().getAdView(getContext(), "place_share") != null;
    }

    /**
     * Builds one share cell: a vertical LinearLayout holding a 36 dp icon from a drawable resource
     * and a 12 dp high label placed 6 dp below it, in 9 dip text. The cell's tag stores index for
     * onShareAppClick.
     */
    private ViewGroup createIconItem(String appName, int iconRes, int index) {

        // Five cells share the screen width less 20 dp on each side. For example, on a 1080 px
        // wide screen where dp(20) is 60 px, each cell is (1080 - 120) / 5 = 192 px wide.
        int width = (int) ((CameraConfig.screenSize.x - (screenUtil.dp(20) * 2)) / 5f);
        int height = (int) ScreenLayoutManager.getInstance(getContext()).dp(92);

        LinearLayout layout = new LinearLayout(getContext());
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(width, height);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setVerticalGravity(Gravity.CENTER);

        ImageView icon = new ImageView(getActivity());
        int sizeIcon = (int) ScreenLayoutManager.getInstance(getContext()).dp(36);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(sizeIcon, sizeIcon);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageResource(iconRes);
        layout.addView(icon);

        TextView name = new TextView(getActivity());
        int textHeight = (int) ScreenLayoutManager.getInstance(getContext()).dp(12);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, textHeight);
        nameParams.topMargin = (int) ScreenLayoutManager.getInstance(getContext()).dp(6);
        name.setLayoutParams(nameParams);
        name.setText(appName);
        name.setTextColor(Color.parseColor("#454545"));
        name.setGravity(Gravity.CENTER);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        name.setTypeface(FontUtils.getTypeface(getContext()));
        layout.addView(name);

        layout.setTag(index);

        return layout;
    }

    /**
     * Same cell layout as createIconItem, except the icon is a ready Drawable supplied by the
     * share item instead of a resource id.
     */
    private ViewGroup createDrawableItem(String appName, Drawable icon, int index) {

        int width = (int) ((CameraConfig.screenSize.x - (screenUtil.dp(20) * 2)) / 5f);
        int height = (int) ScreenLayoutManager.getInstance(getContext()).dp(92);

        LinearLayout layout = new LinearLayout(getContext());
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(width, height);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setVerticalGravity(Gravity.CENTER);

        ImageView iconView = new ImageView(getActivity());
        int sizeIcon = (int) ScreenLayoutManager.getInstance(getContext()).dp(36);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(sizeIcon, sizeIcon);
        iconView.setLayoutParams(iconParams);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(icon);
        layout.addView(iconView);

        TextView name = new TextView(getActivity());
        int textHeight = (int) ScreenLayoutManager.getInstance(getContext()).dp(12);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, textHeight);
        nameParams.topMargin = (int) ScreenLayoutManager.getInstance(getContext()).dp(6);
        name.setLayoutParams(nameParams);
        name.setText(appName);
        name.setTextColor(Color.parseColor("#454545"));
        name.setGravity(Gravity.CENTER);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        name.setTypeface(FontUtils.getTypeface(getContext()));
        layout.addView(name);

        layout.setTag(index);

        return layout;
    }

    private void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Back uses the same remove() path as the close button, then lets the base class handle the
     * press.
     */
    @Override
    public boolean onBackPressed() {
        remove();
        return super.onBackPressed();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // The caller's listener may be null. It is added only when present, and it is registered
        // ahead of the internal listener that runs onPostEnterAnim.
        onPreEnterAnim();

        // The start values are applied before the animator starts, so the first drawn frame
        // already matches the animation's start.
        bottomLayout.setAlpha(0.0f);
        bottomLayout.setTranslationY(300);

        // The holder names are only lookup keys. A plain ValueAnimator sets no properties itself,
        // so updateEnterAnim reads each value back by name. Alpha goes from 0 to 1 while
        // translation goes from 300 to 0, over 300 ms.
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", 0.0f, 1.0f);
        PropertyValuesHolder translateHolder = PropertyValuesHolder.ofFloat(
                "trans_pvh", 300, 0.0f);

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaHolder,
                translateHolder);
        animator.addUpdateListener(animation -> {
            updateEnterAnim(alphaHolder, translateHolder, animation);
        });
        animator.setDuration(300);

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });

        animator.start();
    }

    private void updateEnterAnim(PropertyValuesHolder alphaHolder, PropertyValuesHolder transHolder, ValueAnimator animator) {
        // Both values come from the same animator tick, so the background and bottom layout stay
        // in step. When alpha reaches 0.5, the layout sits 150 px below its resting place.
        float alpha = (float) animator.getAnimatedValue(alphaHolder.getPropertyName());
        float trans = (float) animator.getAnimatedValue(transHolder.getPropertyName());

        backgroundView.setAlpha(alpha);

        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(trans);
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // Starts from root's current alpha and translationY rather than from fixed values, and
        // animates toward 0 alpha and 300 translation over 300 ms. The caller's listener is added
        // without a null check and receives the end event.
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0.0f);
        PropertyValuesHolder translateHolder = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaHolder, translateHolder);
        animator.addUpdateListener(animation -> {
            updateExitAnim(alphaHolder, translateHolder, animation);
        });
        animator.setDuration(300);
        animator.addListener(listener);
        animator.start();
    }

    private void updateExitAnim(PropertyValuesHolder alphaHolder, PropertyValuesHolder transHolder, ValueAnimator animator) {
        // Applies the exit values to the same two views as the entry animation, so the background
        // fades while the bottom layout fades and drops.
        float alpha = (float) animator.getAnimatedValue(alphaHolder.getPropertyName());
        float trans = (float) animator.getAnimatedValue(transHolder.getPropertyName());

        backgroundView.setAlpha(alpha);

        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(trans);
    }

    /**
     * The ad view comes from AdManager and may still be attached to another container. A View
     * accepts only one parent, so it is detached first. An empty tv_text label is hidden, and the
     * view is added only if adContainer does not already hold it, after which the container is
     * made visible. Exceptions while detaching or adding are printed, not rethrown.
     */
    private void attachCachedAd() {
        View adView = AdManager.getInstance().getAdView(getContext(), "place_share");

        if (adView != null) {
            try {
                if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    parent.removeView(adView);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView txtText = (TextView) adView.findViewById(R.id.tv_text);
            if (txtText != null) {
                if (txtText.getText() == null || txtText.getText().length() <= 0) {
                    txtText.setVisibility(View.GONE);
                }
            }
            if (adContainer != null) {
                if (adContainer.indexOfChild(adView) == -1) {
                    try {
                        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) adView.getParent();
                            parent.removeView(adView);
                        }

                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
