/*
 * Builds a call_service message that turns an entity on or off through the generic homeassistant
 * domain, whatever domain the entity itself belongs to.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;
import com.zenmedor.arielacore.Entity;

public class GroupToggleRequest extends HassRequest {
	
	protected final String domain;
	protected final String service;
	
	@AsonName(name = "service_data")
	protected final ServiceData data;
	
	public GroupToggleRequest(Entity entity, boolean enable){
		super("call_service");
		
		domain = "homeassistant";
		if(enable){
			service = "turn_on";
		}
		else {
			service = "turn_off";
		}
		// ServiceData leaves out entity_id when the entity id is empty.
		data = new ServiceData(entity.id);
	}

}
