// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.
// Recording makes audioInput (a direct byteBuffer of 10 ms and an AudioRecord) and reads the
// current audioRecord into byteBuffer on a thread, 10 ms at a time, until it stops.

package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int sampleRate = 48000;
        private AudioRecordStateCallback audioRecordStateCallback;

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback audioRecordStateCallback) {
            this.audioRecordStateCallback = audioRecordStateCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(sampleRate, audioRecordStateCallback);
        }
    }

    private static class WebRtcAudioRecord {
        private final ByteBuffer byteBuffer;
        private AudioRecord audioRecord;

        WebRtcAudioRecord(int sampleRate) {
            byteBuffer = ByteBuffer.allocateDirect(sampleRate / 100 * 2);
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 2 * byteBuffer.capacity()));
        }
    }

    private final int sampleRate;
    private final AudioRecordStateCallback audioRecordStateCallback;
    private volatile WebRtcAudioRecord audioInput;

    private JavaAudioDeviceModule(int sampleRate, AudioRecordStateCallback audioRecordStateCallback) {
        this.sampleRate = sampleRate;
        this.audioRecordStateCallback = audioRecordStateCallback;
    }

    public synchronized void startRecording() {
        if (audioInput != null) {
            return;
        }
        WebRtcAudioRecord input = new WebRtcAudioRecord(sampleRate);
        audioInput = input;
        input.audioRecord.startRecording();
        if (audioRecordStateCallback != null) {
            audioRecordStateCallback.onWebRtcAudioRecordStart();
        }
        new Thread(() -> {
            while (audioInput == input) {
                // The samples read are discarded and the loop sleeps 10 ms per read, whereas the
                // library's thread blocks on read and passes each chunk to its native engine.
                input.audioRecord.read(input.byteBuffer, input.byteBuffer.capacity());
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            input.audioRecord.stop();
            input.audioRecord.release();
        }, "AudioRecordJavaThread").start();
    }

    public synchronized void stopRecording() {
        if (audioInput != null) {
            // This only clears audioInput, so it returns before the thread stops and releases the
            // AudioRecord, whereas the library joins its thread first.
            audioInput = null;
            if (audioRecordStateCallback != null) {
                audioRecordStateCallback.onWebRtcAudioRecordStop();
            }
        }
    }

    public void release() {
        stopRecording();
    }
}
