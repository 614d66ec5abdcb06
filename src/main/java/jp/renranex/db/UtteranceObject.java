/*
 * A database row for one speech recognition result, stored in the "utterance" table through
 * ORMLite, with two static converters to and from JSON. updateUtteranceObject first reads every
 * JSON key into locals with defaults, then copies them onto an existing object. Some fields are
 * never moved backwards: endOfUtterance, endTime, timestamp and the sharing ids. covertJsonObject
 * writes the fields back out, with times as strings of seconds. It leaves out some null or zero
 * values, which the reader turns back into its defaults.
 */
package jp.renranex.db;

import android.graphics.Color;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.renranex.utils.SRLJSONObject;

import org.json.JSONObject;

/**
 * 音声認識結果データモデルクラス
 */
@DatabaseTable(tableName = "utterance")
public class UtteranceObject {
	/**
	 * The database assigns this id on insert. Neither JSON method reads or writes it.
	 */
	@DatabaseField(generatedId = true)
	Integer id;
	
	@DatabaseField
	public String utteranceIdentifier;
	
	@DatabaseField
	public String uniqueIdentifier;

	@DatabaseField
	public int lineHeight;
	
	@DatabaseField
	public String phase;

	@DatabaseField
	public String text;
	@DatabaseField
	public String originalText;
	
	@DatabaseField
	public String extendResult;
	
	/**
	 * Stored as a blob. It is filled only when the JSON "image" value is already a byte[], and
	 * covertJsonObject never writes it out.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[] image;
	
	@DatabaseField
	public int type;
	@DatabaseField
	public String number;

	@DatabaseField
	public String sendingUniqueIdentifier;
	
	// 発話完了フラグ
	@DatabaseField
	public boolean endOfUtterance;	
	
	@DatabaseField
	public Date timestamp;

	@DatabaseField
	public Date endTime;

	@DatabaseField
	public String language;

	@DatabaseField
	public String localeIdentifier;

	/**
	 * Defaults to 100 when the JSON has no "snr".
	 */
	@DatabaseField
	public int snr;

	// 装飾用
	@DatabaseField
	public Integer color;

	// oxk 判定結果
	@DatabaseField
	public String oxk;
	@DatabaseField
	public String detectedName;

	/**
	 * Neither JSON method sets or writes this field.
	 */
	@DatabaseField
	public String connectionTitle;

	// 最後に音声認識した時間
	@DatabaseField
	public Date finalizedTimestamp;
	
	@DatabaseField
	public String sharingUserId;

	// 指定されたtalkID
	@DatabaseField
	public String sharingTalkId;

	/**
	 * Zero stands for "absent" in both directions: the writer omits rough and soft when they are
	 * 0, and the reader gives 0 for a missing key.
	 */
	@DatabaseField
	public double rough;

	@DatabaseField
	public double soft;

