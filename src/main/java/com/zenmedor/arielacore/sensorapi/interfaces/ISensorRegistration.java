/*
 * Describes a pluggable sensor module: user-facing metadata, availability checks and required
 * permissions. It also provides a factory that builds its Sensor bound to a manager, and hooks for
 * mobile-app registration and refreshing sensor information.
 */
package com.zenmedor.arielacore.sensorapi.interfaces;

import android.content.Context;

import com.zenmedor.arielacore.sensorapi.Sensor;

/**
 * external sensor modules registration
 */

public interface ISensorRegistration {

    Sensor getInstance(ISensorManager manager);
    boolean getSensorAvailability(Sensor.UPDATE_MODE update_mode);
    boolean isAvailable(Context context);
    String getName();
    String getDescription();
    int getSensorClass();
    String getSensorIcon();
    String[] getRequiredPermissions();
    void registerMobileApi(ISensorManager manager);
    void updateSensorInformation(ISensorManager manager);
}
