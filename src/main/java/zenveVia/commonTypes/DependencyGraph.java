/*
 * Stores a directed graph between string-named nodes in which each edge carries a set of WfRType
 * tags. The tags map decides whether an edge exists, while post_table and pre_table mirror it as
 * forward and backward adjacency so that targets and causes can be read directly. add and remove
 * keep all three maps in step: an edge enters the adjacency sets only with its first tag and
 * leaves them only when its last tag goes.
 */
package zenveVia.commonTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DependencyGraph implements Serializable {

	// keys are the source nodes
	// values are sets of the destination nodes.
	private HashMap<String, Set<String>> post_table  = new HashMap<String, Set<String>>();
	// reverse direction: keys are destination nodes, values their source nodes
	private HashMap<String, Set<String>> pre_table = new HashMap<String, Set<String>>();
	private HashMap<EventPair, Set<WfRType>> tags = new HashMap<EventPair, Set<WfRType>>();

	public DependencyGraph() {
		
	}
	
	public boolean add(String from, String to, WfRType tag) {
		Set<WfRType> tagset = tags.get(new EventPair(from,to));
		if (tagset != null) {
			tagset.add(tag);
			// The edge already exists, so the tag joins its set and false is returned, even when
			// the tag was new.
			return false;
		}
		// else, the edge does not yet exist
		tagset = EnumSet.of(tag);
		tags.put(new EventPair(from, to), tagset);
		
		// getTargets and getCauses create the adjacency entries on first use, so no null check is
		// needed here.
		Set<String> tos = getTargets(from);
		tos.add(to);
		
		Set<String> froms = getCauses(to);
		froms.add(from);
		
		return true;
	}
	
	public boolean remove(String from, String to, WfRType tag) {
		Set<WfRType> tagset = tags.get(new EventPair(from,to));
		if (tagset == null) return false;
		tagset.remove(tag);
		// Other tags remain, so the edge and its adjacency entries stay.
		if (! tagset.isEmpty()) return false;
		
		// Both lookups find a set, because add created them through getTargets and getCauses.
		Set<String> tos = post_table.get(from);
		tos.remove(to);
		Set<String> froms = pre_table.get(to);
		froms.remove(from);
		
		tags.remove(new EventPair(from,to));
		return true;
	}
	
	public boolean isTagged(String from, String to, WfRType tag) {
		Set<WfRType> tagset = tags.get(new EventPair(from,to));
		if (tagset == null) return false;
		return tagset.contains(tag);
	}
	
	public Set<WfRType> getTags(String from, String to) {
		return tags.get(new EventPair(from,to));
	}
	
	/**
	 * Returns the live set and stores an empty one for an unknown node, so a query adds a key, and
	 * any change made to the result alters the graph without touching tags.
	 */
	public Set<String> getTargets(String from) {
		Set<String> tos = post_table.get(from);
		if (tos == null) {
			tos = new HashSet<String>();
			post_table.put(from, tos);
		}
		return tos;
	}
	
	public Set<String> getCauses(String to) {
		Set<String> froms = pre_table.get(to);
		if (froms == null) {
			froms = new HashSet<String>();
			pre_table.put(to, froms);
		}
		return froms;
	}
	
	public boolean contains(String from, String to) {
		return tags.containsKey(new EventPair(from,to));
	}
	
	/**
	 * readObject must read the three maps back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(post_table);
		out.writeObject(pre_table);
		out.writeObject(tags);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		post_table = (HashMap<String, Set<String>>) in.readObject();
		pre_table = (HashMap<String, Set<String>>) in.readObject();
		tags = (HashMap<EventPair, Set<WfRType>>) in.readObject();
	}
	
	public String toString() {
		return post_table + "\n" + pre_table;
	}
	
}