	/**
	 * JSONObjectを元にUtterranceObjectを更新
	 * @param json JSONObject
	 */
	public static void updateUtteranceObject(UtteranceObject object, SRLJSONObject json) {

		// All parsing sits in one try block. If a read fails partway, the later locals keep these
		// defaults and are still copied onto the object.
		String uniqueIdentifier = "";
		String utteranceIdentifier = "";
		String phase = "";
		int lineHeight = 0;
		String text = "";
		String originalText = "";
		String extendResult = "";
		int type = 0;
		String number = "";
		String sendingUniqueIdentifier = "";

		boolean endOfUtterance = false;
		// These stay null only when an exception fires before they are read. A missing key gives
		// "", not null.
		String language = null;
		String localeIdentifier = null;
		int snr = 100;
		Date timestamp = null;
		Date endTime = null;
		Date finalizedTimestamp = null;
		String oxk = null;
		String sharingUserId = null;
		String sharingTalkId = null;
		double rough = 0d;
		double soft = 0d;
		String detectedName = "";
		Integer color = null;
		byte[] image = null;

		try {
			uniqueIdentifier = json.isNull("uniqueIdentifier") ? "" : json.getString("uniqueIdentifier");

			utteranceIdentifier = json.isNull("utteranceIdentifier") ? "" : json.getString("utteranceIdentifier");

			phase = json.isNull("phase") ? "" : json.getString("phase");

			lineHeight = json.isNull("lineHeight") ? 0 : json.getInt("lineHeight");
				
			text = json.isNull("text") ? "" : json.getString("text");

			originalText = json.isNull("originalText") ? "" : json.getString("originalText");

			extendResult = json.isNull("extendResult") ? "" : json.getString("extendResult");

			type = json.isNull("type") ? 0 : json.getInt("type");

			sharingUserId = json.isNull("sharingUserId") ? null : json.getString("sharingUserId");
			sharingTalkId = json.isNull("sharingTalkId") ? null : json.getString("sharingTalkId");

			endOfUtterance = json.isNull("endOfUtterance") ? false : json.getBoolean("endOfUtterance");

			language = json.isNull("language") ? "" : json.getString("language");
			localeIdentifier = json.isNull("localeIdentifier") ? "" : json.getString("localeIdentifier");

			oxk = json.isNull("oxk") ? null : json.getString("oxk");

			snr = json.isNull("snr") ? 100 : json.getInt("snr");

			rough = json.isNull("rough") ? 0d : json.getDouble("rough");
			soft = json.isNull("soft") ? 0d : json.getDouble("soft");
			// A missing key gives null here, not the "" the local starts with.
			detectedName = json.isNull("detectedName") ? null : json.getString("detectedName");

			try {
				// Times arrive as seconds, e.g. 1.5 becomes new Date(1500). A zero timestamp means
				// "now", but a zero endTime or finalizedTimestamp means null. Each time has its
				// own try block, so a bad time does not stop the other reads.
				timestamp = json.isNull("timestamp") ? null : (json.getDouble("timestamp") == 0 ? new Date() : new Date((long) (json.getDouble("timestamp") * 1000)));
			} catch (Exception e) {
				timestamp = new Date();
			}
			try {
				endTime = json.isNull("endTime") ? null : (json.getDouble("endTime") == 0 ? null : new Date((long) (json.getDouble("endTime") * 1000)));
			} catch (Exception e) {
				endTime = null;
			}
			try {
				finalizedTimestamp = json.isNull("finalizedTimestamp") ? null : (json.getDouble("finalizedTimestamp") == 0 ? null : new Date((long) (json.getDouble("finalizedTimestamp") * 1000)));
			} catch (Exception e) {
				finalizedTimestamp = null;
			}

			number = json.isNull("number") ? "" : json.getString("number");
			sendingUniqueIdentifier = json.isNull("sendingUniqueIdentifier") ? "" : json.getString("sendingUniqueIdentifier");

			// The cast needs a nested object. Anything else throws to the outer catch, so image
			// and color keep their null defaults.
			JSONObject colorObject = json.isNull("color") ? null : (JSONObject) json.get("color");

			image = json.isNull("image") ? null : (byte[]) json.get("image");

			// r, g, b は 0〜1 の値として受け取る
			if (colorObject != null) {
				// Each channel is scaled and truncated: r = 0.5 gives (int) 127.5 = 127.
				color = Color.rgb(
					(int)(Double.valueOf(colorObject.getDouble("r")).floatValue() * 255f),
					(int)(Double.valueOf(colorObject.getDouble("g")).floatValue() * 255f),
					(int)(Double.valueOf(colorObject.getDouble("b")).floatValue() * 255f)
				);
			}

		} catch (Exception e) {
			// The error is only printed. The assignments below still run with whatever the locals
			// hold.
			e.printStackTrace();
		}

		object.utteranceIdentifier = utteranceIdentifier;
		object.uniqueIdentifier = uniqueIdentifier;
		object.lineHeight = lineHeight;
		object.phase = phase;
		object.text = text;
		object.extendResult = extendResult;
		object.originalText = originalText;
		object.number = number;
		object.type = type;
		object.sendingUniqueIdentifier = sendingUniqueIdentifier;

		object.color = color;
		object.image = image;

		// The flag only goes from false to true. A later JSON with false never clears a finished
		// utterance.
		if (!object.endOfUtterance) {
			object.endOfUtterance = endOfUtterance;
		}
		object.language = language;
		object.localeIdentifier = localeIdentifier;
		object.oxk = oxk;
		object.snr = snr;
		object.rough = rough;
		object.soft = soft;
		object.finalizedTimestamp = finalizedTimestamp;

		// 設定されていないか、JSONのtimestampが最新の場合変数を置き換え
		if (object.timestamp == null) {
			object.timestamp = timestamp;
		}
		else if (timestamp != null && object.timestamp.compareTo(timestamp) <= 0) {
			object.timestamp = timestamp;
		}
		// The first non-null endTime wins. Later values are ignored once it is set.
		if (object.endTime == null) {
			object.endTime = endTime;
		}
		// A null from the JSON never clears an existing sharing id.
		if (sharingUserId != null) {
			object.sharingUserId = sharingUserId;
		}
		if (sharingTalkId != null) {
			object.sharingTalkId = sharingTalkId;
		}
		object.detectedName = detectedName;
	}

