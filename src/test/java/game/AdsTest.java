/*
 * Drives ADBridge.showAD under Robolectric and checks the game's log lines and dialogs for each
 * combination of Config.EnableAppLovin and Config.EnableChartBoost. Each test starts the game
 * through GameStartTest and clears the log before the part it checks.
 */
package game;

import static game.GameStartTest.controller;
import static game.GameStartTest.game;
import static game.GameStartTest.idle;
import static game.GameStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The flags are static, so they are set back after every test for the next one.
     */
    @After
    public void enableBothNetworks() {
        Config.EnableAppLovin = true;
        Config.EnableChartBoost = true;
    }

    /** Shows the AppLovin dialog; pause and resume wait while it covers the game. */
    private void showAppLovin() {
        ShadowLog.clear();
        new ADBridge().showAD(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        controller.pause().resume();
        assertEquals(List.of("chartboostBegin"), game());
        dialog.dismiss();
        idle();
        // After dismissal, the Resume that was held back is logged before chartboostClose.
        assertEquals(List.of("chartboostBegin", "Resume", "chartboostClose"), game());
    }

    @Test
    public void bothNetworksAlternateAppLovinFirst() throws Exception {
        start();
        // With currentAdCB false, the first showAD shows the dialog and the next call shows the
        // other ad.
        ADBridge.currentAdCB = false;
        showAppLovin();

        ShadowLog.clear();
        new ADBridge().showAD(0);
        assertEquals(List.of("chartboostBegin"), game());
        // Back while that ad is showing logs two chartboostClose lines and then Back.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("chartboostBegin", "chartboostClose", "chartboostClose", "Back"), game());
        // the next ad was cached on dismissal
        Config.EnableAppLovin = false;
        new ADBridge().showAD(0);
        // Even with the dialog network disabled, the fifth line shows that an ad begins.
        assertEquals("chartboostBegin", game().get(4));
    }

    @Test
    public void chartboostAlone() throws Exception {
        Config.EnableAppLovin = false;
        start();
        ShadowLog.clear();
        new ADBridge().showAD(0);
        // A second call while the first ad is showing adds no second begin line.
        new ADBridge().showAD(0);
        assertEquals(List.of("chartboostBegin"), game());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void appLovinAlone() throws Exception {
        Config.EnableChartBoost = false;
        start();
        showAppLovin();
        // Run twice to check that the dialog can be shown again after it has been dismissed.
        showAppLovin();
    }
}
