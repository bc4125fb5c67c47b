/*
 * Shows a finished image on a result screen and passes the user's choices back to the caller. The
 * caller supplies the image Uri and a SaveListener through newInstance. init loads the image into
 * the result view and wires the close, home, share and edit-more buttons, and each button forwards
 * to the listener only when one is set. The ad for the "place_save" slot is attached at once if
 * AdManager already holds its view. Otherwise one is requested and attached when a matching
 * TagMatcher event arrives on the EventBus, through a subscription kept in a CompositeDisposable
 * that onDestroy clears.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.TagMatcher;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.GlideApp;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jpbrothers.base.screen.ScreenUtil;
import com.jpbrothers.base.ui.ScaleImageView;
import com.jpbrothers.base.ui.ScaleTextView;
import com.jpbrothers.base.util.EventBus;

public class SaveFragment extends CandyFragment {

    public static final String TAG = "SaveFragment";
    /**
     * Holds the EventBus subscription made in init. onDestroy clears it so bus events stop
     * reaching this fragment once it is destroyed.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private Uri imageUri;
    private SaveListener listener;
    private ScaleImageView closeButton;
    private ScaleImageView homeButton;
    private ImageView resultView;
    private ScaleTextView shareButton;
    private ScaleTextView editMoreButton;
    private FrameLayout adContainer;
    /**
     * Sets the Uri and listener directly on the new instance. A null listener is tolerated,
     * because every click path checks it before calling.
     */
    public static SaveFragment newInstance(Uri imageUri, SaveListener listener) {
        SaveFragment fragment = new SaveFragment();
        fragment.setImageUri(imageUri);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    protected void findViews(View rootView) {
        closeButton = (ScaleImageView) rootView.findViewById(R.id.btn_close);
        homeButton = (ScaleImageView) rootView.findViewById(R.id.btn_home);
        resultView = (ImageView) rootView.findViewById(R.id.iv_result);
        shareButton = (ScaleTextView) rootView.findViewById(R.id.btn_share);
        editMoreButton = (ScaleTextView) rootView.findViewById(R.id.btn_edit_more);
        adContainer = (FrameLayout) rootView.findViewById(R.id.frame_ad);
    }

    @Override
    protected void init() {
        // The subscription is made before the cache check so that an ad finishing after prepareAd
        // is still picked up by onPlaceUpdated.
        disposables.add(EventBus.getInstance().subscribe(TagMatcher.class, this::onPlaceUpdated));

        // If the slot's view already exists it is attached now. Otherwise prepareAd is asked for
        // it, and attachment waits for the bus event.
        if (isPlaceCached()) {
            attachCachedAd();
        } else {
            AdManager.getInstance().prepareAd(getContext(), "place_save");
        }

        homeButton.setOnClickListener(this::onHomeClick);
        closeButton.setOnClickListener(this::onCloseClick);

        // The same drawable resource is loaded once per button. Each copy is tinted with SRC_ATOP,
        // so the color replaces the drawable's own pixels but keeps its shape and alpha.
        Drawable drawable = getResources().getDrawable(R.drawable.mint_button_30);

        if (drawable != null) {
            drawable.setColorFilter(Color.parseColor("#1ed8c5"), PorterDuff.Mode.SRC_ATOP); // change color

            // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
            // the deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                shareButton.setBackground(drawable);
            } else {
                shareButton.setBackgroundDrawable(drawable);
            }
        }

        drawable = getResources().getDrawable(R.drawable.mint_button_30);

        if (drawable != null) {
            drawable.setColorFilter(Color.parseColor("#454545"), PorterDuff.Mode.SRC_ATOP); // change color

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                editMoreButton.setBackground(drawable);
            } else {
                editMoreButton.setBackgroundDrawable(drawable);
            }
        }


        // For example, if dp scales by a density of 3, 8 dp becomes a 24 px corner radius.
        int radius = (int) ScreenUtil.getInstance(getActivity()).dp(8); // dp to px

        // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped, view-sized
        // bitmap rather than on the full image.
        GlideApp
                .with(this)
                .load(imageUri)
                .apply(new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(radius))
                )
                .into(resultView);

        shareButton.setOnClickListener(this::onShareClick);
        editMoreButton.setOnClickListener(this::onEditMoreClick);
    }

    /**
     * Events for other slots are ignored. attachCachedAd itself avoids adding the ad view a second
     * time if init already attached it.
     */
    private void onPlaceUpdated(TagMatcher it) throws Exception {
        if (it.matches("place_save")) {
            attachCachedAd();
        }
    }

    private void onHomeClick(View v) {
        if (listener != null) {
            listener.goHome();
        }
    }

    private void onCloseClick(View v) {
        if (listener != null) {
            listener.close();
        }
    }

    private void onShareClick(View v) {
        notifyShare();
    }

    private void onEditMoreClick(View v) {
        notifyEditMore();
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        if (AdManager.getInstance().isAdReady("place_save_done")) {
            root = null;
        }
        remove();
        return super.onBackPressed();
    }

    /**
     * The slot counts as cached when AdManager can already return a view for it. A null view means
     * it is not loaded yet.
     */
    private boolean isPlaceCached() {
        return AdManager.getInstance().getAdView(getContext(), "place_save") != null;
    }

    /**
     * The ad view is shared through AdManager and may still sit in another container. A View can
     * have only one parent, so it is detached before being added here. Failures while detaching or
     * adding are printed rather than thrown.
     */
    private void attachCachedAd() {
        View adView = AdManager.getInstance().getAdView(getContext(), "place_save");

        if (adView != null) {
            try {
                if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    parent.removeView(adView);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty tv_text label is hidden so it takes no space in the ad layout.
            TextView txtText = (TextView) adView.findViewById(R.id.tv_text);
            if (txtText != null) {
                if (txtText.getText() == null || txtText.getText().length() <= 0) {
                    txtText.setVisibility(View.GONE);
                }
            }
            if (adContainer != null) {
                // Adding is skipped when the container already holds this view, which happens when
                // both init and the bus event deliver the same ad.
                if (adContainer.indexOfChild(adView) == -1) {
                    try {
                        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) adView.getParent();
                            parent.removeView(adView);
                        }
                        adContainer.addView(adView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    private void setListener(SaveListener listener) {
        this.listener = listener;
    }

    private void notifyShare() {
        if (listener != null) {
            listener.share();
        }
    }

    private void notifyEditMore() {
        if (listener != null) {
            listener.editMore();
        }
    }

    public interface SaveListener {
        void goHome();

        void close();

        void share();

        void editMore();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_save;
    }
}
