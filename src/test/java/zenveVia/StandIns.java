/*
 * Shared test support: one Kinesis client from the "local" profile of stubs/credentials, helpers
 * to make, refill, write, read and wait on streams, and helpers that run a program's main in a
 * child JVM and collect its output. Tests combine them in order: make streams, put records or
 * start a program, waitFor a condition on readAll or output, then stop.
 */
package zenveVia;

import static org.junit.jupiter.api.Assertions.fail;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.ExpiredIteratorException;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.amazonaws.services.kinesis.model.Shard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.codec.binary.Base64;

import zenveVia.utilities.Functions;

/**
 * Test helper: Kinesis streams on the stand-ins (stubs/start must be running) and the programs
 * started as a user starts them.
 */
public class StandIns {

	/**
	 * Built from the basedir property when set, else the working directory, so the path does not
	 * depend on where the test runner was launched.
	 */
	public static final String credentials = new File(System.getProperty("basedir", "."), "stubs/credentials").getAbsolutePath();
	/**
	 * Created once when the class loads and used by every test.
	 */
	public static final AmazonKinesisClient kinesis = new AmazonKinesisClient(new ProfilesConfigFile(credentials).getCredentials("local"));

	/**
	 * A client on the stand-ins whose first PutRecords to failingStream fails, and whose third
	 * GetRecords finds its iterator expired, as after a long run.
	 */
	public static AmazonKinesisClient flaky(String failingStream) {
		return new AmazonKinesisClient(new ProfilesConfigFile(credentials).getCredentials("local")) {
			// Counters belong to each client made by flaky, so each test's faults start fresh.
			int puts, gets;

			@Override
			public PutRecordsResult putRecords(PutRecordsRequest request) {
				// Post-increment makes only the first put to failingStream throw; puts to other
				// streams do not touch the counter because && stops first.
				if (request.getStreamName().equals(failingStream) && puts++ == 0) throw new AmazonServiceException("put failed");
				return super.putRecords(request);
			}

			@Override
			public GetRecordsResult getRecords(GetRecordsRequest request) {
				// gets counts calls on all shards together; the third call, when gets is 2,
				// throws.
				if (gets++ == 2) throw new ExpiredIteratorException("expired");
				return super.getRecords(request);
			}
		};
	}

	/** A new stream of one shard, named after prefix and a random suffix. */
	public static String newStream(String prefix) {
		// Eight characters of a random UUID keep each test instance on its own stream.
		String name = prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
		if (!Functions.isOutputStreamActive(kinesis, name, 1)) fail("stream " + name + " not active");
		return name;
	}

	/** Deletes a stream that a program names itself, and creates it anew, empty, with one shard. */
	public static void recreate(String name) throws InterruptedException {
		try {
			kinesis.deleteStream(name);
			// The only way out of this loop is ResourceNotFoundException once the delete
			// completes; deleting a stream that does not exist throws it at once.
			while (true) {
				kinesis.describeStream(name);
				Thread.sleep(100);
			}
		} catch (ResourceNotFoundException e) {
		}
		if (!Functions.isOutputStreamActive(kinesis, name, 1)) fail("stream " + name + " not active");
	}

	public static void put(String stream, byte[] base64) {
		// A fixed partition key sends every record to the same shard, so records keep the order
		// they were put in.
		kinesis.putRecord(stream, ByteBuffer.wrap(base64), "key");
	}

	/** Every record of every shard, decoded from Base64 serialized objects. */
	public static List<Object> readAll(String stream) throws IOException, ClassNotFoundException {
		List<Object> objects = new ArrayList<Object>();
		for (Shard shard : Functions.getInputShards(kinesis, stream)) {
			// TRIM_HORIZON starts at the oldest record still held, so earlier runs' records on a
			// reused stream are read too.
			String iterator = kinesis.getShardIterator(new GetShardIteratorRequest().withStreamName(stream)
					.withShardId(shard.getShardId()).withShardIteratorType("TRIM_HORIZON")).getShardIterator();
			GetRecordsResult result;
			do {
				result = kinesis.getRecords(new GetRecordsRequest().withShardIterator(iterator));
				for (com.amazonaws.services.kinesis.model.Record record : result.getRecords())
					objects.add(new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(record.getData().array()))).readObject());
				iterator = result.getNextShardIterator();
			} while (!result.getRecords().isEmpty());
		}
		return objects;
	}

	/** Polls until the condition holds, for at most the given seconds. */
	public static void waitFor(String what, int seconds, Supplier<Boolean> condition) throws InterruptedException {
		// 1000L makes the product a long, so a large seconds does not overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked at least once before any timeout, and then every 200 ms.
		while (!condition.get()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	/** Starts a program's main in its own JVM on the stand-ins, in dir, stderr and stdout in dir/err.txt. */
	public static Process start(File dir, String mainClass, String... args) throws IOException {
		// Same java executable and class path as the test, so the child runs the code under test.
		List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dstubs=localhost", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		// stderr is merged into stdout, and both are appended, so a program restarted in the same
		// dir adds to the same err.txt.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "err.txt"))).start();
	}

	public static String output(File dir) {
		try {
			// Carriage returns become line breaks so lines rewritten in place are kept separately
			// for contains checks; a missing file reads as "", so waitFor keeps polling.
			return Files.readString(new File(dir, "err.txt").toPath()).replace('\r', '\n');
		} catch (IOException e) {
			return "";
		}
	}

	public static void stop(Process process) throws InterruptedException {
		// waitFor blocks until the child has exited, so files written by its shutdown hooks, such
		// as EventGenerator.persistedCounts, exist when this returns.
		process.destroy();
		process.waitFor();
	}

}
