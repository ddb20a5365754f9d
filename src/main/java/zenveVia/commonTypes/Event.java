/*
 * Immutable event record that serializes itself for the event stream; producers build one per
 * emitted event and consumers read it back from the Base64 payload.
 */
package zenveVia.commonTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * One event of a case instance, as EventGenerator sends it on the event stream: the case ID
 * ("caseID_instance"), the event ID and the time it was emitted in milliseconds.
 */
public class Event implements Serializable {

	protected String caseID;
	protected String eventID;
	/**
	 * Boxed, so a null time can be carried and serialized; unboxing it where a long is needed
	 * would throw.
	 */
	protected Long ts;
	
	public Event(String caseID, String eventID, Long ts) {
		this.caseID = caseID;
		this.eventID = eventID;
		this.ts = ts;
	}
	
	public String getCaseID() {
		return this.caseID;
	}
	
	public String getEventID() {
		return this.eventID;
	}
	
	public Long getTS() {
		return this.ts;
	}
	
	/**
	 * Returns Base64 text of this object's serialized bytes. On IOException it returns a single
	 * zero byte instead of throwing.
	 */
	public byte[] getBase64() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The whole object, including the Long wrapper, goes into the stream; reading it back
			// needs this class with a matching serial form.
			new ObjectOutputStream(baos).writeObject(this);
		} catch (IOException e) {
			return new byte[1];
		}
		return Base64.encodeBase64(baos.toByteArray());
	}
	
}
