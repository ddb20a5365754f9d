/*
 * Runs RelationConsumerThread in this JVM on the first shard of an input stream. Relation counts
 * go in as Base64 RelationCount records, and the DependencyRelation objects it writes to an output
 * stream are read back and compared as formatted strings. The tests cover the dependency values,
 * resuming after a checkpoint with stored counts, counting each record once under the flaky
 * client, and the thread ending on a closed shard.
 */
package zenveVia.relationConsumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenveVia.StandIns.*;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Shard;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import zenveVia.commonTypes.DependencyRelation;
import zenveVia.commonTypes.Relation;
import zenveVia.commonTypes.RelationCount;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

public class RelationConsumerThreadTest {

	/**
	 * JUnit builds a new instance for every test, so the stream, its shard and the reporter are
	 * set up again for each one.
	 */
	String in = newStream("RelationStream");
	Shard shard = Functions.getInputShards(kinesis, in).get(0);
	CloudWatchReporter reporter = new CloudWatchReporter(null, "ReadRecords", in);

	void put(String event1, String event2, WfRType type, long count) {
		zenveVia.StandIns.put(in, new RelationCount(new Relation(event1, event2, type), count).getBase64());
	}

	RelationConsumerThread consumer(AmazonKinesisClient client, String out, long threadsleep) {
		RelationConsumerThread t = new RelationConsumerThread(in, shard, client, reporter, reporter, out, threadsleep, 100);
		t.setDaemon(true);
		t.start();
		return t;
	}

	Set<String> dependencies(String stream) {
		Set<String> deps = new TreeSet<String>();
		try {
			for (Object o : readAll(stream)) {
				DependencyRelation d = (DependencyRelation) o;
				// Locale.ROOT keeps a dot as the decimal separator whatever the default locale,
				// and three decimals let float results be compared as exact strings.
				deps.add(String.format(Locale.ROOT, "%s %s %s %.3f", d.getEvent1(), d.getEvent2(), d.getType(), d.getDep()));
			}
		} catch (Exception e) {
		}
		// Any exception while reading leaves the set with what was read so far, so callers simply
		// poll again until it matches.
		return deps;
	}

	@Test
	void turnsCountsIntoDependenciesAndKeepsThemAcrossARestart() throws Exception {
		put("A", "A", WfRType.COUNT, 4);
		put("B", "B", WfRType.COUNT, 4);
		// This record is not a RelationCount and yields no dependency, so the consumer has to skip
		// it and read on.
		zenveVia.StandIns.put(in, new byte[] {'x'});
		put("A", "B", WfRType.SUCCESSOR, 3);
		put("A", "B", WfRType.DIRECT, 3);
		put("C", "D", WfRType.LOOPTWO, 2);
		put("D", "C", WfRType.LOOPTWO, 2);
		// Like A->B direct 3 against B->A 0, this self-loop gives 3 / (3 + 0 + 1) = 0.75; the
		// COUNT records make no dependency of their own.
		put("E", "E", WfRType.DIRECT, 3);
		String out = newStream("DependencyStream");
		// a long sleep after the first batch, so the files are not rewritten while the restart reads
		consumer(kinesis, out, 5000);
		// a loop of two counts both directions: (2 + 2) / (2 + 2 + 1) = 0.8
		Set<String> expected = Set.of("A B DIRECT 0.750", "A B SUCCESSOR 0.667", "C D LOOPTWO 0.800", "D C LOOPTWO 0.800", "E E DIRECT 0.750");
		waitFor("dependencies", 30, () -> dependencies(out).equals(expected));
		// The stored counts are named by the stream name followed directly by the shard id, with
		// no dot between them.
		File counts = new File(in + shard.getShardId() + ".persistedCounts");
		waitFor("stored counts", 10, counts::exists);
		Thread.sleep(300);

		// A second consumer of the shard starts after the checkpoint with the stored counts: direct
		// A->B 3 + 1 against B->A 0 gives (4 - 0) / (4 + 0 + 1) = 0.8.
		String restartedOut = newStream("DependencyStream");
		consumer(kinesis, restartedOut, 10);
		put("A", "B", WfRType.DIRECT, 1);
		waitFor("dependencies after the restart", 30, () -> !dependencies(restartedOut).isEmpty());
		Thread.sleep(500);
		assertEquals(Set.of("A B DIRECT 0.800"), dependencies(restartedOut));
	}

	@Test
	void countsEachRecordOnceWhenAnEmitFailsOrTheIteratorExpires() throws Exception {
		put("A", "B", WfRType.DIRECT, 3);
		String out = newStream("DependencyStream");
		// The thread reads and emits through flaky(out), while dependencies reads out through
		// kinesis.
		consumer(flaky(out), out, 10);
		waitFor("dependencies", 30, () -> !dependencies(out).isEmpty());
		Thread.sleep(1000);
		// Read twice, the direct count 3 would give 6 / (6 + 0 + 1) = 0.857 instead of 0.750.
		assertEquals(Set.of("A B DIRECT 0.750"), dependencies(out));
	}

	@Test
	void endsAfterTheLastBatchOfAClosedShard() throws Exception {
		put("A", "B", WfRType.DIRECT, 3);
		kinesis.splitShard(in, shard.getShardId(), "170141183460469231731687303715884105728");
		Functions.isOutputStreamActive(kinesis, in, 1);
		String out = newStream("DependencyStream");
		RelationConsumerThread t = consumer(kinesis, out, 10);
		// After the split the parent shard is closed; the thread must emit its one record and then
		// stop, which isAlive shows.
		waitFor("the end of the closed shard", 30, () -> !t.isAlive());
		assertEquals(Set.of("A B DIRECT 0.750"), dependencies(out));
	}

}
