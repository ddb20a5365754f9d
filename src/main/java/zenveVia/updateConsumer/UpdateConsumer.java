/*
 * Entry point of the update consumer stage. runme restores totalRecordCount from a properties file
 * before any thread starts, then starts reporters, checks the output stream and starts one worker
 * per input shard. Each worker gets this object, so all of them read and grow one shared count and
 * write it back through saveProps.
 */
package zenveVia.updateConsumer;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Shard;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

/**
 * Starts one UpdateConsumerThread per shard of the dependency stream. They write graph updates to
 * the graph update stream, and share totalRecordCount, which sets their thresholds and is kept in
 * UpdateConsumer.properties across restarts.
 */
public class UpdateConsumer {

	public static final String inputStreamName = "DependencyStream";
	public static final String outputStreamName = "GraphUpdateStream";
	/**
	 * Resolved against the working directory, so the count persists only between runs started in
	 * the same directory.
	 */
	private static final String propsFileName = "UpdateConsumer.properties";

	// records read by all threads together; read and written under this object's lock
	protected long totalRecordCount = 0;

	/**
	 * Keys other than totalRecordCount read from the file are kept and written back unchanged by
	 * saveProps.
	 */
	private Properties props = new Properties();

	/**
	 * A missing file only prints the error and leaves the count at 0; a value that is not a number
	 * throws NumberFormatException, which is not caught.
	 */
	private void loadProps() {
		try (FileReader reader = new FileReader(propsFileName)) {
			props.load(reader);
			totalRecordCount = Long.parseLong(props.getProperty("totalRecordCount", "0"));
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Rewrites the whole file on each call, so the last call before exit sets the count the next
	 * start restores.
	 */
	protected void saveProps() {
		props.setProperty("totalRecordCount", Long.toString(totalRecordCount));
		try (FileWriter writer = new FileWriter(propsFileName)) {
			props.store(writer, null);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	public void runme(String[] args) {
		if(args.length < 5) {
			System.err.println("Usage: UpdateConsumer credentialFileName awsProfileName numOutputShards threadsleep inputBatchSize [defaultThreshold]");
			System.exit(-1);
		}
		// Set on the static field before threads are built, so all of them start with the same
		// default threshold.
		if(args.length > 5) UpdateConsumerThread.defaultThreshold = Float.parseFloat(args[5]);
		// Runs before any worker exists, so none can read the count before it is restored.
		loadProps();
		System.err.println("Restored total record count " + totalRecordCount);
		ProfilesConfigFile credentials = new ProfilesConfigFile(args[0]);
		AmazonKinesisClient amazonKinesisClient = new AmazonKinesisClient(credentials.getCredentials(args[1]));
		AmazonCloudWatchClient amazonCloudWatchClient = new AmazonCloudWatchClient(credentials.getCredentials(args[1]));

		CloudWatchReporter inputReporter = new CloudWatchReporter(amazonCloudWatchClient, "ReadRecords", inputStreamName);
		CloudWatchReporter outputReporter = new CloudWatchReporter(amazonCloudWatchClient, "PutRecords", outputStreamName);
		inputReporter.start();
		outputReporter.start();

		if(!Functions.isOutputStreamActive(amazonKinesisClient, outputStreamName, Integer.parseInt(args[2]))) {
			System.err.println("Output stream not active and cannot be created");
			System.exit(-1);
		}
		List<Shard> inputShards = Functions.getInputShards(amazonKinesisClient, inputStreamName);
		if(inputShards == null) System.exit(-1);
		for(Shard shard : inputShards) {
			UpdateConsumerThread t = new UpdateConsumerThread(inputStreamName, shard, amazonKinesisClient, inputReporter,
					outputReporter, outputStreamName, this, Long.parseLong(args[3]), Integer.parseInt(args[4]));
			t.setName("UpdateConsumerThread_" + shard.getShardId());
			t.start();
		}
	}

	public static void main(String[] args) {
		// An instance, not statics, holds the shared count, so main only creates one and hands
		// over the arguments.
		new UpdateConsumer().runme(args);
	}

}
