/*
 * Records microphone audio into a cache file and returns it as base64, and plays base64 audio back
 * through a temporary cache file. One recording and one playback are tracked in static fields;
 * startRecord first ends any playback and any unfinished recorder, and playVoice first ends any
 * current playback. stopRecord or onStopRecord must follow startRecord to release the recorder,
 * and both delete the recording file. Playback reports OnPlayFinish through JsBridge when it
 * completes, fails or cannot start, but not when stopPlayer ends it.
 */
package org.cocos2dx.javascript;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 语音状态机：
 *   startRecord -> stopRecord(flag)
 *     flag == "1"：真发，返回 base64(amr)；本地 <1s 或 >20s 按误触丢弃、返回 ""
 *     flag != "1"：原生只释放资源，返回 ""
 *   错误一律返回 ""，不抛异常。
 * 播放完成回调 CallTableFunc("OnPlayFinish", "")。
 *
 * 编码：MediaRecorder + AMR_NB（OutputFormat.AMR_NB + AudioEncoder.AMR_NB，单声道 8kHz）。
 */
public final class VoiceCtrl {

    private static final String TAG = "YYVoice";
    /** 最长录制 20s。 */
    private static final long MAX_RECORD_MS = 20000L;

    /**
     * The current recorder, its output file and its start time in milliseconds; all three are
     * cleared when a recording ends, and a start time of 0 makes stopRecord count a duration of 0
     * and discard the clip.
     */
    private static MediaRecorder sRecorder;
    private static File sRecordFile;
    private static long sStartTime;

    /**
     * The current player and its temp file are set together after a successful start and cleared
     * together by stopPlayer.
     */
    private static MediaPlayer sPlayer;
    private static File sPlayFile;

    private VoiceCtrl() {
    }

    // ---------------------------------------------------------------- record
    public static void startRecord() {
        final Cocos2dxActivity act = JsBridge.activity();
        if (act == null) {
            return;
        }
        // Starting a recording ends any playback. stopPlayer deletes that playback's temp file but
        // does not send OnPlayFinish.
        stopPlayer();
        stopRecorderQuietly(); // 开录前先清掉上一轮未停的 recorder，防句柄泄漏
        try {
            File dir = act.getCacheDir();
            sRecordFile = new File(dir, "yy_voice_" + System.currentTimeMillis() + ".amr");
            // If any setup step throws, the catch releases the partly built recorder; sRecordFile
            // stays set until the next stopRecord or onStopRecord deletes it.
            sRecorder = new MediaRecorder();
            sRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            sRecorder.setOutputFile(sRecordFile.getAbsolutePath());
            sRecorder.prepare();
            sRecorder.start();
            // The clock starts only after start succeeds, so setup time does not count toward the
            // 1 to 20 second window.
            sStartTime = System.currentTimeMillis();
        } catch (Throwable t) {
            Log.w(TAG, "startRecord failed: " + t);
            stopRecorderQuietly();
        }
    }

    /** 中止录制：释放 recorder 并删除录音文件。 */
    public static void onStopRecord() {
        stopRecorderQuietly();
        sStartTime = 0;
        if (sRecordFile != null) {
            sRecordFile.delete();
            sRecordFile = null;
        }
    }

