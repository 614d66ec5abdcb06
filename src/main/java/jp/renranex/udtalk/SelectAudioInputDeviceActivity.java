/*
 * Lists the device's audio input sources as two-line rows: a type label from
 * getAudioTypeToReadableString, then the device address. Only sources whose type maps to a
 * non-empty label are listed. The list is built only on Android 9 (API 28) and later. On older
 * versions _deviceInfoList and _adapter stay null and the list view gets no adapter.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectAudioInputDeviceActivity extends Activity {
    SimpleAdapter _adapter;
    ArrayList<HashMap<String, Object>> _deviceInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_input_devices);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _deviceInfoList = new ArrayList<>();
            // GET_DEVICES_INPUTS limits the query to input devices. isSource is still checked for
            // each entry, and non-sources are skipped.
            AudioDeviceInfo[] deviceInfoArray = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo deviceInfo : deviceInfoArray) {
                if (!deviceInfo.isSource()) {
                    continue;
                }

                HashMap<String, Object> deviceInfoItemHashMap = new HashMap<String, Object>();
                int audioDeviceType = deviceInfo.getType();
                // Types mapped to an empty label, such as the built-in speaker or HDMI, are left
                // out of the list.
                String typeName = getAudioTypeToReadableString(audioDeviceType);
                if( !typeName.equals("") ) {
                    deviceInfoItemHashMap.put("deviceName", typeName);
                    // The address is stored under the type key, so the second line of each row
                    // shows the device address.
                    deviceInfoItemHashMap.put("type", deviceInfo.getAddress());
                    _deviceInfoList.add(deviceInfoItemHashMap);
                }
            }
            // The deviceName and type values of each map are bound, in that order, to text1 and
            // text2 of the platform two-line row layout.
            _adapter = new SimpleAdapter(this,
                    _deviceInfoList,
                    android.R.layout.simple_list_item_2,
                    new String[]{
                            "deviceName",
                            "type",
                    },
                    new int[]{android.R.id.text1,
                            android.R.id.text2
                    }
            );
            ListView deviceList = findViewById(R.id.audioInputDeviceListView);
            deviceList.setAdapter(_adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Only the listed device types are shown; others map to ""
    private String getAudioTypeToReadableString(int audioDeviceType) {
        // Java allows default to sit among the cases. The five cases above it fall through to the
        // same empty return, as do all unlisted types. For example, TYPE_BUILTIN_MIC (15) gives
        // its name, while TYPE_HDMI (9) gives an empty string.
        switch (audioDeviceType) {
            case AudioDeviceInfo.TYPE_AUX_LINE: // 19
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: // 2
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: // 1
            case AudioDeviceInfo.TYPE_HDMI: // 9
            case AudioDeviceInfo.TYPE_TELEPHONY: // 18
            default:
                return "";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: // 3
                return "TYPE_WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_USB_HEADSET: // 22
                return "TYPE_USB_HEADSET";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: // 15
                return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_USB_DEVICE: // 11
                return "TYPE_USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: // 12
                return "TYPE_USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: // 5
                return "TYPE_LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: // 6
                return "TYPE_LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: // 26
                return "TYPE_BLE_HEADSET";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: // 7
                return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: // 8
                return "TYPE_BLUETOOTH_A2DP";
        }
    }
}
