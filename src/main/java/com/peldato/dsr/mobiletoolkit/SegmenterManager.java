/*
 * Finds the segmenter model files in the app's internal storage, copying them there from raw
 * resources when they are missing, and builds the property string given to a segmenter.
 * copySegmenterResources rewrites each "name:id" model entry in place to an absolute path, so it
 * must run before LoadGmm for those entries to yield a usable modelPath. LoadGmm merges the
 * default property string with a per-device string read from segmenter.json in the files
 * directory, with the JSON values winning, and puts the merged settings before the modelPath
 * setting.
 */
package com.peldato.dsr.mobiletoolkit;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.peldato.dsr.client.ISegmenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmenterManager {
	
	/** デバッグラベル */
	private static final String DEBUG_LABEL = "SegmenterManager";
	
	/** コンテキスト */
	private final Context mContext;
	
	/** 末端デバイスのモデル */
	private final String mModelType;
	
	/** セグメンターのプロパティ */
	private String mSegmenterProperties = "preTime=100 postTime=700 threshold=5000 preForcedTime=300 postForcedTime=300 volumeMode=1";

	/** GMM */
	private SparseArray<String> mGmmResources;

	/** ローカルセグメンターパス */
	private final static String mLocalSegmenterPath = "/segmenter/";
	
	/** ローカルセグメンター設定ファイル */
	private final static String mLocalSegmenterJson = "/segmenter/segmenter.json";
	
	/**
	 * JS_ARRAY and JS_PROPERTIES hold the same key: the top-level array and the string inside each
	 * of its elements are both read under it.
	 */
	private static final String JS_ARRAY = "segmenterProperties";
	private static final String JS_TYPE = "segmenterType";
	private static final String JS_PROPERTIES = "segmenterProperties";
	private static final String JS_DEVICES = "devices";
	
	
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param modelType
	 */
	public SegmenterManager(Context context, String modelType) {
		mContext = context;
		mModelType = modelType;
		mGmmResources = new SparseArray<String>();
	}
	
	/**
	 * セグメンターのプロパティを設定します
	 * @param properties
	 */
	public void setSegmenterProperties(String properties) {
		mSegmenterProperties = properties;
	}

	/**
	 * セグメンターのモデルを設定します
	 * @param gmms
	 */
	public void setSegmenterModels(SparseArray<String> gmms) {
		mGmmResources = gmms;
	}

	/**
	 * セグメンターのリソースをコピーします
	 */
	public void copySegmenterResources() {
		// Entries that already contain "/" count as resolved paths and are left alone. For
		// example, "model.gmm:42" copies raw resource 42 to files/segmenter/model.gmm if needed,
		// then becomes that file's absolute path.
		for (int i = 0; i < mGmmResources.size(); i++) {
			try {
				String modelPath = mGmmResources.valueAt(i);
				// 内部ストレージにモデルがなければコピーする
				if(!modelPath.contains("/")){
					String[] nameAndId = modelPath.split(":");
					String modelName = nameAndId[0];
					// An entry without ":" or with a non-numeric id throws here and is caught
					// below.
					int modelId = Integer.parseInt(nameAndId[1]);
					File modelFile = new File(mContext.getFilesDir() + mLocalSegmenterPath + modelName);
					if (!modelFile.exists()) {
						// リソースから内部ストレージへファイルをコピー
						copyRawFile(modelId, modelName);
					}
					mGmmResources.setValueAt(i, mContext.getFilesDir().getAbsolutePath() + mLocalSegmenterPath + modelName);
				}
			} catch (Exception e) {
				// A bad entry stays unresolved, and later entries are still resolved.
				e.printStackTrace();
			}
		}
	}

	/**
	 * リソースから内部ストレージへファイルをコピーします
	 * @param id
	 * @param fileName
	 */
	private void copyRawFile(int id, String fileName) {
		InputStream is = null;
		FileOutputStream os = null;
		try {
			String outdir = mContext.getFilesDir().getAbsolutePath() + mLocalSegmenterPath;
			File dirFile = new File(outdir);
			dirFile.mkdirs();
			String outPath = outdir + fileName;
			os = new FileOutputStream(outPath);
			is = mContext.getResources().openRawResource(id);
			// The whole resource is read into one buffer sized by available() and written out with
			// a single write.
			byte[] readBytes = new byte[is.available()];
			is.read(readBytes);
			is.close();
			is = null;
			os.write(readBytes);
			os.close();
			os = null;
		} catch(Exception e) {
			e.printStackTrace();
			// A partial file would count as copied from then on, so it is removed.
			new File(mContext.getFilesDir().getAbsolutePath() + mLocalSegmenterPath + fileName).delete();
		} finally {
			// ストリームのクローズ
			try{
				// On success both streams were already closed and set to null, so only a stream
				// left open by a failure is closed here.
				if (os != null) {
					os.close();
					os = null;
				}
			} catch(Exception e){}
			try{
				if (is != null) {
					is.close();
					is = null;
				}
			} catch(Exception e){}
		}
	}

	/**
	 * GMMを読み込んでセグメンターに設定します
	 */
	public void LoadGmm(ISegmenter segmenter, int modelId) {
		// セグメンターに設定する情報
		StringBuilder sb = new StringBuilder();
		
		// GMMパスの設定
		if(mGmmResources.get(modelId) != null)
			sb.append("modelPath=").append(mGmmResources.get(modelId));
		
		// GMM別のセグメンター設定文字列パース
		HashMap<String, String> jsonPropertyMap = null;
		JSONObject json = readSegmenterJsonFile();
		if (json != null) {
			String jsonProperties = parseSegmenterJson(json);
			if (jsonProperties != null && jsonProperties.length() > 0) {
				jsonPropertyMap = separateProperties(jsonProperties);
			}
		}
		// デフォルトのセグメンター設定文字列パース
		HashMap<String, String> defaultPropertyMap = (mSegmenterProperties != null)? separateProperties(mSegmenterProperties) : null;
		
		// 上記二つをマージ
		if (defaultPropertyMap != null || jsonPropertyMap != null) {
			// mergeProperties copies the JSON values over the defaults. For example, defaults
			// "preTime=100 postTime=700" and JSON "postTime=500" yield preTime=100 and
			// postTime=500, each followed by a space, in HashMap key order.
			HashMap<String, String> mergedProperties = mergeProperties(defaultPropertyMap, jsonPropertyMap);
			
			StringBuilder mergedBuilder = new StringBuilder();
			for(String key : mergedProperties.keySet()){
				mergedBuilder.append(key).append("=").append(mergedProperties.get(key)).append(" ");
			}
			// Inserting at index 0 puts the merged settings before "modelPath=...", and the
			// trailing space keeps the two parts apart.
			sb.insert(0, mergedBuilder);
		}
		segmenter.setProperties(sb.toString());
		Log.d(DEBUG_LABEL, "segmenter properthies[" + segmenter.getProperties() + "]");
	}
	
	/**
	 * プロパティを分解
	 * @param jsonProperties
	 * @return
	 */
	private HashMap<String, String> separateProperties(String jsonProperties) {
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		// Each space-separated item must contain "=". An item without one, such as the empty item
		// between two adjacent spaces, makes property[1] throw an ArrayIndexOutOfBoundsException
		// that LoadGmm does not catch.
		String[] lst = jsonProperties.split(" ");
		for (String item : lst) {
			String[] property = item.split("=");
			propertyMap.put(property[0], property[1]);
		}
		return propertyMap;
	}
	
	/**
	 * プロパティのマージ
	 * @param firstHash
	 * @param secondHash
	 * @return
	 */
	private HashMap<String, String> mergeProperties(HashMap<String, String> firstHash, HashMap<String, String> secondHash) {
		// secondHashが優先
		if (firstHash == null && secondHash == null) return null;
		// The first map is changed and returned. The default map is built fresh on each LoadGmm
		// call, so mSegmenterProperties itself never changes.
		if (firstHash == null) return secondHash;
		if (secondHash == null) return firstHash;
		for (String key : secondHash.keySet()) {
			firstHash.put(key, secondHash.get(key));
		}
		return firstHash;
	}
	
	/**
	 * セグメンター設定ファイル(segmenter.json)読み込み
	 * @return
	 */
	private JSONObject readSegmenterJsonFile() {
		JSONObject json = null;
		// A missing file throws FileNotFoundException, an IOException, which is ignored, so the
		// method returns null. An empty file also gives null, and malformed JSON is logged and
		// gives null.
		try (InputStream is = new FileInputStream(mContext.getFilesDir() + mLocalSegmenterJson)) {
			int size = is.available();
			if (size > 0) {
				byte[] buffer = new byte[size];
				is.read(buffer);
				json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * セグメンター設定文字列パース
	 * @param json
	 * @return
	 */
	private String parseSegmenterJson(JSONObject json) {
		try {
			// A missing segmenterType key throws and gives null. Only "G4" is handled, and the
			// first array element whose devices list contains mModelType supplies the properties.
			String segmenterType = json.getString(JS_TYPE);
			// 対応セグメンターの場合
			if (segmenterType.equals("G4")) {
				// プロパティの配列を取得
				JSONArray jsonArray = json.getJSONArray(JS_ARRAY);
				// 同一位置にあるdevicesの中からモデル名を検索
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject retJSON = jsonArray.getJSONObject(i);
					JSONArray devicesArray = retJSON.getJSONArray(JS_DEVICES);
					for (int j = 0; j < devicesArray.length(); j++) {
						String deviceName = devicesArray.getString(j);
						// 一致したので取得
						if (deviceName.equals(mModelType)) {
							return retJSON.getString(JS_PROPERTIES);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
