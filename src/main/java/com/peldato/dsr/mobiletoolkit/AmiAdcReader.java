/*
 * Adapts an InputStream of audio bytes to the AmiAudioRecordIf contract so it can stand in for a
 * microphone recorder. Reads never request more than the stream reports as available, and the
 * recording state is recording only while bytes remain available.
 */
package com.peldato.dsr.mobiletoolkit;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;

public class AmiAdcReader implements AmiAudioRecordIf {

    /**
     * Reported by getMinBufferSize whatever the stream holds.
     */
    private final static int mFrameSizeInBytes = 2560;
    private final InputStream mInputStream;
    public AmiAdcReader(InputStream inputStream){
        mInputStream = inputStream;
    }

    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        try{
            // With 2560 requested and 1000 available, only 1000 are read; with none available,
            // AudioRecord.ERROR is returned without reading.
            int available = mInputStream.available();
            if (available == 0){
                return AudioRecord.ERROR;
            }else if(available < sizeInBytes) {
                return mInputStream.read(audioData, offsetInBytes, available);
            }else{
                return mInputStream.read(audioData, offsetInBytes, sizeInBytes);
            }
        }catch (IOException e){
            e.printStackTrace();
            return 0;
        }

    }

    @Override
    public void release() {

    }

    @Override
    public void startRecording() {

    }

    @Override
    public void stop() {

    }

    @Override
    public int getRecordingState() {
        try {
            if (mInputStream.available() > 0) {
                return AudioRecord.RECORDSTATE_RECORDING;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return AudioRecord.RECORDSTATE_STOPPED;
    }

    @Override
    public void setRecordPositionUpdateListener() {

    }

    @Override
    public void setPositionNotificationPeriod() {

    }

    @Override
    public int getMinBufferSize() {
        return mFrameSizeInBytes;
    }
}
