/*
 * Builds the "auth" message, and Ason writes the password field under the JSON name access_token.
 */
package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

public class AuthTokenRequest extends HassRequest {
	
	@AsonName(name = "access_token")
	protected final String password;
	
	public AuthTokenRequest(String pass){
		super("auth");
		
		password = pass;
	}

}
