package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's JS bridge, which is not served by any registry: there is no
 * JS engine here, so each script is written to the Android log under the tag "CocosJS", where a
 * run shows and a test reads exactly what JS would have run.
 */
public final class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "CocosJS";

    private Cocos2dxJavascriptJavaBridge() {
    }

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
