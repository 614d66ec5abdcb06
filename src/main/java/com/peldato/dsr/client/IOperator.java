package com.peldato.dsr.client;

/**
 * Java side of one native operator; each instance owns a native handle from createOperator_ until
 * release. The library is loaded in the static block, so the class fails to initialize if AmiDsrc
 * cannot be loaded.
 */
public class IOperator {
    static { System.loadLibrary("AmiDsrc"); }
    /**
     * Releases the handle if the caller did not; release is safe to call twice because it checks
     * the handle first.
     */
    @Override protected void finalize() throws Throwable { release(); super.finalize(); }

    /**
     * リソース初期化処理
     * @return リソースのハンドル
     */
    private native long createOperator_();
    /**
     * リソース開放処理
     */
    private native void release_();
    /**
     * リスナー設定処理
     * @param listener リスナー
     */
    private native void setOperatorListener_(IOperatorListener listener);

    /** 初期値 */
    public static final int ICON_NOT_INITIALIZED		= 0;
    /** 接続・音声取り込みなし */
    public static final int ICON_PAUSED = 1;
    /** 接続中、音声取り込み中 */
    public static final int ICON_RESUMED = 2;

    /**
     * Further states from getIconState and connect. connect returns these values, so they are
     * compared with native results and cannot be renumbered on the Java side alone.
     */
    public static final int ICON_REAL_RESUMED			= 3;
    public static final int ICON_RESUMED_OFF			= 4;
    public static final int ICON_RESUMED_ON			= 5;
    public static final int ICON_NOT_CONNECTED			= 6;
    public static final int ICON_NOT_RECORDED			= 7;
    public static final int ICON_NOT_VALIDATED = 8;

    /**
     * The only negative state, outside the 0 to 8 range of the others.
     */
    public static final int ICON_INITIALIZING			= -1;

    // {@link IOperatorListener#connected} のステータス: 認証エラー
    public static final int STATUS_CONFIRM_ERROR		= 48;
    // {@link IOperatorListener#connected} のステータス: 未認証
    public static final int STATUS_NOT_VALIDATED = 49;

    // {@link IOperatorListener#onConnectStatusChanged} のステータス: サーバ接続可
    public static final int SERVER_CONNECT				= 40;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: サーバ接続確立キャンセル
    public static final int SERVER_CONNECT_CANCEL		= 39;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: サーバなし
    public static final int SERVER_NOT_FOUND			= 41;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: サーバエラー
    public static final int SERVER_CONNECT_ERROR		= 42;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: プロキシ認証必要
    public static final int PROXY_SERVER_AUTHENTICATION_REQUIRED = 43;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: プロキシサーバなし
    public static final int PROXY_SERVER_NOT_FOUND		= 44;
    // {@link IOperatorListener#onConnectStatusChanged} のステータス: プロキシサーバエラー
    public static final int PROXY_SERVER_CONNECT_ERROR	= 45;

    /** {@code featureInfo} のデータ形式: リトルエンディアン。 */
    public static final int DATATYPE_LSB = 1;
    /** {@code featureInfo} のデータ形式: ビッグエンディアン。 */
    public static final int DATATYPE_MSB = 2;
    /** {@code featureInfo} のデータ形式: µ-law */
    public static final int DATATYPE_MULAW = 3;
    /** {@code featureInfo} のデータ形式: A-law */
    public static final int DATATYPE_ALAW = 4;
    /** {@code featureInfo} のデータ形式: SPEEX */
    public static final int DATATYPE_SPEEX = 5;



