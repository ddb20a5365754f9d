/*
 * Hashable ordered pair of event names, used as a map key where the direction of the pair matters.
 */
package zenveVia.commonTypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * An ordered pair of events; (a,b) and (b,a) are different keys.
 */
public class EventPair implements Serializable {

	protected String event1;
	protected String event2;
	
	public EventPair(String event1, String event2) {
		this.event1 = event1;
		this.event2 = event2;
	}
	
	public String getEvent1() {
		return this.event1;
	}
	
	public String getEvent2() {
		return this.event2;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.event1, this.event2);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof EventPair) {
			EventPair o = (EventPair)other;
			// Either event may be null; two pairs with the same nulls in the same places are
			// equal.
			return Objects.equals(this.event1, o.event1) && Objects.equals(this.event2, o.event2);
		} else return false;
	}
	
}
