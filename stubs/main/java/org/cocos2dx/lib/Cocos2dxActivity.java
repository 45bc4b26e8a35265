package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity, which is not served by any registry: it only lets
 * the project's code run. The stand-in has no GL thread, so runOnGLThread runs the task on the UI
 * thread.
 */
public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
