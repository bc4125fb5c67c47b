/*
 * Robolectric tests that open the settings panel from home and tap its button rows one at a time,
 * checking the intent each tap starts. The rows cover a FAQ dialog whose positive button sends a
 * feedback mail chooser, share text, store rating, mail, web links and a screen started for a
 * result. Every tap is followed by a read of the next started activity, so the order of taps and
 * reads must match.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.garreza.selfie.cameras20.s20camera.camera.s20.AppStart;
import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterExActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Button rows of the settings panel opened from home: each opens what the code names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingButtonsTest {

    /**
     * Drops the process-wide singletons and static flags that earlier tests in the same JVM may
     * have left, so each test starts as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        SettingPanel.freshProcess();
    }

    /**
     * Pops the next intent recorded by the shadow activity and fails when none was started; each
     * call consumes one intent, so a tap that starts nothing makes the next read fail.
     */
    private static Intent started(Activity home) {
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    @Test
    public void faqListsTheQuestionsAndItsButtonWritesAFeedbackMail() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");
        SettingPanel.tap(panel, "faq", -1);

        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        RecyclerView questions = faq.findViewById(R.id.lv_faq);
        assertTrue(questions.getAdapter() instanceof FaqAdapter);
        // One list item is expected per question in the faq_questions string array.
        assertEquals(home.getResources().getStringArray(R.array.faq_questions).length, questions.getAdapter().getItemCount());

        // The positive button starts the mail chooser and is expected to close the dialog, which
        // is checked after the intent.
        faq.findViewById(R.id.btn_posi).performClick();
        SettingPanel.idle(300);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android"));
        assertTrue(!faq.isShowing());
    }

    @Test
    public void shareRateMailWebsiteLinksAndFilterExperienceOpenWhatTheCodeNames() throws Exception {
        Activity home = AppStart.launch();
        FragmentSetting panel = SettingPanel.open(home, "btn_setting");

        SettingPanel.tap(panel, "tell", -1);
        Intent share = started(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.viral_message)));
        // The text must hold the viral message and a store details link for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + home.getPackageName()));

        SettingPanel.tap(panel, "give", -1);
        Intent rate = started(home);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), rate.getDataString());

        SettingPanel.tap(panel, "email_to", -1);
        Intent mail = started(home);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        SettingPanel.tap(panel, "S20CAMERA", -1);
        assertEquals("http://www.company.example/", started(home).getDataString());

        // The links the code gives no address open an empty view request.
        for (String link : new String[]{"opensource", "agreement", "privacy"}) {
            SettingPanel.tap(panel, link, -1);
            Intent view = started(home);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("", view.getDataString());
        }

        SettingPanel.tap(panel, "experience", -1);
        // This row starts its screen for a result, so it is read from the for-result queue, with
        // request code 1002.
        ShadowActivity.IntentForResult experience = Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FilterExActivity.class.getName(), experience.intent.getComponent().getClassName());
        assertEquals(1002, experience.requestCode);
    }
}
