/*
 * Tests UpdateConsumer, which reads DependencyRelation records and writes GraphUpdate records. One
 * test runs a single UpdateConsumerThread in this JVM against a preset record count. The other
 * runs the consumer as a process twice over the same input stream and reads the count it carries
 * across the restart from its output.
 */
package zenveVia.updateConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static zenveVia.StandIns.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenveVia.commonTypes.DependencyRelation;
import zenveVia.commonTypes.GraphUpdate;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

public class UpdateConsumerTest {

	/**
	 * Formats each update as its op and edge, in stream order; a failed read returns what was read
	 * so far, so callers can poll.
	 */
	static List<String> updates(String stream) {
		List<String> updates = new ArrayList<String>();
		try {
			for (Object o : readAll(stream)) {
				GraphUpdate u = (GraphUpdate) o;
				updates.add(u.getOp() + " " + u.getEvent1() + "->" + u.getEvent2());
			}
		} catch (Exception e) {
		}
		return updates;
	}

	@Test
	void addsEdgesOverThresholdsThatRiseWithTheRecordsSeen() throws Exception {
		String in = newStream("DependencyStream"), out = newStream("GraphUpdateStream");
		put(in, new DependencyRelation("A", "B", WfRType.DIRECT, .9f).getBase64());
		UpdateConsumer consumer = new UpdateConsumer();
		// Starting at 999, the first record read brings the count to 1000, where A->B at .9
		// already clears the 0.873 worked out below.
		consumer.totalRecordCount = 999;
		CloudWatchReporter reporter = new CloudWatchReporter(null, "ReadRecords", in);
		// the iterator expires after the first batch, and no record is read twice
		UpdateConsumerThread t = new UpdateConsumerThread(in, Functions.getInputShards(kinesis, in).get(0), flaky(null),
				reporter, reporter, out, consumer, 10, 100);
		t.setDaemon(true);
		t.start();
		waitFor("the first edge", 30, () -> !updates(out).isEmpty());

		// 1000 records set the thresholds to ln(1000) / (ln(1000) + 1) = 0.873
		put(in, new DependencyRelation("C", "D", WfRType.SUCCESSOR, .8f).getBase64());
		put(in, new DependencyRelation("C", "E", WfRType.SUCCESSOR, .95f).getBase64());
		put(in, new DependencyRelation("F", "G", WfRType.LOOPTWO, .95f).getBase64());
		waitFor("the later edges", 30, () -> updates(out).size() >= 4);
		Thread.sleep(500);
		// C->D at .8 is under 0.873 and adds nothing, and the loop of two F->G adds an edge each
		// way. 999 + 4 records gives 1003, so no record was counted twice.
		assertEquals(List.of("ADD A->B", "ADD C->E", "ADD F->G", "ADD G->F"), updates(out));
		assertEquals(1003, consumer.totalRecordCount);
	}

	@Test
	void resumesAfterItsCheckpointWithItsRecordCount(@TempDir File dir) throws Exception {
		recreate(UpdateConsumer.inputStreamName);
		for (int i = 0; i < 3; i++) put(UpdateConsumer.inputStreamName, new DependencyRelation("A", "B" + i, WfRType.SUCCESSOR, .5f).getBase64());
		// a long sleep after each batch, so the stop does not cut a file that a batch rewrites
		Process p = start(dir, UpdateConsumer.class.getName(), credentials, "local", "1", "2000", "100");
		waitFor("three records and the checkpoint", 60, () -> output(dir).contains("processed 3/"));
		stop(p);
		put(UpdateConsumer.inputStreamName, new DependencyRelation("A", "C", WfRType.SUCCESSOR, .5f).getBase64());
		p = start(dir, UpdateConsumer.class.getName(), credentials, "local", "1", "10", "100");
		try {
			// The count comes back as 3 from the checkpoint and the new record makes it 4, while
			// reading the first three again would reach 7. The trailing space keeps 4 from
			// matching 40 and the like.
			waitFor("the fourth record", 60, () -> output(dir).contains("Total Record Count: 4 "));
			assertFalse(output(dir).contains("Total Record Count: 7 "), "records read again");
		} finally {
			stop(p);
		}
	}

}
