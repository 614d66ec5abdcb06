/*
 * Feeds an Android list with chat utterance rows. Each list position holds a group of utterance
 * maps, and the first map's "command" value decides the row layout, text, colours, translation
 * lines, attached picture and speaker icon. getView pulls display text and reading aids through
 * UtteranceContainerObject, applies translation and dark-background colour rules, then sizes the
 * icon column. Speaker icons come from local files, the connection's own icon bytes or a default
 * drawable. A JSON dictionary keyed by user id records when each icon was last checked and
 * updated; loadIconImageCachInfo, checkUserIcons and saveIconImageCachInfo read it, prune it
 * against the server and persist it.
 */
package jp.renranex.udtalk.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.renranex.db.ConnectionObject;
import jp.renranex.db.UtteranceContainerObject;
import jp.renranex.db.UtteranceObject;
import jp.renranex.udtalk.MainActivity;
import jp.renranex.udtalk.R;
import jp.renranex.udtalk.UDTPreferences;
import jp.renranex.udtalk.UtteranceActivity;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTextView;
import jp.renranex.utils.UDTServiceClient;
import jp.renranex.view.DrawView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class UtteranceAdapter extends BaseAdapter {

	private final UtteranceActivity _activity;
	private final Context _context;
	/**
	 * One entry per row; each inner list is a group of utterance maps, and only the first map's
	 * "command" UtteranceObject chooses the row type, owner and colour.
	 */
	private final ArrayList<ArrayList<HashMap<String, Object>>> _dataList;
	private final String _uniqueIdentifier;
	private final HashMap<String, ConnectionObject> _connectionObjectHashMap;
	private final HashMap<String, UtteranceContainerObject> _utteranceContainerObjectHashMap;
	
	/**
	 * Row count reported to the list; it is copied from _dataList.size() only in
	 * notifyDataSetChanged, so changes to the list stay invisible until that call.
	 */
	private int _count = 0;
	
	/**
	 * Exactly 0xff000000 switches rows to dark mode: text colours are inverted, translation
	 * colours swapped and pictures inverted. Any other value keeps the light colours.
	 */
	private int _backgroundColor = 0xffffffff;
	private float _textSize;
	private boolean _speakerImageVisible = true;
	
	UDTPreferences _preferences;
	int _fontStyleIndex = 0;
	Typeface _boldFontTypeFace;
	
	private int _iconImageLinearLayoutOriginalWidth = 0;
	/**
	 * Maps a user id to an object holding "checked" (ms of last use) and optionally "updated"
	 * (server icon time in ms); getIconImage fills it and checkUserIcons prunes it.
	 */
	SRLJSONObject _iconImageCacheInfoDictionary = new SRLJSONObject();
	
	/**
	 * Compared with the part of an utterance identifier before the first ':' to show the speech
	 * marker on the row being spoken.
	 */
	public String speakingUtteranceIdentifier;
	
	public UtteranceAdapter(Context context, UtteranceActivity activity, String uniqueIdentifier, ArrayList<ArrayList<HashMap<String, Object>>> array, HashMap<String, ConnectionObject> connectionObjectHashMap, HashMap<String, UtteranceContainerObject> utteranceContainerObjectHashMap) {
		this._context = context;
		this._activity = activity;
		this._uniqueIdentifier = uniqueIdentifier;
		this._dataList = array;
		this._connectionObjectHashMap = connectionObjectHashMap;
		this._utteranceContainerObjectHashMap = utteranceContainerObjectHashMap;
		this._preferences = new UDTPreferences(context);
		updateFont();
	}
	
	/**
	 * Row types returned are 1 to 4, all below this count, as the list requires.
	 */
	public int getViewTypeCount() {
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		final ArrayList<HashMap<String, Object>> utterances = _dataList.get(position);
		final UtteranceObject utterance = (UtteranceObject)utterances.get(0).get("command");
		String uniqueIdentifier = utterance.uniqueIdentifier;
		// Own utterances (same uniqueIdentifier as this device) give 1 or 3, others 2 or 4; an
		// attached image adds 2, so someone else's picture is type 4.
		if (utterance.image == null) {
			if (uniqueIdentifier.equals(this._uniqueIdentifier)) {
				return 1;
			} else {
				return 2;
			}
		} else {
			if (uniqueIdentifier.equals(this._uniqueIdentifier)) {
				return 3;
			} else {
				return 4;
			}
			
		}
	}
	
	public void setBackgroundColor(final int backgroundColor) {
		this._backgroundColor = backgroundColor;
	}
	
	public void setTextSize(final float textSize) {
		this._textSize = textSize;
	}
	
	public float getTextSize() {
		return this._textSize;
	}
	
	public void setSpeakerImageVisible(final boolean speakerImageVisible) {
		this._speakerImageVisible = speakerImageVisible;
	}
	
	public void updateFont() {
		// Style index 0 picks the regular face and any other index the bold one; font index 1, the
		// default, selects the first asset pair and any other index the second. getView only reads
		// the cached typeface, so this must run again after the preferences change.
		this._fontStyleIndex = this._preferences.getInt("selectedFontStyleIndex", 0);
		int fontIndex = this._preferences.getInt("selectedFontIndex", 1);
		if (fontIndex == 1) {
			if (this._fontStyleIndex == 0) {
				this._boldFontTypeFace = Typeface.createFromAsset(this._context.getAssets(), "fonts/UDDigiKyokashoProN-Regular.ttf");
			} else {
				this._boldFontTypeFace = Typeface.createFromAsset(this._context.getAssets(), "fonts/UDDigiKyokashoProN-Bold.ttf");
			}
		} else {
			if (this._fontStyleIndex == 0) {
				this._boldFontTypeFace = Typeface.createFromAsset(this._context.getAssets(), "fonts/IwaUCDAGothR2p.ttf");
			} else {
				this._boldFontTypeFace = Typeface.createFromAsset(this._context.getAssets(), "fonts/IwaUCDAGothMp.ttf");
			}
		}
	}
	
	@Override
	public int getCount() {
		return _count;
	}
	
	@Override
	public Object getItem(int position) {
		return _dataList.get(position);
	}
	
	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The size is captured before notifying so getCount answers for the data the list is about
		// to re-read.
		_count = _dataList.size();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArrayList<HashMap<String, Object>> utterances = _dataList.get(position);
		final UtteranceObject utterance = (UtteranceObject)utterances.get(0).get("command");
		
		// One-element arrays that are read after the call as two boolean results of getTextArray:
		// whether the text is original, and whether stored readings should be shown.
		final boolean[] originalFlag = new boolean[] {true};
		final boolean[] hasKanaHanFlag = new boolean[] {false};
		// Fragments sharing the text before the first ':' share one container and one speech
		// marker; an identifier without ':' is used whole.
		final String utteranceIdentifierPrefix = utterance.utteranceIdentifier.split(":")[0];
		UtteranceContainerObject utteranceContainerObject = _utteranceContainerObjectHashMap.get(utteranceIdentifierPrefix);
		final SRLJSONArray textArray = UtteranceContainerObject.getTextArray(utterances, originalFlag, hasKanaHanFlag, _activity.getLockedUtteranceIdentifier());
		
		String uniqueIdentifier = utterance.uniqueIdentifier;
		
		int type = this.getItemViewType(position);
		
		View row = convertView;
		// A recycled view already has the layout for this type because getItemViewType keys the
		// recycling, so inflation happens only for fresh rows.
		if(row == null) {
			if (type == 1) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_utterance, null);
			} else if (type == 2){
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_utterance_others, null);
			} else if (type == 3){
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_utterance_image, null);
			} else if (type == 4){
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.row_utterance_image_others, null);
			}
		}
		
		ImageView iconImageView = row.findViewById(R.id.iconImageView);
		
		TextView nameTextView = row.findViewById(R.id.nameTextView);
		SRLTextView utteranceTextView = row.findViewById(R.id.utteranceTextView);
		ImageView imageImageView = row.findViewById(R.id.imageImageView);
		
		SRLTextView translateTextView = row.findViewById(R.id.translateTextView);
		SRLTextView reverseTranslateTextView = row.findViewById(R.id.reverseTranslateTextView);
		RelativeLayout iconImageLayout = row.findViewById(R.id.iconImageLayout);
		
		ImageView speechImageView = row.findViewById(R.id.speechImageView);
		
		ImageView flagImageView = row.findViewById(R.id.flagImageView);
		
		if (speechImageView != null) {
			if (speakingUtteranceIdentifier != null && speakingUtteranceIdentifier.equals(utteranceIdentifierPrefix)) {
	        	speechImageView.setVisibility(View.VISIBLE);
	        } else {
	        	speechImageView.setVisibility(View.INVISIBLE);
	        }
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		String usersLocaleIdentifier = MainActivity.getUsersLocaleIdentifier(_context);
		String translateLocaleIdentifier = MainActivity.getTranslateLocaleIdentifier(_context);
		
		boolean muteTranslation = _preferences.getBoolean("translate_mute", true);
		boolean disabledTranslation = translateLocaleIdentifier.equals("-");
		
		ConnectionObject connectionObject = _connectionObjectHashMap.get(uniqueIdentifier);
		
		if (connectionObject != null) {
			if (nameTextView != null) {
				// The colour and size are reset first so a recycled row loses an earlier badge.
				nameTextView.setBackgroundColor(0);
				nameTextView.setTextColor(0xff888888);
				nameTextView.setTextSize(10);
				String nameText = String.format("%s", connectionObject.name);
				// A detected speaker name replaces the connection name and gets the rounded badge
				// with white text.
				if (utterance.detectedName != null && !utterance.detectedName.equals("")) {
					nameText = utterance.detectedName;
					nameTextView.setBackgroundResource(R.drawable.round_name);
					nameTextView.setTextColor(0xffffffff);
				}
				nameTextView.setText(nameText);
			}
			
			// Connection colour parts are fractions scaled to 0..255, so 0.5 becomes 127; the
			// result frames the round icon.
			int r = (int)(255 * connectionObject.r);
			int g = (int)(255 * connectionObject.g);
			int b = (int)(255 * connectionObject.b);
			int colorRGB = Color.rgb(r, g, b);
			
			Bitmap image = getIconImage(connectionObject);
			
			// A radius of half the width turns the rounded square into a circle.
			image = getRoundedCornerBitmap(image, colorRGB, image.getWidth() / 2);
			iconImageView.setImageBitmap(image);
			
		} else {
			iconImageLayout.setBackgroundColor(0xff000000);
		}
		
		if (flagImageView != null) {
			// Hidden first so a recycled row loses an old flag. It is shown only for a locale
			// other than the user's that carries a country, using the drawable "flags_<country>".
			flagImageView.setVisibility(View.INVISIBLE);
			if (!UtteranceContainerObject.getLocaleIdentifier(utterances).equals(usersLocaleIdentifier)) {
				String localeIdentifier = UtteranceContainerObject.getLocaleIdentifier(utterances);
				if (!MainActivity.createLocale(localeIdentifier).getCountry().equals("")) {
					flagImageView.setImageResource(MainActivity.getDrawableId(String.format("flags_%s", MainActivity.createLocale(localeIdentifier).getCountry()), _context));
					flagImageView.setVisibility(View.VISIBLE);
				}
			}
		}
		
		if (utteranceTextView != null) {
			float defaultTextSize = _textSize;
			
			// Translation shows when it is not muted, a target is chosen ("-" means none), and
			// either the utterance or the user is in a locale other than the target. The original
			// then shrinks to two thirds, so 18 becomes 12, and every segment turns grey.
			if (muteTranslation == false && disabledTranslation == false && (utterance.localeIdentifier.equals(translateLocaleIdentifier) == false || usersLocaleIdentifier.equals(translateLocaleIdentifier) == false)) {
				defaultTextSize = _textSize - _textSize / 3.0f;
				int color = 0xff888888;
				for (int i = 0; i < textArray.length(); i++) {
					textArray.getJSONObject(i).put("color", color);
				}
			}
			
			
			int color = 0xff000000;
			
			// A custom non-black colour wins, and per-segment colours are removed so the whole
			// text uses it; with no colour, non-original text is blue.
			if (utterance.color != null) {
				if (utterance.color != 0xff000000) {
					color = utterance.color;
					for (int i = 0; i < textArray.length(); i++) {
						textArray.getJSONObject(i).remove("color");
					}
				}
			} else {
				if (originalFlag[0] == false) {
					color = 0xff0000ff;
				}
			}
			
			// Grey applies whenever translation is unmuted and has a target, even when the locale
			// test above failed.
			if (muteTranslation == false && disabledTranslation == false) {
				color = 0xff888888;
			}
			
			// Worked values: black 0xff000000 becomes 0xffffffff and grey 0xff888888 becomes
			// 0xff777777, with alpha kept.
			if (_backgroundColor == 0xff000000) {
				// Invert the RGB part and keep the alpha bits
				for (int i = 0; i < textArray.length(); i++) {
					SRLJSONObject textObject = textArray.getJSONObject(i);
					if (textObject.has("color")) {
						int textColor = textObject.getInt("color");
						textColor = (0x00ffffff - (textColor | 0xff000000)) | (textColor & 0xff000000);
						
						textObject.put("color", textColor);
					}
				}
				color = (0x00ffffff - (color | 0xff000000)) | (color & 0xff000000);
			}
			
			Typeface typeFace = _boldFontTypeFace;
			String localeIdentifier = UtteranceContainerObject.getLocaleIdentifier(utterances);
			String language = MainActivity.createLocale(localeIdentifier).getLanguage();
			
			SRLJSONArray extendResult = null;
			// && binds before ||, so hasKanaHanFlag alone loads the stored readings for any
			// language; Japanese otherwise needs the show_rubi preference, which is on by default.
			if (language.equals("ja") && pref.getBoolean("show_rubi", true) || hasKanaHanFlag[0]) {
				extendResult = UtteranceContainerObject.getExtendResult(utterances);
			} else if (language.equals("zh") && _preferences.getBoolean("show_lating_reading", false)) {
				// Chinese readings are rebuilt on each call as pinyin, one entry per character of
				// every segment.
				extendResult = new SRLJSONArray();
				for (int i = 0; i < textArray.length(); i++) {
					String text = textArray.getJSONObject(i).getString("text");
					toPinyin(extendResult, text);
				}
			}
			
			// Chinese uses the platform default face instead of the asset font, bold when a
			// non-zero style is chosen.
			if (language.equals("zh")) {
				typeFace = (_fontStyleIndex==0) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
			}
			
			
			utteranceTextView.setTypeface(typeFace);
			utteranceTextView.setTextSize(defaultTextSize);
			utteranceTextView.setTextColor(color);
			utteranceTextView.setTextArray(textArray, language, extendResult);
				
		}
		
		
		if (translateTextView != null && reverseTranslateTextView != null) {
			boolean emptyRow = true;
			
			if (muteTranslation == false && disabledTranslation == false && (utterance.localeIdentifier.equals(translateLocaleIdentifier) == false || usersLocaleIdentifier.equals(translateLocaleIdentifier) == false)) {
				// Forward translation uses the full text size and is black, or white on a black
				// background. Japanese readings are copied from the container and Chinese pinyin
				// is built here.
				if (utteranceContainerObject.translate != null && utteranceContainerObject.translate.compareTo("") != 0 ) {
					String translation = utteranceContainerObject.translate;
					
					float fontSize = _textSize;
					Typeface typeFace = _boldFontTypeFace;
					
					SRLJSONArray extendResult = null;
					if (utteranceContainerObject.translateLanguage.equals("ja") && _preferences.getBoolean("show_rubi", true)) {
						if (utteranceContainerObject.translateExtendResult != null) {
							extendResult = new SRLJSONArray(utteranceContainerObject.translateExtendResult);
						}
					} else if (utteranceContainerObject.translateLanguage.equals("zh") && _preferences.getBoolean("show_lating_reading", false)) {
						extendResult = new SRLJSONArray();
						toPinyin(extendResult, translation);
					}
					
					int translationTextColor = 0xff000000;
					if (_backgroundColor == 0xff000000) {
						translationTextColor = 0xffffffff;
					}
					
					if (utteranceContainerObject.translateLanguage.equals("zh")) {
						typeFace = _fontStyleIndex==0?Typeface.DEFAULT:Typeface.DEFAULT_BOLD;
					}
					
					translateTextView.setTypeface(typeFace);
					translateTextView.setTextSize(fontSize);
					translateTextView.setTextColor(translationTextColor);
					
					translateTextView.setText(translation, utteranceContainerObject.translateLanguage, extendResult);
					emptyRow = false;
				}
				
				// Reverse translation is three fifths of the text size, so 20 gives 12, in
				// 0xff007fff or its RGB inverse 0xffff8000 on black.
				if (utteranceContainerObject.reverseTranslation != null ) {
					
					float fontSize = _textSize;
					Typeface typeFace = _boldFontTypeFace;
					
					String language = MainActivity.createLocale(UtteranceContainerObject.getLocaleIdentifier(utterances)).getLanguage();
					int translationTextColor = 0xff007fff;
					if (_backgroundColor == 0xff000000) {
						translationTextColor = 0xffff8000;
					}
					
					if (language.equals("zh")) {
						typeFace = _fontStyleIndex==0?Typeface.DEFAULT:Typeface.DEFAULT_BOLD;
					}
					
					reverseTranslateTextView.setTypeface(typeFace);
					reverseTranslateTextView.setTextSize(fontSize - fontSize / 5.0f * 2.0f);
					reverseTranslateTextView.setTextColor(translationTextColor);
					
					reverseTranslateTextView.setText(utteranceContainerObject.reverseTranslation, UtteranceContainerObject.getLanguage(utterances), null);
				}
			}
			
			// Only the forward translation marks the row as filled. Otherwise both views are
			// blanked, including any reverse translation set above, so recycled rows show no old
			// text.
			if (emptyRow == true) {
				translateTextView.setText("", null, null);
				reverseTranslateTextView.setText("", null, null);
			}
		}
		if (imageImageView != null) {
			byte[] data = null;
			try {
				// The picture is read from app-private storage as "image_<utteranceIdentifier>"; a
				// missing file leaves data null and the view is cleared below.
				InputStream inputStream = _activity.openFileInput(String.format("image_%s", utterance.utteranceIdentifier));
				data = new byte[inputStream.available()];
				inputStream.read(data);
				inputStream.close();
			} catch (Exception e) {
				
			}
			if (data != null) {
				try {
					// The picture is decoded at reduced size, then cut to the rectangle
					// findRectValues reports; any exception in this chain clears the picture.
					Bitmap bitmap = getResizedBitmap(imageImageView, data);
					
					Rect bitmapBounds = UtteranceActivity.findRectValues(bitmap);
					Bitmap trimmedBitmap = Bitmap.createBitmap(bitmap, bitmapBounds.left, bitmapBounds.top, bitmapBounds.width(), bitmapBounds.height());
					
					if (_backgroundColor == 0xff000000) {
						trimmedBitmap = DrawView.doInvert(trimmedBitmap);
					}
					
					imageImageView.setImageBitmap(trimmedBitmap);
				} catch (Exception e) {
					imageImageView.setImageBitmap(null);
				}
			} else {
				try {
					imageImageView.setImageBitmap(null);
				} catch (Exception e) {
					
				}
			}
		}
		
		// The row is at least 1.5 times the icon height, so 40 gives 60; getHeight is 0 until the
		// icon has been laid out.
		row.setMinimumHeight(iconImageView.getHeight() * 15 / 10);
		
		// The width from the first row's layout is kept so it can be restored after the hidden
		// state sets it to 0.
		if (_iconImageLinearLayoutOriginalWidth == 0) {
			_iconImageLinearLayoutOriginalWidth = iconImageLayout.getLayoutParams().width;
		}
		
		// Hiding also zeroes the icon column width so the text takes that space; showing restores
		// the stored width.
		if (_speakerImageVisible == true) {
			iconImageLayout.setVisibility(View.VISIBLE);
			
			ViewGroup.LayoutParams params = iconImageLayout.getLayoutParams();
			params.width = _iconImageLinearLayoutOriginalWidth;
			
			iconImageLayout.setLayoutParams(params);
			
			if (nameTextView != null) {
				nameTextView.setVisibility(View.VISIBLE);
			}
		} else {
			iconImageLayout.setVisibility(View.INVISIBLE);
			
			ViewGroup.LayoutParams params = iconImageLayout.getLayoutParams();
			params.width = 0;
			
			iconImageLayout.setLayoutParams(params);
			
			if (nameTextView != null) {
				nameTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		return row;
	}
	
	/**
	 * Appends one object per char to extendResult, each with writtenForm and spokenForm. Chars
	 * above 128 get the first pinyin reading in lower case with tone marks and ü as a Unicode
	 * char. Other chars get an empty spokenForm, so 'a' gives writtenForm "a" and spokenForm "".
	 * If the lookup throws, the object stays empty but is still appended, keeping one entry per
	 * char.
	 */
	public static void toPinyin(SRLJSONArray extendResult, String text) {
		char[] characters = text.toCharArray();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
		for (char character : characters) {
			SRLJSONObject jsonObject = new SRLJSONObject();
			if ((int)character > 128) {
				try {
					String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(character, format);
					String furigana = pinyinArray[0];
					
					jsonObject.put("writtenForm", String.valueOf(character));
					jsonObject.put("spokenForm", furigana);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				jsonObject.put("writtenForm", String.valueOf(character));
				jsonObject.put("spokenForm", "");
			}
			
			extendResult.put(jsonObject);
		}
	}
	
	/**
	 * Returns null when the view's layout width or height is 0. A first pass reads only the image
	 * size. The sample factor is the larger of width/viewWidth+1 and height/viewHeight+1, so
	 * 1000x600 into 200x200 gives max(6, 4) = 6, and the second pass decodes at that reduction.
	 */
	public static Bitmap getResizedBitmap(View view, byte[] data) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		
		if (params.width == 0 || params.height == 0) {
			return null;
		}
		
		// サイズ確認用オプション
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		// 画像サイズを取得
		BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		
		// 読み込み用オプション
		int sample = Math.max(
							  opt.outWidth/params.width+1,
							  opt.outHeight/params.height+1);
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample; // 画像の縮小比率
		
		return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	}
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int borderColor, int round) {
        // 画像のサイズに合わせてビットマップを作成
		int minWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Rect rect = new Rect(0, 0, minWidth, minWidth);
        RectF rectF = new RectF(rect);
         
        // 透過部分を切り出す為のビットマップを作成
        Bitmap mask = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        // 透過しない箇所を作成
        Paint maskPaint = new Paint();
        maskPaint.setColor(0xFFFFFFFF);
        maskCanvas.drawRoundRect(rectF, round, round, maskPaint);
         
        // 作成されたビットマップを合成する為のビットマップ
        Bitmap overlay = Bitmap.createBitmap(minWidth, minWidth, Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlay);
        // アンチエイリアス設定にして、一旦全体を枠の色で塗る
        Paint overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(borderColor);
        // The area is filled with borderColor first, so transparent parts of the image show that
        // colour.
        overlayCanvas.drawRect(rectF, overlayPaint);
         
        Rect sourceRect = new Rect(rect);
        // The source square is centred, so a 120x80 image uses left 20, top 0, right 100, bottom
        // 80.
        sourceRect.left = (bitmap.getWidth() - minWidth)/2;
        sourceRect.top = (bitmap.getHeight() - minWidth)/2;
        sourceRect.right = sourceRect.left + minWidth;
        sourceRect.bottom = sourceRect.top + minWidth;
        // 中央の正方形部分をビットマップいっぱいに描画する
        overlayCanvas.drawBitmap(bitmap, sourceRect, rect, overlayPaint);
         
        // 枠線を描き、先ほど作成したビットマップの透過部分を切り出す
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setColor(Color.GRAY);
        overlayCanvas.drawCircle(rectF.width() / 2, rectF.height() / 2, round, overlayPaint);
        // DST_IN with the rounded mask keeps only the pixels inside the rounded square, including
        // the gray circle drawn just before; the mode is reset afterwards so the paint carries no
        // blend mode.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        overlayCanvas.drawBitmap(mask, rect, rect, overlayPaint);
        overlayPaint.setXfermode(null);
         
        return overlay;
	}
	
	public void loadIconImageCachInfo() {
        try {
        	// A read exception keeps the current dictionary, and a null result is replaced by an
        	// empty one so later calls can use it.
        	_iconImageCacheInfoDictionary = MainActivity.readJsonFromFile("iconImageCacheInfo2.json", _context);
        } catch (Exception e) {
        }
        if (_iconImageCacheInfoDictionary == null) {
			_iconImageCacheInfoDictionary = new SRLJSONObject();
		}
    }
	
	public void saveIconImageCachInfo() {
		// Logs the whole dictionary and writes it back to the same file; write errors are only
		// printed.
		Log.d("UDTalk", _iconImageCacheInfoDictionary.toString());
		try {
			MainActivity.writeJsonToFile("iconImageCacheInfo2.json", _iconImageCacheInfoDictionary, _context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Lookup order: icon.jpg for this device's own connection, otherwise the cached per-user file,
	 * then the connection's iconData bytes, then the balloon_left drawable.
	 */
	Bitmap getIconImage(ConnectionObject connectionObject) {
		String userUniqueIdentifier = connectionObject.iconUserId;
		Bitmap iconImage = null;
		if (connectionObject.uniqueIdentifier.equals(_uniqueIdentifier)) {
			
			iconImage = BitmapFactory.decodeFile(_context.getFilesDir().getPath() + "/icon.jpg");
			
		} else {
			final String iconPath = getUserIconPath(userUniqueIdentifier);
			if (iconPath != null) {
				iconImage = BitmapFactory.decodeFile(iconPath);
				
				// A missing file starts one download per user. The entry is created before the
				// request, so later renders skip the download until checkUserIcons or
				// removeUserIconsWithUserId drops the entry. This call still returns a fallback,
				// and the downloaded file is picked up on a later render.
				if (iconImage == null && !_iconImageCacheInfoDictionary.has(userUniqueIdentifier)) {
					SRLJSONObject infoObject = new SRLJSONObject();
					
					infoObject.put("checked", new Date().getTime());
					
					_iconImageCacheInfoDictionary.put(userUniqueIdentifier, infoObject.getObject());
					
					UDTServiceClient.getSharedInstance().pullDownloadPict(userUniqueIdentifier, (result, response, statusCode) -> {
						SRLJSONObject targetObject = _iconImageCacheInfoDictionary.getJSONObject(userUniqueIdentifier);
						// "updated" is cleared first, so a failed or rejected reply leaves no
						// server time; checkUserIcons then drops the entry only if the server
						// lists this user.
						targetObject.remove("updated");
						if (result) {
							if (response.getInt("status") == 1) {
								String iconBase64 = response.getString("icon");
								// An empty icon string deletes any old file, so that user falls
								// back to iconData or the default drawable.
								if (!iconBase64.equals("")) {
									try {
										byte[] iconData = Base64.decode(iconBase64, Base64.DEFAULT);
										FileOutputStream fileOutputStream = new FileOutputStream(iconPath);
										fileOutputStream.write(iconData);
										fileOutputStream.close();
									} catch (Exception e) {
										
									}
								} else {
									File file = new File(iconPath);
									file.delete();
								}
								
								if (response.has("updated")) {
									// The server time is in seconds and is stored in ms, so 1.5
									// becomes 1500.
									targetObject.put("updated", new Date((long)(response.getDouble("updated") * 1000)).getTime());
								}
							}
						}
					});
				} else {
					// A known user only has "checked" refreshed, which keeps the entry from
					// expiring in checkUserIcons.
					SRLJSONObject infoObject = _iconImageCacheInfoDictionary.getJSONObject(userUniqueIdentifier);
					
					if (infoObject == null) {
						infoObject = new SRLJSONObject();
					}
					
					infoObject.put("checked", new Date().getTime());
					
					_iconImageCacheInfoDictionary.put(userUniqueIdentifier, infoObject.getObject());
				}
				
			}
		}
		
		
		
		if (iconImage == null && connectionObject.iconData != null && connectionObject.iconData.length > 0) {
			
			iconImage = BitmapFactory.decodeByteArray(connectionObject.iconData, 0, connectionObject.iconData.length);
			
		}

		if (iconImage == null) {
			iconImage = BitmapFactory.decodeResource(_context.getResources(), R.drawable.balloon_left);
		}
		
		return iconImage;
	}
	
	/**
	 * Builds files/icon_<id>.jpg and returns it only if its canonical path lies under the files
	 * directory. A null id, an id whose ".." segments lead outside, or an IOException gives null,
	 * and callers then skip the file work.
	 */
	private String getUserIconPath(String userUniqueIdentifier) {
		if (userUniqueIdentifier == null) {
			return null;
		}
		File baseDir = _context.getFilesDir();
		File iconFile = new File(baseDir, "icon_" + userUniqueIdentifier + ".jpg");
		try {
			String basePath = baseDir.getCanonicalPath();
			if (iconFile.getCanonicalPath().startsWith(basePath + File.separator)) {
				return iconFile.getPath();
			}
		} catch (IOException e) {
		}
		return null;
	}
	
	public void checkUserIcons() {
		if (_iconImageCacheInfoDictionary == null) {
			return;
		}
		// Keys are sorted into two lists first and removed afterwards, so the dictionary is not
		// changed while its key iterator runs.
		Iterator<String> keysIterator = _iconImageCacheInfoDictionary.getObject().keys();
		
		ArrayList<String> validArray = new ArrayList<String>();
		
		ArrayList<String> expiredArray = new ArrayList<String>();
		while (keysIterator.hasNext()) {
			String key = keysIterator.next();
			SRLJSONObject infoObject = _iconImageCacheInfoDictionary.getJSONObject(key);
			try {
				// Entries not checked for a week are dropped
				Date checkedDate = new Date(infoObject.getLong("checked"));
				// Seven days is 604800000 ms. A missing or unreadable "checked" time throws and
				// also counts as expired.
				Date expiryDate = new Date(checkedDate.getTime() +  7 * 24 * 60 * 60 * 1000l);
				Date curDate = new Date();
				if (expiryDate.compareTo(curDate) < 0) {
					expiredArray.add(key);
				} else {
					validArray.add(key);
				}
				
			} catch (Exception e) {
				expiredArray.add(key);
			}
		}
		
		// Expired users lose both the cached file and the entry, so the next render downloads
		// again.
		for (String expiredUniqueIdentifier : expiredArray) {
			final String iconPath = getUserIconPath(expiredUniqueIdentifier);
			
			if (iconPath != null) {
				File file = new File(iconPath);
				file.delete();
			}
			_iconImageCacheInfoDictionary.remove(expiredUniqueIdentifier);
		}
		
		if (validArray.size() == 0) {
			return;
		}

		// Only still-valid ids are sent. The reply's "updated" array lists {u, timestamp in
		// seconds} for the users the server reports.
		UDTServiceClient.getSharedInstance().pushCheckPict(validArray, (result, response, statusCode) -> {
			if (result) {
				SRLJSONArray updateArray = response.getJSONArray("updated");
				if (updateArray == null) {
					updateArray = new SRLJSONArray();
				}
				
				HashMap<String, String> userUniqueIdentifierMap = new HashMap<String, String>();
				
				for (int i = 0; i < updateArray.length(); i++) {
					SRLJSONObject pictObject = updateArray.getJSONObject(i);
					String userUniqueIdentifier = pictObject.getString("u");
					
					userUniqueIdentifierMap.put(userUniqueIdentifier, "");
				}
				
				// A user the server did not list, but who had a recorded update time, loses the
				// entry and the file.
				for (String userUniqueIdentifier : validArray) {
					if (userUniqueIdentifierMap.containsKey(userUniqueIdentifier) == false) {
						if (_iconImageCacheInfoDictionary.getJSONObject(userUniqueIdentifier).has("updated") == true) {
							final String iconPath = getUserIconPath(userUniqueIdentifier);
							
							_iconImageCacheInfoDictionary.remove(userUniqueIdentifier);
							if (iconPath != null) {
								File file = new File(iconPath);
								file.delete();
							}
						}
					}
				}
				
				// A listed user whose stored time is missing or differs from the server's loses
				// the entry and the file, so the next getIconImage downloads afresh.
				for (int i = 0; i < updateArray.length(); i++) {
					SRLJSONObject pictObject = updateArray.getJSONObject(i);
					String userUniqueIdentifier = pictObject.getString("u");
					Date updateDate = new Date((long)(pictObject.getDouble("timestamp") * 1000));
					SRLJSONObject iconImageCacheInfoDictionaryObject = _iconImageCacheInfoDictionary.getJSONObject(userUniqueIdentifier);
					if (iconImageCacheInfoDictionaryObject != null) {
						if (iconImageCacheInfoDictionaryObject.has("updated") == false || new Date(iconImageCacheInfoDictionaryObject.getLong("updated")).compareTo(updateDate) != 0) {
							final String iconPath = getUserIconPath(userUniqueIdentifier);
							
							_iconImageCacheInfoDictionary.remove(userUniqueIdentifier);
							if (iconPath != null) {
								File file = new File(iconPath);
								file.delete();
							}
						}
					}

				}
			}
		});
	}
	
	/**
	 * Forgets one user's icon; with no entry and no file, the next render of that user starts a
	 * new download.
	 */
	public void removeUserIconsWithUserId(final String targetUserUniqueIdentifier) {
		final String iconPath = getUserIconPath(targetUserUniqueIdentifier);
		_iconImageCacheInfoDictionary.remove(targetUserUniqueIdentifier);
		
		if (iconPath != null) {
			File file = new File(iconPath);
			file.delete();
		}
	}
}
