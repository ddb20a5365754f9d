package zenveVia.graphConsumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenveVia.StandIns.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenveVia.commonTypes.GraphUpdate;
import zenveVia.commonTypes.GraphUpdate.GraphUpdateType;

public class GraphConsumerTest {

	static byte[] trace(Map<Long, String> events) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new ObjectOutputStream(baos).writeObject(new TreeMap<Long, String>(events));
		return Base64.encodeBase64(baos.toByteArray());
	}

	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void countsAugmentationsOfTracesOverTheGraphItKeeps(@TempDir File dir) throws Exception {
		GraphConsumer names = new GraphConsumer();
		recreate(names.graphInputStreamName);
		recreate(names.traceInputStreamName);
		String[][] updates = {{"A", "B", "ADD"}, {"B", "C", "ADD"}, {"A", "C", "ADD"}, {"A", "C", "REMOVE"}};
		for (String[] u : updates) put(names.graphInputStreamName, new GraphUpdate(u[0], u[1], GraphUpdateType.valueOf(u[2])).getBase64());
		put(names.traceInputStreamName, trace(Map.of(1L, "A", 2L, "B", 3L, "C")));
		put(names.traceInputStreamName, trace(Map.of(1L, "A", 2L, "C")));
		Process p = start(dir, GraphConsumer.class.getName(), credentials, "local", "10", "1");
		try {
			File forward = new File(dir, "zenveVia.graph.forward.dot"), backward = new File(dir, "zenveVia.graph.backward.dot");
			waitFor("augmentations", 60, () -> read(forward).contains("A -> B [label=\"SUCC: 1\"]")
					&& read(forward).contains("B -> C [label=\"SUCC: 1\"]"));
			assertTrue(read(backward).contains("B -> A [label=\"PRED: 1\"]") && read(backward).contains("C -> B [label=\"PRED: 1\"]"), read(backward));
			assertFalse(read(forward).contains("A -> C") || read(backward).contains("C -> A"), "a removed edge is still used");
			assertTrue(new File(dir, "graphconsumer.persistedCounts").exists());
		} finally {
			stop(p);
		}
	}

}
