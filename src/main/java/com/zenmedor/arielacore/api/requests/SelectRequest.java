package com.zenmedor.arielacore.api.requests;

import com.zenmedor.arielacore.Entity;

/**
 * Picks an option of a select entity: <domain>.select_option with "option".
 */
public class SelectRequest extends ServiceRequest {

	public SelectRequest(Entity entity, String option) {
		super(entity.getDomain(), "select_option", entity.id);

		data.put("option", option);
	}

}
