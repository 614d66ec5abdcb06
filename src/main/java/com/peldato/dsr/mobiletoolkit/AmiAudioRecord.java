/*
 * Wraps the platform AudioRecord as an AmiAudioRecordIf, fixed to mono 16-bit PCM at the given
 * rate and audio source, with its buffer sized to the platform minimum for that format.
 */
package com.peldato.dsr.mobiletoolkit;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;

public class AmiAudioRecord extends AudioRecord implements AmiAudioRecordIf {
    private final int mSamplingRate;
    /**
     * AudioRecord rejects an invalid rate or source with IllegalArgumentException.
     */
    public AmiAudioRecord (final int samplingRate, final int audioSource) throws IllegalArgumentException {
        super(
            audioSource,
            samplingRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(
                samplingRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        );
        // Kept so getMinBufferSize can recompute the same size the constructor passed to
        // AudioRecord.
        mSamplingRate = samplingRate;
    }

    @Override
    public boolean setPreferredDevice(final AudioDeviceInfo deviceInfo) {
        // A null device yields false without reaching AudioRecord.
        if (deviceInfo != null) {
            return super.setPreferredDevice(deviceInfo);
        } else {
            return false;
        }
    }

    // 上位クラスにいない。
    @Override
    public int getMinBufferSize(){
        return AudioRecord.getMinBufferSize(
                mSamplingRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
    }
    @Override public void setRecordPositionUpdateListener(){
        // default
    }
    @Override public void setPositionNotificationPeriod(){
       // default
    }
}
