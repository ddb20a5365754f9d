/*
 * Tests GraphConsumer in two ways. Two tests start it as a separate process in a temporary working
 * directory and judge it by the dot files and output it leaves there. The third runs one
 * TraceConsumerThread in this JVM, with the consumer's fields set by hand. Graph updates and
 * traces go into their streams as Base64 records, and trace builds the record form of a trace.
 */
package zenveVia.graphConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenveVia.StandIns.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.kinesis.model.Shard;

import zenveVia.commonTypes.CNetAugmentation;
import zenveVia.commonTypes.CNetType;
import zenveVia.commonTypes.GraphUpdate;
import zenveVia.commonTypes.GraphUpdate.GraphUpdateType;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

public class GraphConsumerTest {

	/**
	 * Copies the events into a TreeMap so the serialized object is always a TreeMap ordered by its
	 * long keys, whatever Map it was given (Map.of has no fixed order or class), then
	 * Java-serializes it and Base64-encodes the bytes.
	 */
	static byte[] trace(Map<Long, String> events) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		new ObjectOutputStream(baos).writeObject(new TreeMap<Long, String>(events));
		return Base64.encodeBase64(baos.toByteArray());
	}

	/**
	 * Gives an empty string while the file does not exist yet or cannot be read, so the polled
	 * conditions below are just false instead of throwing.
	 */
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
		// The A->C edge is added and then removed. Of the trace A, B, C only A->B and B->C should
		// count, and the trace A, C should add nothing.
		String[][] updates = {{"A", "B", "ADD"}, {"B", "C", "ADD"}, {"A", "C", "ADD"}, {"A", "C", "REMOVE"}};
		for (String[] u : updates) put(names.graphInputStreamName, new GraphUpdate(u[0], u[1], GraphUpdateType.valueOf(u[2])).getBase64());
		put(names.traceInputStreamName, trace(Map.of(1L, "A", 2L, "B", 3L, "C")));
		put(names.traceInputStreamName, trace(Map.of(1L, "A", 2L, "C")));
		Process p = start(dir, GraphConsumer.class.getName(), credentials, "local", "10", "1");
		try {
			File forward = new File(dir, "zenveVia.graph.forward.dot"), backward = new File(dir, "zenveVia.graph.backward.dot");
			// Each edge a trace follows counts once in each file: as SUCC from its source in the
			// forward graph and, reversed, as PRED in the backward one.
			waitFor("augmentations", 60, () -> read(forward).contains("A -> B [label=\"SUCC: 1\"]")
					&& read(forward).contains("B -> C [label=\"SUCC: 1\"]"));
			assertTrue(read(backward).contains("B -> A [label=\"PRED: 1\"]") && read(backward).contains("C -> B [label=\"PRED: 1\"]"), read(backward));
			assertFalse(read(forward).contains("A -> C") || read(backward).contains("C -> A"), "a removed edge is still used");
			assertTrue(new File(dir, "graphconsumer.persistedCounts").exists());
		} finally {
			stop(p);
		}
	}

	@Test
	void keepsSwitchingTurnsWhenItsReadsFail(@TempDir File dir) throws Exception {
		GraphConsumer names = new GraphConsumer();
		recreate(names.graphInputStreamName);
		recreate(names.traceInputStreamName);
		Process p = start(dir, GraphConsumer.class.getName(), credentials, "local", "10", "1");
		try {
			// Waits for the first switch so that the streams are deleted while the process is
			// running.
			waitFor("a first switch", 60, () -> output(dir).contains("== Persisting"));
			kinesis.deleteStream(names.graphInputStreamName);
			kinesis.deleteStream(names.traceInputStreamName);
			// split gives one piece more than the marker occurs, so more than two further markers
			// show that it goes on switching although every read now fails.
			int switches = output(dir).split("== Persisting").length;
			waitFor("switches after failed reads", 60, () -> output(dir).split("== Persisting").length > switches + 2);
		} finally {
			stop(p);
		}
	}

	@Test
	void countsEachTraceOnceWhenTheIteratorExpires() throws Exception {
		GraphConsumer gc = new GraphConsumer();
		recreate(gc.traceInputStreamName);
		put(gc.traceInputStreamName, trace(Map.of(1L, "A", 2L, "B")));
		Shard shard = Functions.getInputShards(kinesis, gc.traceInputStreamName).get(0);
		// a checkpoint that an earlier run left in the working directory
		new File(gc.traceInputStreamName + "." + shard.getShardId()).delete();
		// The thread reads through this client, and the edge A->B added to DG below is the one the
		// trace A, B follows.
		gc.amazonKinesisClient = flaky(null);
		gc.traceInputReporter = new CloudWatchReporter(null, "ReadRecords", gc.traceInputStreamName);
		gc.traceThreadsleep = 10;
		gc.traceRunning = 0;
		gc.traceTurn = true;
		gc.DG.add("A", "B", WfRType.COUNT);
		TraceConsumerThread t = new TraceConsumerThread(shard, gc);
		t.setDaemon(true);
		t.start();
		waitFor("augmentations", 30, () -> !gc.cnetaugs.isEmpty());
		// The extra second leaves room for a second read of the same trace, which would raise a
		// count to 2; traceTurn is then cleared before the check.
		Thread.sleep(1000);
		gc.traceTurn = false;
		assertEquals(Map.of(new CNetAugmentation("A", Set.of("B"), CNetType.SUCC), 1L, new CNetAugmentation("B", Set.of("A"), CNetType.PRED), 1L), gc.cnetaugs);
	}

}
