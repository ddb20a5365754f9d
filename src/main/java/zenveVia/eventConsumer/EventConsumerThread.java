/*
 * Reads Java-serialized events from one Kinesis shard, groups them by case ID into
 * timestamp-ordered traces, and counts relations between event IDs as each event arrives. run
 * drives each pass: it fetches a batch, runs processRecord on every record (decodeRecord, then
 * computeNewRelations and addToRelations), sends the counts with emitRelationsToStream, and saves
 * the last sequence number to a properties file. About every ten seconds retireTraces moves idle
 * traces into a queue that emitCasesToStream writes to a second stream. Sleep time and batch size
 * adapt to throttling and to how far the reader is behind the stream tip.
 */
package zenveVia.eventConsumer;

import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.ExpiredIteratorException;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.Shard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import zenveVia.commonTypes.Event;
import zenveVia.commonTypes.Relation;
import zenveVia.commonTypes.RelationCount;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;

import org.apache.commons.codec.binary.Base64;

/**
 * Maintain a list of active traces
 *
 * Compute any Relation types added by the new event
 *
 * Periodically emit/retire traces, keeping the set of
 * "done" trace IDs to ignore "late" events for completed traces.
 *
 */
public class EventConsumerThread extends Thread implements Runnable {

	private String inputStreamName;
	private String relationOutputStreamName;
	private String traceOutputStreamName;
	private AmazonKinesisClient amazonKinesisClient;
	private CloudWatchReporter traceOutputReporter;
	private CloudWatchReporter relationOutputReporter;
	private CloudWatchReporter inputReporter;
	private Shard inputShard;
	private int numOutputShards;
	/**
	 * Stream name plus shard ID; the checkpoint file is this name with ".properties" appended.
	 */
	private String fname;
	/**
	 * Greatest event timestamp seen so far, or the wall-clock time in realTime mode; retireTraces
	 * measures idleness against it.
	 */
	private long lastObservedEvent;
	/**
	 * Holds the checkpoint, keyed by shard ID; it is null until loadProps runs, so saveProps works
	 * only after that.
	 */
	private Properties props;
	/**
	 * Case ID to a map from timestamp to event ID; two events of one case with the same timestamp
	 * keep only the later-arriving ID.
	 */
	private HashMap<String, SortedMap<Long, String>> activeTraces;
	/**
	 * Timestamp of the most recently received event per case, in arrival order, which is not
	 * always the greatest timestamp.
	 */
	private HashMap<String, Long> lastArrivals;
	/**
	 * Mean gap between arrivals per case; it has no entry until the case has a second event.
	 */
	private HashMap<String, Long> interArrivalTimes;
	/**
	 * Case IDs whose traces were retired; processRecord drops later events for these.
	 */
	private HashSet<String> retiredTraces;
	/**
	 * Retired traces waiting to be written; an entry leaves only when its put succeeds.
	 */
	private ArrayList<SortedMap<Long, String>> emitTraces;
	/**
	 * Counts gathered since the last relation emit; cleared at the end of each emit.
	 */
	private HashMap<Relation, RelationCount> relations;
	private boolean realTime;
	/**
	 * Milliseconds slept between passes and after throttled writes; tuned up and down by run and
	 * the emit methods.
	 */
	private long threadsleep;
	/**
	 * Record limit per GetRecords call, clamped to 100..10000 at construction.
	 */
	private int inputBatchSize;
	/**
	 * Set when a read or write hit the throughput limit during the current pass and cleared at the
	 * end of each pass.
	 */
	private boolean throttled;
	/**
	 * Progress text built by emitRelationsToStream and printed by run.
	 */
	private String outputString;

	/**
	 * Keeps each PutRecords request under the Kinesis limit of 500 entries.
	 */
	private static final int maxOutputBatchSize = 499;
	private static final int maxInputBatchSize = 10000;

