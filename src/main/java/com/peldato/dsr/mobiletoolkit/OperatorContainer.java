package com.peldato.dsr.mobiletoolkit;

import android.util.Log;

import com.peldato.dsr.client.IOperator;
import com.peldato.dsr.client.IOperatorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Adapts engine events for one recognition session to OperatorContainerListener and pairs each
 * result with the audio segment it came from. All state is guarded by _methodMutex, and listener
 * callbacks run while that lock is held.
 */
class OperatorContainer implements IOperatorListener {
	/**
	 * 音声認識エンジンの各種イベントを通知するリスナ
	 *
	 */
	public interface OperatorContainerListener {
		/** OperatorのresultCreated()が通知されたことを通知 (resultCreated用)*/
		public void resultCreated(OperatorContainer oc, HashMap<String, Integer> segInfo);
		
		/** OperatorのresultUpdated()が通知されたことを通知 (resultUpdated用)*/
		public void resultUpdated(OperatorContainer oc, String text, HashMap<String, Integer> segInfo);
		
		/** OperatorのresultAccepted()が通知されたことを通知 (resultAccepted用)*/ 
		public void resultAccepted(OperatorContainer oc, String text, String resultOption, 
				String grammarSpellingOption, String internalspellingOption, String accentOption,
				String phoneInfoOption, HashMap<String, Integer> segInfo);
		
		/** OperatorのresultRejected()が通知されたことを通知 (resultRejected用)*/
		public void resultRejected(OperatorContainer oc, int reason, HashMap<String, Integer> segInfo);	
		
		/** OperatorのstatusChanged()が通知されたことを通知 (statusChanged用)*/
		public void statusChanged(OperatorContainer oc, int status, String message);
	}
	
	/** 待機中の音声データ送信のための各セグメントの音声データの始端・終端情報*/
	private final ArrayList<HashMap<String, Integer>> mSegmentedInfoArray = new ArrayList<HashMap<String,Integer>>();
	
	/** メソッドのMutex*/
	private Object _methodMutex = new Object();
	
	/** 音声データ送信可能か？ */
	private Boolean mDataFeeding = false;

	/** 結果通知数 */
	private int mResultCount;
	
	/** 音声認識エンジンの各種イベントを通知するリスナ */
	private OperatorContainerListener mListener;
	
	/** 音声認識エンジン*/
	private IOperator mOperator;
	
	/** 接続ステータス*/
	public Boolean mConnected = false;
	
	/** 接続中ステータス*/
	public Boolean mConnecting = false;

	/** セッションID*/
	String mSessionId = null;
	
	/** プロパティ格納箱*/
	public HashMap<String, String> mProperties = new HashMap<String, String>();
	
	private final String mUuid;
	public String getUuid() {
		return mUuid;
	}

	public OperatorContainer() {
		super();
		mUuid = UUID.randomUUID().toString();
	}

	public void setListener(OperatorContainerListener listener) {
		mListener = listener;
	}

	/**
	 * Operatorを設定
	 *
	 * @param operator
	 */
	public void setOperator(IOperator operator) {
		synchronized (_methodMutex) {
			// The old operator is detached whenever it is replaced, so its late events no longer
			// reach this container.
			if (mOperator != null) {
				mOperator.setOperatorListener(null);
			}
			mOperator = operator;
			if (mOperator != null) {
				mOperator.setOperatorListener(this);
				
			}
		}
	}
	

	/**
	 * 音声認識エンジンへ接続
	 *
	 * @param grammar
	 * @return
	 */

	public int connect(String grammar) {
		synchronized (_methodMutex) {
			// Drops segments and the session ID from any earlier connection so they cannot be
			// paired with results from this one.
			mSegmentedInfoArray.clear();
			mSessionId = null;
			if (mOperator != null) {
				return mOperator.connect(grammar);
			}
			return -1;
		}
	}

