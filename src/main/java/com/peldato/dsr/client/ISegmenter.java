package com.peldato.dsr.client;

/**
 * Java side of one native segmenter; owns the handle from initialize_ until release. lock_ guards
 * handle_ and listener_.
 */
public class ISegmenter {
    static {
        // Load failures are swallowed, so the class still loads; each native method then throws
        // UnsatisfiedLinkError when it is called.
        try { System.loadLibrary("AmiDsrc"); }catch(Throwable e) { /* ignore */ }
    }
    /**
     * Releases the handle if the caller did not; release checks the handle, so repeated calls do
     * nothing.
     */
    @Override protected void finalize() throws Throwable { release(); super.finalize(); }

    /**
     * リソース初期化処理
     * @param sampleRate サンプリング周波数
     * @param propertyList セグメンタのプロパティ
     * @return リソースのハンドル
     */
    private native long initialize_(int sampleRate, String propertyList);
    /**
     * リソース開放処理
     */
    private native void terminate_();
    /**
     * リスナー設定処理
     * @param listener リスナー
     */
    private native void setListener_(ISegmenterListener listener);
    /**
     * 音声バッファ設定処理
     * @param buffer 音声バッファ
     * @param offset 音声開始位置
     * @param size 音声終了位置
     */
    public native void addData(byte[] buffer, int offset, int size);

    /**
     * 音声バッファ設定処理
     * @param buffer 音声バッファ
     * @param size 音声長
     */
    public native void addData(byte[] buffer, int size);

    /**
     * セグメンタを開始します。
     */
    public native void resume();
    /**
     * セグメンタを終了します。
     */
    public native void suspend();

    /**
     * セグメンタが開始されているかチェックします。
     * @return セグメンタ開始中 true<br>
     *         セグメンタ未開始 false
     */
    public native boolean isActive();

    /**
     * セグメンタの音量を返します。
     * @return セグメンタの音声レベルの音量（0～100）
     */
    public native int getVolume();
    /**
     * セグメンタのSNRを返します。
     * @return セグメンタの音声レベルのSNR値 { @code getMVThresholdを基準とします}
     */
    public native int getSNR(int noise_level);

    /**
     * セグメンタの音声区間判定のしきい値を設定します。
     * @param threadhold_value セグメンタのしきい値
     */
    public native void setThreshold(int threadhold_value);

    /**
     * セグメンタの音声区間判定のしきい値を取得します。
     * @return セグメンタのしきい値
     */
    public native int getThreshold();

    /**
     * 音量モード(62dB/70dB)を設定します。
     * @param enable 音量モード
     */
    public native void setVolumeMode(int enable);

    /**
     * 音量モード(62dB/70dB)を取得します。
     * @return 取得成功 63,124(62dB:63, 70dB:124)
     */
    public native int getVolumeMode();
    /**
     * セグメンタの音声区間判定のしきい値(62dB)を取得します。
     * @return セグメンタのしきい値
     */
    public native int getMVThreshold();
    /**
     * セグメンタの音声区間判定のしきい値(62dB)を設定します。
     * @param threadhold_value セグメンタのしきい値(62dB)
     */
    public native void setMVThreshold(int threadhold_value);
    /**
     * セグメンタの音声区間判定のしきい値(124dB)を取得します。
     * @return セグメンタのしきい値(124dB)
     */
    public native int getAttackThreshold();
    /**
     * セグメンタの音声区間判定のしきい値(124dB)を設定します。
     * @param threadhold_value セグメンタのしきい値(124dB)
     */
    public native void setAttackThreshold(int threadhold_value);

    public native void setSamplesPerSec(int sampling_rate);
    public native int getSamplesPerSec();

    /** 入力データ形式: リトルエンディアン */
    public static final int DATATYPE_LSB = 1;
    /** 入力データ形式: ビッグエンディアン */
    public static final int DATATYPE_MSB = 2;
    /** 入力データ形式: µ-law */
    public static final int DATATYPE_MULAW = 3;
    /** 入力データ形式: A-law */
    public static final int DATATYPE_ALAW = 4;

    /* 出力データ形式: 入力と同一 */
    public static final int OUTDATATYPE_RAW = 1;
    /** 出力データ形式: ビッグエンディアン */
    public static final int OUTDATATYPE_MSB = 2;

    /**
     * 0 after release; release does nothing while it is 0.
     */
    private long handle_;
    /**
     * Monitor shared by release, setListener and getListener, so a listener change cannot
     * interleave with teardown.
     */
    private Object lock_;
    private ISegmenterListener listener_;
    private ISegmenter(int sampleRate, String propertyList)
    {
        handle_ = initialize_(sampleRate, propertyList);
        listener_ = null;
        lock_ = new Object();
    }
    /**
     * セグメンタオブジェクトの生成
     * @param sampleRate サンプリング周波数
     * @param propertyList セグメンタのプロパティ
     * @return セグメンタオブジェクト
     */
    public static ISegmenter createSegmenter(int sampleRate, String propertyList)
    {
        return new ISegmenter(sampleRate, propertyList);
    }
    public void release()
    {
        synchronized (lock_)
        {
            if(handle_ != 0)
            {
                // The listener is cleared on both sides before terminate_, all under the lock.
                listener_ = null;
                setListener_(null);
                terminate_();
                // Zeroed last, so repeated calls, including the one from finalize, skip the block.
                handle_ = 0;
            }
        }
    }
    /**
     * セグメンタリスナーの設定(Java版)
     * @param listener セグメンタリスナー
     * @return このセグメンタに設定されていたセグメンタリスナー。
     */
    public ISegmenterListener setListener(ISegmenterListener listener)
    {
        synchronized (lock_)
        {
            // The swap and the native update happen under one lock, so the returned listener is
            // exactly the one replaced.
            ISegmenterListener oldListener = listener_;
            listener_ = listener;
            setListener_(listener);
            return oldListener;
        }
    }
    public ISegmenterListener getListener()
    {
        synchronized (lock_)
        {
            return listener_;
        }
    }

    //-----------------------------------
    public native int getOutThreshold();
    public native void setOutThreshold(int value);
    public native int getDataType();
    /**
     * setDataType takes DATATYPE_* and setOutDataType takes OUTDATATYPE_*. OUTDATATYPE_RAW and
     * DATATYPE_LSB share the value 1, so mixing up the two setters goes unnoticed.
     */
    public native void setDataType(int value);
    public native int getOutDataType();
    public native void setOutDataType(int value);
    public native void setPrePostMinTime(int preTime, int postTime, int minTime, int maxTime, int fixtime);
    public native void setMaxTime(int value);
    public native int getMaxOutputTime();
    public native void setMaxOutputTime(int value);
    //-----------------------------------
    public native String getProperties();
    public native int setProperties(String prop);

}
