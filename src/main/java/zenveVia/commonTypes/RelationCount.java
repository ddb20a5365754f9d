/*
 * Pairs a Relation with a long occurrence count, which add raises by one. Equality and hashing use
 * both the relation and the count, so calling add changes the hash of an instance held in a
 * hash-based collection. Serialization writes the relation, then the count, and getBase64
 * serializes the whole object and encodes those bytes as Base64.
 */
package zenveVia.commonTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

public class RelationCount implements Serializable {

	protected Relation r;
	protected long count;
	
	public RelationCount() {
		this.r = new Relation();
		this.count = 0;
	}
	
	public RelationCount(Relation r, long count) {
		this.r = r;
		this.count = count;
	}
	
	public void set(Relation r, long count) {
		this.r = r;
		this.count = count;
	}
	
	public void add() {
		count++;
	}
	
	public Relation getRelation() {
		return this.r;
	}
	
	public long getCount() {
		return this.count;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.r);
        out.writeLong(this.count);
	}
	
	/**
	 * Reads the fields in the same order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.r = (Relation)in.readObject();
		this.count = in.readLong();
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(this.r, this.count);
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null) return false;
		if (other instanceof RelationCount) {
			RelationCount o = (RelationCount)other;
			if (this.r.equals(o.r) && this.count == o.count) return true;
			else return false;
		} else return false;
	}
	
	public byte[] getBase64() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(baos).writeObject(this);
		} catch (IOException e) {
			// If writing fails, the result is a single zero byte rather than Base64 text.
			return new byte[1];
		}
		return Base64.encodeBase64(baos.toByteArray());
	}
	
	public String toString() {
		return "<" + this.r + " / " + this.count + ">";
	}
	
}
