/*
 * Hosts the game's OpenGL ES 2 surface and connects the IAP manager, the ad bridge and a single
 * decode thread to native code. Touch events go to GameLib.Touch, and the lifecycle calls from
 * GameActivity reach the ad bridge and native code. The renderer calls native Init for each new
 * surface and then loads in stages: five image batches are decoded one at a time on the executor,
 * with a GL-thread frame between each, and then five texture uploads run on the GL thread, one per
 * frame, before normal update and render begin. The GL and decode threads share the loading stage,
 * and advance keeps a decode that finishes late from moving the stage after a surface reset.
 */
package game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {
    /**
     * Set in the constructor; the GL thread reads it to get the files directory for GameLib.Init.
     */
    public static Context context_shared;
    private static GameRenderer gameRenderer;
    private static ADBridge adBridge = null;
    private static GooglePlayIAP managerIAP;
    private static AssetManager assetManager;
    /**
     * Uses a single thread, so decode batches run one at a time in the order submitted.
     */
    private static ExecutorService executorService;

    public static boolean pauseActive = false;


    public GameView(Context context) {
        super(context);
        Log.e("GameView", "GameView");
        context_shared = context;
        assetManager = context.getAssets();
        // The previous view's decode thread ends once its queued decodes have run.
        if (executorService != null) {
            executorService.shutdown();
        }
        executorService = Executors.newSingleThreadExecutor();

        managerIAP = new GooglePlayIAP();

        adBridge = new ADBridge();

        // The ES 2 context version has to be set before setRenderer.
        setEGLContextClientVersion(2);
        gameRenderer = new GameRenderer();

        setRenderer(gameRenderer);

        // Runs after both handler objects exist, so native code gets valid callback targets.
        GameLib.InitCall(managerIAP, adBridge);
    }

    public void Back() {
        adBridge.Back();

        GameLib.Back();
    }

    public boolean handleActivityResult(
            int requestCode, int resultCode, Intent data) {
        return managerIAP.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        if (event == null) {
            Log.e("event 0", "!!!");
        }
        // getAction for secondary pointers carries pointer-index bits and other action codes, so
        // those events match no case and return false.
        final int eventAction = event.getAction();
        // Touch gets event time in uptime milliseconds, while frames pass wall-clock seconds to
        // native code.
        final double eventTime = event.getEventTime();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                eventConsumed = true;
                GameLib.Touch(1, event.getX(), event.getY(), eventTime);
                break;
            case MotionEvent.ACTION_UP:
                eventConsumed = true;
                GameLib.Touch(2, event.getX(), event.getY(), eventTime);
                break;
            case MotionEvent.ACTION_MOVE:
                eventConsumed = true;
                GameLib.Touch(3, event.getX(), event.getY(), eventTime);
                break;
            case MotionEvent.ACTION_CANCEL:
                eventConsumed = true;
                GameLib.Touch(4, event.getX(), event.getY(), eventTime);
                break;
        }
        return eventConsumed;
    }

    public void onStop() {
        adBridge.onStop();
    }

    /**
     * IAP setup comes first, then the ad bridge's OnCreate, which must run before its onStart.
     */
    public void Start(GameActivity ga) {
        managerIAP.setupIAPOnCreate(ga);
        adBridge.OnCreate(ga);
        adBridge.onStart();
    }

    public void Resume() {
        managerIAP.onResume();

        // Native resume is skipped while an AppLovin ad is on screen; that listener's adHidden
        // resumes native code itself.
        if (!ADBridge.ADBridgeActiveAL) {
            GameLib.Resume();
        }


    }

    public void Pause() {
        if (!ADBridge.ADBridgeActiveAL) {
            GameLib.Pause();
        }
        // Set on every pause, even when the native pause was skipped.
        pauseActive = true;
    }

    public void Destroy() {
        GameLib.Destroy();
        adBridge.onDestroy();
    }

    static class GameRenderer implements Renderer {
        /**
         * Stage counter: -1 waits for a new surface, 0 starts loading, and 20 means loading is
         * done. It is volatile because the decode thread writes it through advance while the GL
         * thread reads it.
         */
        static volatile int loading = 0;
        /**
         * True only between onSurfaceCreated and the next onSurfaceChanged, so native Init runs
         * for a new surface and not for a plain resize.
         */
        static boolean recreating = false;

        /**
         * Moves a finished decode's stage on, unless a new surface has reset the stage since the
         * decode was submitted.
         */
        static synchronized void advance(int from, int to) {
            // Example: a batch-1 decode is running when a new surface sets the stage to -1; when
            // it finishes, advance(1, 2) sees -1 and changes nothing.
            if (loading == from) {
                loading = to;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            Log.e("GameRenderer", "onSurfaceCreated");
            // Takes the same lock as advance, so a decode that finishes at the same moment cannot
            // overwrite the reset.
            synchronized (GameRenderer.class) {
                loading = -1;
            }
            recreating = true;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            Log.e("GameRenderer", "onSurfaceChanged");
            if (recreating) {
                GameLib.Init(width, height, assetManager,
                        context_shared.getFilesDir().getAbsolutePath());
                // Restarts the whole staged load from batch 1 for the new surface.
                loading = 0;
            }
            recreating = false;
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            final double t = System.currentTimeMillis() / 1000.0;
            // Read before the switch, so the frame on which case 19 sets 20 still draws the
            // default screen, and real rendering starts on the next frame.
            final boolean loaded = loading == 20;

            // staged loading: images are decoded on the executor, textures uploaded on the GL thread
            switch (loading) {
                // Returns before RenderDefault, so nothing is drawn until the surface is
                // initialized.
                case -1:
                    return;
                case 0:
                    // The stage moves to 1 before the decode is submitted. Stage 1 matches no
                    // case, so later frames only draw the default screen until the decode calls
                    // advance(1, 2). Trace: 0 submits batch 1, the decode sets 2, a frame sets 3,
                    // the next frame submits batch 2 and sets 4.
                    loading = 1;
                    Log.i("loading = ", "loading_Images_1");
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            GameLib.Textures(false, 1);
                            advance(1, 2);
                        }
                    });
                    break;
                case 2:
                    // Spends one GL frame between a finished decode and the next submission.
                    loading = 3;
                    break;
                case 3:
                    loading = 4;
                    Log.i("loading = ", "loading_Images_2");
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            GameLib.Textures(false, 2);
                            advance(4, 5);
                        }
                    });
                    break;
                case 5:
                    loading = 6;
                    break;
                case 6:
                    loading = 7;
                    Log.i("loading = ", "loading_Images_3");
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            GameLib.Textures(false, 3);
                            advance(7, 8);
                        }
                    });
                    break;
                case 8:
                    loading = 9;
                    break;
                case 9:
                    loading = 10;
                    Log.i("loading = ", "loading_Images_4");
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            GameLib.Textures(false, 4);
                            advance(10, 11);
                        }
                    });
                    break;
                case 11:
                    loading = 12;
                    break;
                case 12:
                    loading = 13;
                    Log.i("loading = ", "loading_Images_5");
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            GameLib.Textures(false, 5);
                            advance(13, 14);
                        }
                    });
                    break;
                case 14:
                    loading = 15;
                    break;
                case 15:
                    // Stages 15 to 19 upload one batch per frame on the GL thread, where the
                    // surface's GL context is current.
                    Log.i("loading = ", "loading_Textures_1");
                    GameLib.Textures(true, 1);
                    loading = 16;
                    break;
                case 16:
                    Log.i("loading = ", "loading_Textures_2");
                    GameLib.Textures(true, 2);
                    loading = 17;
                    break;
                case 17:
                    Log.i("loading = ", "loading_Textures_3");
                    GameLib.Textures(true, 3);
                    loading = 18;
                    break;
                case 18:
                    Log.i("loading = ", "loading_Textures_4");
                    GameLib.Textures(true, 4);
                    loading = 19;
                    break;
                case 19:
                    Log.i("loading = ", "loading_End");
                    GameLib.Textures(true, 5);

                    loading = 20;
                    break;
                case 20:
                    // Update's return value is ignored, and both calls get the same time in
                    // seconds.
                    GameLib.Update(t);
                    GameLib.Render(t);
                    break;

            }

            if (!loaded) {
                // Drawn every frame from stage 0 through the frame that reaches 20.
                GameLib.RenderDefault(t);
            }
        }
    }
}
