/*
 * Runs one EventConsumerThread on fresh one-shard streams and checks the relation counts and
 * retired traces it writes. Each test puts serialized events, starts the consumer, waits until the
 * expected total of counts has arrived, then waits a little more so over-counting would also show.
 */
package zenveVia.eventConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenveVia.StandIns.*;

import com.amazonaws.services.kinesis.AmazonKinesisClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import zenveVia.commonTypes.Event;
import zenveVia.commonTypes.Relation;
import zenveVia.commonTypes.RelationCount;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

public class EventConsumerThreadTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own three streams.
	 */
	String in = newStream("EventStream"), relations = newStream("RelationStream"), traces = newStream("TraceStream");

	/** Puts the events, "caseID eventID timestamp" each, and starts a consumer of them. */
	void consume(AmazonKinesisClient client, String... events) {
		for (String e : events) {
			String[] f = e.split(" ");
			put(in, new Event(f[0], f[1], Long.parseLong(f[2])).getBase64());
		}
		// Never started, so only add is used and the null client is never called; one reporter
		// serves all three roles.
		CloudWatchReporter reporter = new CloudWatchReporter(null, "PutRecords", in);
		// Positionally, 1 is the output shard count, false is realTime, and 10 and 100 are
		// threadsleep and inputBatchSize, as in EventConsumer.main.
		EventConsumerThread t = new EventConsumerThread(in, Functions.getInputShards(kinesis, in).get(0), client,
				reporter, reporter, reporter, relations, traces, 1, false, 10, 100);
		// A daemon so the consumer does not keep the test JVM alive after the test.
		t.setDaemon(true);
		t.start();
	}

	/** The relation counts emitted, summed, once they reach total. */
	Map<Relation, Long> counts(long total) throws Exception {
		// Read failures count as not ready, so waiting continues instead of failing at once.
		waitFor(total + " relation counts", 30, () -> { try { return counts().values().stream().mapToLong(c -> c).sum() >= total; } catch (Exception e) { return false; } });
		// Extra time for records beyond total to arrive, so duplicates are caught by the exact
		// comparison.
		Thread.sleep(500);
		return counts();
	}

	Map<Relation, Long> counts() throws Exception {
		Map<Relation, Long> counts = new HashMap<Relation, Long>();
		// The same relation may be counted across several records; merge adds them, so only the
		// totals are compared.
		for (Object o : readAll(relations)) counts.merge(((RelationCount) o).getRelation(), ((RelationCount) o).getCount(), Long::sum);
		return counts;
	}

	/**
	 * spec is comma-separated "event1 event2 TYPE count" entries, for example "A B DIRECT 2".
	 */
	static Map<Relation, Long> relations(String spec) {
		Map<Relation, Long> expected = new HashMap<Relation, Long>();
		for (String r : spec.split(",")) {
			String[] f = r.split(" ");
			expected.put(new Relation(f[0], f[1], WfRType.valueOf(f[2])), Long.parseLong(f[3]));
		}
		return expected;
	}

	@Test
	void countsRelationsAndRetiresTracesOnTheirMeanGap() throws Exception {
		// x has gaps 100, 100 and 200: a mean of 133, so it stays until 400 + 4 * 133 = 932. y
		// retires after 10 + 4 * 10. z's single event moves the clock to 920.
		consume(kinesis, "x_0 A 0", "y_0 A 0", "y_0 B 10", "x_0 B 100", "x_0 A 200", "x_0 C 400", "z_0 D 920");
		// A payload that is not a serialized Event; the counts and traces expected below are
		// unchanged by it.
		put(in, new byte[] {'x'});

		waitFor("a retired trace", 30, () -> { try { return !readAll(traces).isEmpty(); } catch (Exception e) { return false; } });
		Thread.sleep(500);
		// Only y_0 has retired: its trace is a TreeMap from time to event, so it compares by
		// content in time order.
		assertEquals(List.of(new TreeMap<Long, String>(Map.of(0L, "A", 10L, "B"))), readAll(traces));
		assertEquals(relations("A A COUNT 3,B B COUNT 2,C C COUNT 1,D D COUNT 1,A B DIRECT 2,B A DIRECT 1,A C DIRECT 1,A B SUCCESSOR 2,B A SUCCESSOR 1,A A SUCCESSOR 1,A C SUCCESSOR 2,B C SUCCESSOR 1,B A LOOPTWO 1"), counts());
	}

	@Test
	void countsALateEventAtItsPlaceInTheTrace() throws Exception {
		// B arrives last but carries time 100; the expected counts relate it to A, the event
		// before it in time, and hold no relation between B and C, seven counts in all.
		consume(kinesis, "w_0 A 0", "w_0 C 200", "w_0 B 100");
		assertEquals(relations("A A COUNT 1,B B COUNT 1,C C COUNT 1,A C DIRECT 1,A C SUCCESSOR 1,A B DIRECT 1,A B SUCCESSOR 1"), counts(7));
	}

	@Test
	void countsEachEventOnceWhenAnEmitFailsOrTheIteratorExpires() throws Exception {
		// The first put to the relation stream fails and the third read finds its iterator
		// expired; exactly eight counts with no repeats means neither loses nor doubles an event.
		consume(flaky(relations), "x_0 A 0", "x_0 B 100", "x_0 C 200");
		assertEquals(relations("A A COUNT 1,B B COUNT 1,C C COUNT 1,A B DIRECT 1,B C DIRECT 1,A B SUCCESSOR 1,B C SUCCESSOR 1,A C SUCCESSOR 1"), counts(8));
	}

}
