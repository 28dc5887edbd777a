/*
 * Manages one MediaRecorder at a time. startRecord creates and starts it and begins a polling loop
 * on the main looper; updateMicStatus reads the peak amplitude and reschedules itself while the
 * recorder exists. stopRecord cancels the loop, releases the recorder and reports the path. A null
 * recorder means idle, which ends the loop and makes stopRecord do nothing, and a failed start
 * leaves it null without calling the listener.
 */
package cn.com.en.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Records AAC from the microphone to dir/name.aac. While recording the listener gets the level
 * (dB) and the elapsed ms; stopRecord reports the file path.
 */
public class AudioRecoderUtils {

    public interface OnAudioStatusUpdateListener {
        void onUpdate(double db, long time);

        void onStop(String filePath);
    }

    /**
     * Milliseconds between level readings.
     */
    private static final int UPDATE_INTERVAL = 200;

    private final String filePath;
    private MediaRecorder mMediaRecorder;
    private long startTime;
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };

    public AudioRecoderUtils(String dir, String name) {
        filePath = new File(dir, name + ".aac").getPath();
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        audioStatusUpdateListener = listener;
    }

    public void startRecord() {
        // Creates the missing directories. Its result is ignored; a failure shows up later, at
        // prepare.
        new File(filePath).getParentFile().mkdirs();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The ADTS container matches the .aac name. The MediaRecorder state machine requires
            // this order: source, format, encoder, file, prepare, start.
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // Set after start(), so the elapsed time counts from when recording begins.
            startTime = System.currentTimeMillis();
            // The first reading comes at once; updateMicStatus reposts the later ones itself.
            updateMicStatus();
        } catch (IOException | RuntimeException e) {
            Logger.e("record failed: " + e.getMessage());
            // Released and set to null so that stopRecord and the polling loop treat the recorder
            // as idle.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Does nothing when not recording, so it may be called twice.
     */
    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        // Removed before release, so a tick that is still queued cannot read the recorder after it
        // is released.
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() throws: nothing was recorded.
            Logger.e("stop failed: " + e.getMessage());
        }
        // The recorder is released even when stop() threw, and the listener still gets the path,
        // although that file may hold no audio.
        mMediaRecorder.release();
        mMediaRecorder = null;
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onStop(filePath);
        }
    }

    private void updateMicStatus() {
        if (mMediaRecorder == null) {
            return;
        }
        // The peak amplitude since the previous call. For example, 1000 gives 20 × log10(1000) =
        // 60 dB and 32767 gives about 90.3 dB; values of 1 or less give 0 instead of a negative or
        // infinite log.
        double ratio = mMediaRecorder.getMaxAmplitude();
        double db = ratio > 1 ? 20 * Math.log10(ratio) : 0;
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
        }
        // The Handler is bound to the main looper, so ticks and listener calls run on the UI
        // thread whichever thread called startRecord.
        mHandler.postDelayed(mUpdateMicStatusTimer, UPDATE_INTERVAL);
    }
}
