/*
 * Pairs a Wi-Fi network name with a zone name as an immutable value.
 */
package com.zenmedor.arielacore.common;

public class HomeWiFiNetwork {

    private final String mWifiName;
    private final String mZoneName;

    public HomeWiFiNetwork(String wifiName, String zoneName) {
        mWifiName = wifiName;
        mZoneName = zoneName;
    }

    public String getWifiName() {
        return mWifiName;
    }

    public String getZoneName() {
        return mZoneName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HomeWiFiNetwork)) {
            return false;
        }
        // Equality compares only the Wi-Fi name, so two entries for the same network but different
        // zones are equal, and a contains check finds either one.
        return ((HomeWiFiNetwork)obj).mWifiName.equals(mWifiName);
    }
}