	/**
	 * Together with the next set, this is the allow-list of classes decodeRecord will deserialize;
	 * the superclass names java.lang.Number and java.lang.Enum appear because their descriptors
	 * are resolved too.
	 */
	private static final String eventPackagePrefix = "zenveVia.commonTypes.";
	private static final Set<String> eventFieldClasses = new HashSet<String>(
			Arrays.asList("java.lang.String", "java.lang.Number",
					"java.lang.Long", "java.lang.Integer", "java.lang.Short",
					"java.lang.Byte", "java.lang.Double", "java.lang.Float",
					"java.lang.Boolean", "java.lang.Character",
					"java.lang.Enum"));

	/**
	 * Stores the streams, client and reporters; the batch size is clamped, so 50 becomes 100 and
	 * 20000 becomes 10000.
	 */
	public EventConsumerThread(String inputStreamName, Shard inputShard,
			AmazonKinesisClient amazonKinesisClient,
			CloudWatchReporter traceOutputReporter,
			CloudWatchReporter relationOutputReporter,
			CloudWatchReporter inputReporter, String relationOutputStreamName,
			String traceOutputStreamName, int numOutputShards,
			boolean realTime, long threadsleep, int inputBatchSize) {
		super();

		this.inputStreamName = inputStreamName;
		this.relationOutputStreamName = relationOutputStreamName;
		this.traceOutputStreamName = traceOutputStreamName;
		this.amazonKinesisClient = amazonKinesisClient;
		this.inputReporter = inputReporter;
		this.traceOutputReporter = traceOutputReporter;
		this.relationOutputReporter = relationOutputReporter;
		this.inputShard = inputShard;
		this.numOutputShards = numOutputShards;
		this.realTime = realTime;
		this.fname = inputStreamName + inputShard.getShardId();
		this.threadsleep = threadsleep;
		this.inputBatchSize = Math.max(100,Math.min(maxInputBatchSize,inputBatchSize));		
		this.throttled = false;
		this.lastObservedEvent = 0;

		this.activeTraces = new HashMap<String, SortedMap<Long, String>>();
		this.lastArrivals = new HashMap<String, Long>();
		this.interArrivalTimes = new HashMap<String, Long>();
		this.retiredTraces = new HashSet<String>();
		this.emitTraces = new ArrayList<SortedMap<Long, String>>();
		this.relations = new HashMap<Relation, RelationCount>();
		
		System.out.println("Created EventConsumerThread " + this.getName()
							+ " for shard " + inputShard.getShardId());

	}

