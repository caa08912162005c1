/*
 * Drives GameView's renderer and GameActivity by hand after GameStartTest.start and checks the
 * lines the game logs. It covers loading in stages, a redraw on a resized surface, a reload on a
 * new surface, touch and back-key forwarding, and lifecycle calls. Where a test needs GameView's
 * private static state, it reads it by reflection.
 */
package game;

import static game.GameStartTest.controller;
import static game.GameStartTest.game;
import static game.GameStartTest.renderer;
import static game.GameStartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void loadsInStagesThenPlaysAndStartsOverOnANewSurface() throws Exception {
        start();
        List<String> game = game();
        // The frame drawn just before the first Update is a RenderDefault frame.
        assertEquals("RenderDefault", game.get(game.indexOf("Update") - 1));
        // Drops the repeated loading frames and the lifecycle lines, leaving Init first, followed
        // by five decode stages and five upload stages.
        game.removeIf(line -> line.equals("RenderDefault") || line.startsWith("InitCall") || line.equals("Resume"));
        assertTrue(game.get(0).startsWith("Init 720 1280 /"));
        assertEquals(List.of("Textures decode 1", "Textures decode 2", "Textures decode 3", "Textures decode 4",
                "Textures decode 5", "Textures upload 1", "Textures upload 2", "Textures upload 3",
                "Textures upload 4", "Textures upload 5", "Update", "Render"), game.subList(1, game.size()));

        ShadowLog.clear();
        // A size change on the same surface only redraws; nothing is loaded again.
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        assertEquals(List.of("Update", "Render"), game());

        ShadowLog.clear();
        // A new surface restarts loading: before its size arrives a frame logs nothing, and
        // afterwards Init runs again with the new size.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        assertEquals(List.of(), game());
        renderer.onSurfaceChanged(null, 1280, 720);
        GameStartTest.playUntilRunning();
        assertTrue(game().get(0).startsWith("Init 1280 720"));
        assertTrue(game().containsAll(List.of("Textures decode 1", "Textures upload 5", "Update", "Render")));
    }

    @Test
    public void aDecodeThatEndsAfterANewSurfaceLeavesItsLoadingAtTheStart() throws Exception {
        start();
        // The decoding executor is a static field of GameView, so reflection reaches it.
        Field field = GameView.class.getDeclaredField("executorService");
        field.setAccessible(true);
        ExecutorService decoder = (ExecutorService) field.get(null);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the decoder so that the decode started below cannot finish before the next new
        // surface.
        decoder.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        renderer.onDrawFrame(null);
        // This second new surface arrives while that decode is still held.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        hold.countDown();
        // Submitted after the release and waited on before the check.
        decoder.submit(() -> { }).get();
        // The late decode must not advance the new surface's loading, which stays at stage 0.
        assertEquals(0, GameView.GameRenderer.loading);
    }

    @Test
    public void touchesReachTheGameAsActionsOneToFour() throws Exception {
        start();
        ShadowLog.clear();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int action : actions) {
            assertTrue(GameActivity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0)));
        }
        // ACTION_POINTER_DOWN (5) with pointer index 1 shifted left by 8 gives 5 | 256 = 261; this
        // second-finger event is not handled and logs nothing.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertFalse(GameActivity.gameView.onTouchEvent(MotionEvent.obtain(0, 0, pointerDown, 10, 20, 0)));
        // Coordinates arrive as floats, so 10 and 20 are logged as 10.0 and 20.0.
        assertEquals(List.of("Touch 1 10.0 20.0", "Touch 2 10.0 20.0", "Touch 3 10.0 20.0", "Touch 4 10.0 20.0"), game());
    }

    @Test
    public void backKeyIsHandledAndReachesTheGame() throws Exception {
        GameActivity activity = start();
        ShadowLog.clear();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Back", game().get(game().size() - 1));
        // Back is consumed, so the activity does not finish.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheGameAndChartboost() throws Exception {
        start();
        ShadowLog.clear();
        controller.pause().resume().pause().stop().destroy();
        // stop adds no game line, and the Chartboost tag logs only onStop and onDestroy.
        assertEquals(List.of("Pause", "Resume", "Pause", "Destroy"), game());
        List<String> chartboost = ShadowLog.getLogsForTag("Chartboost").stream().map(item -> item.msg).toList();
        assertEquals(List.of("onStop", "onDestroy"), chartboost);
    }
}
