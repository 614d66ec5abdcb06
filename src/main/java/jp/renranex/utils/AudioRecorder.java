/*
 * Records microphone audio into one file at a time, holding the MediaRecorder only between start
 * and stop.
 */
package jp.renranex.utils;

import android.media.MediaRecorder;
import android.os.Build;

public class AudioRecorder {
    MediaRecorder _recorder;

    public boolean start(String path) {
        // A second start while recording returns false instead of replacing the active recorder.
        if (_recorder != null) return false;

        _recorder = new MediaRecorder();
        // From Android 13 on, the output is mono AAC at 128 kbit/s and 44.1 kHz in an MPEG-4
        // container; older versions use the platform defaults. MediaRecorder needs source, format
        // and encoder set in this order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            _recorder.setAudioEncodingBitRate(128000);
            _recorder.setAudioSamplingRate(44100);
            _recorder.setAudioChannels(1);
        } else {
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }

        try {
            _recorder.setOutputFile(path);
            _recorder.prepare();
            _recorder.start();
            return true;
        } catch (Exception e) {
            _recorder.release();
            _recorder = null;
            return false;
        }
    }

    public void stop() {
        if (_recorder == null) return;

        try {
            // MediaRecorder.stop throws when no valid audio was captured, for example right after
            // start; the recorder is released either way.
            _recorder.stop();
        } catch (Exception e) {}
        _recorder.release();
        _recorder = null;
    }
}
