/*
 * Command-line entry point of the relation consumer stage: it reads five or six arguments, sets
 * the optional threshold, starts two CloudWatch reporters, ensures the output stream is active,
 * and starts one worker thread per shard of the input stream. The threads share the Kinesis client
 * and both reporters. Set-up failures end the process with status -1.
 */
package zenveVia.relationConsumer;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.Shard;

import java.util.List;

import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

/**
 * Starts one RelationConsumerThread per shard of the relation stream. They write dependency
 * measures to the dependency stream.
 */
public class RelationConsumer {

	public static final String inputStreamName = "RelationStream";
	public static final String outputStreamName = "DependencyStream";

	public static void main(String[] args) {
		if(args.length < 5) {
			System.err.println("Usage: RelationConsumer credentialFileName awsProfileName numOutputShards threadsleep inputBatchSize [mindep]");
			System.exit(-1);
		}
		// Set on the static field before any thread exists, so every thread sees the same mindep;
		// without a sixth argument the field keeps its initial value.
		if(args.length > 5) RelationConsumerThread.mindep = Float.parseFloat(args[5]);
		ProfilesConfigFile credentials = new ProfilesConfigFile(args[0]);
		AmazonKinesisClient amazonKinesisClient = new AmazonKinesisClient(credentials.getCredentials(args[1]));
		AmazonCloudWatchClient amazonCloudWatchClient = new AmazonCloudWatchClient(credentials.getCredentials(args[1]));

		CloudWatchReporter inputReporter = new CloudWatchReporter(amazonCloudWatchClient, "ReadRecords", inputStreamName);
		CloudWatchReporter outputReporter = new CloudWatchReporter(amazonCloudWatchClient, "PutRecords", outputStreamName);
		inputReporter.start();
		outputReporter.start();

		// args[2] is the shard count used only when the output stream has to be created.
		if(!Functions.isOutputStreamActive(amazonKinesisClient, outputStreamName, Integer.parseInt(args[2]))) {
			System.err.println("Output stream not active and cannot be created");
			System.exit(-1);
		}
		List<Shard> inputShards = Functions.getInputShards(amazonKinesisClient, inputStreamName);
		if(inputShards == null) System.exit(-1);
		for(Shard shard : inputShards) {
			// args[3] and args[4] go to each thread in that order; a value that does not parse
			// throws before that shard's thread starts.
			RelationConsumerThread t = new RelationConsumerThread(inputStreamName, shard, amazonKinesisClient, inputReporter,
					outputReporter, outputStreamName, Long.parseLong(args[3]), Integer.parseInt(args[4]));
			t.setName("RelationConsumerThread_" + shard.getShardId());
			t.start();
		}
	}

}
