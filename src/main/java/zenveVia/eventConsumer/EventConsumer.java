/*
 * Command-line entry point of the event consumer stage: it parses six arguments, starts three
 * CloudWatch reporters, makes sure both output streams are active, then starts one worker thread
 * per input shard. All workers share the one Kinesis client and the three reporters, whose add is
 * synchronized. main returns once every thread is started; any failure during set-up ends the
 * process with exit status -1.
 */
package zenveVia.eventConsumer;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Shard;

import java.util.List;

import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

/**
 * Starts one EventConsumerThread per shard of the event stream. They write relation counts to the
 * relation stream and retired traces to the trace stream.
 */
public class EventConsumer {

	public static final String inputStreamName = "EventStream";
	public static final String relationOutputStreamName = "RelationStream";
	public static final String traceOutputStreamName = "TraceStream";

	public static void main(String[] args) {
		// Only the count is checked; arguments that do not parse throw NumberFormatException out
		// of main.
		if(args.length < 6) {
			System.err.println("Usage: EventConsumer credentialFileName awsProfileName numOutputShards realTime threadsleep inputBatchSize");
			System.exit(-1);
		}
		ProfilesConfigFile credentials = new ProfilesConfigFile(args[0]);
		int numOutputShards = Integer.parseInt(args[2]);
		// Kinesis and CloudWatch clients both take their credentials from the profile named by
		// args[1].
		AmazonKinesisClient amazonKinesisClient = new AmazonKinesisClient(credentials.getCredentials(args[1]));
		AmazonCloudWatchClient amazonCloudWatchClient = new AmazonCloudWatchClient(credentials.getCredentials(args[1]));

		// One reporter per metric and stream, shared by all shards, so each datum sums the work of
		// every thread.
		CloudWatchReporter inputReporter = new CloudWatchReporter(amazonCloudWatchClient, "ReadRecords", inputStreamName);
		CloudWatchReporter relationOutputReporter = new CloudWatchReporter(amazonCloudWatchClient, "PutRecords", relationOutputStreamName);
		CloudWatchReporter traceOutputReporter = new CloudWatchReporter(amazonCloudWatchClient, "PutRecords", traceOutputStreamName);
		inputReporter.start();
		relationOutputReporter.start();
		traceOutputReporter.start();

		// Both output streams are created, if absent, with the same numOutputShards; the || stops
		// at the first stream that cannot be made active.
		if(!Functions.isOutputStreamActive(amazonKinesisClient, relationOutputStreamName, numOutputShards)
				|| !Functions.isOutputStreamActive(amazonKinesisClient, traceOutputStreamName, numOutputShards)) {
			System.err.println("Output stream not active and cannot be created");
			System.exit(-1);
		}
		List<Shard> inputShards = Functions.getInputShards(amazonKinesisClient, inputStreamName);
		// null means the input stream does not exist; the reason has already been printed.
		if(inputShards == null) System.exit(-1);
		for(Shard shard : inputShards) {
			// args[3] goes through Boolean.parseBoolean, so any text other than "true" in any case
			// gives false; args[4] and args[5] are parsed again for every shard.
			EventConsumerThread t = new EventConsumerThread(inputStreamName, shard, amazonKinesisClient, traceOutputReporter,
					relationOutputReporter, inputReporter, relationOutputStreamName, traceOutputStreamName, numOutputShards,
					Boolean.parseBoolean(args[3]), Long.parseLong(args[4]), Integer.parseInt(args[5]));
			// The shard ID in the name tells the threads apart in logs and thread dumps.
			t.setName("EventConsumerThread_" + shard.getShardId());
			t.start();
		}
	}

}
