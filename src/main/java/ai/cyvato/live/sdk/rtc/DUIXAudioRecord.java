/*
 * Stands in for the AudioRecord that WebRTC captures from, so that audio files can replace the
 * microphone stream. When constructed with a non-empty file list, it runs in file mode. In file
 * mode, each read still reads the wrapped record, then overwrites the buffer with the next chunk
 * of the current file and moves through the list in a loop. Otherwise reads pass straight to the
 * wrapped record. Start, stop, state and format queries are delegated to the wrapped record, and
 * release frees both records and any open file.
 */
package ai.cyvato.live.sdk.rtc;

import ai.cyvato.live.sdk.Constant;
import ai.cyvato.live.sdk.Logger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DUIXAudioRecord extends AudioRecord {

    /**
     * The real record that is started, stopped and queried; its read still runs in file mode.
     */
    private final AudioRecord originalRecord;
    /**
     * Holds one chunk read from a file; it is sized to bufferSizeInBytes so that each chunk fills
     * exactly one output buffer.
     */
    private final byte[] mTempBuffer;
    private int bufferSizeInBytes;
    /**
     * All-zero buffer written when no file data is available for a frame.
     */
    private final byte[] emptyBytes;
    /**
     * Fixed at construction: true only when a non-empty file list was given.
     */
    private boolean mFileMode;
    // 待播放文件列表
    private final List<String> mPlayList = new ArrayList<>();
    // 当前播放文件索引
    private int playIndex = 0;
    // 播放文件输入流
    private InputStream inputStream;

    /**
     * The file list is copied into mPlayList, so later changes to audioFiles do not affect
     * playback.
     */
    public DUIXAudioRecord(AudioRecord originalRecord, int bufferSizeInBytes, List<String> audioFiles) {
        // State queries and start/stop go to originalRecord instead.
        super(MediaRecorder.AudioSource.MIC, Constant.audioSample, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        this.bufferSizeInBytes = bufferSizeInBytes;
        Logger.d("DUIXAudioRecord constructor bufferSizeInBytes: " + bufferSizeInBytes);
        this.originalRecord = originalRecord;
        emptyBytes = new byte[bufferSizeInBytes];
        mTempBuffer = new byte[bufferSizeInBytes];
        if (audioFiles != null && audioFiles.size() > 0) {
            mFileMode = true;
            mPlayList.addAll(audioFiles);
        } else {
            mFileMode = false;
        }
    }

    @Override
    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        if (mFileMode) {
            // 文件音频模式
            originalRecord.read(audioBuffer, sizeInBytes);
            if (mPlayList.size() > 0) {
                // 获取播放音频文件数据
                if (inputStream == null) {
                    // Opened lazily when no file is in progress, so a file's first chunk is
                    // produced on the same frame the file is opened.
                    String audioPath = mPlayList.get(playIndex);
                    Logger.d("DUIXAudioRecord 开始播放第: " + playIndex + "个文件，path: " + audioPath);
                    try {
                        inputStream = new FileInputStream(audioPath);
                        // Skips 44 bytes, the size of a canonical WAV header; the rest is passed
                        // through as raw samples without conversion, so files must already be in
                        // the record's sample rate, mono and 16-bit format.
                        byte[] bytes = new byte[44];
                        int head = inputStream.read(bytes);
                        Logger.d("DUIXAudioRecord 忽略wav头信息: " + head);
                    } catch (Exception e) {
                        Logger.e("DUIXAudioRecord fileMode 打开文件流失败 Exception: " + e);
                        // A file that cannot be opened is skipped, and the next frame tries the next.
                        if (inputStream == null) {
                            playIndex = (playIndex + 1) % mPlayList.size();
                        }
                    }
                }
                // 读取音频文件数据  从下一帧开始播放, 播放完毕置为NULL等待下一个
                if (inputStream != null) {
                    int audioLength = -1;
                    try {
                        // A read error leaves audioLength at -1, so the file is treated as
                        // finished and the next one is used.
                        audioLength = inputStream.read(mTempBuffer);
                    } catch (Exception e) {
                        Logger.e("DUIXAudioRecord fileMode 文件流获取音频文件异常: " + e);
                    }
                    if (audioLength != -1) {
                        // Puts all bufferSizeInBytes bytes, a short last chunk padded with silence.
                        // audioBuffer must have at least that capacity, or put throws
                        // BufferOverflowException.
                        Arrays.fill(mTempBuffer, audioLength, mTempBuffer.length, (byte) 0);
                        // clear resets the position to zero, so the chunk is written from the
                        // start of the buffer.
                        audioBuffer.clear();
                        audioBuffer.put(mTempBuffer);
                    } else {
                        Logger.d("DUIXAudioRecord 播放到文件结尾了, 准备下一个");
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            Logger.e("DUIXAudioRecord fileMode 文件流关闭异常: " + e);
                        }
                        inputStream = null;
                        // 播放列表逐个循环播放
                        if (playIndex < mPlayList.size() - 1) {
                            playIndex++;
                        } else {
                            playIndex = 0;
                        }
                    }
                } else {
                    // Reached when the file could not be opened on this frame, so a silent frame
                    // is sent instead.
                    audioBuffer.clear();
                    audioBuffer.put(emptyBytes);
                }
            } else {
                audioBuffer.clear();
                audioBuffer.put(emptyBytes);
            }
            // File mode always reports the requested size as read, whatever was actually put into
            // the buffer.
            return sizeInBytes;
        } else {
            // 否则，调用原始AudioRecord
            return originalRecord.read(audioBuffer, sizeInBytes);
        }
    }

    @Override
    public void startRecording() {
        Logger.d("DUIXAudioRecord startRecording");
        originalRecord.startRecording();
    }

    @Override
    public void stop() {
        originalRecord.stop();
    }

    @Override
    public int getAudioSource() {
        return originalRecord.getAudioSource();
    }

    @Override
    public int getState() {
        return originalRecord.getState();
    }

    @Override
    public int getRecordingState() {
        return originalRecord.getRecordingState();
    }

    @Override
    public int getAudioSessionId() {
        return originalRecord.getAudioSessionId();
    }

    @Override
    public int getChannelCount() {
        Logger.d("DUIXAudioRecord getChannelCount");
        return originalRecord.getChannelCount();
    }


    @Override
    public int getSampleRate() {
        return originalRecord.getSampleRate();
    }

    @Override
    public int getBufferSizeInFrames() {
        // getBufferSizeInFrames exists only from API 23; on older versions -1 is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return originalRecord.getBufferSizeInFrames();
        }
        return -1;
    }

    @Override
    public void release() {
        // Releases the wrapped record first, then the record the superclass constructor created,
        // then closes any file still open.
        originalRecord.release();
        super.release();
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                Logger.e("DUIXAudioRecord fileMode 文件流关闭异常: " + e);
            }
            inputStream = null;
        }
    }
}
