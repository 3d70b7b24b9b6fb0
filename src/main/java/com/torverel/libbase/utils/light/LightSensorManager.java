/*
 * Keeps one shared light-sensor subscription and passes each light reading, in lux, to one
 * optional callback. getInstance creates the shared object on first use. start registers an
 * internal sensor listener on the default light sensor through the application context, and stop
 * unregisters it. The callback is read on every event, so setLightListener may be called before or
 * after start.
 */
package com.torverel.libbase.utils.light;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * @descript 光线传感器
 */
public class LightSensorManager {

    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static LightSensorManager instance;
    private SensorManager sensorManager;
    private LightSensorListener sensorListener;
    private LightListener lightListener;
    /**
     * start sets this even when the device has no light sensor, so repeated start calls do nothing
     * until stop is called.
     */
    private boolean registered = false;

    private LightSensorManager() {

    }

    public static LightSensorManager getInstance() {
        if (instance == null) {
            instance = new LightSensorManager();
        }
        return instance;
    }

    public void start(Context context) {
        if (registered) return;
        registered = true;

        // The long-lived singleton keeps only the application context, not the caller's possibly
        // short-lived one.
        context = context.getApplicationContext();
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_LIGHT);
        // On a device without a light sensor, no listener is registered and no readings arrive.
        if (sensor != null) {
            sensorListener = new LightSensorListener();
            sensorManager.registerListener(sensorListener, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (!registered || sensorManager == null) return;
        registered = false;
        sensorManager.unregisterListener(sensorListener);
    }


    public void setLightListener(LightListener listener) {
        this.lightListener = listener;
    }

    private class LightSensorListener implements SensorEventListener {

        private float lux;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
                // For TYPE_LIGHT events, values[0] is the ambient light level in lux.
                lux = sensorEvent.values[0];

                Log.d("LightSensor", "lux : " + lux);

                if (lightListener != null) {
                    lightListener.onLuxChanged(lux);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }


    public interface LightListener {

        void onLuxChanged(float lux);
    }
}
