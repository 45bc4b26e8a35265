/*
 * Base for the app's Robolectric tests. Each test gets a freshly set-up AppActivity, an optional
 * loopback HTTP server that is stopped after the test, and helpers that read the scripts sent to
 * JS from the log under the Cocos2dxJavascriptJavaBridge tag. Work on background threads reaches
 * JS through posts to the main looper, so await idles that looper while it polls a condition.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Launches AppActivity as Android does; reads the scripts JS gets from the engine stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AppActivity activity;
    protected HttpServer server;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Taking this intent now means a test's first nextStarted returns only what the test
        // itself started.
        nextStarted(); // the permission request of the start
    }

    protected Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the JDK's HTTP server on loopback; returns its base URL. */
    protected String serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected static List<String> scripts() {
        List<String> out = new ArrayList<>();
        // The list is rebuilt from the log on each call, so a list taken earlier does not grow
        // with later scripts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            out.add(item.msg);
        }
        return out;
    }

    /** Runs the main looper, so background threads' posts run, until the condition holds. */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, before the final check fails with "timed
        // out".
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    protected static String awaitScript(String prefix) throws InterruptedException {
        await(() -> scripts().stream().anyMatch(s -> s.startsWith(prefix)));
        // Returns the first matching script, not the newest, so an earlier script with the same
        // prefix wins.
        return scripts().stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }
}
