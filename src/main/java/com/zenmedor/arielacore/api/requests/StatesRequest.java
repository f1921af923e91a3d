package com.zenmedor.arielacore.api.requests;

/**
 * Asks for the current state of every entity; the reply's "result" is an array of states.
 */
public class StatesRequest extends HassRequest {

	public StatesRequest() {
		super("get_states");
	}

}
