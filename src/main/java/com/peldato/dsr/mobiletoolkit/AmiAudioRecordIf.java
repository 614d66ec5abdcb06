/*
 * Recording contract shared by the platform recorder wrapper and the stream-backed reader, letting
 * callers read audio from either.
 */
package com.peldato.dsr.mobiletoolkit;

public interface AmiAudioRecordIf {

    int read(
        byte[] audioData,
        int offsetInBytes,
        int sizeInBytes
    );

    void release();
    void startRecording();
    void stop();
    int getRecordingState();
    void setRecordPositionUpdateListener();
    void setPositionNotificationPeriod();
    int getMinBufferSize();
}
