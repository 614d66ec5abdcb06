/*
 * A single shared object reads text aloud through Android's TextToSpeech, keeping a first-in,
 * first-out queue of utterance ids with their stored parameters. setContext must be called first.
 * It builds the engine, and the engine's init callback fills the list of supported locales. Until
 * that list exists, isSpeechGeneration returns false and generate does nothing. generate adds an
 * entry or replaces one and speaks the head of the queue when that entry is new or changed. The
 * progress listener removes the finished head, tells the delegate and speaks the next entry.
 * Suspending empties the queue, and while suspended only the newest three entries are kept until
 * speech resumes.
 */
package jp.renranex.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.renranex.udtalk.MainActivity;

public class RTASpeechGenerator {
	Context _context;
	static RTASpeechGenerator _sharedInstance;
	public RTASpeechGeneratorDelegate delegate;
	/**
	 * Queued ids in arrival order; index 0 is the one being spoken or next to speak.
	 */
	ArrayList<String> _utteranceIdentifierArray;
	/**
	 * Maps each queued id to its text, locale, rate and pitch, all stored as strings.
	 */
	HashMap<String, HashMap<String, String>> _utteranceIdentifierDictionary;
	public boolean enabled = true;
	boolean _suspend;
	TextToSpeech _tts;

	/**
	 * Stays null until the engine's init callback runs, so every locale check fails before that.
	 */
	ArrayList<Locale> _localeList;

	/**
	 * Created on first call; all callers share one queue and one engine.
	 */
	public static RTASpeechGenerator getSharedInstance(){
		if(_sharedInstance == null){
			_sharedInstance = new RTASpeechGenerator();
		}
		return _sharedInstance;
	}

	RTASpeechGenerator(){
		_suspend = false;
		_utteranceIdentifierArray = new ArrayList<String>();
		_utteranceIdentifierDictionary = new HashMap<String, HashMap<String, String>>();
	}