	/**
	 * Builds a new JSONObject each call. An exception from put is swallowed, so the result may
	 * hold only the keys written before it. The id, image, color and connectionTitle fields are
	 * never written.
	 */
	public static JSONObject covertJsonObject(UtteranceObject object) {
		JSONObject jsonData = new JSONObject();

		try {
			jsonData.put("uniqueIdentifier", object.uniqueIdentifier);
			jsonData.put("utteranceIdentifier", object.utteranceIdentifier);
			jsonData.put("phase", object.phase);
			jsonData.put("lineHeight", object.lineHeight);
			jsonData.put("text", object.text);
			jsonData.put("extendResult", object.extendResult);
			jsonData.put("type", object.type);
			// Times are written as strings of seconds. 1500 ms becomes "1.5". A null timestamp is
			// left out, as the reader takes a missing one for null.
			if (object.timestamp != null) {
				jsonData.put("timestamp", String.valueOf(object.timestamp.getTime() / 1000d));
			}
			jsonData.put("number", object.number);
			jsonData.put("sendingUniqueIdentifier", object.sendingUniqueIdentifier);
			jsonData.put("endOfUtterance", object.endOfUtterance);
			jsonData.put("language", object.language);
			jsonData.put("snr", object.snr);
			// A null originalText is left out, and the reader turns a missing key into "".
			if (object.originalText != null) {
				jsonData.put("originalText", object.originalText);
			}
			if (object.endTime != null) {
				jsonData.put("endTime", String.valueOf(object.endTime.getTime() / 1000d));
			}
			if (object.finalizedTimestamp != null) {
				jsonData.put("finalizedTimestamp", String.valueOf(object.finalizedTimestamp.getTime() / 1000d));
			}
			if (object.oxk != null) {
				jsonData.put("oxk", object.oxk);
			}
			if (object.sharingUserId != null) {
				jsonData.put("sharingUserId", object.sharingUserId);
			}
			if (object.sharingTalkId != null) {
				jsonData.put("sharingTalkId", object.sharingTalkId);
			}
			if (object.rough != 0d) {
				jsonData.put("rough", object.rough);
			}
			if (object.soft != 0d) {
				jsonData.put("soft", object.soft);
			}
			if (object.localeIdentifier != null) {
				jsonData.put("localeIdentifier", object.localeIdentifier);
			}
			// An empty or null detectedName is left out. Reading that JSON back sets the field to
			// null.
			if (object.detectedName != null && !object.detectedName.equals("")) {
				jsonData.put("detectedName", object.detectedName);
			}

		} catch (Exception e) {
		}
		return jsonData;
	}
}