    /**
     * @param flag "1" 真发返回 base64；其它情况（含取消）只释放资源返回 ""。
     *             返回无换行的标准 base64。
     */
    public static String stopRecord(String flag) {
        // Duration and file are read before the recorder is stopped and the fields cleared, so the
        // call leaves no recording state behind on any path.
        long durMs = sStartTime > 0 ? (System.currentTimeMillis() - sStartTime) : 0;
        File f = sRecordFile;
        boolean stopped = stopRecorderQuietly();
        sStartTime = 0;
        sRecordFile = null;

        // A stop that failed or found no recorder, a missing file, or any flag other than 1
        // deletes the file and returns an empty string.
        if (!stopped || f == null || !"1".equals(flag)) {
            if (f != null) {
                f.delete();
            }
            return "";
        }
        // 误触丢弃：<1s 或 >20s 不发但资源始终释放，返回 ""
        if (durMs < 1000 || durMs > MAX_RECORD_MS) {
            f.delete();
            return "";
        }
        try {
            byte[] data = readAll(f);
            f.delete();
            if (data.length == 0) {
                return "";
            }
            // 无换行的标准 base64
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (IOException e) {
            Log.w(TAG, "read record failed: " + e);
            f.delete();
            return "";
        }
    }

    /**
     * Clears sRecorder before stopping so a throwing stop still leaves no reference; returns false
     * when there was no recorder or stop threw, and attempts release in both cases.
     */
    private static boolean stopRecorderQuietly() {
        MediaRecorder r = sRecorder;
        sRecorder = null;
        if (r == null) {
            return false;
        }
        boolean ok = true;
        try {
            r.stop();
        } catch (Throwable t) {
            // stop 失败时文件不完整，本轮丢弃
            Log.w(TAG, "stop recorder: " + t);
            ok = false;
        } finally {
            try {
                r.release();
            } catch (Throwable ignore) {
            }
        }
        return ok;
    }

    private static byte[] readAll(File f) throws IOException {
        // The buffer is sized from the file length, and the loop repeats reads until it is full or
        // the stream ends because one read may return fewer bytes.
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < buf.length) {
                int r = in.read(buf, off, buf.length - off);
                if (r < 0) {
                    break;
                }
                off += r;
            }
        }
        return buf;
    }

    // ------------------------------------------------------------------ play
    /**
     * play：base64 解码 -> 临时文件 -> MediaPlayer 播放，完成 / 出错均删文件 + 回调。
     *   CallTableFunc("OnPlayFinish", "")
     */
    public static void playVoice(String base64) {
        final Cocos2dxActivity act = JsBridge.activity();
        // Missing input still reports OnPlayFinish at once, so the JS side is not left waiting on
        // a clip that never starts.
        if (act == null || base64 == null || base64.length() == 0) {
            JsBridge.callTable("OnPlayFinish", "");
            return;
        }
        stopPlayer();

        File f = new File(act.getCacheDir(), "yy_play_" + System.currentTimeMillis() + ".amr");
        try {
            // Line breaks are removed before decoding; a malformed base64 string makes decode
            // throw, and the catch then deletes the file and sends OnPlayFinish.
            byte[] data = Base64.decode(strip(base64), Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(f.getAbsolutePath());
            mp.setOnCompletionListener(new FinishListener(f));
            mp.setOnErrorListener(new ErrorListener(f));
            mp.prepare();
            mp.start();
            // The player and file are stored only after start succeeds, so a failure leaves
            // neither referenced.
            sPlayFile = f;
            sPlayer = mp;
        } catch (Throwable t) {
            Log.w(TAG, "playVoice failed: " + t);
            f.delete();
            JsBridge.callTable("OnPlayFinish", "");
        }
    }

    /**
     * Takes and clears both fields before touching the player, so a second call finds nothing to
     * release; it sends no callback.
     */
    private static void stopPlayer() {
        MediaPlayer p = sPlayer;
        sPlayer = null;
        File pf = sPlayFile;
        sPlayFile = null;
        if (p == null) {
            return;
        }
        try {
            // stop is called only while playing, and errors are ignored so release and the file
            // deletion still run.
            if (p.isPlaying()) {
                p.stop();
            }
        } catch (Throwable ignore) {
        }
        try {
            p.release();
        } catch (Throwable ignore) {
        }
        pf.delete();
    }

    private static final class FinishListener implements MediaPlayer.OnCompletionListener {
        private final File file;

        FinishListener(File f) {
            file = f;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlayer();
            file.delete();
            JsBridge.callTable("OnPlayFinish", "");
        }
    }

    private static final class ErrorListener implements MediaPlayer.OnErrorListener {
        private final File file;

        ErrorListener(File f) {
            file = f;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "play error " + what + "/" + extra);
            stopPlayer();
            file.delete();
            JsBridge.callTable("OnPlayFinish", "");
            return true;
        }
    }

    /**
     * Removes CR and LF so base64 wrapped across lines decodes the same as unwrapped input.
     */
    private static String strip(String b64) {
        return b64.replace("\n", "").replace("\r", "");
    }
}
