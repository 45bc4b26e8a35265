/*
 * Checks voice recording and playback. startRecord opens a MediaRecorder held in the private
 * static sRecorder, and the test writes that recorder's output file to act as captured audio.
 * stopRecord returns the file as Base64, or an empty string when cancelled, too short or not
 * recording, and in the tested cases the file is gone afterwards. playVoice plays Base64 audio and
 * sends CallTableFunc('OnPlayFinish','') when done, leaving no yy_play_ file in the cache.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VoiceCtrlTest extends AppTestBase {

    private static final String FINISH = "CallTableFunc('OnPlayFinish','')";

    /** Starts a recording and writes the mic's part: audio bytes at the recorder's output file. */
    private static File record(byte[] audio) throws Exception {
        VoiceCtrl.startRecord();
        // The recorder is read by reflection; its shadow knows the output path the code set.
        Field f = VoiceCtrl.class.getDeclaredField("sRecorder");
        f.setAccessible(true);
        File out = new File(shadowOf((MediaRecorder) f.get(null)).getOutputPath());
        try (FileOutputStream o = new FileOutputStream(out)) {
            o.write(audio);
        }
        return out;
    }

    @Test
    public void recordingIsReturnedAsBase64() throws Exception {
        byte[] audio = "#!AMR\n1234".getBytes("UTF-8");
        File out = record(audio);
        // Waits past one second; a recording stopped sooner, as in the next test, gives nothing
        // back.
        Thread.sleep(1100);
        assertArrayEquals(audio, Base64.decode(VoiceCtrl.stopRecord("1"), Base64.NO_WRAP));
        assertFalse(out.exists());
    }

    @Test
    public void cancelledShortOrAbortedRecordingGivesNothing() throws Exception {
        File out = record(new byte[]{1});
        Thread.sleep(1100);
        // Argument "0" cancels: the result is empty although the recording is long enough.
        assertEquals("", VoiceCtrl.stopRecord("0"));
        assertFalse(out.exists());
        out = record(new byte[]{1});
        assertEquals("", VoiceCtrl.stopRecord("1"));
        assertFalse(out.exists());
        // Stopping when no recording is running also gives an empty string.
        assertEquals("", VoiceCtrl.stopRecord("1"));
        out = record(new byte[]{1});
        // onStopRecord aborts a running recording and deletes its file.
        VoiceCtrl.onStopRecord();
        assertFalse(out.exists());
    }

    @Test
    public void playbackEndsWithFinishCallback() {
        // Every media source reports 500 ms, so completion falls within the one second idled
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        VoiceCtrl.playVoice(Base64.encodeToString("#!AMR\n".getBytes(), Base64.DEFAULT));
        // Nothing is sent before playback completes on the main looper.
        assertTrue(scripts().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(FINISH), scripts());
        assertEquals(0, activity.getCacheDir().list((d, name) -> name.startsWith("yy_play_")).length);
    }

    @Test
    public void emptyOrBadVoiceFinishesAtOnce() {
        // Input that is empty or not Base64 sends the finish callback at once.
        VoiceCtrl.playVoice("");
        VoiceCtrl.playVoice("!!");
        assertEquals(Arrays.asList(FINISH, FINISH), scripts());
    }
}
