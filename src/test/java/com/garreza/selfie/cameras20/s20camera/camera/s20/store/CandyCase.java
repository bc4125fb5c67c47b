package com.garreza.selfie.cameras20.s20camera.camera.s20.store;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** What the store and auth test classes share: the KR locale (the store's market) and the candy server of each test. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "ko-rKR")
public abstract class CandyCase {

    protected CandyRun run;

    @Before
    public void startServer() throws Exception {
        run = CandyRun.start();
    }

    @After
    public void stopServer() throws Exception {
        run.stop();
    }
}
