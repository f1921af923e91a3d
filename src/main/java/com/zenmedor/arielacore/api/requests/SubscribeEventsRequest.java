package com.zenmedor.arielacore.api.requests;

/**
 * Subscribes the connection to one event type; matching events then arrive as "event" messages.
 */
public class SubscribeEventsRequest extends HassRequest {

	protected final String event_type;

	public SubscribeEventsRequest(String eventType) {
		super("subscribe_events");

		event_type = eventType;
	}

}
