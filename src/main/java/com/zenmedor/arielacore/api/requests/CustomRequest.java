/*
 * Wraps any given request type string in a HassRequest that has no extra fields.
 */
package com.zenmedor.arielacore.api.requests;

public class CustomRequest extends HassRequest {
	
	public CustomRequest(String request) {
		super(request);
	}

}
