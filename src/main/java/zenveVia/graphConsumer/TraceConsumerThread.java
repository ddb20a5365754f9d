/*
 * Reads one Kinesis shard of trace records, turns each record into an ordered list of event names,
 * and checks neighbouring events against the shared graph gcmain.DG, counting the successor and
 * predecessor candidate sets it finds in gcmain.cnetaugs. The thread resumes from a checkpoint
 * file kept per shard. It reads a batch only while gcmain.traceTurn is set, and counts itself in
 * gcmain.traceRunning for the length of each batch. After each batch it saves the last sequence
 * number, then tunes its batch size, the shared traceThreadsleep and graphTraceRatio from
 * throttling, lag behind the stream tip and how full the batch was.
 */
package zenveVia.graphConsumer;

import com.amazonaws.services.kinesis.model.ExpiredIteratorException;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.Shard;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import zenveVia.commonTypes.CNetAugmentation;
import zenveVia.commonTypes.CNetType;

import org.apache.commons.codec.binary.Base64;

/**
 * One instance serves one shard, and its checkpoint file, batch size and throttle flag belong to
 * that shard alone; the sleep time and ratio it tunes are held on gcmain and shared.
 */
public class TraceConsumerThread extends Thread implements Runnable {

	private String tracefname;
	private Properties traceInputProps;
	private Shard traceInputShard;
	private int inputBatchSize = 100;
	private final static int maxInputBatchSize = 10000;
	/**
	 * Allow-list used by resolveClass below: a record whose stream names any other class fails
	 * with InvalidClassException, so decodeTraceRecord returns null and the record is skipped.
	 */
	private final static Set<String> traceRecordClasses = new HashSet<String>(Arrays.asList(
			TreeMap.class.getName(),
			ConcurrentSkipListMap.class.getName(),
			Timestamp.class.getName(),
			Date.class.getName(),
			Long.class.getName(),
			Number.class.getName(),
			String.class.getName()));
	/**
	 * Set by a throughput error during the current batch and cleared at its end; while set, the
	 * batch cannot grow and count is reset to 5.
	 */
	private boolean throttled;

	private GraphConsumer gcmain;
	
	public TraceConsumerThread (Shard traceInputShard, GraphConsumer gcmain) {
		this.gcmain = gcmain;
		this.traceInputShard = traceInputShard;
		// The checkpoint file is named "<stream name>.<shard id>" in the working directory, and
		// its one property key is the shard id.
		tracefname = gcmain.traceInputStreamName + "." + traceInputShard.getShardId();
	}
	
	/**
	 * A missing or unreadable file leaves the properties empty, so run finds no checkpoint and
	 * starts at TRIM_HORIZON.
	 */
	private void loadTraceProps() {
		traceInputProps = new Properties ();
		try (FileReader reader = new FileReader(tracefname)) {
			traceInputProps.load(reader);
		} catch (FileNotFoundException e) {
			System.err.println(getName() + " " + e.getMessage());
		} catch (IOException e) {
			System.err.println(getName() + " " + e.getMessage());
		}
	}
	
	/**
	 * Overwrites the whole file with the current properties; a write failure is only logged, so
	 * the saved checkpoint can fall behind.
	 */
	private void saveTraceProps() {
		try (FileWriter writer = new FileWriter(tracefname)) {
			traceInputProps.store(writer, null);
		} catch (IOException e) {
			System.err.println(getName() + " " + e.getMessage());
		}
	}
	