	/**
	 * 音声認識エンジンのプロパティを設定
	 *
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				mOperator.setProperty(name, value);
			}
		}
	}

	/**
	 * 音声認識エンジンのプロパティを取得
	 *
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				return mOperator.getProperty(name);
			}
			return "";
		}
	}

	/**
	 * セッションIDを取得
	 *
	 * @return
	 */

	public String getSessionId() {
		synchronized (_methodMutex) {
			// A non-null value is kept until the next connect. That includes the "" returned by
			// getProperty when no operator is set.
			if (mSessionId == null) {
				// Calling this while holding _methodMutex is fine, because Java monitors are
				// reentrant on the same thread.
				mSessionId = getProperty("Session.SessionId");
			}
			return mSessionId;
		}
	}

	/**
	 * 音声認識エンジンのコマンドを実行
	 *
	 * @param command
	 * @param noReply
	 */
	public void executeCommand(String command, boolean noReply) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				mOperator.executeCommand(command, noReply);
			}
		}
	}
	

	/**
	 * 音声の送信可能か
	 *
	 * @return　true 送信可能 false 送信不能
	 */
	public Boolean isDataFeeding() {
		synchronized (_methodMutex) {
			return mDataFeeding;
		}
	}

	/**
	 * 音声データ送信可能状態に変更(通常の「準備」)
	 *
	 * @param audioFormat 音声フォーマット
	 * @param convert8kHzTo16kHz 8kHz の音声を 16kHz に変換するか
	 * @param startTime 開始時間(ms)
	 */
	public void feedDataResume(int audioFormat, boolean convert8kHzTo16kHz, int startTime) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				mOperator.feedDataResume(audioFormat, convert8kHzTo16kHz);
			}
			
			// This is set even when no operator is present.
			mDataFeeding = true;

			// 送信するセグメントの始端を保持しておく(後の UI 更新に必要)
			HashMap<String, Integer> segmentedInfo = new HashMap<String, Integer>();
			segmentedInfo.put("s", startTime);
			mSegmentedInfoArray.add(segmentedInfo);
		}
	}

	/**
	 * 各種正型式の音声データの送信(このコンテナはほとんど意味がない)
	 *
	 * @param data 音声データ
	 * @param offset 送信開始位置
	 * @param length 音声データ送信サイズ
	 */
	public void feedData(byte[] data, int offset, int length) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				mOperator.feedData(data, offset, length);
			}
		}
	}

	/**
	 * 音声データ送信停止
	 *
	 * @param endTime ストリームの終了時間(ms) (アプリで制御)
	 */
	public void feedDataPause(int endTime) {
		synchronized (_methodMutex) {
			if (mOperator != null) {
				mOperator.feedDataPause();
			}
			mDataFeeding = false;
			// 送信するセグメントの終端を保持しておく(後の UI 更新に必要)
			if (mSegmentedInfoArray.size() != 0) {
				HashMap<String, Integer> segmentedInfo = mSegmentedInfoArray.get(mSegmentedInfoArray.size() - 1);
				segmentedInfo.put("e", endTime);
			}
		}
	}

	/**
	 * 待機中の音声件数を取得
	 *
	 * @return
	 */
	public int getFeedDataCount() {
		synchronized (_methodMutex) {
			return mSegmentedInfoArray.size();
		}
	}

	/**
	 * 音声認識エンジンとの接続を切断
	 */
	public void disconnect() {
		synchronized (_methodMutex) {
			Log.d("UDTalk", "disconnect : " + mUuid);
			if (mOperator != null) {
				mOperator.disconnect();
			}
			mConnected = false;
		}
	}

	/**
	 * 音声認識エンジンのリソースを解放
	 */
	public void release() {
		synchronized (_methodMutex) {
			Log.d("UDTalk", "release : " + mUuid);
			if (mOperator != null) {
				// The listener is detached before release() so this container is no longer
				// registered once the engine is freed.
				mOperator.setOperatorListener(null);
				mOperator.release();
				mOperator = null;
			}
		}
	}
	
	public int getResultCount() {
		synchronized (_methodMutex) {
			return mResultCount;
		}
	}


	/**
	 * 音声認識エンジンの resultCreated イベントを受け取る
	 */
	@Override
	public void resultCreated() {
		synchronized (_methodMutex) {
			Log.d("UDTalk_results", "->resultCreated : " + mUuid + ", sessionId : " + getSessionId());
			// Created adds one and accepted or rejected subtract one, so this counts results that
			// are still open. Example: two created and one accepted gives 1.
			mResultCount++;
			if (mListener != null) {
				HashMap<String, Integer> segment = null;
				if (mSegmentedInfoArray.size() != 0) {
					// resultCreated はキューの最初を通知する
					segment = mSegmentedInfoArray.get(0);
				}
				mListener.resultCreated(this, segment);
			}
			Log.d("UDTalk_results", "<-resultCreated : " + mUuid + ", sessionId : " + getSessionId());
		}
	}


	/**
	 * 音声認識エンジンの resultUpdated イベントを受け取る
	 */
	@Override
	public void resultUpdated(String message) {
		synchronized (_methodMutex) {
			if (mListener != null) {
				HashMap<String, Integer> segment = null;
				if (mSegmentedInfoArray.size() != 0) {
					// resultUpdated はキューの最初を更新する
					segment = mSegmentedInfoArray.get(0);
				}
				mListener.resultUpdated(this, message, segment);
			}
		}
	}

	/**
	 * 音声認識エンジンの resultAccepted イベントを受け取る
	 */
	@Override
	public void resultAccepted(String result, String resultOption, 
			String grammarSpellingOption, String internalSpellingOption, String pronounceOption,
			String phoneInfoOption) {
		synchronized (_methodMutex) {
			Log.d("UDTalk_results", "->resultAccepted : " + mUuid + ", sessionId : " + getSessionId());
			mResultCount--;
			HashMap<String, Integer> segment = null;
			if (mSegmentedInfoArray.size() != 0) {
				// resultAccepted はキューの最初を削除する
				segment = mSegmentedInfoArray.get(0);
				// The head is removed even when no listener is set, so the queue stays aligned
				// with the engine's results.
				mSegmentedInfoArray.remove(0);
			}
			if (mListener != null) {
				mListener.resultAccepted(this, result, resultOption, grammarSpellingOption, internalSpellingOption,
						pronounceOption, phoneInfoOption, segment);
			}
			Log.d("UDTalk_results", "<-resultAccepted : " + mUuid + ", sessionId : " + getSessionId());
		}
	}

	/**
	 * 音声認識エンジンの resultRejected イベントを受け取る
	 */
	@Override
	public void resultRejected(int errorCode) {
		synchronized (_methodMutex) {
			Log.d("UDTalk_results", "->resultRejected : " + mUuid + ", sessionId : " + getSessionId());
			mResultCount--;
			HashMap<String, Integer> segment = null;
			if (mSegmentedInfoArray.size() != 0) {
				// resultRejected はキューの最初を削除する
				segment = mSegmentedInfoArray.get(0);
				mSegmentedInfoArray.remove(0);
			}
			if (mListener != null) {
				mListener.resultRejected(this, errorCode, segment);
			}
			Log.d("UDTalk_results", "<-resultRejected : " + mUuid + ", sessionId : " + getSessionId());
		}
	}

	/**
	 * 音声認識エンジンの statusChanged イベントを受け取る
	 */
	@Override
	public void statusChanged(int status, String message) {
		synchronized (_methodMutex) {
			Log.d("UDTalk_results", "->statusChanged : " + mUuid + ", sessionId : " + getSessionId()
				+ String.format("(%d : %s)", status, message));
			if (mListener != null) {
				mListener.statusChanged(this, status, message);
			}
			Log.d("UDTalk_results", "<-statusChanged : " + mUuid + ", sessionId : " + getSessionId()
				+ String.format("(%d : %s)", status, message));
		}
	}

	/**
	 * 音声認識エンジンの paused イベントを受け取る
	 */
	@Override
	public void paused() {
	}

	/**
	 * 音声認識エンジンの resumed イベントを受け取る
	 */
	@Override
	public void resumed() {
	}
}
