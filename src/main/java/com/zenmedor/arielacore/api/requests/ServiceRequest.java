package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

/**
 * Calls a service: {"type":"call_service","domain":..,"service":..,"service_data":{..}}.
 * Subclasses add their parameters to data.
 */
public class ServiceRequest extends HassRequest {

	protected final String domain;
	protected final String service;

	@AsonName(name = "service_data")
	protected final ServiceData data;

	/**
	 * An empty or null entityId gives service data without "entity_id".
	 */
	public ServiceRequest(String domain, String service, String entityId) {
		this(domain, service, new ServiceData(entityId));
	}

	public ServiceRequest(String domain, String service, ServiceData data) {
		super("call_service");

		this.domain = domain;
		this.service = service;
		this.data = data;
	}

}
