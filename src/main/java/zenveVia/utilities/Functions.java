/*
 * Stream helpers used by every stage's start-up and by the tests: one makes sure a stream to be
 * written is ACTIVE, creating it if needed, and one lists the shards of a stream to be read.
 */
package zenveVia.utilities;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.DescribeStreamRequest;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.amazonaws.services.kinesis.model.Shard;
import com.amazonaws.services.kinesis.model.StreamDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Stream set-up shared by the programs: producers make sure the streams they write exist, and
 * consumers list the shards of the streams they read.
 */
public class Functions {

	/**
	 * Describes the stream and creates it with numShards shards when it does not exist, then waits
	 * up to two minutes for it to become ACTIVE. False when it cannot be created or made active.
	 */
	public static boolean isOutputStreamActive(AmazonKinesisClient client, String streamName, int numShards) {
		try {
			// At most 120 describes, one second apart; a stream still CREATING after that gives
			// false.
			for (int i = 0; i < 120; i++) {
				try {
					// Status is compared as text; any other status, such as UPDATING, also waits
					// another second.
					if (client.describeStream(streamName).getStreamDescription().getStreamStatus().equals("ACTIVE")) return true;
				} catch (ResourceNotFoundException e) {
					System.err.println("Creating stream " + streamName + " with " + numShards + " shards");
					// Called once at most in practice: after creation, describe no longer throws
					// ResourceNotFoundException. A failing create, or an interrupted sleep, lands
					// in the outer catch and gives false.
					client.createStream(streamName, numShards);
				}
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			System.err.println(streamName + " " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * All shards of the stream, page by page; null, with the reason printed, when the stream does
	 * not exist.
	 */
	public static List<Shard> getInputShards(AmazonKinesisClient client, String streamName) {
		List<Shard> shards = new ArrayList<Shard>();
		DescribeStreamRequest request = new DescribeStreamRequest().withStreamName(streamName);
		try {
			StreamDescription description = client.describeStream(request).getStreamDescription();
			shards.addAll(description.getShards());
			while (description.getHasMoreShards()) {
				// Each next page starts after the last shard already collected, so no shard
				// appears twice.
				request.setExclusiveStartShardId(shards.get(shards.size() - 1).getShardId());
				description = client.describeStream(request).getStreamDescription();
				shards.addAll(description.getShards());
			}
		} catch (ResourceNotFoundException e) {
			System.err.println("Input stream " + streamName + " not found: " + e.getMessage());
			return null;
		}
		return shards;
	}
	
}
