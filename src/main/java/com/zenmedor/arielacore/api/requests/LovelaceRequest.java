/*
 * Chooses the request that fetches a dashboard configuration. An empty path or "default_view"
 * gives the overview request, and any other path gives a dashboard request that carries url_path.
 * Both kinds pick their message type from the server version stored in settings, through
 * getNewLovelaceCall.
 */
package com.zenmedor.arielacore.api.requests;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

public class LovelaceRequest {

	private static final String TAG = Utils.makeTAG(com.zenmedor.arielacore.api.requests.LovelaceRequest.class);

	/**
	 * Only "default_view" and empty or null paths count as the overview, so whitespace or other
	 * spellings go to the dashboard branch.
	 */
	public static HassRequest getLovelaceRequest(Context ctx, String url_path) {
		if ("default_view".equals(url_path) || TextUtils.isEmpty(url_path)) {
			return new LovelaceOverviewRequest(ctx);
		} else {
			return new LovelaceDashBoardRequest(ctx, url_path);
		}
	}

	private static class LovelaceDashBoardRequest extends HassRequest {

		protected String url_path;

		public LovelaceDashBoardRequest(Context ctx, String url_path) {
			super(getNewLovelaceCall(ctx) ? "lovelace/config" : "frontend/lovelace_config");
			if ("default_view".equals(url_path)) {
				this.url_path = null;
			} else {
				this.url_path = url_path;
			}
		}
	}

	private static class LovelaceOverviewRequest extends HassRequest {

		public LovelaceOverviewRequest(Context ctx) {
			super(getNewLovelaceCall(ctx) ? "lovelace/config" : "frontend/lovelace_config");
		}
	}

	/**
	 * Reads the stored version as major.minor, with "0.84" when unset. "0.84" gives major 0 and
	 * minor 84, so true. "0.83" gives false. "1.0" is true through major >= 1. A version with
	 * fewer than two dot-separated parts returns false. A non-numeric part makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here.
	 */
	public static boolean getNewLovelaceCall(Context ctx) {
		String version = Utils.getSharedStringValue(ctx, "SETTING_KEY_HA_VERSION", "0.84");
		if (Utils.DEBUG)
			Log.d(TAG, "getNewLovelaceCall: server version = " + version);

		String[] versionNumbers = version.split("\\.");
		if (versionNumbers != null && versionNumbers.length >= 2) {
			int major = Integer.parseInt(versionNumbers[0]);
			int intermediate = Integer.parseInt(versionNumbers[1]);

			if (Utils.DEBUG)
				Log.d(TAG, "getNewLovelaceCall: server version = " + "major = " + major + " minor = " + intermediate);
			return major >= 1 || intermediate >= 84;
		} else {
			Log.e(TAG, "getNewLovelaceCall: failed to extract version numbers");
		}
		return false;
	}
}
