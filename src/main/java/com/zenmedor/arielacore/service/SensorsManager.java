package com.zenmedor.arielacore.service;

import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.service.sensors.A2DPSensor;
import com.zenmedor.arielacore.service.sensors.AccelerometerSensor;
import com.zenmedor.arielacore.service.sensors.AmbientTempSensor;
import com.zenmedor.arielacore.service.sensors.ApplicationsSensor;
import com.zenmedor.arielacore.service.sensors.AvailabilitySensor;
import com.zenmedor.arielacore.service.sensors.BatterySensor;
import com.zenmedor.arielacore.service.sensors.BluetoothSensor;
import com.zenmedor.arielacore.service.sensors.CallStateSensor;
import com.zenmedor.arielacore.service.sensors.HFPSensor;
import com.zenmedor.arielacore.service.sensors.HeadsetSensor;
import com.zenmedor.arielacore.service.sensors.HeartRateSensor;
import com.zenmedor.arielacore.service.sensors.PressureSensor;
import com.zenmedor.arielacore.service.sensors.ProximitySensor;
import com.zenmedor.arielacore.service.sensors.RelativeHumiditySensor;
import com.zenmedor.arielacore.service.sensors.SpeechRecognizerSensor;
import com.zenmedor.arielacore.service.sensors.StepCounterSensor;
import com.zenmedor.arielacore.service.sensors.TTSSensor;
import com.zenmedor.arielacore.service.sensors.WearBatterySensor;
import com.zenmedor.arielacore.service.sensors.WearHeartRateSensor;
import com.zenmedor.arielacore.service.sensors.WiFiSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sensor modules the app knows, keyed by their sensor class, which is the SENSOR_* id of
 * SensorsAddon. An id with no module (for example 2, 10 or 21) has no registration, and
 * getRegistrationById answers null for it.
 */
public final class SensorsManager {

    /**
     * Sorted by id, so the settings list and the addon see the sensors in the same order.
     */
    private static final Map<Integer, ISensorRegistration> REGISTRATIONS = new TreeMap<>();

    static {
        register(BatterySensor.getSensorRegistration());
        register(StepCounterSensor.getSensorRegistration());
        register(WiFiSensor.getSensorRegistration());
        register(CallStateSensor.getSensorRegistration());
        register(AmbientTempSensor.getSensorRegistration());
        register(PressureSensor.getSensorRegistration());
        register(BluetoothSensor.getSensorRegistration());
        register(RelativeHumiditySensor.getSensorRegistration());
        register(ApplicationsSensor.getSensorRegistration());
        register(TTSSensor.getSensorRegistration());
        register(AvailabilitySensor.getSensorRegistration());
        register(HFPSensor.getSensorRegistration());
        register(A2DPSensor.getSensorRegistration());
        register(WearBatterySensor.getSensorRegistration());
        register(HeartRateSensor.getSensorRegistration());
        register(WearHeartRateSensor.getSensorRegistration());
        register(AccelerometerSensor.getSensorRegistration());
        register(ProximitySensor.getSensorRegistration());
        register(SpeechRecognizerSensor.getSensorRegistration());
        register(HeadsetSensor.getSensorRegistration());
    }

    private SensorsManager() {
    }

    /**
     * The registration's own sensor class is the key, so the id can never differ from what the
     * sensor reports to getSensorEnabled.
     */
    private static void register(ISensorRegistration registration) {
        REGISTRATIONS.put(registration.getSensorClass(), registration);
    }

    /**
     * Null when no sensor module has this id.
     */
    public static ISensorRegistration getRegistrationById(int id) {
        return REGISTRATIONS.get(id);
    }

    /**
     * Every registered module in id order, whether or not the device has the hardware for it;
     * callers ask isAvailable themselves.
     */
    public static List<ISensorRegistration> getAvailableSensors() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRATIONS.values()));
    }
}
