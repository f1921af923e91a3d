/*
 * Builds the message that saves a dashboard configuration. The super call passes an empty type,
 * then the type field is set directly to lovelace/config/save, and the JSON config goes out as a
 * field.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonIgnore;
import com.zenmedor.arielacore.common.Utils;

import org.json.JSONObject;

public class LovelaceSaveRequest extends HassRequest {

	@AsonIgnore
	private static final String TAG = Utils.makeTAG(LovelaceSaveRequest.class);

	protected JSONObject config;

	public LovelaceSaveRequest(JSONObject config) {
		super("");
		this.type = "lovelace/config/save";
		this.config = config;
	}
}
