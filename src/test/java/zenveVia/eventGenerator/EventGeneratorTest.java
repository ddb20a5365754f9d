/*
 * Runs EventGenerator as a child process against a log file put in a new S3 bucket and checks the
 * events it writes to EventStream. The tests cover ordering within each case instance, answers to
 * commands typed on its stdin, instance numbers carried over a restart through the shutdown hook's
 * file, and starting with a case count other than the log's.
 */
package zenveVia.eventGenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zenveVia.StandIns.*;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenveVia.commonTypes.Event;

public class EventGeneratorTest {

	@TempDir
	File dir;
	/**
	 * A random bucket name, also used as the prefix of both case IDs, separates this test's events
	 * from others on the shared EventStream.
	 */
	String bucket = "log" + UUID.randomUUID().toString().substring(0, 8);
	String c1 = bucket + "a", c2 = bucket + "b";

	@BeforeEach
	void putLog() throws InterruptedException {
		// EventGenerator writes to this fixed name, so the stream is emptied before every test.
		recreate("EventStream");
		AmazonS3Client s3 = new AmazonS3Client(new ProfilesConfigFile(credentials).getCredentials("local"));
		s3.setS3ClientOptions(S3ClientOptions.builder().disableChunkedEncoding().build());
		s3.createBucket(bucket);
		// Tab-separated lines of case ID, event and timestamp; c1's C comes after B in the file
		// but its time lies between A's and B's.
		s3.putObject(bucket, "log.tsv", c1 + "\tA\t2024-01-01 10:00:00\n" + c1 + "\tB\t2024-01-01 10:01:00\n"
				+ c1 + "\tC\t2024-01-01 10:00:30\n" + c2 + "\tX\t2024-01-01 11:00:00\n" + c2 + "\tY\t2024-01-01 11:01:00\n");
	}

	Process generator(String lambda, String maxInstances) throws Exception {
		// Arguments run credentials, profile, bucket, key, then "1", "2", lambda and maxInstances;
		// every child runs in the test's temp dir.
		return start(dir, EventGenerator.class.getName(), credentials, "local", bucket, "log.tsv", "1", "2", lambda, maxInstances);
	}

	/** "caseID_instance:eventID" of this log's events on EventStream, in stream order. */
	List<String> events() {
		List<String> events = new ArrayList<String>();
		try {
			for (Object o : readAll("EventStream")) {
				Event e = (Event) o;
				if (e.getCaseID().startsWith(bucket)) events.add(e.getCaseID() + ":" + e.getEventID());
			}
		} catch (Exception e) {
		}
		return events;
	}

	@Test
	void replaysEachCaseAsNumberedInstancesInTimeOrder() throws Exception {
		Process p = generator("20", "2");
		try {
			// Ten events are two instances of c1's three events plus two of c2's two.
			waitFor("both instances of both cases", 60, () -> events().size() >= 10);
			Thread.sleep(1000);
			List<String> events = events();
			// Within each instance events come in time order, A, C, B, and instance 0 completes
			// before instance 1.
			assertEquals(List.of(c1 + "_0:A", c1 + "_0:C", c1 + "_0:B", c1 + "_1:A", c1 + "_1:C", c1 + "_1:B"),
					events.stream().filter(e -> e.startsWith(c1)).toList());
			assertEquals(List.of(c2 + "_0:X", c2 + "_0:Y", c2 + "_1:X", c2 + "_1:Y"),
					events.stream().filter(e -> e.startsWith(c2)).toList());
		} finally {
			stop(p);
		}
	}

	@Test
	void answersWrongCommandsAndKeepsRunning() throws Exception {
		Process p = generator("20", "-1");
		try {
			waitFor("a start", 60, () -> output(dir).contains("Emitted"));
			OutputStream in = p.getOutputStream();
			// One command per line; the answers below match the first five in order, and l=30 is
			// the one accepted.
			in.write("l=0\nl=x\nn=3\nq=1\nfoo\nl=30\n".getBytes());
			in.flush();
			String[] answers = {"Invalid lambda specified", "Invalid number format", "Invalid numCases specified", "Invalid spec", "Invalid entry"};
			waitFor("the answers", 20, () -> List.of(answers).stream().allMatch(output(dir)::contains));
			waitFor("lambda 30", 20, () -> output(dir).contains("with Lambda 30"));
			// Output still growing half a second after the commands shows the generator threads
			// survived the bad input.
			int length = output(dir).length();
			Thread.sleep(500);
			assertTrue(p.isAlive() && output(dir).length() > length, "the generator threads stopped");
		} finally {
			stop(p);
		}
	}

	@Test
	void continuesInstanceNumbersAfterARestart() throws Exception {
		Process p = generator("20", "2");
		waitFor("both instances of both cases", 60, () -> events().size() >= 10);
		// stop waits for the exit, so the shutdown hook has written its file into dir before the
		// assert.
		stop(p);
		assertTrue(new File(dir, "EventGenerator.persistedCounts").exists());
		p = generator("20", "2");
		try {
			// Instance numbers start at 2 here because the two restored counts continue the first
			// run.
			waitFor("instance 2", 60, () -> events().containsAll(List.of(c1 + "_2:B", c2 + "_2:Y")));
			// err.txt is appended to, so this text comes from the second run while the first run's
			// output is still in the file.
			assertTrue(output(dir).contains("Read 2 restored case numbers"));
		} finally {
			stop(p);
		}
	}

	@Test
	void startsWithMoreCasesThanTheLogHoldsOrWithNone() throws Exception {
		Process p = start(dir, EventGenerator.class.getName(), credentials, "local", bucket, "log.tsv", "1", "5", "20", "1");
		waitFor("both cases", 60, () -> events().size() >= 5);
		stop(p);
		// Reuses dir, so the first run's restored counts make the instances after n=2 number 1,
		// not 0.
		p = start(dir, EventGenerator.class.getName(), credentials, "local", bucket, "log.tsv", "1", "0", "20", "1");
		try {
			p.getOutputStream().write("n=2\n".getBytes());
			p.getOutputStream().flush();
			waitFor("both cases after n=2", 60, () -> events().containsAll(List.of(c1 + "_1:B", c2 + "_1:Y")));
		} finally {
			stop(p);
		}
	}

}
