package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start command: stands in for the Cocos2d-x engine launching the app and its JS calling Java.
 * Launches AppActivity under Robolectric, then runs the JS calls of the file named by -Djs, one
 * JSON array a line: ["Class.method", args...], a class without a package being in
 * org.cocos2dx.javascript. Prints the Android log (the scripts JS gets, tag CocosJS), each return
 * value, new toasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosRun {

    private Toast lastToast;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(AppActivity.class).setup();
        work();
        String js = System.getProperty("js");
        if (js == null || js.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(js), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("JS -> " + line);
            JSONArray call = new JSONArray(line);
            String name = call.getString(0);
            int dot = name.lastIndexOf('.');
            String cls = name.substring(0, dot);
            Class<?> c = Class.forName(cls.contains(".") ? cls : "org.cocos2dx.javascript." + cls);
            Method m = null;
            for (Method each : c.getMethods()) {
                if (each.getName().equals(name.substring(dot + 1))
                        && each.getParameterCount() == call.length() - 1) {
                    m = each;
                }
            }
            if (m == null) {
                throw new NoSuchMethodException(line);
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == boolean.class) {
                    args[i] = call.getBoolean(i + 1);
                } else if (types[i] == int.class) {
                    args[i] = call.getInt(i + 1);
                } else if (types[i] == float.class) {
                    args[i] = (float) call.getDouble(i + 1);
                } else {
                    args[i] = call.getString(i + 1);
                }
            }
            Object ret = m.invoke(null, args);
            if (m.getReturnType() != void.class) {
                System.out.println("returned: " + ret);
            }
            work();
        }
    }

    /** Lets the app work a short while, then prints the new toast and the started activities. */
    private void work() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.toUri(0));
        }
    }
}
