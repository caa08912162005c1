/*
 * Declares the JNI entry points of the native library ndk_game, which is loaded when the class
 * initializes.
 */
package game;

import android.content.res.AssetManager;

public class GameLib {
    static {
        // This runs once, before the first native call; if the library cannot be loaded, class
        // initialization fails.
        System.loadLibrary("ndk_game");
    }

    public static final String tag = "ndk_game";

    public static native void Init(
            int width, int height, AssetManager assetManager, String filesDir);

    /**
     * Gives native code the Java objects it calls back for purchases and ads.
     */
    public static native void InitCall(
            NativeCalls IAP, NativeCalls AD);

    public static native void Render(double t);

    public static native void RenderDefault(double t);

    /**
     * GameView calls this with false from the decode thread for batches 1 to 5, then with true on
     * the GL thread for the same batches.
     */
    public static native void Textures(boolean first, int t);

    public static native int Update(double t);

    /**
     * GameView.onTouchEvent maps down, up, move and cancel to actions 1 to 4.
     */
    public static native int Touch(int action, float x, float y, double t);

    public static native void Back();

    public static native boolean Pause();

    public static native boolean Resume();

    public static native boolean Destroy();

    public static native void Buy(int num);

    /**
     * Both ad networks send these begin and end signals, not only Chartboost.
     */
    public static native void chartboostBegin();
    public static native void chartboostClose();
    public static native void chartboostError();

}
