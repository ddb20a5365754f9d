/*
 * Hashable value for one typed relation between two events, used as the key under which relation
 * counts are summed.
 */
package zenveVia.commonTypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * A relation of one type from event1 to event2. COUNT relations pair an event with itself.
 * Equality and hash use all three fields.
 */
public class Relation implements Serializable {

	protected String event1;
	protected String event2;
	protected WfRType type;
	
	/**
	 * Leaves all three fields null; equals and hashCode accept that through Objects.equals and
	 * Objects.hash.
	 */
	public Relation() {
	}
	
	public Relation(String event1, String event2, WfRType type) {
		this.event1 = event1;
		this.event2 = event2;
		this.type = type;
	}
	
	public String getEvent1() {
		return this.event1;
	}
	
	public String getEvent2() {
		return this.event2;
	}
	
	public WfRType getType() {
		return this.type;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.event1, this.event2, this.type);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof Relation) {
			Relation o = (Relation)other;
			return Objects.equals(this.event1, o.event1) && Objects.equals(this.event2, o.event2) && this.type == o.type;
		} else return false;
	}
	
	/**
	 * Gives, for example, "A DIRECT B" for new Relation("A", "B", WfRType.DIRECT).
	 */
	public String toString() {
		return this.event1 + " " + this.type + " " + this.event2;
	}
	
}
