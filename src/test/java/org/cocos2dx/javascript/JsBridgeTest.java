package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class JsBridgeTest extends AppTestBase {

    @Test
    public void everyCallReachesEvalStringWithQuotedArguments() throws Exception {
        JsBridge.eval("f()");
        JsBridge.callScene("onA", "x'y", null);
        JsBridge.callGlobal("g");
        JsBridge.callLogin("onWXCode", "c");
        JsBridge.callLobby("L", "1");
        JsBridge.callTable("T", "2");
        JsBridge.uploadSuccess();
        JsBridge.uploadFaild();
        JsBridge.updateProgress(42);
        await(() -> scripts().size() == 9);
        assertEquals(Arrays.asList(
            "f()",
            "if(typeof g_CurScene!=='undefined'&&g_CurScene&&g_CurScene.onA){g_CurScene.onA('x\\'y','');}",
            "if(typeof g==='function'){g();}",
            "CallLoginFunc('onWXCode','c')",
            "CallLobbyFunc('L','1')",
            "CallTableFunc('T','2')",
            "CallUploadSuccess()",
            "CallUploadFaild()",
            "CallUpdateProgress(42)"), scripts());
    }

    @Test
    public void quoteEscapesWhatWouldBreakTheLiteral() {
        assertEquals("''", JsBridge.q(null));
        assertEquals("'{\"a\":1}'", JsBridge.q("{\"a\":1}"));
        assertEquals("'a\\\\b\\'c\\n\\r\\u0009\\u0001\\u2028\\u2029'",
            JsBridge.q("a\\b'c\n\r\t\u0001\u2028\u2029"));
    }

    @Test
    public void scriptsBeforeAttachAreDropped() {
        JsBridge.attach(null);
        JsBridge.callTable("T", "");
        JsBridge.attach(activity);
        assertTrue(scripts().isEmpty());
    }
}
