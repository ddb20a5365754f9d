/*
 * Plain value type that can serve as a hash key or set element: the constructor copies others into
 * its own HashSet, so later changes to the caller's collection do not reach it.
 */
package zenveVia.commonTypes;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An event with the set of events that follow it (SUCC) or precede it (PRED) in a trace. Equality
 * and hash use the event, the others as a set, whatever their order, and the direction.
 */
public class CNetAugmentation implements Serializable {

	protected String event;
	protected HashSet<String> others;
	protected CNetType dir;
	
	public CNetAugmentation(String event, Collection<String> others, CNetType dir) {
		this.event = event;
		// Copying into a HashSet drops duplicates, so others of ["B","B"] and ["B"] make equal
		// objects; a null others throws NullPointerException here.
		this.others = new HashSet<String>(others);
		this.dir = dir;
	}
	
	public String getEvent() {
		return this.event;
	}
	
	public Set<String> getOthers() {
		return this.others;
	}
	
	public CNetType getDir() {
		return this.dir;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.event, this.others, this.dir);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof CNetAugmentation) {
			CNetAugmentation o = (CNetAugmentation)other;
			// dir is compared with == because it is an enum constant; event may be null on both
			// sides.
			return Objects.equals(this.event, o.event) && this.others.equals(o.others) && this.dir == o.dir;
		} else return false;
	}
	
}