	/**
	 * The record payload is Base64 text of a serialized Event. resolveClass rejects any class
	 * outside the package prefix and the allowed set, so readObject throws InvalidClassException.
	 * Any failure, including a ClassCastException, saves props, prints the message and returns
	 * null, and processRecord then skips the record.
	 */
	private Event decodeRecord(Record record) {
		byte[] data = Base64.decodeBase64(record.getData().array());
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Event event = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.startsWith(eventPackagePrefix)
							&& !eventFieldClasses.contains(name)) {
						throw new InvalidClassException(name,
								"Unexpected class in event record");
					}
					return super.resolveClass(desc);
				}
			};
			event = (Event) ois.readObject();
		} catch (Exception e) {
			saveProps();
			System.out.println(this.getName() + " " + e.getMessage());

		}
		return event;
	}

	/**
	 * A trace is retired once the gap since its last arrival exceeds four times its mean gap: with
	 * last arrival 1000 and mean 200, that happens when lastObservedEvent passes 1800.
	 * Single-event traces have no mean and stay active. Returns whether writing the queue was
	 * throttled.
	 */
	private boolean retireTraces() {

		// IDs are collected first because removing from activeTraces inside the keySet loop would
		// throw ConcurrentModificationException.
		Vector<String> retireList = new Vector<String>();

		for (String caseID : activeTraces.keySet()) {
			// Every active case got an entry in lastArrivals when its trace was created, so this
			// lookup is never null here.
			long lastArrival = lastArrivals.get(caseID);
			Long interarrivalTime = interArrivalTimes.get(caseID);
			if (interarrivalTime != null) {
				double q99 = 4 * interarrivalTime;
				if ((lastArrival + q99) < this.lastObservedEvent) {
					retireList.add(caseID);
				}
			}
		}

		for (String caseID : retireList) {
			emitTraces.add(activeTraces.get(caseID));
			activeTraces.remove(caseID);
			// From now on processRecord drops any late event for this case.
			retiredTraces.add(caseID);
			interArrivalTimes.remove(caseID);
			lastArrivals.remove(caseID);
		}
		// Traces still queued from an earlier pass are sent too, even when nothing new retired.
		if (!emitTraces.isEmpty()) {
			return emitCasesToStream();
		}
		return false;
	}

	/**
	 * Each queued trace map is Java-serialized, Base64-encoded and sent in requests of up to 499
	 * entries, until the queue is empty. The partition key is ceil(random × numOutputShards): with
	 * 4 shards, 0.6 gives ceil(2.4) = 3. The size of the queue at entry is reported, and a
	 * throttled call raises threadsleep by 5%.
	 */
	private boolean emitCasesToStream() {

		boolean throttled = false;
		int traceWriteCount = emitTraces.size();

		while (!emitTraces.isEmpty()) {
			PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
			putRecordsRequest.setStreamName(traceOutputStreamName);
			List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<PutRecordsRequestEntry>();
			for (int i = 0; i < Math.min(emitTraces.size(),
					maxOutputBatchSize); i++) {
				SortedMap<Long, String> trace = emitTraces.get(i);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(trace);
					PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
					putRecordsRequestEntry.setData(ByteBuffer.wrap(Base64
							.encodeBase64(baos.toByteArray())));
					putRecordsRequestEntry.setPartitionKey(Integer
							.toString((int) Math.ceil(Math.random()
									* this.numOutputShards)));
					putRecordsRequestEntryList.add(putRecordsRequestEntry);
				} catch (IOException e) {
					System.out.println(this.getName() + " " + e.getMessage());
				}
			}
			putRecordsRequest.setRecords(putRecordsRequestEntryList);
			PutRecordsResult putRecordsResult = amazonKinesisClient
					.putRecords(putRecordsRequest);
			// Goes from last to first so that removing index j does not shift the entries still to
			// be checked; result j answers request entry j, built from emitTraces index j.
			for (int j = putRecordsResult.getRecords().size() - 1; j >= 0; j--) {
				if (putRecordsResult.getRecords().get(j).getErrorCode() == null) {
					emitTraces.remove(j);
				} else if (putRecordsResult.getRecords().get(j).getErrorCode()
						.equals("ProvisionedThroughputExceededException")) {
					throttled = true;
					System.out.println("Backing off");
				} else {
					System.out.println(this.getName() + " ERROR : " +
							putRecordsResult.getRecords().get(j).getErrorMessage());
				}
			}
			if (throttled) {
				System.out.println("Trace Output Throttled - Sleeping");
				try {
					Thread.sleep(this.threadsleep);
				} catch (InterruptedException e) {
				}
				// After the sleep the still-queued traces are sent again.
				continue;
			}

		}

		this.traceOutputReporter.add(traceWriteCount);
		if (throttled) {
			// For example 100 ms becomes 105 ms.
			threadsleep = (long) (threadsleep * 1.05);
		}
		return throttled;

	}

	/**
	 * With the newest event last, it counts COUNT for that event, DIRECT and SUCCESSOR from the
	 * event just before it, LOOPTWO when the third-last event equals it, and SUCCESSOR from every
	 * earlier event. For a,b,c,d with d new: COUNT(d,d), DIRECT(c,d), and SUCCESSOR from c, b and
	 * a. For a,b,a: COUNT(a,a), DIRECT(b,a), SUCCESSOR(b,a), LOOPTWO(b,a), SUCCESSOR(a,a).
	 */
	private void computeNewRelations(String caseID, Long eventTS) {
		// Values come out in timestamp order up to the arriving event, so the last element is that
		// event, also when it arrives later than events with greater timestamps.
		Object[] trace = activeTraces.get(caseID).headMap(eventTS + 1).values().toArray();

		String ev1;
		String ev2;
		String ev3;
		// add the relations introduced by the newest event of the trace

		// get the current count for this event type
		ev1 = (String) trace[trace.length - 1];
		// Counted for every event, including the first of a trace, which returns right after.
		addToRelations(new Relation(ev1, ev1, WfRType.COUNT));

		// get the last event if any
		if (trace.length > 1) {
			ev2 = (String) trace[trace.length - 2];
			addToRelations(new Relation(ev2, ev1, WfRType.DIRECT));
			addToRelations(new Relation(ev2, ev1, WfRType.SUCCESSOR));
		} else {
			return;
		}
		// is this an a,b,a pattern?
		if (trace.length > 2) {
			ev3 = (String) trace[trace.length - 3];
			if (ev3.equals(ev1)) {
				addToRelations(new Relation(ev2, ev1, WfRType.LOOPTWO));
			}
			addToRelations(new Relation(ev3, ev1, WfRType.SUCCESSOR));
		} else {
			return;
		}

		if (trace.length > 3) {
			// Covers events before the third-last; a name appearing several times adds to the same
			// relation once per appearance.
			for (int i = 0; i < trace.length - 3; i++) {
				ev2 = (String) trace[i];
				addToRelations(new Relation(ev2, ev1, WfRType.SUCCESSOR));
			}
		}

	}

	/**
	 * The first sighting of a relation creates a RelationCount starting at 0L, and add is then
	 * called on it, whether it was new or existing.
	 */
	private void addToRelations(Relation r) {
		RelationCount rc = relations.get(r);
		if (rc == null) {
			rc = new RelationCount(r, 0L);
			relations.put(r, rc);
		}
		rc.add();
	}

	/**
	 * Sends every pending count, using getBase64 as the data. The partition key joins both event
	 * names in lexicographic order, so (b,a) and (a,b) both use "a:b" and map to the same shard.
	 * Successful entries leave both the list and the map, and a throttled request sleeps and sends
	 * the rest again. The progress text gets "." for each completed request and "T" for each
	 * throttled one.
	 */
	private boolean emitRelationsToStream() {

		ArrayList<RelationCount> relationList = new ArrayList<RelationCount>(
				relations.values());

		boolean throttled = false;
		int relationWriteCount = relations.size();
		this.outputString = this.getName() + " ";

		while (!relationList.isEmpty()) {

			List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<PutRecordsRequestEntry>();
			for (int i = 0; i < Math.min(relationList.size(),
					maxOutputBatchSize); i++) {
				RelationCount relation = relationList.get(i);

				PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
				putRecordsRequestEntry.setData(ByteBuffer.wrap(relation
						.getBase64()));
				String key;
				// For events "b" and "a", compareTo is positive and the key becomes "a:b".
				if (relation.getRelation().getEvent1()
						.compareTo(relation.getRelation().getEvent2()) <= 0)
					key = relation.getRelation().getEvent1() + ":"
							+ relation.getRelation().getEvent2();
				else
					key = relation.getRelation().getEvent2() + ":"
							+ relation.getRelation().getEvent1();
				putRecordsRequestEntry.setPartitionKey(key);
				putRecordsRequestEntryList.add(putRecordsRequestEntry);
			}
			PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
			putRecordsRequest.setStreamName(relationOutputStreamName);
			putRecordsRequest.setRecords(putRecordsRequestEntryList);
			PutRecordsResult putRecordsResult = amazonKinesisClient
					.putRecords(putRecordsRequest);

			// Reverse order keeps the indices of unchecked entries valid after each removal; index
			// j matches relationList index j.
			for (int j = putRecordsResult.getRecords().size() - 1; j >= 0; j--) {
				if (putRecordsResult.getRecords().get(j).getErrorCode() == null) {
					// Sent counts leave the map at once, so a failure in a later request does not
					// send them again.
					relations.remove(relationList.get(j).getRelation());
					relationList.remove(j);
				} else if (putRecordsResult.getRecords().get(j).getErrorCode()
						.equals("ProvisionedThroughputExceededException")) {
					throttled = true;
				}
			}
			if (throttled) {
				this.outputString += "T";
				try {
					Thread.sleep(this.threadsleep);
				} catch (InterruptedException e) {
				}
				continue;
			}
			this.outputString += ".";

		}

		// The reported figure is the map size at entry, not the number of successful puts.
		this.relationOutputReporter.add(relationWriteCount);

		relations.clear();
		if (throttled) {
			threadsleep = (long) (threadsleep * 1.05);
		}
		this.outputString += " emitted "
				+ relationWriteCount + " records, ";
		return throttled;
	}

	/**
	 * Events of retired cases are ignored except for advancing lastObservedEvent. A new case gets
	 * a trace and a last arrival but no mean gap. A known case updates its mean gap and last
	 * arrival before the event goes into the trace, and every accepted event then adds relations.
	 */
	private void processRecord(Record record) {
		Event event = decodeRecord(record);
		String caseID;
		String eventID;
		Long eventTS;

		if (event != null) {
			caseID = event.getCaseID();
			eventID = event.getEventID();
			eventTS = event.getTS();
			if (!retiredTraces.contains(caseID)) {
				SortedMap<Long, String> trace = activeTraces.get(caseID);
				if (trace != null) {
					// The gap uses arrival order, so an event with an older timestamp than the
					// last one gives a negative gap.
					Long lastArrival = lastArrivals.get(caseID);
					Long currentInterarrivalTime = interArrivalTimes
							.get(caseID);

					Long newInterarrivalTime;
					if (currentInterarrivalTime == null) {
						// The first gap is taken as is; later gaps fold into a running mean with
						// integer division. A trace of n events holds n - 1 gaps, e.g. mean 100,
						// trace size 3, new gap 200 gives (200 + 200) / 3 = 133.
						newInterarrivalTime = eventTS - lastArrival;
					} else
						newInterarrivalTime = (currentInterarrivalTime
								* (trace.size() - 1) + (eventTS - lastArrival))
								/ trace.size();
					interArrivalTimes.put(caseID, newInterarrivalTime);
					lastArrivals.put(caseID, eventTS);
					// An existing timestamp is overwritten, which leaves the trace size unchanged.
					trace.put(eventTS, eventID);
				} else {
					trace = new TreeMap<Long, String>();
					activeTraces.put(caseID, trace);
					lastArrivals.put(caseID, eventTS);
					trace.put(eventTS, eventID);
				}

				// compute relations
				this.computeNewRelations(caseID, eventTS);

			}
			// Advances for every decoded event, including those of retired cases.
			if (eventTS > lastObservedEvent)
				lastObservedEvent = eventTS;
		}
	}

	/**
	 * A missing file leaves props empty, so run reads from the oldest record in the shard.
	 */
	private void loadProps() {
		props = new Properties();
		try (FileReader reader = new FileReader(fname + ".properties")) {
			props.load(reader);
		} catch (FileNotFoundException e) {
			System.out.println(this.getName() + " " + e.getMessage());
		} catch (IOException e) {
			System.out.println(this.getName() + " " + e.getMessage());
		}
	}

	/**
	 * Rewrites the whole file each time, holding only what props holds.
	 */
	private void saveProps() {
		try (FileWriter writer = new FileWriter(fname + ".properties")) {
			props.store(writer, null);
		} catch (IOException e) {
			System.out.println(this.getName() + " " + e.getMessage());
		}
	}

	public void run() {
		loadProps();

		// The checkpoint is the sequence number of the last processed record; reading resumes just
		// after it, or at TRIM_HORIZON, the oldest record kept, when there is none.
		String checkPoint = props.getProperty(inputShard.getShardId());
		GetShardIteratorRequest getShardIteratorRequest = new GetShardIteratorRequest();
		getShardIteratorRequest.setStreamName(inputStreamName);
		getShardIteratorRequest.setShardId(inputShard.getShardId());
		if (checkPoint != null) {
			getShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
			getShardIteratorRequest.setStartingSequenceNumber(checkPoint);
		} else {
			getShardIteratorRequest.setShardIteratorType("TRIM_HORIZON");
		}
		GetShardIteratorResult getShardIteratorResult = amazonKinesisClient
				.getShardIterator(getShardIteratorRequest);
		String shardIterator = getShardIteratorResult.getShardIterator();
		// Starting at 0 makes the first pass run a retirement check.
		long lastRetirement = 0;

		System.out.println(this.getName() + " Worker started");

		long previous_behind = Long.MAX_VALUE;
		long current_behind = 0;
		// After a throttled pass this is set to 5 and drops by one on each unthrottled pass;
		// speed-up is allowed only at 0, so it needs five clean passes in a row.
		int count = 0;

		// A closed shard gives no next iterator, and its thread ends after its last batch.
		while (shardIterator != null) {
			try {
				GetRecordsRequest getRecordsRequest = new GetRecordsRequest();
				getRecordsRequest.setShardIterator(shardIterator);
				getRecordsRequest.setLimit(inputBatchSize);
				GetRecordsResult result = null;

				while (result == null) {
					try {
						result = amazonKinesisClient.getRecords(getRecordsRequest);
					} catch (ExpiredIteratorException e) {
						// An expired iterator is fetched again after the last processed record and
						// the read retried once; a failure of that retry reaches the outer catch.
						if (checkPoint != null) {
							getShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
							getShardIteratorRequest.setStartingSequenceNumber(checkPoint);
						}
						getShardIteratorResult = amazonKinesisClient.getShardIterator(getShardIteratorRequest);
						shardIterator = getShardIteratorResult.getShardIterator();
						getRecordsRequest = new GetRecordsRequest();
						getRecordsRequest.setShardIterator(shardIterator);
						getRecordsRequest.setLimit(inputBatchSize);
						result = amazonKinesisClient.getRecords(getRecordsRequest);
					} catch (ProvisionedThroughputExceededException e) {
						System.out.println(this.getName() + " Read throughput exceeded, waiting a turn");
						throttled = true;
						// back off: lengthen the sleep, or grow the batch size while the sleep is short
						if (threadsleep > 50)
							threadsleep = (long) (threadsleep * 1.05);
						else if (inputBatchSize < 20)
							inputBatchSize++;
						else
							inputBatchSize = Math.min(maxInputBatchSize, Math.round(inputBatchSize * 1.05f));

						try {
							// Waits a tenth of the sleep, e.g. 20 ms when threadsleep is 200,
							// before sending the same request again.
							Thread.sleep(threadsleep / 10);
						} catch (InterruptedException e1) {
						}
					}
				}
				inputReporter.add(result.getRecords().size());
				long starttime = System.currentTimeMillis();
				for (Record record : result.getRecords()) {
					processRecord(record);
					// Updated after each record, so the checkpoint ends at the batch's last
					// sequence number; an empty batch keeps the previous one.
					checkPoint = record.getSequenceNumber();
				}
				// The iterator advances once the records are processed, so a failure to emit does
				// not read them again; unsent relations and traces stay queued for a later pass.
				shardIterator = result.getNextShardIterator();
				// When a read was already throttled, the short-circuit skips the emit, and the
				// counts keep growing until a later pass.
				throttled = throttled || emitRelationsToStream();
				long endtime = System.currentTimeMillis();
				if (checkPoint != null) {
					props.setProperty(inputShard.getShardId(), checkPoint);
					saveProps();
				}

				// Runs at most once per ten seconds of wall-clock time.
				if ((endtime - lastRetirement) > 10000) {
					if (this.realTime) {
						// In realTime mode idleness is measured against the current wall-clock
						// milliseconds rather than the newest event timestamp.
						this.lastObservedEvent = endtime;
					}

					// As above, retirement is skipped this pass when something was already
					// throttled.
					throttled = throttled || retireTraces();
					// hack, if we hit the throughput exceeded exception
					// in retire traces, we still "reset" the lastRetirement
					lastRetirement = endtime;
				}
				previous_behind = current_behind;
				// How far, in milliseconds, this read is behind the tip of the stream; compared
				// with the previous pass below.
				current_behind = result.getMillisBehindLatest();
				if (!throttled) {
					if (count > 0) {
						--count;
					}
					System.out.println(this.outputString
							+ "processed "
							+ result.getRecords().size()
							+ "/"
							+ this.inputBatchSize
							+ " records in "
							+ (endtime - starttime)
							+ " at "
							+ current_behind
							+ " behind, sleep "
							+ threadsleep
							+ " traces ("
							+ this.activeTraces.size()
							+ "/"
							+ this.retiredTraces.size()
							+ ")");
				} else {
					System.out
							.println(this.outputString
									+ "processed "
									+ result.getRecords().size()
									+ "/"
									+ this.inputBatchSize
									+ " records in "
									+ (endtime - starttime)
									+ " at "
									+ current_behind
									+ " behind, sleep "
									+ threadsleep
									+ " traces ("
									+ this.activeTraces.size()
									+ "/"
									+ this.retiredTraces.size()
									+ ")"
									+ " === Throttled ===");
					// Blocks speed-up for the next five passes.
					count = 5;
				}

				// Speeds up only for a full batch more than ten seconds behind and falling further
				// behind, with no throttling and no hold-off: a sleep of 100 becomes 95, a sleep
				// of 20 or less drops by 1 down to 0, and a batch of 1000 grows to 1050, up to
				// 10000.
				if (result.getRecords().size() == this.inputBatchSize
						&& current_behind > 10000
						&& current_behind > previous_behind
						&& !throttled
						&& count == 0
						) {
					if (threadsleep > 20)
						threadsleep = (long) (threadsleep * .95);
					else
						threadsleep = Math.max(threadsleep - 1, 0);

					this.inputBatchSize = Math.min(maxInputBatchSize, Math.round(inputBatchSize * 1.05f));
				}
				// Fewer than half a batch slows down: a sleep under 20 grows by 1, a larger one by
				// 5% up to 500 (100 becomes 105), and a batch above 100 shrinks by 5% with 100 as
				// the floor, so 1000 becomes 950.
				if (result.getRecords().size() < this.inputBatchSize / 2) {
					if (threadsleep < 20)
						threadsleep = threadsleep + 1;
					else
						threadsleep = Math.min(500, Math.round(threadsleep * 1.05));
					if (inputBatchSize > 100)
						this.inputBatchSize = Math.max(100,Math.round(inputBatchSize * 0.95f));
				}
				// Clears the flag so the next pass judges throttling afresh.
				throttled = false;
				try {
					Thread.sleep(this.threadsleep);
				} catch (InterruptedException e) {
					// An interrupt stops the thread.
					saveProps();
					return;
				}
			} catch (Exception e) {
				System.out.println(this.getName() + " "
						+ e.getLocalizedMessage());
				try {
					Thread.sleep(this.threadsleep);
				} catch (InterruptedException e1) {
				}
			}
		} // end while
	}
}
