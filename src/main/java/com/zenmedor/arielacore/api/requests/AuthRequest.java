package com.zenmedor.arielacore.api.requests;

import com.afollestad.ason.AsonName;

/**
 * Login with the legacy API password; sent without an id, answered by auth_ok / auth_invalid.
 */
public class AuthRequest extends HassRequest {

	@AsonName(name = "api_password")
	protected final String password;

	public AuthRequest(String pass) {
		super("auth");

		password = pass;
	}

}
