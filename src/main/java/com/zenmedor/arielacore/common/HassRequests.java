/*
 * Defines a request object that asks the server to list Lovelace dashboards by setting its request
 * type.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;

import com.zenmedor.arielacore.api.requests.HassRequest;

public class HassRequests {

    public static class LovelaceDashboards extends HassRequest {
        public LovelaceDashboards(Context context) {
            super(Constants.EMPTY_STRING);
            type = "lovelace/dashboards/list";
        }
    }
}
