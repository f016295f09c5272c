/*
 * Converts audio to wav files with FFmpegCmd and caches the result, so the same input is converted
 * only once. Each entry point first makes sure the cache and files directories exist. It then
 * names the output from the MD5 of its input string and returns the existing wav path if that file
 * is already there. The URI variant first copies content-resolver data into a .tmp file in the
 * cache directory, since FFmpegCmd takes file paths; the path variant passes its input path
 * straight to FFmpegCmd. Both return null on any failure.
 */
package ai.cyvato.live.sdk.audio;

import ai.cyvato.live.sdk.Logger;
import ai.cyvato.live.sdk.ffmpeg.FFmpegCmd;
import ai.cyvato.live.sdk.util.CommonMD5Util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converted files go under the external files dir cyvato/audio. The intermediate copies go under
 * the external cache dir cyvato/audio.
 */
public class AudioConvert {

    /**
     * 将URI指向的音频拷贝到缓存目录，再转换为wav文件
     *
     * @return 返回输出文件路径，失败时返回null
     */
    public static String audioResample4Uri(Context context, Uri audioPathUri) {
        if (!mkdir(context)) {
            return null;
        }

        String audioPath = audioPathUri.toString();

        // The key is the URI string, not the content, so once the wav exists, changed data behind
        // the same URI still returns the earlier conversion.
        String audioCacheName = "audio_" + CommonMD5Util.md5Encode(audioPath);
        Logger.i("AudioConvert resample file name: " + audioCacheName);
        String audioFileName = audioCacheName + ".wav";

        File cacheDir = new File(context.getExternalCacheDir(), "cyvato");
        File cacheAudioDir = new File(cacheDir, "audio");
        File fileDir = new File(context.getExternalFilesDir("cyvato"), "audio");

        File tempAudioFile = new File(cacheAudioDir, audioCacheName + ".tmp");

        File outFile = new File(fileDir, audioFileName);
        if (!outFile.exists()) {
            // A .tmp left by an earlier call is reused, so a retry after a failed conversion skips
            // the copy; the .tmp is also left in place after a successful conversion.
            if (!tempAudioFile.exists()) {
                try (ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(audioPathUri, "r");
                     InputStream in = new FileInputStream(fileDescriptor.getFileDescriptor());
                     OutputStream os = new FileOutputStream(tempAudioFile)) {
                    // Each read moves up to 1024 bytes, so a 3000-byte source needs at least three
                    // writes, for example 1024, 1024 and 952.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                } catch (Exception e) {
                    Logger.e("AudioConvert open contentResolver file error: " + e);
                    // A copy that failed midway must not be reused as the .tmp copy.
                    tempAudioFile.delete();
                    return null;
                }
            }

            int code = FFmpegCmd.transformWav(tempAudioFile.getAbsolutePath(), outFile.getAbsolutePath());
            // FFmpegCmd reports success as 0; any other code is logged and the method returns
            // null.
            if (code == 0) {
                return outFile.getAbsolutePath();
            } else {
                Logger.e("AudioConvert FFmpegCmd transformWav error code: " + code);
                return null;
            }

        } else {
            Logger.i("AudioConvert 读取到已保存的音频文件: " + outFile.getAbsolutePath());
            return outFile.getAbsolutePath();
        }
    }

    public static String audioResample4Path(Context context, String textOrTTSCache) {
        if (!mkdir(context)) {
            return null;
        }

        // The tts_ prefix keeps these names apart from the audio_ names of URI inputs, even when
        // both hash the same string.
        String audioCacheName = "tts_" + CommonMD5Util.md5Encode(textOrTTSCache);
        String audioFileName = audioCacheName + ".wav";

        File fileDir = new File(context.getExternalFilesDir("cyvato"), "audio");

        File outFile = new File(fileDir, audioFileName);
        if (!outFile.exists()) {
            int code = FFmpegCmd.transformWav(textOrTTSCache, outFile.getAbsolutePath());
            if (code == 0) {
                return outFile.getAbsolutePath();
            } else {
                Logger.e("AudioConvert FFmpegCmd transformWav error code: " + code);
                return null;
            }
        } else {
            Logger.i("AudioConvert 读取到已保存的音频文件: " + outFile.getAbsolutePath());
            return outFile.getAbsolutePath();
        }
    }

    /**
     * Returns false as soon as either directory is missing and cannot be created; directories that
     * already exist count as success.
     */
    private static boolean mkdir(Context context) {
        File cacheDir = new File(context.getExternalCacheDir(), "cyvato");
        File cacheAudioDir = new File(cacheDir, "audio");
        if (!cacheAudioDir.exists()) {
            if (!cacheAudioDir.mkdirs()) {
                Logger.e("mk cache dir fail");
                return false;
            }
        }

        File fileDir = new File(context.getExternalFilesDir("cyvato"), "audio");
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                Logger.e("mk file dir fail");
                return false;
            }
        }
        return true;
    }

}
