/*
 * Converts an audio file to WAV by building an FFmpeg argument array and running it through native
 * methods in a library loaded when the class initializes. Progress and message callbacks only
 * write to the log.
 */
package ai.cyvato.live.sdk.ffmpeg;

import ai.cyvato.live.sdk.Constant;

import android.util.Log;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FFmpegCmd {

    /**
     * Returns the native handler's int result unchanged, using Constant.audioSample as the
     * sample-rate argument.
     */
    public static int transformWav(String sourcePath, String outPath) {
        String[] ffmpegCmd = FFmpegUtil.transformWav(sourcePath,Constant.audioSample, outPath );
        return handle(ffmpegCmd);
    }

    private static native int handle(String[] cmd);

    private static native void cancelTaskJni(int tag);

    private static native String handleProbe(String[] cmd);

    public static void onProgressCallback(int position, int duration, int state) {
        Log.d(TAG,"onProgress position=" + position +"--duration="+duration+"--state="+state);
    }

    public static void onMsgCallback(String msg, int state) {
        // Null or empty messages are dropped, so no blank log lines appear.
        if (null!=msg && !msg.isEmpty()) {
            Log.d(TAG,"from native msg=" + msg);
        }

    }

    static {
        // Loading here lets every native method resolve before first use.
        System.loadLibrary("media-handle");
    }

    private static final String TAG = FFmpegCmd.class.getSimpleName();
    /**
     * 初始化
     */
    private static final int STATE_INIT = 0;

    /**
     * 执行中
     */
    private static final int STATE_RUNNING = 1;

    /**
     * 执行完成
     */
    private static final int STATE_FINISH = 2;

    /**
     * 执行出错
     */
    private static final int STATE_ERROR = 3;


    /**
     * SOURCE retention discards this annotation at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Documented
    public @interface FFmpegState {
    }
}
