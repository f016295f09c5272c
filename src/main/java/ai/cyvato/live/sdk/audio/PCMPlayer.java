/*
 * Plays a wav file's raw 16-bit mono PCM through an AudioTrack on a background thread and reports
 * the end through a listener. play() builds the track and buffer on the calling thread. The worker
 * thread then skips the 44-byte header, streams the rest in buffer-sized chunks, and releases the
 * track when the file ends or stop() is called. stop() and release() only raise a flag that the
 * worker checks before each chunk.
 */
package ai.cyvato.live.sdk.audio;

import ai.cyvato.live.sdk.Constant;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 播放Pcm 音频
 */
public class PCMPlayer {

    public AudioTrack mAudioTrack;

    private boolean isPlaying;

    public byte[] mBuffer;

    public int mMiniBufferSize;

    /**
     * Volatile because play() clears it and stop() sets it from caller threads, while the worker
     * reads it between chunks.
     */
    private volatile boolean stopFlag;

    private PCMPlayerListener listener;

    public void setListener(PCMPlayerListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void stop() {
        stopFlag = true;
    }

    public void release() {
        stop();
    }

    /**
     * 播放指定路径的音频文件
     */
    public void play(final String path) {
        Log.e("123","开始播放音频");
        isPlaying = true;
        stopFlag = false;
        // The smallest buffer AudioTrack accepts for this rate and format sizes both the track and
        // the read buffer, so each write hands over at most one track buffer of data.
        mMiniBufferSize = AudioTrack.getMinBufferSize(Constant.audioSample, AudioFormat.CHANNEL_OUT_MONO, AudioFormat
                .ENCODING_PCM_16BIT);
        Log.e("123","mMiniBufferSize: "+mMiniBufferSize);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Constant.audioSample, AudioFormat.CHANNEL_OUT_MONO, AudioFormat
                .ENCODING_PCM_16BIT, mMiniBufferSize, AudioTrack.MODE_STREAM);
        mBuffer = new byte[mMiniBufferSize];
        // Each playback keeps its own track and buffer, so a play() before the last one ends
        // leaves both playbacks whole.
        AudioTrack audioTrack = mAudioTrack;
        byte[] buffer = mBuffer;
        new Thread(() -> {
            FileInputStream in = null;
            try {
                in = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (in != null) {
                audioTrack.play();

                try {
                    //先读取头信息
                    if (in.read(new byte[44]) != -1) {
                        Log.e("123", "获取到头信息");

                        int readSize;
                        while (true) {
                            if (stopFlag) {
                                break;
                            }

                            readSize = in.read(buffer);
                            if (readSize == -1) {
                                break;
                            }

                            try {
                                // A failed write is printed and the loop moves on to the next
                                // chunk instead of ending playback.
                                audioTrack.write(buffer, 0, readSize);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    audioTrack.stop();
                    audioTrack.release();
                    // The track is released after each playback, and the next play() creates a new
                    // one.
                    mAudioTrack = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Stopping suppresses onComplete; the listener is called without a null check, so
                // setListener has to be called before play.
                if (!stopFlag) {
                    listener.onComplete();
                }
            } else {
                // The track was never started, so it is only released, and onError receives code
                // -1 along with the path.
                audioTrack.release();
                listener.onError(-1, "读取文件失败 path: " + path);
            }
            isPlaying = false;
        }).start();
    }

    public interface PCMPlayerListener {

        void onComplete();

        void onError(int code, String msg);

    }


}
