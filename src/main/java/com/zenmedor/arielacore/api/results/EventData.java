/*
 * Holds a state-change event: the entity id with its states before and after.
 */
package com.zenmedor.arielacore.api.results;

import com.zenmedor.arielacore.Entity;

public class EventData {
	
	public String entity_id;
	public Entity old_state;
	public Entity new_state;

}
