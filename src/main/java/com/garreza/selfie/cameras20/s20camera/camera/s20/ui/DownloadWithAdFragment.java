/*
 * Shows a thumbnail and a download button. A tap on the button shows the placement's ad and
 * animates the progress bar from 0 to 100 over 1.5 seconds. When that animation ends, the caller's
 * download-complete listener runs and the panel removes itself. The downloading flag blocks a
 * second start and the close button while the bar runs. The removing flag lets remove start the
 * exit animation only once.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.a.AdManager;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyFragment;

/**
 * "Watch an ad to unlock" panel. The download button shows the placement's ad and runs the download
 * progress; when it ends the download-complete listener hears it and the panel removes itself.
 * Removing the panel (close, back, or after the download) ends with the remove listener.
 */
public class DownloadWithAdFragment extends CandyFragment {

    private static final String ARG_THUMB = "thumb";
    private static final String ARG_PLACE = "place";
    private static final int DOWNLOAD_DURATION = 1500;

    private ImageView thumbView;
    private ProgressBar progressBar;
    private View downloadButton;

    private AnimatorListenerAdapter downloadCompleteListener;
    private AnimatorListenerAdapter removeFragmentListener;
    private boolean downloading = false;
    private boolean removing = false;

    /**
     * The thumbnail and placement go into the arguments bundle and are read back in init and
     * startDownload.
     */
    public static DownloadWithAdFragment newFragment(@DrawableRes int thumbRes, String place) {
        DownloadWithAdFragment fragment = new DownloadWithAdFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_THUMB, thumbRes);
        args.putString(ARG_PLACE, place);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadCompleteListener(AnimatorListenerAdapter listener) {
        this.downloadCompleteListener = listener;
    }

    public void setRemoveFragmentListener(AnimatorListenerAdapter listener) {
        this.removeFragmentListener = listener;
    }

    public boolean isDownloading() {
        return downloading;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_download_with_ad;
    }

    @Override
    protected void findViews(View view) {
        thumbView = view.findViewById(R.id.iv_download_thumb);
        progressBar = view.findViewById(R.id.pb_download);
        downloadButton = view.findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);
        view.findViewById(R.id.btn_download_close).setOnClickListener(this);
    }

    @Override
    protected void init() {
        // A thumbnail id of 0, or no arguments, leaves the layout's own image in place, because a
        // missing key reads as 0.
        if (getArguments() != null && getArguments().getInt(ARG_THUMB) != 0) {
            thumbView.setImageResource(getArguments().getInt(ARG_THUMB));
        }
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }

    @Override
    protected void onClickView(View v) {
        int id = v.getId();
        if (id == R.id.btn_download) {
            startDownload();
        } else if (id == R.id.btn_download_close) {
            // Close is ignored while the bar runs, because the panel removes itself when the
            // animation ends.
            if (!downloading) {
                remove();
            }
        }
    }

    private void startDownload() {
        if (downloading) {
            return;
        }
        downloading = true;
        // The button stays disabled; nothing here enables it again.
        downloadButton.setEnabled(false);
        String place = getArguments() != null ? getArguments().getString(ARG_PLACE) : null;
        // Without a placement or an attached activity no ad is shown, but the progress animation
        // still runs.
        if (place != null && getActivity() != null) {
            AdManager.getInstance().showAd(getActivity(), place);
        }

        // The animator drives the bar through its setProgress setter, named by the "progress"
        // property.
        ObjectAnimator progress = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progress.setDuration(DOWNLOAD_DURATION);
        // This listener is added before the panel's own, so the caller hears the end before the
        // exit animation starts.
        if (downloadCompleteListener != null) {
            progress.addListener(downloadCompleteListener);
        }
        progress.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                downloading = false;
                remove();
            }
        });
        progress.start();
    }

    /** Plays the exit fade once, then detaches; the remove listener hears the end. */
    @Override
    public void remove() {
        if (removing) {
            return;
        }
        // The flag is set before the exit animation starts, so a later close or download end
        // returns at once.
        removing = true;
        exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The remove listener receives the exit animation, not the progress one.
                detachFragment();
                if (removeFragmentListener != null) {
                    removeFragmentListener.onAnimationEnd(animation);
                }
            }
        });
    }
}