    /**
     * Java-side copy of the listener; it keeps the listener reachable and lets getOperatorListener
     * answer without a native call.
     */
    private IOperatorListener listener_;
    /**
     * Native handle; 0 means released, and release does nothing while it is 0.
     */
    private long handle_;
    private IOperator()
    {
        handle_ = createOperator_();
    }
    /**
     * オペレータ操作オブジェクトの生成。
     * @return オペレータ操作オブジェクト
     */
    public static IOperator createOperator()
    {
        // The constructor is private, so every instance is created through this factory.
        return new IOperator();
    }
    public void release()
    {
        if(handle_ != 0)
        {
            // The listener is cleared on both sides before release_, so the native side already
            // holds null when the handle is torn down.
            listener_ = null;
            setOperatorListener_(null);
            release_();
            // Zeroed last, so a second call, including the one from finalize, skips the whole
            // block.
            handle_ = 0;
        }
    }
    /**
     * リスナーの更新
     * @param listener リスナー
     * @return 変更前のリスナー
     */
    public IOperatorListener setOperatorListener(IOperatorListener listener)
    {
        // Returns the previous listener so a caller can restore it. null is passed through to the
        // native side as well.
        IOperatorListener listener_old = listener_;
        listener_ = listener;
        setOperatorListener_(listener);
        return listener_old;
    }
    public IOperatorListener getOperatorListener()
    {
        return listener_;
    }

    /**
     * サーバとの接続が確立しているか否かを判断します。
     * @return true:接続確立済み false:サーバとの接続確立されていない
     */
    public native boolean isConnected();
    /**
     * 音声認識エンジンが一度でも起動したことがあるかを判断します。
     * @return true : 起動したことがある<br>
     *         false : 音声認識エンジンは起動されていない
     */
    public native boolean isActive();
    /**
     * サーバ接続が確立試行中か否かを判断します。
     * @return true:接続確立試行中 false:接続確立試行中ではない
     */
    public native boolean isConnecting();
    /**
     * サーバとの接続発生エラーがあるか否かを判断します。
     * @return true:接続エラーが発生している false:接続エラーが発生していない
     */
    public native boolean isErrorOccurred();
    /**
     * サーバとの通信話者認証・音声認識を開始する。
     * この呼び出しは非同期な呼び出しである。
     * @param server サーバの接続先および認証情報を指定します。<BR>
     *               加速モード時は音声認識エンジンとの接続先を指定し、<BR>
     *               通常認識モード時は音声認識サーバとの接続先を指定します。<BR>
     *               プロキシサーバを使用する時は、<BR>
     *               プロキシサーバの接続先とプロキシサーバ認証情報も指定します。<BR>
     *               音声認識サーバとの接続先を指定する場合は音声認識サーバのアプリキーも指定してください。<BR>
     * @return 開始結果 : 音声認識を開始できた場合 IOperator#ICON_PAUSED<br>
     *                    音声認識を開始できない状態の場合 その状態を表す値 (ICON_NOT_CONNECTED など)
     */
    public native int connect(String server);
    /**
     * 接続を切断する。
     * ただし音声取り込みは自動的には終了されず、再度{@link #IOperator.resume()}を呼び出すことで、再接続されます。
     */
    public native void disconnect();
    /**
     * 音声データを入力する。
     * 外部から与えられる音声データを入力する場合に使用します。
     * @param audioBuffer 音声データ
     * @param offset 音声データ開始位置
     * @param dataSize 音声サイズ
     */
    public native void feedData(byte[] audioBuffer, int offset, int dataSize);
    /**
     * 一時停止を指定する。但し再開までの時間は保証できない。
     */
    public native int feedDataPause();
    public native void feedDataResume(int dataType, boolean convert8kHzTo16kHz);

    /**
     * 音声取込および音声認識を再開する。
     */
    public native void resume();
    /**
     * 音声取り込みおよび音声認識を一時停止する。
     */
    public native int pause();

    public native int executeCommand(String cmd, boolean debug);
    public native String getCommandResponseBody();
    public native int getVolume();
    public native int getThreshold();
    public native int getIconState();
    public native int getResponseSpeed();
    public native int getSNR(int count);
    public native int getServerVersion();
    public native String getServerEncoding();
    public native String getServerName();
    public native String getRecognitionResult(int flag);

    public native boolean setProperty(String key, String value);
    public native String getProperty(String key);
    public native String getServerId();

    public native int setSegmenterProperties(String segmenterProperties);
    public native String getSegmenterProperties();
    public native int updateSegmenterProperties(byte buffer[], int offset, int bufferSize);
}
