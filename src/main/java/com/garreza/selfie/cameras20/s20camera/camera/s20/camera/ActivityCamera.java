/*
 * Entry activity that goes fullscreen, initialises the GDPR helper, then routes the user and
 * finishes itself. The routing in showRateDialog picks one of three paths. A "market" intent extra
 * hands off to that package. A stored minimum version above the installed versionCode brings up a
 * forced-update prompt. Otherwise the user goes straight to HomeActivity. Every path ends in
 * finish() except the update dialog, whose buttons finish the activity instead.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.base.CandyActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.home.HomeActivity;
import com.garreza.selfie.cameras20.s20camera.camera.s20.ui.CandyDialog;
import com.jpbrothers.base.eugdpr.EUGDPRHelper;
import com.jpbrothers.base.ui.BaseDialog;
import com.jpbrothers.base.util.AssetUtil;

public class ActivityCamera extends CandyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        EUGDPRHelper.init(this);

        showRateDialog();

        // Compares two fixed literals that are never equal, so isStoreFlavor is set to true and
        // isStoreFlavorAvailable reduces to AssetUtil.isAvailable(this).
        CameraConfig.isStoreFlavor = !"playStore".equals("ldu");
        CameraConfig.isStoreFlavorAvailable = !"playStore".equals("ldu") && AssetUtil.isAvailable(this);
    }

    public void showRateDialog() {
        String packageName = null;
        // The -1 values mean "not read". They stay -1 only if the package lookup below throws, and
        // that turns off the forced-update branch.
        int version = -1;
        int minVersion = -1;
        if (getIntent() != null) {
            packageName = getIntent().getStringExtra("market");
        }

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // A missing preference yields 0, so with no stored minimum the check minVersion >
            // version fails for any positive versionCode and the user goes to HomeActivity.
            minVersion = prefs.getInt("forceMinimumVersion", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (packageName != null) {
            if (isPackageInstalled(packageName, getPackageManager())) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null for an installed package with no launcher
                // entry; then nothing starts, but the activity still finishes.
                if (intent != null) startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
                finish();
            }
        } else if (version != -1 && minVersion != -1 && minVersion > version && !CameraConfig.skipForceUpdate && !"playStore".equals("ldu")) {
            // The string resource uses "-=" and "==" as markers, which are replaced with an
            // opening and a closing font tag before Html.fromHtml renders the text.
            CandyDialog dialog = new CandyDialog(this, Html.fromHtml(getString(R.string.plz_update_new).replace("-=", "<font color='#3c3c3c'>").replace("==", "</font>")), new BaseDialog.DialogResultListener() {
                @Override
                public void onResultPositive(BaseDialog dialog) {
                    dialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // When useTStore is set and the alternate store app resolves, its launch
                    // intent is reused with a custom action and extras. Otherwise the store page
                    // for this app's own package opens.
                    if (CameraConfig.useTStore && getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040") != null) {
                        intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction("COLLAB_ACTION");
                        intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/0000648679/0").getBytes());
                        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                    } else {
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    }
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onResultNegative(BaseDialog dialog) {
                    dialog.dismiss();
                    // Choosing "later" closes the whole activity rather than going on to
                    // HomeActivity.
                    finish();
                }
            }) {
                @Override
                protected void onInitLayout() {
                    super.onInitLayout();

                    if (ly_dialog != null) {
                        // The dialog body height is CameraConfig.dialogBaseHeight plus dialogExtraHeight. This
                        // is skipped when the layout has no ly_dialog.
                        ly_dialog.getLayoutParams().height = CameraConfig.dialogBaseHeight + CameraConfig.dialogExtraHeight;
                    }
                }

                @Override
                protected int getChideLayoutRes() {
                    return R.layout.custom_dialog_candy_edit;
                }
            };

            dialog.setDialogType(BaseDialog.DialogType.CUSTOM).setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString()).setAlertButtonPosi(R.string.update).setAlertButtonNega(R.string.later);

            dialog.show();
        } else {
            refreshStorage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1003 is handled: RESULT_OK proceeds to HomeActivity, and any other
        // result closes the activity.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                refreshStorage();
            } else {
                finish();
            }
        }
    }

    /**
     * Opens HomeActivity and finishes this one, so this activity does not stay on the back stack.
     */
    private void refreshStorage() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public boolean isAdEnabled() {
        return super.isAdEnabled();
    }

    /**
     * Probes the package manager. A successful getPackageInfo means installed, and
     * NameNotFoundException means not. A null name or a null manager also counts as not installed.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        if (packageName != null && packageManager != null) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
