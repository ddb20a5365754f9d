/*
 * Immutable record of one dependency value that can serialize itself for a stream record; it has
 * no equals or hash, so two measures with the same fields are still distinct objects.
 */
package zenveVia.commonTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * A dependency measure of one relation type from event1 to event2.
 */
public class DependencyRelation implements Serializable {

	protected String event1;
	protected String event2;
	protected WfRType type;
	/**
	 * Kept as float, so a dep computed in double arithmetic loses precision when stored here.
	 */
	protected float dep;
	
	public DependencyRelation(String event1, String event2, WfRType type, float dep) {
		this.event1 = event1;
		this.event2 = event2;
		this.type = type;
		this.dep = dep;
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
	
	public float getDep() {
		return this.dep;
	}
	
	/**
	 * Returns Base64 text of this object's serialized bytes. On IOException it returns a single
	 * zero byte instead of throwing.
	 */
	public byte[] getBase64() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// A fresh ObjectOutputStream writes its own stream header, so each result can be read
			// back alone with a new ObjectInputStream, as StandIns.readAll does.
			new ObjectOutputStream(baos).writeObject(this);
		} catch (IOException e) {
			return new byte[1];
		}
		// encodeBase64 with no chunk flag gives one unbroken line of ASCII bytes, used as the
		// record payload.
		return Base64.encodeBase64(baos.toByteArray());
	}
	
}
