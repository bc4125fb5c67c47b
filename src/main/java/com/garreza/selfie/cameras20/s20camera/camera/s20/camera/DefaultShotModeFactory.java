/*
 * Builds the camera's two shot-mode pages, photo then video. Each page is a CameraPageFragment
 * made from a ShotModeItem with a localized title and wired to the same click listener. Photo
 * starts selected and video unselected, so the first page in the list is the one initially marked
 * selected.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.app.Activity;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultShotModeFactory implements ShotModeFactory {
    @Override
    public List<CameraPageFragment> createModes(Activity context, CameraPageFragment.PageClickListener listener) {
        ArrayList<CameraPageFragment> modeList = new ArrayList<>();

        ShotModeItem photo = new ShotModeItem();
        photo.setTitle(context.getString(R.string.camera_shot_mode_photo));
        photo.setSelected(true);

        CameraPageFragment photoPage = CameraPageFragment.newInstance(photo);
        photoPage.setClickListener(listener);
        modeList.add(photoPage);

        ShotModeItem video = new ShotModeItem();
        video.setTitle(context.getString(R.string.camera_shot_mode_video));
        video.setSelected(false);

        CameraPageFragment videoPage = CameraPageFragment.newInstance(video);
        videoPage.setClickListener(listener);
        modeList.add(videoPage);

        return modeList;
    }
}
