/*
 * Hosts a GameView as its only content and forwards every lifecycle step, the activity result and
 * the back key to it.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class GameActivity extends Activity {
    /**
     * Static, so it keeps the view built by the most recent onCreate.
     */
    static GameView gameView = null;
    static boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("GameActivity", "onCreate");
        super.onCreate(savedInstanceState);
        gameView = new GameView(getApplication());
        setContentView(gameView);
    }

    @Override
    protected void onStart() {
        Log.e("GameActivity", "onStart");
        // Start runs on every onStart, so IAP and ad setup are repeated each time the activity
        // becomes visible again.
        gameView.Start(this);
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // The IAP manager sees the result first, and the activity handles it only if the manager
        // returns false.
        if (!gameView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        Log.e("GameActivity", "onStop");
        gameView.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.e("GameActivity", "onPause");
        gameView.Pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("GameActivity", "onResume");
        gameView.Resume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.e("GameActivity", "onDestroy");
        gameView.Destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandled = true;
        switch (keyCode) {
            // The back key always counts as handled after GameView.Back; every other key falls
            // through to the default handling.
            case KeyEvent.KEYCODE_BACK:
                gameView.Back();
                break;
            default:
                isEventHandled = super.onKeyDown(keyCode, event);
                break;
        }
        return isEventHandled;
    }
}
