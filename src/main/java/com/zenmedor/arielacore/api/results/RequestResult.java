package com.zenmedor.arielacore.api.results;

/**
 * A "result" reply: {"id":n,"type":"result","success":bool,"result":..,"error":{..}}, read with
 * Ason.deserialize. result is a String, number or boolean as sent, an Ason for an object, or an
 * Object[] (items Ason or plain values) for an array, such as the states of get_states. error is
 * the Ason of {"code":..,"message":..} on failure.
 */
public class RequestResult {

	public int id;
	public boolean success;
	public Object result;
	public Object error;

	public RequestResult() {
	}

}
