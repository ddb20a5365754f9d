/*
 * Immutable graph edge change that serializes itself for the graph update stream.
 */
package zenveVia.commonTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * Adds or removes the edge event1 -> event2 of the dependency graph.
 */
public class GraphUpdate implements Serializable {

	/**
	 * The only two operations; the serialized form holds the constant, so adding or renaming
	 * constants changes what older readers accept.
	 */
	public enum GraphUpdateType {
		ADD,
		REMOVE
	}
	
	protected String event1;
	protected String event2;
	protected GraphUpdateType op;
	
	public GraphUpdate(String event1, String event2, GraphUpdateType op) {
		this.event1 = event1;
		this.event2 = event2;
		this.op = op;
	}
	
	public String getEvent1() {
		return this.event1;
	}
	
	public String getEvent2() {
		return this.event2;
	}
	
	public GraphUpdateType getOp() {
		return this.op;
	}
	
	/**
	 * Returns Base64 text of this object's serialized bytes. On IOException it returns a single
	 * zero byte instead of throwing.
	 */
	public byte[] getBase64() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Each call gives a complete serialized stream with its own header, so records can be
			// decoded one at a time.
			new ObjectOutputStream(baos).writeObject(this);
		} catch (IOException e) {
			return new byte[1];
		}
		return Base64.encodeBase64(baos.toByteArray());
	}
	
}