	/**
	 * Record data is Base64 text of a Java-serialized SortedMap of Long event time to event name.
	 * Returns null on any decode failure.
	 */
	private SortedMap<Long, String> decodeTraceRecord(Record record) {
		byte[] data = Base64.decodeBase64(record.getData().array());
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		SortedMap<Long, String> trace = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!traceRecordClasses.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in trace record");
					return super.resolveClass(desc);
				}
			};
			trace = (SortedMap<Long, String>) ois.readObject();
		} catch (Exception e) {
			System.err.println(getName() + " " + e.getMessage());
		}
		return trace;
	}
	
	private void processTraceRecord (Record record) {
		SortedMap<Long, String> tr = decodeTraceRecord(record);
		// Under the DG lock, as the graph threads, since looking up an unknown node also adds it.
		if (tr != null) synchronized (gcmain.DG) {
			// The values come in the map's key order, which is event-time order, and the same
			// event name may occur more than once.
			ArrayList<String> trace = new ArrayList<String>(tr.values());
			// A target s of ev1 is a successor candidate when s occurs later and none of s's
			// causes occurs between ev1 and the first later s. Example: trace [a, b, c],
			// targets(a) = {c}, causes(c) = {a, b}: rest is [b, c], succind is 1, and removing [b]
			// from {a, b} changes the set, so c is not a candidate.
			for (int current = 0; current < trace.size() - 1; current ++) {
				String ev1 = trace.get(current);
				Set<String> candidates = new HashSet<String>();
				List<String> rest = trace.subList(current + 1, trace.size());
				for (String s : gcmain.DG.getTargets(ev1)) {
					if (rest.contains(s)) {
						int succind = rest.indexOf(s);
						Set<String> preds = new HashSet<String>(gcmain.DG.getCauses(s));
						// removeAll returns true when it removed at least one element, so the test
						// passes only when no cause of s lies in the gap.
						if (!preds.removeAll(rest.subList(0, succind)))
							candidates.add(s);
					}
				}
				if (candidates.size() > 0)
					addToOutput(ev1, candidates, CNetType.SUCC);
			}
			// The mirror pass uses the last earlier occurrence of each cause p of ev1. p is kept
			// when none of p's targets lies between that occurrence and ev1.
			for (int current = 1; current < trace.size(); current ++) {
				String ev1 = trace.get(current);
				Set<String> candidates = new HashSet<String>();
				List<String> rest = trace.subList(0, current);
				for (String p : gcmain.DG.getCauses(ev1)) {
					if (rest.contains(p)) {
						int predind = rest.lastIndexOf(p);
						Set<String> succs = new HashSet<String>(gcmain.DG.getTargets(p));
						if (! succs.removeAll(rest.subList(predind + 1, rest.size())))
							candidates.add(p);
					}
				}
				if (candidates.size() > 0)
					addToOutput(ev1, candidates, CNetType.PRED);
			}
		}
	}
	
	/**
	 * Counts how often each (event, candidate set, direction) combination is seen. The first
	 * sighting stores 1. The map is shared by all trace threads, so the count is read and written
	 * under its lock.
	 */
	private void addToOutput(String ev1, Collection<String> ev2, CNetType dir) {
		CNetAugmentation cnetaug = new CNetAugmentation(ev1, ev2, dir);
		synchronized (gcmain.cnetaugs) {
			Long count = gcmain.cnetaugs.get(cnetaug);
			if (count != null) {
				count += 1L;
				gcmain.cnetaugs.put(cnetaug, count);
			}
			else
				gcmain.cnetaugs.put(cnetaug, 1L);
		}
	}
	
	@Override
	public void run() {
		try {
		loadTraceProps();
		// Null when the file had no entry for this shard.
		String traceCheckPoint = traceInputProps.getProperty(traceInputShard.getShardId());
		// Create a shard iterator request from the checkpoint.
		GetShardIteratorRequest getTraceShardIteratorRequest = new GetShardIteratorRequest();
		getTraceShardIteratorRequest.setStreamName(gcmain.traceInputStreamName);
		getTraceShardIteratorRequest.setShardId(traceInputShard.getShardId());
		if (traceCheckPoint != null) {
            // Resumes just after the last record saved in the checkpoint; TRIM_HORIZON instead
            // starts at the oldest record the stream still holds.
            getTraceShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
            getTraceShardIteratorRequest.setStartingSequenceNumber(traceCheckPoint);
        }
        else {
            getTraceShardIteratorRequest.setShardIteratorType("TRIM_HORIZON");
        }
		GetShardIteratorResult getTraceShardIteratorResult = gcmain.amazonKinesisClient.getShardIterator(getTraceShardIteratorRequest);
        String traceShardIterator = getTraceShardIteratorResult.getShardIterator();
        // Continuously retrieve records from the shard.
        System.err.println(getName() + " TraceConsumerThread started");
        long previous_behind = Long.MAX_VALUE;
		long current_behind = 0;
		int count = 0;
        // A closed shard gives no next iterator, and the thread ends after its last batch.
        while (traceShardIterator != null) {
        	try {
        	while (!gcmain.traceTurn)
        		// Yield to the other thread
  	          	try {
	  	          	Thread.sleep(gcmain.traceThreadsleep);
	  	          	} 
  	          	catch (InterruptedException e) {};
        	// traceRunning is incremented before the batch and decremented after it, under the lock
        	// that switchTurn holds, unless the turn was switched off since.
        	synchronized (gcmain) {
        		// The turn may have been switched off between the wait loop and taking the lock;
        		// continue goes back to the outer loop's test and waits again without counting
        		// this thread.
        		if (!gcmain.traceTurn) continue;
        		gcmain.traceRunning ++;
			}
            // Create a new getRecordsRequest with an existing shardIterator.
        	GetRecordsRequest getTraceRecordsRequest = new GetRecordsRequest();
        	getTraceRecordsRequest.setShardIterator(traceShardIterator);
        	getTraceRecordsRequest.setLimit(inputBatchSize); 
        	GetRecordsResult traceResult = null;
        	while (traceResult == null) {
        		try {
        			traceResult = gcmain.amazonKinesisClient.getRecords(getTraceRecordsRequest);
        		}
        		catch (ExpiredIteratorException eie) {
        			// Rebuilds the iterator after the last processed record.
        			if (traceCheckPoint != null) {
        				getTraceShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
        				getTraceShardIteratorRequest.setStartingSequenceNumber(traceCheckPoint);
        			}
        			getTraceShardIteratorResult = gcmain.amazonKinesisClient.getShardIterator(getTraceShardIteratorRequest);
        			traceShardIterator = getTraceShardIteratorResult.getShardIterator();
        			getTraceRecordsRequest = new GetRecordsRequest();
                	getTraceRecordsRequest.setShardIterator(traceShardIterator);
                	getTraceRecordsRequest.setLimit(inputBatchSize);
                	traceResult = gcmain.amazonKinesisClient.getRecords(getTraceRecordsRequest);
        		}
        		catch (ProvisionedThroughputExceededException e) {
        			// Try again
        			System.err.println (getName() + " Read throughput exceeded, waiting a turn");
        			throttled = true;
        			// Adjust the sleep time or the batch size
        			if (gcmain.traceThreadsleep > 50)
        				gcmain.traceThreadsleep *= 1.05;
        			else
        				if (inputBatchSize < 20)
        					inputBatchSize ++;
        				else 
        					inputBatchSize = Math.min(maxInputBatchSize, Math.round(1.05f * inputBatchSize));
               			try {
               				Thread.sleep(gcmain.traceThreadsleep / 10);
               				} 
	  	          		catch (InterruptedException ie) {};
        		}
        	}
            gcmain.traceInputReporter.add(traceResult.getRecords().size());
            long starttime = System.currentTimeMillis();
            for (Record record : traceResult.getRecords()) {
               	processTraceRecord(record);
            	// The checkpoint advances once per record, after that record is processed. It is
            	// saved only after the whole batch, so a crash during a batch replays that batch
            	// on restart.
            	traceCheckPoint = record.getSequenceNumber();
            }
            long endtime = System.currentTimeMillis();
            if (traceCheckPoint != null) {
                // Update checkpoint
            	traceInputProps.setProperty(traceInputShard.getShardId(), traceCheckPoint);
            	saveTraceProps();
            }
            // Adjust the batch size
            previous_behind = current_behind;
            // On the first batch previous_behind becomes 0, so any lag above zero counts as not
            // improving.
            current_behind = traceResult.getMillisBehindLatest();
            if (!throttled) {
            	if (count > 0)
            		count --;
            	System.err.println(getName() + " Processed " + traceResult.getRecords().size() + "/" + inputBatchSize + " records in " + (endtime - starttime) + " millis at " + current_behind + " millis behind tip, threadsleep " + gcmain.traceThreadsleep + " count " + count);
            }
            else {
            	System.err.println(getName() + " Processed " + traceResult.getRecords().size() + "/" + inputBatchSize + " records in " + (endtime - starttime) + " millis at " + current_behind + " millis behind tip, threadsleep " + gcmain.traceThreadsleep + " count " + count + " === Throttled ===");
            	// count is reset to 5 after a throttle and drops by one on each later unthrottled
            	// batch. It reaches 0 on the fifth, which is the earliest batch allowed to grow
            	// again.
            	count = 5;
            }
            // Grows only when the batch came back full, the lag is over 10 seconds and rising, and
            // no throttle was seen recently. Example: 100 becomes round(105.0) = 105, and 19
            // becomes 20.
            if ( traceResult.getRecords().size() == inputBatchSize &&
    				current_behind > 10000 && // more than 10 seconds behind
	        		current_behind > previous_behind && // and not improving
	        		!throttled &&
	        		count == 0) // count is counting down to next increment
	        		if (inputBatchSize < 20)
	        			inputBatchSize ++;
	        		else 
	        			inputBatchSize = Math.min(maxInputBatchSize, Math.round(1.05f * inputBatchSize));
			// Each batch shortens a sleep above 50 by 5%, for example 100 to 95.
			if (gcmain.traceThreadsleep > 50)
				gcmain.traceThreadsleep *= 0.95;	 
			// A batch less than half full shrinks the batch size by 5%, for example 100 to 95 or
			// 10 to 9. While the sleep is under 400 it also lengthens the sleep by 5% and lowers
			// graphTraceRatio by 5%, as long as the ratio stays above 0.1.
			if (traceResult.getRecords().size() < inputBatchSize / 2) {
				inputBatchSize *= 0.95;
				if (gcmain.traceThreadsleep < 400) {
					gcmain.traceThreadsleep *= 1.05;
					if (gcmain.graphTraceRatio > 0.1)
						gcmain.graphTraceRatio *= 0.95;
				}
			}
            // Reset variables
	        throttled = false;
            // Move to the next iterator in the same shard
            traceShardIterator = traceResult.getNextShardIterator();
            synchronized (gcmain) {
            	gcmain.traceRunning --;
            }
        	try {
            	Thread.sleep(gcmain.traceThreadsleep);
            	} 
            catch (InterruptedException e) {};
        	} catch (Exception e) {
        		// Exceptions come from a batch, after traceRunning was incremented, so it is
        		// decremented here, and the thread waits as after a batch.
        		System.err.println(getName() + " " + e.getMessage());
        		// traceShardIterator is left unchanged here, so the next pass asks again for the
        		// same batch.
        		synchronized (gcmain) {
        			gcmain.traceRunning --;
        		}
        		try {
        			Thread.sleep(gcmain.traceThreadsleep);
        		} catch (InterruptedException ie) {};
        	}
         }
		} finally {
            // Runs on every exit, including an error before the loop, so the latest checkpoint in
            // memory is written to the file.
            saveTraceProps();
		}
	}
}
