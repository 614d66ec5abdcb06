package com.peldato.dsr.mobiletoolkit;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.peldato.dsr.client.IOperator;
import com.peldato.dsr.client.ISegmenter;
import com.peldato.dsr.client.ISegmenterListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AmiAgencyViewController
	implements AudioRecord.OnRecordPositionUpdateListener, OperatorContainer.OperatorContainerListener, MediaPlayer.OnCompletionListener {

	private static final String URL_CHECKER = "^[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+$";
	
	static final public int START_ACTION_NONE = 0;
	static final public int START_ACTION_BEEP = 1;

	static final public int SENDAUDIOTYPE_FEATUREFRAME = 0;
	static final public int SENDAUDIOTYPE_SPEEX = 1;
	static final public int SENDAUDIOTYPE_RAWDATA = 2;

	private Timer mIdleTimer;
	private final Handler mHandler = new Handler();

	final private Context mContext;
	final private Object mOperatorContainerArrayListMutex = new Object();
	private ArrayList<OperatorContainer> mConnectedOperatorContainerArrayList;
	private ArrayList<OperatorContainer> mRecognizingOperatorContainerArrayList;
	private ArrayList<String[]> mConnectionArrayList;
	private int mConnectionArrayListIndex = 0;
	private boolean mSSLEnable = false;
	private String mProxyServer = "";
	private String[] mDsrServerNames = null;
	private String[] mHttpServerNames = null;
	private String mProfileId = "";
	private ISegmenter mSegmenter;
	private int mSamplingRate = 16000;
	private int mAudioSource = 0;

	// 発話中の音声を送っている OperatorContainer
	OperatorContainer _currentOperatorContainer = null;

	private String mAudioRecordClassName;
	private int mSendAudioType;
	private RecorderThread mRecorderThread = null;
	private MediaPlayer mMpStart, mMpEnd;
	private AmiAgencyViewListener mAgencyViewListener;
	private String mResource = "";
	private String mGrammars;
	private String mLocaleIdentifier = "";
	private int mStartAction = START_ACTION_NONE;
	private AudioManager mAudioManager;
	private int mRingtoneMode;
	private int mCurrentVolume;
	private boolean mDictationEnable = true;
	private String mTerminalId = null;
	
	private String mRecognitionResult;
	private String mRecognitionRawResult;
	private String mTimeTag;
	
	private static final long INPUT_TIMEOUT_MINIMUM = (3 * 1000); // 3 seconds
	private static final long INPUT_TIMEOUT_MAXIMUM = (15 * 1000); // 15 seconds
	private static final long INPUT_TIMEOUT = (5 * 1000); // 5 seconds

    private String mServiceId = "";
    private String mServicePassword = "";

    private String mSessionExtension = "";

	private String mResultDataConverterURL = "";
	
	// 使用 AudioDeviceInfo (未指定の場合は null). API Level 23 からは setPreferredDevice を使う.
	public AudioDeviceInfo _preferedAudioDeviceInfo = null;
	// 連続した接続失敗の回数. -1 の場合は新規接続を行わない.
	Integer _connectionFaildCount = 0;

	int mSessionMode = 4;

	public AmiAgencyViewController(Context context) {
		mContext = context;
	}

	public void setLocaleIdentifier(String identifier) {
		mLocaleIdentifier = identifier;
	}

	public String getLocaleIdentifier() {
		return (mLocaleIdentifier != null) ? mLocaleIdentifier : "";
	}

	public String getCurrentTerminalId() {
		return mTerminalId;
	}

	private boolean isKeepFillerToken;
	public boolean isKeepFillerToken() {
		return isKeepFillerToken;
	}
	public void setKeepFillerToken(boolean keepFillerToken) {
		isKeepFillerToken = keepFillerToken;
	}
	
	public boolean isResumed() {
		return (mRecorderThread != null && !mRecorderThread.isPaused());
	}
	public boolean isAlreadyPaused() {
		return (mRecorderThread == null || mRecorderThread.isPaused());
	}
	
	public String[] getDsrServerNames() {
		return mDsrServerNames;
	}

	public void setMaxCandidate(int maxCandidate) {
		if (maxCandidate == 0)
			AmiResultParser.mMaxCandidate = Integer.MAX_VALUE;
		else
			AmiResultParser.mMaxCandidate = maxCandidate;
	}

	public void setDetailResult(boolean detailResult) {
		AmiResultParser.mDetailResult = detailResult;
	}
	
	public void setStartAction(int startAction)
	{
		mStartAction = startAction;
	}
	
	public void setSamplingRate(int samplingRate, int audioSource)
	{
		mSamplingRate = samplingRate;
		mAudioSource = audioSource;
	}

	public int getSamplingRate()
	{
		return mSamplingRate;
	}

	public void setServers(String[] dsrServerNames, String[] httpServerNames, int defaultIndex) throws IllegalArgumentException {
		if (dsrServerNames == null) { 
			throw new IllegalArgumentException("dsr servers are not specified.");
		}
		int length;
		if (httpServerNames != null)
			length = Math.min(dsrServerNames.length, httpServerNames.length);
		else
			length = dsrServerNames.length;
		mDsrServerNames = dsrServerNames;
		mHttpServerNames = httpServerNames;
		mConnectionArrayList = new ArrayList<String[]>();

		int index = defaultIndex;
		mConnectionArrayListIndex = 0;
		for (;;) {
			if (!mDsrServerNames[index].matches(URL_CHECKER)
					|| (mHttpServerNames != null && mHttpServerNames[index].length() != 0 && !mHttpServerNames[index].matches(URL_CHECKER))) {
				if (++index >= length)
					index = 0;
				if (defaultIndex == index)
					break;
				continue;
			}
			String[] pair = new String[2];
			pair[0] = mDsrServerNames[index];
			if (mHttpServerNames == null)
				pair[1] = null;
			else
				pair[1] = mHttpServerNames[index];
			mConnectionArrayList.add(pair);
			if (mConnectionArrayList.size() >= 2)
				break;
			if (++index >= length)
				index = 0;
			if (defaultIndex == index)
				break;
		}
	}

	public int getServerNameIndex()
	{
		return mConnectionArrayListIndex;
	}
	
	public void setSSLEnable(boolean SSLEnable) {
		mSSLEnable = SSLEnable;
	}

	public String[] getHttpServerNames() {
		return mHttpServerNames;
	}

	public void setProxyServerName(String proxyServerName) {
		mProxyServer = proxyServerName;
		// An empty name clears the proxy, and a name without a port is kept as given.
		if (mProxyServer == null || !mProxyServer.matches(".*:[0-9]+")) return;

		String[] array = mProxyServer.split("@");
		if (array.length > 1) {
			String[] server = array[1].split(":");
			InetSocketAddress tmpAddr = InetSocketAddress.createUnresolved(server[0], Integer
					.parseInt(server[1]));
			mProxyServer = array[0] + "@" + tmpAddr.getHostName() + ":" + tmpAddr.getPort();
		} else {
			String[] server = array[0].split(":");
			InetSocketAddress tmpAddr = InetSocketAddress.createUnresolved(server[0], Integer
					.parseInt(server[1]));
			mProxyServer = tmpAddr.getHostName() + ":" + tmpAddr.getPort();
		}
	}

	public void setProfileId(String profileId) {
		if (profileId == null)
			mProfileId = "";
		else
			mProfileId = profileId;
	}

	protected String getSegmenterProperties() {
		return mSegmenter.getProperties();
	}

	protected String getSegmenterType() {
		return "G4";
	}
	
	protected String getResultText() {
		return mRecognitionResult;
	}
	protected String getTimeTag() {
		return mTimeTag;
	}
	protected int getSNR() {
		return mSegmenter.getSNR(0);
	}
	protected String getResultDetail() {
		return mRecognitionRawResult;
	}
	
	public void setDictationEabled(boolean enable) {
		mDictationEnable = enable;
	}

	public boolean isDictationEnabled() {
		return mDictationEnable;
	}

	public void setServiceId(String serviceId) {
		mServiceId = serviceId;
	}

    public void setServicePassword(String servicePassword) {
        mServicePassword = servicePassword;
    }

    private int mConnectorTimeout;

    public void setConnectorTimeout(int timeout) {
        mConnectorTimeout = timeout;
    }
    
    private String DataToString(List<HashMap<String,String>> wordList){
    	StringBuilder buffer = new StringBuilder();
    	String sep = "";
		for (HashMap<String,String> word : wordList) {
			 Map.Entry<String,String> ent = word.entrySet().iterator().next();
			 buffer.append(sep).append(AmiRegwordEncode.encodeWritten(ent.getValue())).append(" ").append(ent.getKey()).append(" ");
			 sep = "|";
		}
    	return buffer.toString();
    }
        
    public void setExtension(String sessionExtension) { mSessionExtension = sessionExtension; }
    public void setResultDataConverterURL(String url) { mResultDataConverterURL = url; }

    public void setAudioRecordClass(String className) {
    	mAudioRecordClassName = className;
    }

    public void setSendAudioType(int sendAudioType) {
    	mSendAudioType = sendAudioType;
    }
    
    public void setupPeldaTo(String resource, String grammars)
    {
    	releasePeldaTo();
    	loadLocalData();
    	mResource = resource;
    	mGrammars = grammars;

    	mMpStart = MediaPlayer.create(mContext,R.raw.pico_start);
    	mMpEnd = MediaPlayer.create(mContext,R.raw.pico_end);
    	mMpStart.setOnCompletionListener(this);
    	mMpEnd.setOnCompletionListener(this);
    	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

    	if (mAgencyViewListener != null)
    		mAgencyViewListener.setupFinished();

		mSegmenter = ISegmenter.createSegmenter(mSamplingRate, "G4");
		mSegmenter.setListener(new PeldaToSegmenterListnener());
    }

    // 接続済みの OperatorContainer があれば認識中に移して返す. なければ null を返す.
    OperatorContainer getConnectedOperatorContainer(Boolean connectNew)
    {
    	synchronized (mOperatorContainerArrayListMutex) {
    		if (null == mConnectedOperatorContainerArrayList) {
    			return null;
    		}
    		
			for (OperatorContainer oc : mConnectedOperatorContainerArrayList) {
				if (oc.mConnected) {
					mRecognizingOperatorContainerArrayList.add(oc);
					mConnectedOperatorContainerArrayList.remove(oc);
					return oc; 
				}
			}
    		// 接続失敗で停止中でなく、connectNew が true か接続待ちのものがない場合は新規に接続する.
			if ((_connectionFaildCount >= 0)
				&& (connectNew || mConnectedOperatorContainerArrayList.size() == 0)) {
				// 新規に OperatorContainer を作成して、別スレッドで接続させる
				final OperatorContainer oc = new OperatorContainer();
				
				
				mConnectedOperatorContainerArrayList.add(oc);

				oc.setOperator(allocOperator());
				oc.setListener(this);
				
				class ConnectThread extends Thread{
					private final OperatorContainer mOperatorContainer;
					public ConnectThread(OperatorContainer oc){
						mOperatorContainer = oc;
					}					
					public void run(){
						_connect(mOperatorContainer);

						// 接続に失敗した場合は破棄して失敗回数を数え、4 回続いたらキャンセルを通知する
						synchronized (mOperatorContainerArrayListMutex) {
							if (mOperatorContainer.mConnected == false) {
								_disconnect(mOperatorContainer);
								if (mConnectedOperatorContainerArrayList != null) {
									mConnectedOperatorContainerArrayList.remove(mOperatorContainer);
									_connectionFaildCount++;
									if (_connectionFaildCount >= 4) {
										_connectionFaildCount = -1;
										if (mAgencyViewListener != null)
											mAgencyViewListener.resultCanceled();
									}
								}
								else {
									if (mAgencyViewListener != null)
										mAgencyViewListener.resultCanceled();
								}
							}
							else {
								_connectionFaildCount = 0;
							}
						}
					}
				}
				new ConnectThread(oc).start();				
			}
    	}
    	return null;
    }

    IOperator allocOperator() {
		final IOperator op = IOperator.createOperator();

		op.setProperty("Session.ProfileId", mProfileId);
		op.setProperty("Session.ResultUpdatedType", "1");
		String[] serverPair = mConnectionArrayList.get(mConnectionArrayListIndex);
		op.setProperty("Connector.DSRServerName", serverPair[0]);
		op.setProperty("Connector.TimeoutEnabled", "0");
		op.setProperty("Connector.Timeout", "30000");
		op.setProperty("Connector.SSLEnabled", mSSLEnable ? "1" : "0");
        if (null != serverPair[1] && serverPair[1].length() > 0) {
            op.setProperty("Connector.HttpServerName", serverPair[1]);
        }

		
		if (null != mProxyServer && mProxyServer.length() > 0) {
			op.setProperty("Connector.ProxyServerName", mProxyServer);
		}
		op.setProperty("Recorder.SamplesPerSec", Integer.toString(mSamplingRate));
		switch (mSendAudioType) {
		case SENDAUDIOTYPE_FEATUREFRAME:
			op.setProperty("FeatureFrame.Enabled", "1");
			op.setProperty("Speex.Enabled", "0");
			break;
		case SENDAUDIOTYPE_SPEEX:
		default:
			op.setProperty("FeatureFrame.Enabled", "0");
			op.setProperty("Speex.Enabled", "1");
			break;
		case SENDAUDIOTYPE_RAWDATA:
			op.setProperty("FeatureFrame.Enabled", "0");
			op.setProperty("Speex.Enabled", "0");
			break;
		}

		op.setProperty("Recorder.BufferingEnabled", "1");
		// Authentication対応コード
		op.setProperty("Connector.ConfirmationType", "1");
		if (mServiceId == null || mServiceId.length() == 0) {
			if (mTerminalId == null)
				op.setProperty("Session.TerminalId", "*");
			else if (mTerminalId.split(":").length > 1)
				op.setProperty("Session.TerminalId", mTerminalId);
			else
				op.setProperty("Session.TerminalId", "*");
		}
		else {
			if (mTerminalId == null)
				op.setProperty("Session.TerminalId", mServiceId + ":*");
			else if (mTerminalId.split(":").length > 1)
				op.setProperty("Session.TerminalId", mServiceId + ":" + mTerminalId.split(":")[1]);
			else
				op.setProperty("Session.TerminalId", mServiceId + ":*");
	        op.setProperty("Session.Password", mServicePassword);
		}
		// 本SDKの製品名とバージョンをTerminalInfoに登録
		op.setProperty("Session.TerminalInfo", "/(MobileToolkitDsr/" + mContext.getResources().getString(R.string.recognizerintent_version) + ")");
		op.setProperty("Session.Mode", Integer.toString(mSessionMode));
		op.setProperty("Session.Extension", mSessionExtension);

		op.setProperty("Connector.UniqueId", getTerminalId());
		return op;
    }
    
    public void resumePeldaTo(AudioDeviceInfo dev, HashMap<String, String> properties, Integer connectionFaildThreashold) {
		_preferedAudioDeviceInfo = dev;
    	_connectionFaildCount = 0;

		String prpStr = "";
		Iterator<String> itr = properties.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			prpStr += String.format("%s=%s ", key, properties.get(key));
		}
		mSegmenter.setProperties(prpStr);
		// A pause takes the listener off the segmenter, so a resume without a new setup puts one back.
		if (mSegmenter.getListener() == null)
			mSegmenter.setListener(new PeldaToSegmenterListnener());

		// 接続待ちと認識中の OperatorContainer の一覧を作り直す.
		mConnectedOperatorContainerArrayList = new ArrayList<OperatorContainer>();
		mRecognizingOperatorContainerArrayList = new ArrayList<OperatorContainer>();

		switch (mStartAction) {
		case START_ACTION_NONE:
			break;
		case START_ACTION_BEEP:
			mRingtoneMode = mAudioManager.getRingerMode();
			mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2, 0);
			mMpStart.start();
			break;
		default:
			Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(200);
			break;
		}

		if (!startRecord())
			showAudioError();
		
		resetIdleTimer();
	}

	void resetIdleTimer() {
		if (mIdleTimer != null) {
			mIdleTimer.cancel();
			mIdleTimer = null;
		}
		mIdleTimer = new Timer();
		mIdleTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.post(()->{
					synchronized (mOperatorContainerArrayListMutex) {
						if (mConnectedOperatorContainerArrayList == null)
							return;
						for (OperatorContainer oc : mConnectedOperatorContainerArrayList) {
							_disconnect(oc);
						}
						mConnectedOperatorContainerArrayList.clear();
					}
				});
			}
		}, 300000, 300000);
	}

	private boolean startRecord() {
		mRecorderThread = new RecorderThread(this);
		boolean ret = mRecorderThread.init(null);
		if (ret)
			mRecorderThread.start();
		return ret;
	}
	
	private void showAudioError() {
		if (mAgencyViewListener != null)
			mAgencyViewListener.audioError();
	}
	
	public void pausePeldaTo()
	{
		if (mIdleTimer != null) {
			mIdleTimer.cancel();
			mIdleTimer = null;
		}
		if (mRecorderThread != null) {
			mRecorderThread.pause();
			mRecorderThread = null;
				
			synchronized (mOperatorContainerArrayListMutex) {
				if (mConnectedOperatorContainerArrayList != null)
					for (OperatorContainer oc : mConnectedOperatorContainerArrayList) {
						_disconnect(oc);
					}
			}
		}
	}

	public void resetPeldaTo()
	{
	}
		
	public void cancelPeldaTo()
	{
		if (mRecorderThread != null)
			pausePeldaTo();

		synchronized (mOperatorContainerArrayListMutex) {
			// 全てのOperatorContainerを切断する.
			if (mConnectedOperatorContainerArrayList != null)
				for (OperatorContainer oc : mConnectedOperatorContainerArrayList) {
					_disconnect(oc);
				}
			if (mRecognizingOperatorContainerArrayList != null)
				for (OperatorContainer oc : mRecognizingOperatorContainerArrayList) {
					_disconnect(oc);
				}
		}
		
        if (mAgencyViewListener != null)
        	mAgencyViewListener.resultCanceled();
	}

	public void releasePeldaTo()
	{
		if (mMpStart != null)
			mMpStart.release();
		if (mMpEnd != null)
			mMpEnd.release();

		synchronized (mOperatorContainerArrayListMutex) {
			// 全てのOperatorContainerを切断する.
			if (mConnectedOperatorContainerArrayList != null) {
				for (OperatorContainer oc : mConnectedOperatorContainerArrayList) {
					_disconnect(oc);
				}
				mConnectedOperatorContainerArrayList = null;
			}
			if (mRecognizingOperatorContainerArrayList != null) {
				for (OperatorContainer oc : mRecognizingOperatorContainerArrayList) {
					_disconnect(oc);
				}
				mRecognizingOperatorContainerArrayList = null;
			}
			_currentOperatorContainer = null;
		}
	}

	public void setListener(AmiAgencyViewListener listener)
	{
		mAgencyViewListener = listener;
	}

	private static final String mLocalDataFile = "AmiAgencyViewController.dat";

	private void loadLocalData() {
		ObjectInputStream inputStream = null;
		try {
			inputStream =
					new ObjectInputStream(mContext.openFileInput(mLocalDataFile));
			mTerminalId = (String)inputStream.readObject();
			if(mTerminalId != null) {
				if(mTerminalId.equals("*") || mTerminalId.length() == 0) {
					mTerminalId = null;
				}
			}
		} catch (FileNotFoundException e) {
			// ignore
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void saveLocalData() {
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(mContext.openFileOutput(mLocalDataFile, Context.MODE_PRIVATE));
			outputStream.writeObject(mTerminalId);
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void resultCreated(OperatorContainer oc, HashMap<String, Integer> userData) {
		if (mAgencyViewListener !=null)
			mAgencyViewListener.resultCreated(oc.getUuid(), userData);
	}

	@Override
	public void resultUpdated(OperatorContainer oc, String resultText, HashMap<String, Integer> userData) {
		ArrayList<String> resultStrings = new ArrayList<String>();
		resultStrings.add(AmiResultParser.makeResultString(AmiResultParser.parseString(resultText)));
		if (mAgencyViewListener != null)
			mAgencyViewListener.resultUpdate(oc.getUuid(), resultStrings, userData);
	}

	@Override
	public void resultAccepted(OperatorContainer oc, String resultText, String tag, String callbackLog, String powerInfo, String terminalId, String nBestString, HashMap<String, Integer> userData) {
		mRecognitionRawResult = "A " + resultText + '\u0001' + tag + '\u0001' + callbackLog + '\u0001' + powerInfo + '\u0001' + terminalId;
		mRecognitionResult = resultText;
		mTimeTag = callbackLog;
		mTerminalId = terminalId;

		if (mAgencyViewListener != null && 
			mAgencyViewListener.handleResultAccepted(oc.getUuid(), resultText, powerInfo, terminalId, nBestString, userData))
			return;

		ArrayList<String> resultStrings = new ArrayList<String>();
		resultStrings.add(AmiResultParser.makeResultString(AmiResultParser.parseString(resultText)));
		List<List<List<String>>> resultList = null;
		if(nBestString != null) {
			resultList = AmiResultParser.parseNBestString(nBestString, null);
		}
		if (resultList != null) {
			for (List<List<String>> words : resultList) {
				resultStrings.add(AmiResultParser.makeResultString(words));
			}
		}

		saveConnectRoute();

		synchronized (mOperatorContainerArrayListMutex) {
			_disconnect(oc);
			mRecognizingOperatorContainerArrayList.remove(oc);
		}
	}

	@Override
	public void resultRejected(OperatorContainer oc, int resultStatus, HashMap<String, Integer> userData) {
		mRecognitionRawResult = Character.toString((char)resultStatus);
		mRecognitionResult = Character.toString((char)resultStatus);
		mTimeTag = "";

		if (mAgencyViewListener != null &&
			mAgencyViewListener.handleResultRejected(oc.getUuid(), userData))
			return;

		saveConnectRoute();

		synchronized (mOperatorContainerArrayListMutex) {
        	_disconnect(oc);
			mRecognizingOperatorContainerArrayList.remove(oc);
		}
	}
	
	private void saveConnectRoute() {
		saveLocalData();
	}
	
	@Override
	public void statusChanged(OperatorContainer oc, int code, final String message) {
		Log.d("UDTalk_results", "->AmiAgencyViewController.statusChanged : " + oc.getUuid() + ", sessionId : " + oc.getSessionId() + String.format("(%d : %s)", code, message));

		switch (code) {
		case IOperator.SERVER_CONNECT_CANCEL:
		case IOperator.SERVER_NOT_FOUND:
		case IOperator.SERVER_CONNECT_ERROR:
			break;
		case 3000:
			break;
		case 46:
		case 47:
		case IOperator.STATUS_NOT_VALIDATED:
		case 70:
		case 4000:
			synchronized (mOperatorContainerArrayListMutex) {
				_disconnect(oc);
				mRecognizingOperatorContainerArrayList.remove(oc);
			}
		}
		
		if (mAgencyViewListener !=null)
			mAgencyViewListener.statusChanged(code, message);

		Log.d("UDTalk_results", "<-AmiAgencyViewController.statusChanged : " + oc.getUuid() + ", sessionId : " + oc.getSessionId() + String.format("(%d : %s)", code, message));
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
	}

	protected class errMsgHandler implements Runnable {
		private final int mResId;
		public errMsgHandler(int mResId) {
			this.mResId = mResId;
		}
	
		public void run() {
			if (mAgencyViewListener != null)
				mAgencyViewListener.showError();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mAudioManager.setRingerMode(mRingtoneMode);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  mCurrentVolume, 0);
	}

	private String makeLanguageResourceParam() {
		StringBuilder buffer = new StringBuilder();
		if (mGrammars != null)
				buffer.append(mGrammars);
		if (mDictationEnable) {
			if (buffer.length() > 0)
				buffer.append('|');
			buffer.append("-");
			buffer.append(mResource);
		}
		return buffer.toString();
	}
	
	Object connectingMutext = new Object();
	public void _connect(final OperatorContainer oc) {
		synchronized (connectingMutext) {
            if(oc.mConnecting){
                return;
            }

			final String languageResource = makeLanguageResourceParam();
            oc.mConnecting = true;
            oc.mConnected = false;
			if (mSessionExtension != null)
				oc.setProperty("Session.Extension", mSessionExtension);

            oc.setProperty("Recorder.SamplesPerSec", Integer.toString(mSamplingRate));

            // 接続に成功したらセッションの設定を送る. 失敗したら次のサーバーで再試行する.
            if(oc.connect(languageResource) == IOperator.SERVER_CONNECT) {
				if (mResultDataConverterURL != null && !mResultDataConverterURL.equals(""))
					oc.executeCommand(String.format("setProperty Session.ResultDataConverterURL %s", mResultDataConverterURL), true);
				if (isKeepFillerToken) {
					oc.executeCommand("setProperty Session.KeepFillerToken 1", true);
				} else {
					oc.executeCommand("setProperty Session.KeepFillerToken 0", true);
				}
				oc.mConnected = true;
			} else {
				mConnectionArrayListIndex++;
				if (mConnectionArrayList.size() <= mConnectionArrayListIndex)
					mConnectionArrayListIndex = 0;
				String[] serverPair = mConnectionArrayList.get(mConnectionArrayListIndex);
				oc.setProperty("Connector.DSRServerName", serverPair[0]);
				oc.setProperty("Connector.HttpServerName", serverPair[1]);
			
				if(oc.connect(languageResource) == IOperator.SERVER_CONNECT) {
					if(mResultDataConverterURL != null && !mResultDataConverterURL.equals("")) {
						oc.executeCommand(String.format("setProperty Session.ResultDataConverterURL %s", mResultDataConverterURL), true);
					}

					if(isKeepFillerToken){
						oc.executeCommand("setProperty Session.KeepFillerToken 1", true);
					} else {
						oc.executeCommand("setProperty Session.KeepFillerToken 0", true);
					}

					oc.mConnected = true;
				}
			}
			oc.mConnecting = false;
		}
	}
	
	void _disconnect(final OperatorContainer oc) {
		// 切断と解放は別スレッドで行う.
		class ReleaseThread extends Thread {
			private final OperatorContainer mOperatorContainer;
			public ReleaseThread(OperatorContainer oc) {
				mOperatorContainer = oc;
			}
			public void run() {
				mOperatorContainer.disconnect();
				mOperatorContainer.release();
			}
		}
		new ReleaseThread(oc).start();
	}

	private String getTerminalId(){
		String terminalId = "";
		try {
			terminalId = AmiUniqueId.id(mContext);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = md5.digest(terminalId.getBytes(StandardCharsets.UTF_8));

			StringBuilder sb = new StringBuilder();
			for (byte b : buf) {
				String hexStr = Integer.toHexString(b & 0xff);
				if (hexStr.length()==1){
					sb.append("0");
				}
				sb.append(hexStr);
			}
			terminalId = sb.toString();
		} catch (Exception e){
		}
		return terminalId;
	}

	public void setSessionMode(int sessionMode) {
		mSessionMode = sessionMode;
	}

	protected class RecorderThread extends Thread {
		private volatile boolean mExit = false;
		private AmiAudioRecordIf mRecorder;
		private byte[] mInputBuffer;
		private int mFrameSizeInBytes = 160 * 16 * 1;
		private final AudioRecord.OnRecordPositionUpdateListener mListener;

		int _audioSessionId = 0;
		AcousticEchoCanceler _aec = null;
		
		public RecorderThread(
				AudioRecord.OnRecordPositionUpdateListener listener) {
			mListener = listener;
		}

		public boolean init(InputStream indata) {
			return recordInit(indata);
		}

		public boolean isPaused(){
			return (mExit || mRecorder == null ||
					mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
		}

		public void pause() {
			mExit = true;
			try {
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			int ret;
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				mSegmenter.resume();
				if(mAgencyViewListener != null)
					mAgencyViewListener.resumeFinished();
				// 受話中に送話音声を受信しないようにエフェクトを作成
				if(AcousticEchoCanceler.isAvailable() && _audioSessionId != 0){
					_aec = AcousticEchoCanceler.create(_audioSessionId);
					_aec.setEnabled(true);
				}
				mRecorder.startRecording();
				while (!mExit) {
					ret = mRecorder.read(mInputBuffer, 0, mFrameSizeInBytes);
					if (ret < 0)
						break;
					// 音声データをセグメンタに追加
					mSegmenter.addData(mInputBuffer, 0, ret);
					// 音声データの音量を取得して表示用に記録
					int volume = mSegmenter.getVolume();
					if(mAgencyViewListener != null)
						mAgencyViewListener.volumeChanged(volume);
				}
				if(mAgencyViewListener != null)
					mAgencyViewListener.volumeChanged(-1);
				mSegmenter.suspend();
				((PeldaToSegmenterListnener)mSegmenter.getListener()).clear();
				mSegmenter.setListener(null);
				// オーディオデバイスの後始末
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if(mAgencyViewListener != null)
					mAgencyViewListener.audioError();
			} catch (Exception e){
				e.printStackTrace();
				if(mAgencyViewListener != null)
					mAgencyViewListener.clientError();
			}
		}

		private boolean recordInit(InputStream indata) {
			boolean ret = true;
			if (indata == null) {
				if (mAudioRecordClassName != null) {
					try {
						@SuppressWarnings("unchecked")
						Class<AmiAudioRecordIf> cls = (Class<AmiAudioRecordIf>)Class.forName(mAudioRecordClassName);
						Constructor<AmiAudioRecordIf> constructor = cls.getConstructor(int.class);
						mRecorder = constructor.newInstance(mSamplingRate);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				} else {
					AmiAudioRecord audioRecord = new AmiAudioRecord(mSamplingRate, mAudioSource);

					// 明示的に指定
					// preferredDevice の default は null となっており、その場合は、デフォルトの AudioDeviceInfo から取得する.
					// 未指定(null値)の場合も明示的にセットすること、指定されている場合はそのオブジェクトをセットする.
					audioRecord.setPreferredDevice(_preferedAudioDeviceInfo);

					// for AEC
					_audioSessionId = audioRecord.getAudioSessionId();
					mRecorder = audioRecord;
				}
			} else {
				mRecorder = new AmiAdcReader(indata);
			}
			mFrameSizeInBytes = mRecorder.getMinBufferSize();
			if (mFrameSizeInBytes <= 0)
				return false;
			mInputBuffer = new byte[mFrameSizeInBytes];
			try {
				mRecorder
						.setPositionNotificationPeriod();
			} catch (IllegalStateException e) {
				if (mAgencyViewListener != null)
					mAgencyViewListener.resumeFinished();
				ret = false;
			}
			mRecorder.setRecordPositionUpdateListener();
			return ret;
		}
	}
	
	// 音声データを処理するクラス（キューイング）
	class PeldaToSegmenterListnener implements ISegmenterListener {
		// 発話開始までに取得した音声データ
		HashMap<String, Object> _currentUtteranceData = null;
		// 未処理のセグメント音声データ
		ArrayList<HashMap<String, Object>> _segmentedUtteranceDataArray = new ArrayList<HashMap<String, Object>>();
		
		Handler _handler = new Handler();
		
		@Override
		public void audioStarted(int absolutePositionMs) {
			// 過去に残ったセグメント音声データを転送.
			try {
				flushSegmentedData();
			} catch (InterruptedException e) {
				// ignored
			}
			
			// アクティブな OperatorContainer を取得
			OperatorContainer oc = getConnectedOperatorContainer(true);
			if (oc != null) {
				Log.d("_SEGMENTED", String.format("AmiDsrc context is %s started.", oc.getUuid()));
				
				_currentOperatorContainer = oc;
				_currentOperatorContainer.feedDataResume(IOperator.DATATYPE_LSB, false, absolutePositionMs);
			} else {
				Log.d("_SEGMENTED", "No availavle AmiDsrc");
				
				// まだ音声を処理出来る Operator がない場合は内部キューに音声データを追加する
				_currentUtteranceData = new HashMap<String, Object>();
				_currentUtteranceData.put("startTime", absolutePositionMs);
				_currentUtteranceData.put("data", new ArrayList<byte[]>());
			}
			
			// 状態変更を通知
			if (mAgencyViewListener != null)
				mAgencyViewListener.utteranceStarted();
			
			// 発話があったので、待機中の接続を切断するタイマーを延長
			resetIdleTimer();
		}

		@Override
		public void audioProvided(byte[] buffer) {
			if (_currentOperatorContainer != null) {
				_currentOperatorContainer.feedData(buffer, 0, buffer.length);
			} else {
				// 利用可能な OperatorContainer を取得
				OperatorContainer oc = getConnectedOperatorContainer(false);
				if (oc != null) {
					// 開始は検出していたが、上記で未捕捉の場合、接続を開始して対応する.
					if (_currentUtteranceData != null) {
						Log.d("_SEGMENTED", String.format("AmiDsrc context is %s (started during providing)", oc.getUuid()));
						
						// 開始位置を取り出す
						Integer startTime = (Integer)_currentUtteranceData.get("startTime");
						// キューに積まれていた音声を取り出す
						ArrayList<byte[]> bufferArray = (ArrayList<byte[]>)_currentUtteranceData.get("data");
						
						_currentOperatorContainer = oc;
						_currentOperatorContainer.feedDataResume(IOperator.DATATYPE_LSB, false, startTime);
						
						// キューに積んでいたデータを処理
						for (byte[] buf : bufferArray) {
							_currentOperatorContainer.feedData(buf, 0, buf.length);
						}
						_currentUtteranceData = null;
						
						// オンリアルタイムの音声データを処理
						_currentOperatorContainer.feedData(buffer, 0, buffer.length);
					}
				} else {
					// OperatorContainer が無い場合に音声データを内部キューに積む.
					((ArrayList<byte[]>)_currentUtteranceData.get("data")).add(buffer);
				}
			}
		}

		@Override
		public void audioEnded(int absolutePositionMs) {
			if (_currentOperatorContainer != null) {
				_currentOperatorContainer.feedDataPause(absolutePositionMs);
				
				Log.d("_SEGMENTED", String.format("AmiDsrc context is %s ended.", _currentOperatorContainer.getUuid()));
				
				_currentOperatorContainer = null;
			} else {
				// 実ポジションが取れたらセグメント音声データ一覧に加える.
				if (_currentUtteranceData != null) {
					_currentUtteranceData.put("endTime", absolutePositionMs);
					_segmentedUtteranceDataArray.add(_currentUtteranceData);
					
					Log.d("_SEGMENTED", "Cache to segmetned data.");
					
					_currentUtteranceData = null;
				}
			}
			
			if (mAgencyViewListener != null)
				mAgencyViewListener.utteranceEnded();
			
			try {
				flushSegmentedData();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void audioTooLong() {
			if (mAgencyViewListener != null)
				mAgencyViewListener.utteranceTooLong();
		}

		@Override
		public void audioTooLoud() {
			if(mAgencyViewListener != null)
				mAgencyViewListener.utteranceTooLoud();
		}
		
		void flushSegmentedData() throws InterruptedException {
			if (_segmentedUtteranceDataArray == null)
				return;
			
			// 処理中に要素が削除されるので、コピーして処理.
			ArrayList<HashMap<String, Object>> flushingArray = (ArrayList<HashMap<String, Object>>)_segmentedUtteranceDataArray.clone();
			for (HashMap<String, Object> utteranceData : flushingArray) {
				// 未利用の OperatorContainer を取得.
				OperatorContainer oc = getConnectedOperatorContainer(true);
				if (oc != null) {
					Log.d("_SEGMENTED", String.format("AmiDsrc context is %s (flusing)", oc.getUuid()));
					// 開始位置
					Integer segmentStartTime = (Integer)utteranceData.get("startTime");
					// 終了位置
					Integer segmentEndTime = (Integer)utteranceData.get("endTime");
					// キューに積まれていた音声データを取り出す
					ArrayList<byte[]> bufferArray = (ArrayList<byte[]>)utteranceData.get("data");

					// テンポラリを使わず直接送信
					oc.feedDataResume(IOperator.DATATYPE_LSB, false, segmentStartTime);
					for (byte[] buffer : bufferArray) {
						oc.feedData(buffer, 0, buffer.length);
					}
					oc.feedDataPause(segmentEndTime);
					
					// 送信済みの要素を元の配列から削除
					_segmentedUtteranceDataArray.remove(utteranceData);
				}
			}
			
			// 未処理の要素が残っている場合、一定時間後にリトライ.
			if ((_segmentedUtteranceDataArray != null) && (_segmentedUtteranceDataArray.size() != 0)) {
				Log.d("_SEGMENTED", "Segmented data are remaining.");
				
				_handler.postDelayed(()->{
					try {
						flushSegmentedData();
					} catch (InterruptedException e) {
						// ignored
					}
				}, 3000);
			}
		}
		
		public void clear() {
			_segmentedUtteranceDataArray = null;
		}
	}
	
}
