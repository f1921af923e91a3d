/*
 * Ason object for service_data that holds entity_id only when a non-empty id is given.
 */
package com.zenmedor.arielacore.api.requests;

import android.text.TextUtils;

import com.afollestad.ason.Ason;

public class ServiceData extends Ason {
	
	public ServiceData(String id){
		if(!TextUtils.isEmpty(id)) {
			put("entity_id", id);
		}
	}
}
