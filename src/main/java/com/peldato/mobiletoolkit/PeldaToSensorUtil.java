/*
 * Detects two gestures from the accelerometer and proximity sensor and reports them to a
 * PeldaToSensorListener. The constructor records which of the two sensor types the device has,
 * start stores the listener and registers this object for both, and stop unregisters it. Each
 * accelerometer event updates a low-pass filtered orientation and its difference from the raw
 * reading, then runs the call-mode and shake checks on that difference. Proximity events store the
 * distance and rerun the call-mode check with the last stored difference.
 */
package com.peldato.mobiletoolkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

/**
 * センサ機能ユーティリティクラス
 *
 */
public class PeldaToSensorUtil implements SensorEventListener {

    // センサ管理
    private SensorManager mSensorManager;
    // センサ変化通知先
    private PeldaToSensorListener mListerner;

    // 平滑化した加速度センサー値
    private float orientationX;
    private float orientationY;
    private float orientationZ;

    // 近接センサー値
    private float mProximity = 0;
    // 平滑化値との差分 (加速度の変化量)
    float[] accel = new float[3]; // x y z

    /**
     * Set only by the constructor; isAvailableCallMode reports true when both are set.
     */
    private boolean mAcceleromaterSensor = false;
    private boolean mProximitySensor = false;

    /**
     * Half the proximity sensor's maximum range, set in start; before start it is 0, so the
     * call-mode check cannot pass.
     */
    private float mProximitityRange;

    /**
     * Counts large movements across events and is reset only after the listener is notified.
     */
    private int mShakeCount;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PeldaToSensorUtil(Context context) {
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (int i = 0; i < sensors.size(); i++) {
            int type = sensors.get(i).getType();
            if (type == Sensor.TYPE_ACCELEROMETER) {
                mAcceleromaterSensor = true;
            } else if (type == Sensor.TYPE_PROXIMITY) {
                mProximitySensor = true;
            }
        }
    }

    /**
     * センサ変化検知の開始。
     *
     * @param listener センサ変化の通知を受け取るリスナ
     */
    public void start(PeldaToSensorListener listener) {
        mListerner = listener;

        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (int i = 0; i < sensors.size(); i++) {
            Sensor sensor = sensors.get(i);
            int type = sensor.getType();

            if (type == Sensor.TYPE_ACCELEROMETER) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            } else if (type == Sensor.TYPE_PROXIMITY) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                // A proximity reading counts as near below this value, e.g. a maximum range of 5
                // gives 2.5.
                mProximitityRange = sensor.getMaximumRange() / 2;

            }
        }
    }

    /**
     * センサ変化検知の停止
     */
    public void stop() {
        // Unregisters this object from every sensor in one call.
        mSensorManager.unregisterListener(this);
    }

    /**
     * 会話モード許可を問い合わせる
     *
     * @return boolean 検知が可能な場合trueを返す。そうでない場合false
     */
    public boolean isAvailableCallMode() {
        return mAcceleromaterSensor && mProximitySensor;
    }

    /**  SensorEventListener */
    // 精度の変化
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // センサ毎にリスナを分けるようにしたほうがいいかも
    @Override
    public void onSensorChanged(SensorEvent event) {
        // 加速度センサー値の変化イベント
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Both sensor types are registered with this same listener, so the event's sensor type
            // picks the handler.
            onAccelerometerChanged(event.values);

        // 距離センサー値の変化イベント
        } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            onProxymityChanged(event.values);
        }
    }

    /**
     * 加速度センサーの変化イベント通知時、フィルタリングを行い
     * 会話モード判定、シェイク判定を実行する
     * @param values センサー変化値
     */
    private void onAccelerometerChanged(float[] values) {

        // 0.1変化量の平滑化
        final float filteringFactor = 0.1f;
        // 変化を平滑化する計算
        orientationX = (values[0] * filteringFactor) + (orientationX * (1.0f - filteringFactor));
        // With factor 0.1, a previous value of 0 and a reading of 10, the filtered value becomes
        // 1.0.
        orientationY = (values[1] * filteringFactor) + (orientationY * (1.0f - filteringFactor));
        orientationZ = (values[2] * filteringFactor) + (orientationZ * (1.0f - filteringFactor));
        // 平滑化値との差を変化量として格納
        accel[0] = values[0] - orientationX;
        // Continuing that example, the difference is 10 - 1.0 = 9.0; steady readings drive it
        // toward 0.
        accel[1] = values[1] - orientationY;
        accel[2] = values[2] - orientationZ;

        isCallMode(accel);
        isShaked(accel);
    }

    /**
     * 近接センサーの変化イベント通知時、会話モード判定を行う
     * @param values センサー変化値
     */
    void onProxymityChanged(float[] values) {
        mProximity = values[0];
        // Reuses the difference from the latest accelerometer event, since proximity events carry
        // no acceleration.
        isCallMode(accel);
    }

    /**
     * 会話モード判定。傾きと近接センサーの値から判断する
     * @param accel 加速度センサーベクトル
     * @return boolean モードに入った場合true,そうでない場合false
     */
    boolean isCallMode(float[] accel) {
        boolean ret = false;
        // 変化量の絶対値の和が6より大きい場合
        if (Math.abs(accel[0]) + Math.abs(accel[1]) + Math.abs(accel[2]) > 6) {

            // Reached only when the summed absolute difference exceeds 6, e.g. 3 + 2 + 2 = 7.
            Log.d("PeldaToSensorUtil", "isCallMode x["+orientationX+"] y["+orientationY+"] z["+orientationZ+"]");
            //  各傾きが会話モード角度内の場合
            if (orientationX > -7 && orientationX < 7
                    && orientationY > 4

                    && orientationZ > -7 && orientationZ < 7

                    // 距離センサの値がmaxレンジ/2より小さい場合
                    && mProximity < mProximitityRange){

                // The listener is null until start is called.
                if(mListerner != null){
                    mListerner.onEnterCallMode();
                }
                // Returns from inside the tilt branch; in every other case the method returns
                // false.
                return true;
            }
        }
        return ret;
    }

    /**
     * シェイク判定
     * @param accel 加速度センサーベクトル
     * @return boolean シェイクした場合true,そうでない場合false
     */
    boolean isShaked(float[] accel){
        boolean ret = false;

        // 変化量の絶対値の和が20より大きい場合にシェイクとする
        if(Math.abs(accel[0]) + Math.abs(accel[1]) + Math.abs(accel[2]) > 20){
            // Pre-increment means the third large movement notifies the listener, e.g. counts 1,
            // 2, 3.
            if(++mShakeCount > 2){
                if(mListerner != null){
                    mListerner.onShaked();
                }
                mShakeCount = 0;
            }
            // True for every large movement, whether or not it completed a shake.
            ret = true;
        }

        return ret;
    }


}
