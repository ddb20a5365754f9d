/*
 * Shutdown hook that saves the generator's per-case instance numbers so a later run continues from
 * them rather than restarting at zero.
 */
package zenveVia.eventGenerator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Shutdown hook of EventGenerator: writes each case's current instance number to
 * EventGenerator.persistedCounts, which the next start reads back.
 */
public class EventGeneratorPersistOnShutdown extends Thread {

	private EventGenerator eg;
	
	public EventGeneratorPersistOnShutdown(EventGenerator eg) {
		this.eg = eg;
	}
	
	@Override
	public void run() {
		// false overwrites any earlier file; the path is relative to the working directory, so the
		// next run must start in the same directory to find it.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("EventGenerator.persistedCounts", false))) {
			// The whole map is serialized in one call, so every key and value type must be
			// Serializable or the write fails and is only printed.
			oos.writeObject(eg.casenums);
			System.err.println("\nStored " + eg.casenums.size() + " case numbers");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
}
