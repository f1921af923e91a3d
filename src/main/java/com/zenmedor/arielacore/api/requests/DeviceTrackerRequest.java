package com.zenmedor.arielacore.api.requests;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Reports this phone's position through device_tracker.see: dev_id, gps [lat, lon],
 * gps_accuracy (metres), battery (percent), and, when given, location_name, host_name and
 * source_type.
 */
public class DeviceTrackerRequest extends ServiceRequest {

	public DeviceTrackerRequest(String devId, double latitude, double longitude, int accuracy,
								int battery, String locationName, String hostName) {
		this(devId, latitude, longitude, accuracy, battery, locationName, hostName, null);
	}

	/**
	 * @param sourceType how the position was found, e.g. "gps" or "router"; null or empty leaves
	 *                   it to the server
	 */
	public DeviceTrackerRequest(String devId, double latitude, double longitude, int accuracy,
								int battery, String locationName, String hostName, String sourceType) {
		super("device_tracker", "see", "");

		data.put("dev_id", toDeviceId(devId));
		// two values are stored as the array [latitude, longitude]
		data.put("gps", latitude, longitude);
		data.put("gps_accuracy", accuracy);
		data.put("battery", battery);
		if (!TextUtils.isEmpty(locationName)) {
			data.put("location_name", locationName);
		}
		if (!TextUtils.isEmpty(hostName)) {
			data.put("host_name", hostName);
		}
		if (!TextUtils.isEmpty(sourceType)) {
			data.put("source_type", sourceType);
		}
	}

	/**
	 * The server takes only lower-case letters, digits and underscores as a device id, so a
	 * phone name like "Pixel 4a" is sent as "pixel_4a".
	 */
	private static String toDeviceId(String name) {
		if (name == null) {
			return "";
		}
		String id = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
		return id.replaceAll("^_+|_+$", "");
	}

}
