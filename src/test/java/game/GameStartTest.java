package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the host's part and no more. It binds the billing stand-in where Google Play would,
 * launches GameActivity through its lifecycle, calls the renderer as the GL thread would until the
 * game runs, and prints the log. Run alone with: mvn -B test -Dtest=GameStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    static InAppBillingService billing;
    static ActivityController<GameActivity> controller;
    static GLSurfaceView.Renderer renderer;

    static GameActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        billing = new InAppBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Registered for exactly the intent IabHelper binds, with the same action and package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        // gameRenderer is static, hence get(null).
        Field gameRenderer = GameView.class.getDeclaredField("gameRenderer");
        gameRenderer.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) gameRenderer.get(null);
        // Called directly, not by GLSurfaceView, with null GL and config.
        renderer.onSurfaceCreated(null, null);
        // A 720 × 1280 surface, which the game logs as "Init 720 1280".
        renderer.onSurfaceChanged(null, 720, 1280);
        playUntilRunning();
        return controller.get();
    }

    /** Draws frames as the GL thread would until the game is loaded, then one frame of the game. */
    static void playUntilRunning() throws InterruptedException {
        // Loading reaches 20 when loaded. Capped at 10000 frames; the sleep lets decode threads
        // run.
        for (int i = 0; i < 10000 && GameView.GameRenderer.loading != 20; i++) {
            renderer.onDrawFrame(null);
            Thread.sleep(1);
        }
        renderer.onDrawFrame(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines that the game wrote, without the times it was given. */
    static List<String> game() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameLib.tag)) {
            // Strips a trailing time, such as "Update 12.345" → "Update".
            lines.add(item.msg.replaceAll(" [0-9]+\\.[0-9]{3}$", ""));
        }
        return lines;
    }

    /** The answer of the purchase screen that the activity started last. */
    static Intent answer(Activity activity) {
        RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        return shadowOf(sender.getPendingIntent()).getSavedIntent();
    }

    /** As Google Play would: the purchase screen's answer goes back to the activity under its request code. */
    static void answerPurchase(GameActivity activity) {
        Intent answer = answer(activity);
        // Answers under the request code of the last started screen, as Google Play would.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                InAppBillingService.resultCode(answer), answer);
        idle();
    }

    @Test
    public void startSetsUpBillingAndAdsAndRunsTheGame() throws Exception {
        // Echoes the log to stdout for reading when run alone.
        ShadowLog.stream = System.out;
        start();
        List<String> game = game();
        assertEquals("InitCall game.GooglePlayIAP game.ADBridge", game.get(0));
        assertNotNull(GooglePlayIAP.googlePlayIAP);
        assertTrue(ShadowLog.getLogsForTag(GooglePlayIAP.TAG).get(0).msg.contains("set up OK"));
        List<String> chartboost = new ArrayList<>();
        ShadowLog.getLogsForTag("Chartboost").forEach(item -> chartboost.add(item.msg));
        assertTrue(chartboost.containsAll(List.of("startWithAppId YOUR_CHARTBOOST_APP_ID", "onStart")));
        assertTrue(game.containsAll(List.of("Textures upload 5", "Update", "Render")));
    }
}
