/*
 * Wraps a JSON-over-HTTP web API for shared captioning talks: each public method builds a
 * parameter object, picks a URL and hands both to _sendRequest, which runs a WebApiAsyncTask and
 * reports a parsed reply through a UDTServiceClientDelegate. Requests differ on two axes: "async"
 * requests call the delegate on the worker thread and the rest call it from onPostExecute, while
 * "serial" ones run on AsyncTask's serial executor and are tracked so a sharing start or stop can
 * cancel them. Sharing is a polling session in UDTSharingObject that first asks for the current
 * log position, then repeatedly pulls messages until stopped, until a time limit passes or until
 * the server answers status 4. Push counters live on the client and are threaded through wedge and
 * edit requests, while each sharing session keeps its own pull counters and a server clock
 * estimate.
 */
package jp.renranex.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import jp.renranex.udtalk.MainActivity;

/**
 * A single shared instance is used through getSharedInstance; at most one sharing session is held
 * in _sharingObject at a time.
 */
public class UDTServiceClient {
	/**
	 * Receives the outcome of one request: the parsed reply parameters when the request succeeded,
	 * otherwise null, plus the HTTP status code, or -1 when there was no response or the URL could
	 * not be built.
	 */
	public interface UDTServiceClientDelegate {
		public void onCompletion(Boolean result, SRLJSONObject parameters, Integer statusCode);
	}
	/**
	 * Receives each batch of pulled messages and options; a call with both arrays null and
	 * isFirstCompletion false means the session has ended, either because the limit passed or
	 * because the server answered status 4.
	 */
	public interface UDTServiceClientSharingDelegate {
		public void onCompletion(SRLJSONArray messages, SRLJSONArray options, boolean isFirstCompletion);
	}
	/**
	 * Holds the state of one polling session; a new object is made for every startSharing, so a
	 * worker left over from an earlier session only touches its own fields.
	 */
	class UDTSharingObject {
		/**
		 * The loop only issues requests while this is set; the outer stopSharing clears it, so a
		 * worker that is still running stops sending.
		 */
		public UDTServiceClient serviceClient = null;
		/**
		 * The polling loop runs while this is true; stopSharing, a passed limit and a status-4
		 * reply all clear it.
		 */
		Boolean _isReceiving = false;
		/**
		 * The pull callback and stopSharing both notify this lock to wake the loop's wait for the
		 * current pull.
		 */
		final Object _receivingSyncObject = new Object();
		/**
		 * Last server time reported by a pull, paired with the local time it arrived; both are
		 * read and written under this object's monitor.
		 */
		Date _serverDate;
		Date _serverDateSetDate;
		/**
		 * True until the first pull answer of the session; it selects the "o" flag of each pull
		 * and marks the first batch for the delegate.
		 */
		Boolean _isFirstPullTalkMessage = true;
		// This session's log position, so that a late answer to an earlier session moves no other
		Integer _pullLogId = -1;
		/**
		 * Server talk counter sent back with each pull, -1 until the first current query succeeds.
		 */
		Integer _pullTalkCount = -1;
		/**
		 * Runs the whole session on a pool thread: a blocking current-position query, a rewind of
		 * the start position, then a pull, wait and sleep cycle that ends when _isReceiving is
		 * cleared.
		 */
		public void startSharing(String uid, String talkId, String key, Date limit, int interval, UDTServiceClientSharingDelegate delegate) {
			for(WebApiAsyncTask task : _webApiAsyncTaskArrayList) {
				task.cancel(true);
			}
			_webApiAsyncTaskArrayList.clear();
			_isReceiving = true;
			(new AsyncTask<Uri.Builder, Void, HashMap<String, String>>(){
				// Created when startSharing is called, so the limit-expiry callback is posted to
				// that thread's looper.
				final Handler _handler = new Handler();
				@Override protected HashMap<String, String> doInBackground(Uri.Builder[] p1) {
					// Set with the notify, so a callback that comes before the wait is not lost.
					final boolean[] answered = {false};
					if(serviceClient != null) {
						// Kept so the lambda can notify this task's monitor, because inside the
						// lambda "this" would not refer to the task.
						final AsyncTask asyncTask = this;
						// pullTalkCurrent goes through sendRequest, so its callback runs from
						// onPostExecute on the main thread while this worker is blocked below.
						serviceClient.pullTalkCurrent(talkId, key, (r, p, s) -> {
							if(r && p.getInt("status") == 1) {
								_pullLogId = p.getInt("number");
								_pullTalkCount = p.getInt("current");
							}
							synchronized(asyncTask){try{ answered[0] = true; asyncTask.notify();}
							catch (Exception ex){ ex.printStackTrace(); }
							}
						});
					} else {
						// Stopped before it began: no answer will come.
						answered[0] = true;
					}
					// The loop repeats the wait until answered is set, so a wakeup that comes
					// without the callback does not let the worker go on early.
					synchronized(this){try{ while (!answered[0]) this.wait();}
					catch (Exception ex){ ex.printStackTrace(); }
					}
					// A negative log id skips polling entirely. It is -1 as the session starts, and
					// stays there when the current query fails or its status is not 1.
					if(_pullLogId.intValue() >= 0) {
						// The pull starts a few entries before the reported position: a number of
						// 12 becomes 7, and a number of 3 is clamped to 0.
						if (_pullLogId.intValue() >= 5) {
							_pullLogId = _pullLogId - 5;
						} else {
							_pullLogId = 0;
						}
						_isFirstPullTalkMessage = true;
						while (_isReceiving) {
							// The limit is checked before each pull, so a session whose limit has
							// already passed makes no pull at all.
							if(limit != null && limit.before(new Date())) {
								_isReceiving = false;
								_handler.post(()->delegate.onCompletion(null, null, false));
								return null;
							}
							if(serviceClient != null) {
									final boolean[] pulling = {true};
									// Passes "o" as "2" for the session's first pull and "1" after
									// it; this request is async, so the callback below runs on the
									// request's worker thread.
									serviceClient.pullTalkMessage(uid, talkId, key, _pullLogId.intValue(), _pullTalkCount.intValue(), !_isFirstPullTalkMessage, (r, p, s) -> {
										// The waiting loop is released before the reply is
										// processed, so a slow decode of a batch does not hold up
										// the next sleep and pull.
										synchronized (_receivingSyncObject) {
											try {
												pulling[0] = false;
												_receivingSyncObject.notify();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
										if (p != null) {
											if (p.has("timestamp")) {
												synchronized (UDTSharingObject.this) {
													// The timestamp is in seconds and may be fractional:
													// 1000.5 becomes 1000500 ms.
													_serverDate = new Date((long)(p.getDouble("timestamp") * 1000));
													_serverDateSetDate = new Date();
												}
											}
											if (r && p.getInt("status") == 1) {

												// Each successful pull moves this session's position
												// and counter forward, so the next pull asks only
												// for what follows.
												_pullLogId = p.getInt("number");
												_pullTalkCount = p.getInt("current");

												// The reply wraps the list in an outer array; only
												// its first element is used, and a missing key gives
												// an empty list.
												SRLJSONArray messages = p.getJSONArray("messages") != null ? p.getJSONArray("messages").getJSONArray(0) : new SRLJSONArray();
												SRLJSONArray options = p.getJSONArray("options") != null? p.getJSONArray("options").getJSONArray(0) : new SRLJSONArray();
												boolean isFirstCompletion = _isFirstPullTalkMessage;
												(new AsyncTask<Uri.Builder, Void, HashMap<String, String>>() {

													// Runs off the main thread: any "image" field the
													// server sent is dropped, and a non-empty Base64
													// "encodedImage" is decoded into bytes and stored as
													// "image" in its place.
													protected HashMap<String, String> doInBackground(Uri.Builder[] p1) {
														for(int i= 0; i < messages.length(); i++) {
															SRLJSONObject jsonObject = messages.getJSONObject(i);
															if (!jsonObject.isNull("image")) {
																jsonObject.getObject().remove("image");
															}
															if(!jsonObject.isNull("encodedImage")) {
																String encoded = jsonObject.getString("encodedImage");
																byte[] data = android.util.Base64.decode(encoded, android.util.Base64.CRLF);
																jsonObject.getObject().remove("encodedImage");
																if(data != null && data.length != 0) {
																	jsonObject.put("image", data);
																}
															}
														}
														return null;
													}
													protected void onPostExecute(HashMap<String, String> result) {
														// Delivered on the main thread, after both lists
														// have been filtered by sortMessageAndOption.
														delegate.onCompletion(sortMessageAndOption(messages), sortMessageAndOption(options), isFirstCompletion);
													}
												}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											} else if (p.getInt("status") == 4) {
												// Status 4 ends the session; the empty task exists
												// only to call the delegate from onPostExecute on
												// the main thread.
												_isReceiving = false;
												(new AsyncTask<Uri.Builder, Void, HashMap<String, String>>() {
													protected HashMap<String, String> doInBackground(Uri.Builder[] p1) {
														return null;
													}
													protected void onPostExecute(HashMap<String, String> result) {
														delegate.onCompletion(null, null, false);
													}
												}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
										}
										// Cleared after every answer, failed ones included, so
										// only the first reply counts as the first batch.
										_isFirstPullTalkMessage = false;
									});
								// Waits until the pull callback or stopSharing notifies this lock
								// (either may come first).
								synchronized (_receivingSyncObject) {
									try {
										// Also checks _isReceiving, so the notify from stopSharing
										// ends the wait even when the pull never answers.
										while (pulling[0] && _isReceiving) {
											_receivingSyncObject.wait();
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							// The pause follows every pull, failed or not: 1000 ms when the
							// MainActivity flag is set, otherwise interval ms.
							try {
								if(MainActivity.isForMoverio) {
									Thread.sleep(1000);
								} else {
									Thread.sleep(interval);
								}
							} catch (Exception e) {
							}
						}
						// Cleared so getServerDate returns null once the session has ended.
						synchronized (UDTSharingObject.this) {
							_serverDate = null;
							_serverDateSetDate = null;
						}
					}
					return null;
				}

			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Returns the entries in their original order but drops every entry that comes after its
		 * utterance was seen as "finalized". Entries with no meta, or whose meta lacks
		 * utteranceIdentifier or phase, always pass through.
		 */
		SRLJSONArray sortMessageAndOption(SRLJSONArray jsonArray){
			SRLJSONArray sorted = new SRLJSONArray();
			java.util.Map<String, String> phaseDict = new java.util.HashMap<>();

			for (int i = 0; i < jsonArray.length(); i++) {
				SRLJSONObject jsonObject = jsonArray.getJSONObject(i);
				String metaString = jsonObject.getString("meta");

				if(metaString == null || metaString.isEmpty()){
					sorted.put(jsonObject);
					continue;
				}

				SRLJSONObject metaJsonObject = new SRLJSONObject(metaString);
				String utteranceIdentifier = metaJsonObject.getString("utteranceIdentifier");
				String phase = metaJsonObject.getString("phase");

				if(utteranceIdentifier == null || phase == null){
					sorted.put(jsonObject);
					continue;
				}

				// 確定済みの発話は処理しない
				if (!phaseDict.containsKey(utteranceIdentifier) || !Objects.equals(phaseDict.get(utteranceIdentifier), "finalized")) {
					// Only the latest kept phase is stored per utterance; for one identifier with
					// phases "partial", "finalized", "partial" in that order, the first two are
					// kept and the third is dropped.
					phaseDict.put(utteranceIdentifier, phase);
					sorted.put(jsonObject);
				}
			}

			return sorted;
		}

		/**
		 * Cancels the serial requests still in flight, then notifies the lock so a worker blocked
		 * on a pull wakes and sees _isReceiving is false.
		 */
		public void stopSharing() {
			for(WebApiAsyncTask task : _webApiAsyncTaskArrayList) {
				task.cancel(true);
			}
			_webApiAsyncTaskArrayList.clear();
			_isReceiving = false;
			synchronized(_receivingSyncObject){try{ _receivingSyncObject.notify();}catch (Exception ex){ ex.printStackTrace(); }}
		}

		/**
		 * Estimates the server clock now by adding the local time elapsed since the last
		 * timestamp: a server time of 1000500 ms stored 2000 ms ago gives 1002500 ms.
		 */
		public synchronized Date getServerDate() {
			if(_serverDateSetDate != null) {
				Date now = new Date();
				long diff = now.getTime() - _serverDateSetDate.getTime();
				return new Date(_serverDate.getTime() + diff);
			} else {
				return _serverDate;
			}
		}
	}

	/**
	 * Relative API paths below are appended to ROOT_URL by String.format, while the absolute ones
	 * are used as they stand.
	 */
	static final String ROOT_URL = "https://app.captions.example";
	static final String LIVE_URL = "https://live.captions.example";

	static String APNS_URL = "https://apns.captions.example";

	final String API_PUSH_INITIALIZE = "/push/initialize/";
	final String API_PUSH_OPEN_TALK = "/push/openTalk/";
	final String API_PUSH_SIGN_TALK = "/push/signTalk/";

	final String API_PULL_TALK_MEMBER = "/pull/talkMember/";
	final String API_PUSH_AWAY_TALK = "/push/awayTalk/";
	final String API_PUSH_CLOSE_TALK = "/push/closeTalk/";
	final String API_PULL_TALK_MESSAGE = "/pull/talkMessage/";
	final String API_PULL_TALK_CURRENT = "/pull/talkCurrent/";
	final String API_PUSH_WEDGE_MESSAGE = "/push/wedgeMessage/";
	final String API_PUSH_EDIT_MESSAGE = "/push/editMessage/";
	final String API_PUSH_DELETE_MESSAGE = "/push/deleteMessage/";
	final String API_PUSH_TALK_MESSAGE = "/push/talkMessage/";
	final String API_PUSH_TALK_OPTION = "/push/talkOption/";
	final String API_PUSH_ENTRY_STATUS = "/push/entryStatus/";
	final String API_PUSH_LOCK_MESSAGE = "/push/lockMessage/";
	final String API_PUSH_UNLOCK_MESSAGE = "/push/unlockMessage/";

	final String API_PUSH_INVITE = "/push/invite/";
	final String API_PULL_INVITE = "/pull/invite/";

	final String API_TRANSLATION_OSAKA = "/translation/osaka";

	final String API_PUSH_OPEN_WEB_TALK = "/web/push/openWebTalk";
	final String API_PUSH_CLOSE_WEB_TALK = "/web/push/closeWebTalk";

	final String API_PUSH_UPLOAD_PICT = "/push/uploadPict/";
	final String API_PULL_CHECK_PICT = "/pull/checkPict/";
	final String API_PULL_DOWNLOAD_PICT = "/pull/downloadPict/";
	final String API_PULL_DELETE_PICT = "/push/deletePict/";

	final String API_WORD_LOGIN_WORDS_REGISTER = "https://admin.captions.example/api/word/login_words_register/";
	final String API_IMAGE_DOWNLOAD_BG = "https://admin.captions.example/api/image/download_bg/";
	final String API_IMAGE_CHECK_IMAGE = "https://admin.captions.example/api/image/check_image/";

	final String API_WORDS_IS_DICTIONARY_OPENED = "https://words.captions.example/api/is_dictionary_opened";

	final String API_NOTIFICATION_ALL = "https://admin.captions.example/api/notifications/all";
	final String API_NOTIFICATION_SEARCH = "https://admin.captions.example/api/notifications/search";
	final String API_NOTIFICATION_DUEDATE = "https://admin.captions.example/api/notifications/duedate";
	final String API_NOTIFICATION_NEW = "https://admin.captions.example/api/notifications/new";

	final String API_LOG_GET_UPLOAD_KEY = "https://admin.captions.example/api/log/get_upload_key";

	final String ACCOUNT_TALK_LOG_UPLOAD = "https://admin.captions.example/account/talk/log/upload";

	/**
	 * A value of -1 means no counter is known yet. pushOpenTalk and pushSignTalk reset both
	 * values; each sharing session keeps its own pull counters.
	 */
	Integer _pushLogId = -1;
	Integer _pushTalkCount = -1;

	/**
	 * Holds only the serial tasks in flight; each removes itself in onPostExecute, and the sharing
	 * start and stop cancel and clear the whole list.
	 */
	ArrayList<WebApiAsyncTask> _webApiAsyncTaskArrayList = new ArrayList<>();
	/**
	 * Bound to the looper of the thread that first calls getSharedInstance, which also receives
	 * the accountTalkLogUpload callbacks.
	 */
	Handler _handler = new Handler();
	UDTSharingObject _sharingObject = null;

	public static String getLiveURL() {
		return LIVE_URL;
	}

	static UDTServiceClient _sharedInstance;
	/**
	 * Creates the instance lazily on first use; later calls return the same object, with its push
	 * counters and sharing session.
	 */
	public static UDTServiceClient getSharedInstance() {
		if(_sharedInstance == null) {
			_sharedInstance = new UDTServiceClient();
		}
		return _sharedInstance;
	}

	UDTServiceClient() {}

	/**
	 * Every method with this try shape reports (false, null, -1) at once, on the calling thread
	 * and without a request, if building the URL throws.
	 */
	public void pushInitialize(String uid, String name, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_INITIALIZE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("n", name);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * The optional name and message type are sent only when they are non-null, while "r" is always
	 * "1".
	 */
	public void pushOpenTalk(String uid, String name, String messageType, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_OPEN_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		if(name != null) {
			parameters.put("n", name);
		}

		if(messageType != null) {
			parameters.put("mt", messageType);
		}

		parameters.put("r", "1");

		// Opening a talk resets the push counters.
		_pushLogId = -1;
		_pushTalkCount = -1;

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Like pushOpenTalk, signing into a talk starts the push counters over, so the first wedge or
	 * edit sends -1 for both.
	 */
	public void pushSignTalk(String uid, String talkId, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_SIGN_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);

		_pushLogId = -1;
		_pushTalkCount = -1;

		sendRequest(url, parameters, false, delegate);
	}

	public void pullTalkMember(String talkId, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_TALK_MEMBER;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("t", talkId);
		parameters.put("k", key);


		sendRequest(url, parameters, false, delegate);
	}

	public void pushAwayTalk(String uid, String talkId, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_AWAY_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);

		sendRequest(url, parameters, false, delegate);
	}

	public void pushCloseTalk(String uid, String talkId, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_CLOSE_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Same request as pushCloseTalk, but async, so the delegate runs on the worker thread and not
	 * on the main thread.
	 */
	public void pushCloseTalkAsync(String uid, String talkId, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_CLOSE_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);

		sendAsyncRequest(url, parameters, false, delegate);
	}

	/**
	 * Async, so the sharing loop gets its callback on the worker thread and does not depend on the
	 * main thread to move on.
	 */
	public void pullTalkMessage(String uid, String talkId, String key, Integer logNumber, Integer talkCounter, Boolean isOrdered, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_TALK_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);
		parameters.put("l", logNumber);
		parameters.put("o", isOrdered? "1" : "2");
		parameters.put("c", talkCounter);

		sendAsyncRequest(url, parameters, false, delegate);
	}

	/**
	 * Its status-1 reply carries "number" and "current", which startSharing reads as the session's
	 * start position and counter.
	 */
	public void pullTalkCurrent(String talkId, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_TALK_CURRENT;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("t", talkId);
		parameters.put("k", key);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Serial, so wedges and edits reach the server in call order, each carrying the counters left
	 * by the previous reply. A fresh random uuid marks each call.
	 */
	public void pushWedgeMessage(String uid, String talkId, String messageType, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_WEDGE_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("l", _pushLogId);
		parameters.put("c", _pushTalkCount);
		parameters.put("lgid", key + "_" +talkId);
		parameters.put("mt", messageType);
		String messageUuid = UUID.randomUUID().toString();
		parameters.put("uuid", messageUuid);

		// Counters move only on a reply with status 1; the caller's delegate is called in every
		// case, after the update.
		sendRequest(url, parameters, true, (r, p, s)-> {
			if(r && p.getInt("status") == 1) {
				_pushLogId = p.getInt("number");
				_pushTalkCount = p.getInt("current");
			}
			delegate.onCompletion(r, p, s);
		});
	}

	/**
	 * With imageBytes the request carries "bc" "2" and the image in Base64 under "ib", otherwise
	 * "bc" "1". Counters are read once, before any send.
	 */
	public void pushEditMessage(String uid, String talkId, String message, byte[] imageBytes, String messageType, String key, int retryCount, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_EDIT_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("m", message);
		parameters.put("l", _pushLogId);
		parameters.put("c", _pushTalkCount);
		parameters.put("lgid", key + "_" +talkId);
		parameters.put("mt", messageType);
		String messageUuid = UUID.randomUUID().toString();
		parameters.put("uuid", messageUuid);

		if(imageBytes != null) {
			parameters.put("bc", "2");
			String base64ImageBuffer = android.util.Base64.encodeToString(imageBytes, 0, imageBytes.length, android.util.Base64.CRLF);
			parameters.put("ib", base64ImageBuffer);
		} else {
			parameters.put("bc", "1");
		}

		// Queues retryCount serial sends of the same parameters, same uuid included, and the
		// delegate is called once per reply. A retryCount of 0 or less sends nothing and never
		// calls the delegate.
		while (retryCount-- > 0) {
			sendRequest(url, parameters, true, (r, p, s) -> {
				// Unlike pushWedgeMessage, each counter is taken only when the reply carries it.
				if (r && p.getInt("status") == 1) {
					if(p.has("number")) {
						_pushLogId = p.getInt("number");
					}
					if(p.has("current")) {
						_pushTalkCount = p.getInt("current");
					}
				}
				delegate.onCompletion(r, p, s);
			});
		}
	}

	/**
	 * The messageUid argument travels under the "mt" key; the request is serial, so it stays in
	 * order with wedges and edits.
	 */
	public void pushDeleteMessage(String uid, String talkId, String messageUid, String key, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_DELETE_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("lgid", key + "_" +talkId);
		parameters.put("mt", messageUid);
		String messageUuid = UUID.randomUUID().toString();
		parameters.put("uuid", messageUuid);

		sendRequest(url, parameters, true, delegate);
	}

	/**
	 * "type" and "s" are always sent as "1"; allow goes under "target".
	 */
	public void pushTalkOption(String uid, String talkId, String allow, String messageType, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_TALK_OPTION;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("target", allow);
		parameters.put("type", "1");
		parameters.put("s", "1");
		parameters.put("mt", messageType);

		sendRequest(url, parameters, false, delegate);
	}

	public void pushInvite(String uid, String eMail, String messageType, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_INVITE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("i", eMail);
		parameters.put("mt", messageType);

		sendRequest(url, parameters, false, delegate);
	}

	public void pullInvite(String uid, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_INVITE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);

		sendRequest(url, parameters, false, delegate);
	}

	public void pushEntryStatus(String uid, String talkId, Integer status, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_ENTRY_STATUS;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("s", status);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Both lock and unlock are serial and async: they queue behind other serial requests, and the
	 * delegate runs on the worker thread.
	 */
	public void pushLockMessage(String uid, String talkId, String key, String token, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_LOCK_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("lgid", key + "_" + talkId);
		parameters.put("token", token);

		sendAsyncRequest(url, parameters, true, delegate);
	}

	public void pushUnlockMessage(String uid, String talkId, String key, String token, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_UNLOCK_MESSAGE;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("lgid", key + "_" + talkId);
		parameters.put("token", token);

		sendAsyncRequest(url, parameters, true, delegate);
	}

	/**
	 * When disabled, no request is made and the delegate is called at once with false, -1 and only
	 * the "last" flag, so callers can still track the final piece. A null enabled or last throws
	 * on unboxing.
	 */
	public void translationOsaka(String text, Boolean enabled, Boolean last, UDTServiceClientDelegate delegate) {
		if(enabled) {
			String url;
			try {
				String api = API_TRANSLATION_OSAKA;
				url = String.format("%s%s", ROOT_URL, api);
			} catch (Exception e) {
				delegate.onCompletion(false, null, -1);
				return;
			}

			SRLJSONObject parameters = new SRLJSONObject();

			parameters.put("m", text);

			sendRequest(url, parameters, false, (r, p, s)->{
				// 通信失敗時は応答が null になる
				SRLJSONObject response = p != null ? p : new SRLJSONObject();
				// Copies the caller's flag into the reply, so whoever handles the reply can tell
				// the final piece of text from the others.
				response.put("last", last);
				delegate.onCompletion(r, response, s);
			});
		} else {
			SRLJSONObject parameters = new SRLJSONObject();
			parameters.put("last", last);
			delegate.onCompletion(false, parameters, -1);
		}
	}

	/**
	 * The bitmap is compressed as JPEG at quality 100 and sent as Base64 with line breaks
	 * (DEFAULT); a null bitmap sends an empty "ic", and a null talkId leaves "t" out.
	 */
	public void pushUploadPict(String uid, String talkId, Bitmap bitmap, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_UPLOAD_PICT;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		if(talkId != null) {
			parameters.put("t", talkId);
		}
		if(bitmap != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream .toByteArray();

			String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
			parameters.put("ic", encoded);
		} else {
			parameters.put("ic", "");
		}

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * The ids are sent as a JSON array under "u", in list order.
	 */
	public void pushCheckPict(ArrayList<String> userIds, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_CHECK_PICT;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		SRLJSONArray userJsonArray = new SRLJSONArray();
		for(String userId: userIds) {
			userJsonArray.put(userId);
		}
		parameters.put("u", userJsonArray.getObject());

		sendRequest(url, parameters, false, delegate);
	}

	public void pullDownloadPict(String uid, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_DOWNLOAD_PICT;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);

		sendRequest(url, parameters, false, delegate);
	}
	public void pullDeletePict(String uid, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PULL_DELETE_PICT;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);

		sendRequest(url, parameters, false, delegate);
	}

	public void openWebTalk(String uid, String talkId, String key, String passcode, Boolean r, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_OPEN_WEB_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);
		parameters.put("p", passcode != null? passcode : "");
		// r must not be null, because it is unboxed here. A null passcode is sent as an empty string.
		parameters.put("r", r? "1" : "0");

		sendRequest(url, parameters, false, delegate);
	}

	public void closeWebTalk(String uid, String talkId, String key, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_PUSH_CLOSE_WEB_TALK;
			url = String.format("%s%s", ROOT_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("u", uid);
		parameters.put("t", talkId);
		parameters.put("k", key);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * The password is sent Base64 encoded from the platform's default charset; _sendRequest keeps
	 * any parameters holding a "password" key out of the log.
	 */
	public void loginWordsRegister(String emailAddress, String password, String userAccount, UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = API_WORD_LOGIN_WORDS_REGISTER;
			url = String.format("%s", api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("account", emailAddress);
		parameters.put("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
		parameters.put("app_open_user_id", userAccount);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Has no URL try block, because the URL is a full constant and no format can fail.
	 */
	public void imageDownloadBg(String emailAddress, UDTServiceClientDelegate delegate){
		String url = String.format("%s",API_IMAGE_DOWNLOAD_BG);

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("account", emailAddress);

		sendRequest(url, parameters, false, delegate);
	}
	public void imageCheckImage(String emailAddress, UDTServiceClientDelegate delegate){
		String url = String.format("%s",API_IMAGE_CHECK_IMAGE);

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("account", emailAddress);

		sendRequest(url, parameters, false, delegate);
	}

	public void isDictionaryOpened(String emailAddress, UDTServiceClientDelegate delegate){
		String url = String.format("%s",API_WORDS_IS_DICTIONARY_OPENED);

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("account", emailAddress);

		sendAsyncRequest(url, parameters, false, delegate);
	}

	/**
	 * A limit of 0 leaves "limit" out of the request; a null limit throws on unboxing before any
	 * request is made.
	 */
	public void notificationAll(Integer limit, UDTServiceClientDelegate delegate) {
		SRLJSONObject parameters = new SRLJSONObject();

		if(limit != 0) {
			parameters.put("limit", limit);
		}

		sendAsyncRequest(API_NOTIFICATION_ALL, parameters, false, delegate);
	}

	/**
	 * The Date objects are put as they are, so their wire form is whatever SRLJSONObject makes of
	 * a Date.
	 */
	public void notificationSearch(Integer id, Date start, Date end, Integer limit, UDTServiceClientDelegate delegate) {
		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("qualify", id);
		parameters.put("open_date", start);
		parameters.put("close_date", end);
		if(limit != 0) {
			parameters.put("limit", limit);
		}

		sendAsyncRequest(API_NOTIFICATION_SEARCH, parameters, false, delegate);
	}

	public void notificationDuedate(Integer limit, UDTServiceClientDelegate delegate){
		SRLJSONObject parameters = new SRLJSONObject();

		if(limit != 0) {
			parameters.put("limit", limit);
		}

		sendAsyncRequest(API_NOTIFICATION_DUEDATE, parameters, false, delegate);
	}

	public void notificationNew(Integer targetId, Integer limit, UDTServiceClientDelegate delegate){
		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("notification_id", targetId);

		if(limit != 0) {
			parameters.put("limit", limit);
		}

		sendAsyncRequest(API_NOTIFICATION_NEW, parameters, false, delegate);
	}

	public void logGetUploadKey(String account, String password, UDTServiceClientDelegate delegate){
		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("account", account);
		parameters.put("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));

		sendAsyncRequest(API_LOG_GET_UPLOAD_KEY, parameters, false, delegate);
	}

	/**
	 * Runs on its own thread, not through _sendRequest. The delegate always gets null parameters:
	 * (true, status) when post returns, (false, -1) when any step throws. The call is posted
	 * through _handler.
	 */
	public void accountTalkLogUpload(String account, String password, String key, String type, File file, UDTServiceClientDelegate delegate) {
		(new Thread(){
			public void run(){
				super.run();
				int status = -1;
				boolean result = false;
				try {
					PostMultipart postMultipart = new PostMultipart(ACCOUNT_TALK_LOG_UPLOAD, "UTF-8");
					postMultipart.addField("account", account);
					postMultipart.addField("password", Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
					postMultipart.addField("key", key);
					postMultipart.addField("type", type);
					postMultipart.addFile("log_file_upload", file);
					status = postMultipart.post();
					result = true;
				} catch(Exception e) {

				}
				final int finalStatus = status;
				final boolean finalResult = result;
				_handler.post(()->{
					delegate.onCompletion(finalResult, null, finalStatus);
				});
			}
		}).start();
	}

	/**
	 * These device calls use APNS_URL as base and send a fixed "key" field with each request.
	 */
	public void registerDevice(String userId, String talkId, String deviceToken, String prodStatus, String languageCode, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = "/api/registerDevice";
			url = String.format("%s%s", APNS_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("key", "YOUR_APNS_API_KEY");
		parameters.put("userId", userId);
		parameters.put("talkId", talkId);
		parameters.put("deviceToken", deviceToken);
		parameters.put("type", prodStatus);
		parameters.put("languageCode", languageCode);

		sendRequest(url, parameters, false, delegate);
	}

	public void unregisterDevice(String userId, String talkId, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = "/api/unregisterDevice";
			url = String.format("%s%s", APNS_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("key", "YOUR_APNS_API_KEY");
		parameters.put("userId", userId);
		parameters.put("talkId", talkId);

		sendRequest(url, parameters, false, delegate);
	}

	public void updateDeviceStatus(String userId, String talkId, final UDTServiceClientDelegate delegate) {
		String url;
		try {
			String api = "/api/updateDeviceStatus";
			url = String.format("%s%s", APNS_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("key", "YOUR_APNS_API_KEY");
		parameters.put("userId", userId);
		parameters.put("talkId", talkId);

		sendRequest(url, parameters, false, delegate);
	}

	public void pushNewUtteranceNotification(String userId, String talkId, final UDTServiceClientDelegate delegate){
		String url;
		try {
			String api = "/api/pushNewUtteranceNotification";
			url = String.format("%s%s", APNS_URL, api);
		} catch (Exception e) {
			delegate.onCompletion(false, null, -1);
			return;
		}

		SRLJSONObject parameters = new SRLJSONObject();

		parameters.put("key", "YOUR_APNS_API_KEY");
		parameters.put("userId", userId);
		parameters.put("talkId", talkId);

		sendRequest(url, parameters, false, delegate);
	}

	/**
	 * Result on the main thread, through onPostExecute.
	 */
	void sendRequest(String strUrl, SRLJSONObject parameters, boolean isSerial, UDTServiceClientDelegate delegate) {
		_sendRequest(false, strUrl, parameters, isSerial, delegate);
	}

	/**
	 * Result on the task's worker thread; callers must not touch views from the delegate.
	 */
	void sendAsyncRequest(String strUrl, SRLJSONObject parameters, boolean isSerial, UDTServiceClientDelegate delegate) {
		_sendRequest(true, strUrl, parameters, isSerial, delegate);
	}

	/**
	 * Sets the "v" field on the caller's own parameter object before sending, so an object reused
	 * across sends, as in pushEditMessage, simply gets it again.
	 */
	void _sendRequest(boolean isAsync, String strUrl, SRLJSONObject parameters, boolean isSerial, UDTServiceClientDelegate delegate) {
		Log.d("UDTalk", "Request : "+strUrl);
		// パスワードを含むパラメータはログに出さない
		Log.d("UDTalk", "Parameters : "+(parameters.has("password") ? "(hidden)" : parameters.toString()));

		parameters.put("v", "0.0.1");
		HashMap<String, String> requestHeader = new HashMap<>();
		requestHeader.put("Content-Type", "application/json");
		WebApiAsyncTask task = new WebApiAsyncTask(strUrl, parameters.toString(), requestHeader) {
			@Override
			protected ArrayList<HashMap<String, String>> doInBackground(Uri.Builder... uris) {
				// An async request reports here on the worker thread; onPostExecute then skips its
				// own report, so the delegate is called once either way.
				ArrayList<HashMap<String, String>> r = super.doInBackground(uris);
				if(isAsync) {
					onCompletion(r.get(0));
				}
				return r;
			}
			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
				if(!isAsync) {
					onCompletion(result.get(0));
				}
				// The task is removed from the tracked list even when it was not serial; a
				// cancelled task never reaches this point.
				_webApiAsyncTaskArrayList.remove(this);
			}
			void onCompletion(HashMap<String, String> result) {
				if( result  != null) {
					Log.d("UDTalk", "Response : "+strUrl);
					Log.d("UDTalk", "Parameters : "+result);

					// The map from WebApiAsyncTask holds "result", "statusCode" and "parameters"
					// as strings; the parameters are parsed only when the result is true.
					boolean resultBool = Boolean.parseBoolean(result.get("result"));
					Integer statusCode = Integer.parseInt(result.get("statusCode"));
					if (resultBool) {
						SRLJSONObject parametersJson = new SRLJSONObject(result.get("parameters"));
						delegate.onCompletion(true, parametersJson, statusCode);
					} else {
						delegate.onCompletion(false, null, statusCode);
					}
				} else {
					delegate.onCompletion(false, null, -1);
				}
			}
		};

		// 順序を保つ要求はシリアル実行し、共有開始・停止時にキャンセルできるよう保持する
		if(isSerial) {
			// execute() uses AsyncTask's serial executor, so serial requests run one at a time in
			// the order they were queued.
			task.execute();
			_webApiAsyncTaskArrayList.add(task);
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Ends any running session and detaches it from this client first, so its worker stops issuing
	 * requests, then starts a fresh session with its own counters.
	 */
	public void startSharing(String uid, String talkId, String key, Date limit, int interval, final UDTServiceClientSharingDelegate delegate) {
		if(_sharingObject != null) {
			_sharingObject.stopSharing();
			_sharingObject.serviceClient = null;
		}
		_sharingObject = new UDTSharingObject();
		_sharingObject.serviceClient = this;
		_sharingObject.startSharing(uid, talkId, key, limit, interval, delegate);
	}

	/**
	 * Safe to call with no session; afterwards getServerDate returns null.
	 */
	public void stopSharing() {
		if(_sharingObject != null) {
			_sharingObject.stopSharing();
			_sharingObject.serviceClient = null;
		}
		_sharingObject = null;
	}

	/**
	 * Null when no session exists, or before the running session's first timestamp arrives.
	 */
	public Date getServerDate() {
		if(_sharingObject != null) {
			return _sharingObject.getServerDate();
		}
		return null;
	}
}