	public void setContext(Context context){
		try{
			// Replacing the context shuts down the old engine, so one generator never drives two
			// engines.
			if(_context != null){
				if (_tts != null) _tts.shutdown();
				_tts = null;
			}

			_context = context;

			// With a null context there is no engine, and every method that checks _tts returns
			// early.
			if(context == null) return;

			_tts = new TextToSpeech(context, status -> {
				// TTSエンジンで利用可能なロケールを取得
				Locale[] list = Locale.getAvailableLocales();

				_localeList = new ArrayList<>();
				for (Locale item : list) {
					try {
						// Only locales with language and country support are kept. An exception
						// for one locale skips that locale instead of ending the scan.
						if(_tts.isLanguageAvailable(item) == TextToSpeech.LANG_COUNTRY_AVAILABLE){
							_localeList.add(item);
						}
					} catch (Exception e) { }
				}
			});

			_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) { }

				@Override
				public void onDone(String utteranceId) {
					// The engine calls this on its own thread, while generate and reset run on the main thread
					synchronized(RTASpeechGenerator.this){
						if(_utteranceIdentifierArray.size() != 0){
							String utteranceIdentifier;
							// The stored parameters hold the same id as the queue head, so
							// removing by this id removes the head's entry.
							utteranceIdentifier = _utteranceIdentifierDictionary.get(_utteranceIdentifierArray.get(0)).get("utteranceIdentifier");
							_utteranceIdentifierArray.remove(0);
							_utteranceIdentifierDictionary.remove(utteranceIdentifier);
							if(delegate != null){
								delegate.onDone();
							}
						}

						// 次の発話があれば続けて読み上げる
						if(_utteranceIdentifierArray.size() != 0){
							String utteranceIdentifier = _utteranceIdentifierArray.get(0);
							HashMap<String, String> params = _utteranceIdentifierDictionary.get(utteranceIdentifier);
							speakUtterance(params);
						}
					}
				}

				// A failed utterance leaves the queue like a finished one
				@Override
				public void onError(String utteranceId) {
					onDone(utteranceId);
				}
			});
		}catch(Exception e){
		}
	}

	public synchronized void generate(String text,String utteranceIdentifier, String localeIdentifier, int rate, int pitch){
		// Also returns here while the engine is still starting, because _localeList is still null.
		if(!isSpeechGeneration(localeIdentifier)) return;

		if(_tts == null) return;

		// Disabling stops current speech but leaves the queue as it is.
		if(enabled == false){
			_tts.stop();
			return; 
		}

		if(text == null) return;
		if(text.equals("")) return;

		// A new id goes to the tail, while a repeated id keeps its place and only has its
		// parameters replaced.
		if(!_utteranceIdentifierDictionary.containsKey(utteranceIdentifier)){
			_utteranceIdentifierArray.add(utteranceIdentifier);
		}

		// Unchanged only when the id is already queued with the same text. For example, calling
		// generate("abc", "1", ...) twice restarts nothing on the second call.
		boolean isItemChanged = true;
		if(_utteranceIdentifierDictionary.containsKey(utteranceIdentifier)){
			if(_utteranceIdentifierDictionary.get(utteranceIdentifier).get("text").equals(text)){
				isItemChanged = false;
			}
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("text", text);
		params.put("utteranceIdentifier", utteranceIdentifier); 
		params.put("localeIdentifier", localeIdentifier); 
		params.put("rate", String.valueOf(rate)); 
		params.put("pitch", String.valueOf(pitch)); 
		_utteranceIdentifierDictionary.put(utteranceIdentifier, params);

		if(_suspend == true){
			// 一時停止中は最新の数件だけ保持する
			if(_utteranceIdentifierArray.size() > 3){
				utteranceIdentifier = _utteranceIdentifierArray.get(0);
				_utteranceIdentifierArray.remove(0);
				_utteranceIdentifierDictionary.remove(utteranceIdentifier);
			}
		}else{
			if(isItemChanged){
				// Restarts only when this is the sole entry or the head being spoken. Changed text
				// for a later entry waits its turn.
				if(_utteranceIdentifierArray.size() == 1 || _utteranceIdentifierArray.get(0).equals(utteranceIdentifier)){
					if(_tts != null){
						_tts.stop();
						utteranceIdentifier = _utteranceIdentifierArray.get(0);
						params = _utteranceIdentifierDictionary.get(utteranceIdentifier);
						speakUtterance(params);
					}
				}
			}
		}
	}

	public synchronized void setSuspend(boolean value){
		if(_tts == null) return;

		// Resuming replays the head from its start. Calling with false when not suspended does
		// nothing.
		if(value == false){
			if(_suspend != value){
				if(_utteranceIdentifierArray.size() != 0){
					if(_tts != null){
						_tts.stop();
						String utteranceIdentifier = _utteranceIdentifierArray.get(0);
						HashMap<String, String> params = _utteranceIdentifierDictionary.get(utteranceIdentifier);
						speakUtterance(params);
					}
				}
			}
		}else{
			// Suspending throws away everything queued.
			reset();
		}
		// Assigned last, so the comparison above still sees the old state.
		_suspend = value;
	}

	public synchronized void reset()  { 
		try{
			if(_tts == null) return;

			// The delegate gets onDone only when something was pending.
			if(_utteranceIdentifierArray.size() != 0){
				if(delegate != null){
					delegate.onDone();
				}
			}

			_utteranceIdentifierArray.clear();
			_utteranceIdentifierDictionary.clear();

			if(_tts != null){
				_tts.stop();
			}
		}catch(Exception e){
		}
	}

	void speakUtterance(HashMap<String, String> params){
		if(_tts == null) return;

		String utteranceIdentifier = params.get("utteranceIdentifier");
		String text = params.get("text");
		String localeIdentifier = params.get("localeIdentifier");
		// Rate and pitch are stored as integer percentages. For example, 150 becomes a rate of 1.5
		// at the setSpeechRate call, and 100 is normal speed.
		float rate = Integer.parseInt(params.get("rate"));
		float pitch = Integer.parseInt(params.get("pitch"));

		// An empty locale id uses the device default and skips the availability check.
		if(localeIdentifier.equals("")){
			_tts.setLanguage(Locale.getDefault());
		}else{
			if(!isSpeechGeneration(localeIdentifier)) return;

			Locale locale = MainActivity.createLocale(localeIdentifier);
			_tts.setLanguage(locale);
		}

		HashMap<String, String> ttsParams = new HashMap<String, String>();
		// Passing the id makes the engine report progress for it to the listener.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceIdentifier);

		if(delegate != null){
			delegate.onStart(utteranceIdentifier);
		}

		_tts.setSpeechRate(rate / 100f);
		_tts.setPitch(pitch / 100f);
		// QUEUE_FLUSH drops whatever the engine still holds, because this class keeps its own
		// queue.
		_tts.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams);
	}

	public Boolean isSpeechGeneration(String localeIdentifier){
		if(_localeList == null) return false;

		Locale compareTargetLocale = MainActivity.createLocale(localeIdentifier);

		for (Locale locale : _localeList) {
			if(MainActivity.getLocaleIdentifier(locale).equals(MainActivity.getLocaleIdentifier(compareTargetLocale))){
				return true;
			}

			// A match on language alone is enough, so a region missing from the list still passes
			// when another region of the same language is supported.
			if(compareTargetLocale.getLanguage().equals(locale.getLanguage())){
				return true;
			}
		}

		return false;
	}

	/**
	 * onStart is called just before each utterance is spoken. onDone is called after each
	 * utterance finishes or fails, and on a reset that clears a non-empty queue.
	 */
	public interface RTASpeechGeneratorDelegate {
		void onDone();
		void onStart(String utteranceId);
	}
}
