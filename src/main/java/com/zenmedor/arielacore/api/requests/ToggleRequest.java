/*
 * Builds a service call in an entity's own domain. Variants add brightness, an RGB colour or any
 * one string key to the service data.
 */
package com.zenmedor.arielacore.api.requests;

import com.zenmedor.arielacore.Entity;

import org.json.JSONArray;

public class ToggleRequest extends ServiceRequest {
	
	public ToggleRequest(Entity entity, boolean on){
		this(entity, operationFor(entity, on));
	}
	
	/**
	 * Lock entities use lock and unlock, and every other domain uses turn_on and turn_off. So the
	 * brightness constructor also sends "lock" when given a lock.
	 */
	private static String operationFor(Entity entity, boolean on){
		String domain = entity.getDomain();
		if("lock".equals(domain)){
			return on ? "lock" : "unlock";
		}
		else {
			return on ? "turn_on" : "turn_off";
		}
	}
	
	public ToggleRequest(Entity entity, String op){
		super(entity.getDomain(), op, entity.id);
	}

	public ToggleRequest(Entity entity, int brightness) {
		this(entity, true);
		
		// The key is added after the delegated constructor has fixed the operation and filled data
		// with the entity id.
		data.put("brightness", brightness);
	}

	public ToggleRequest(Entity entity, int r, int g, int b) {
		this(entity, "turn_on");

		// rgb_color is sent as a three-element array in r, g, b order.
		data.put("rgb_color", new JSONArray().put(r).put(g).put(b));
	}

	/**
	 * The group argument becomes the service name, and one string key/value pair is added to the
	 * data.
	 */
	public ToggleRequest(Entity entity, String group, String key, String value) {
		this(entity, group);
		data.put(key, value);
	}

}
