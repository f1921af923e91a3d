package com.zenmedor.arielacore.api.requests;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Swaps the short-lived login token for a long-lived one; the reply's "result" is the token.
 */
public class PermanentTokenRequest extends HassRequest {

	/**
	 * Lifetime asked for, in days (about ten years).
	 */
	private static final int LIFESPAN_DAYS = 3650;

	/**
	 * The server refuses a second token under a name it already holds for the user, so the name
	 * carries the device model and the time of the request.
	 */
	protected final String client_name;
	protected final int lifespan;

	public PermanentTokenRequest() {
		super("auth/long_lived_access_token");

		client_name = "Ariela " + Build.MODEL + " "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		lifespan = LIFESPAN_DAYS;
	}

}
