package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.Ason;

/**
 * Base of every message sent to the server. toAson() turns the request's fields into the JSON
 * object that goes out: "type" first, then the fields of each subclass (renamed by @AsonName,
 * skipped by @AsonIgnore, static, transient or null). The "id" is not a field: the socket adds it
 * when sending.
 */
public class HassRequest {

	/**
	 * Message type, e.g. "get_states". Subclasses may set it after the constructor has run; null
	 * leaves the field out.
	 */
	protected String type;

	public HassRequest(String type) {
		this.type = type;
	}

	public Ason toAson() {
		return Ason.serialize(this);
	}

}
