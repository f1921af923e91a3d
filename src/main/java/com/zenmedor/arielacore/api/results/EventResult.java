package com.zenmedor.arielacore.api.results;

/**
 * An "event" message: {"id":n,"type":"event","event":{"event_type":..,"data":{..}}}, read with
 * Ason.deserialize. For state_changed events data holds entity_id, old_state and new_state; other
 * event types leave those null.
 */
public class EventResult {

	public Event event;

	public EventResult() {
	}

	public static class Event {

		public String event_type;
		public EventData data;

		public Event() {
		}

	}

}
