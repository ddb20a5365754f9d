/*
 * Reads one shard of a Kinesis input stream, decodes each record as a Java-serialized
 * DependencyRelation, updates per-shard score tables and a dependency graph, and writes the
 * resulting graph ADD/REMOVE events to an output stream. run drives each batch in order: fetch
 * records, processRecord each one into dep_table, l2_table, DG and updateList,
 * emitGraphUpdatesToStream, then adjustThresholds, then save the checkpoint and tables. The
 * checkpoint sequence number lives in "<stream>.<shard>.properties" and the tables in
 * "<stream>.<shard>.persistedCounts", so a restart resumes where the last batch ended. The
 * thresholds are static and shared by every instance, and are written only while holding the
 * updateConsumer monitor. The sleep time and batch size adapt to backlog and throttling.
 */
package zenveVia.updateConsumer;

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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import zenveVia.commonTypes.DependencyGraph;
import zenveVia.commonTypes.DependencyRelation;
import zenveVia.commonTypes.GraphUpdate;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.HashTable2D;

import org.apache.commons.codec.binary.Base64;

/**
 * Each instance owns its tables, graph and files for one shard, but the sigma thresholds and
 * rel2best are class-wide, so every thread's batch reads whatever the latest adjustThresholds call
 * wrote.
 */
public class UpdateConsumerThread extends Thread implements Runnable {
	private String inputStreamName,outputStreamName;
	private AmazonKinesisClient amazonKinesisClient;
	private CloudWatchReporter inputReporter,outputReporter;
	private Shard inputShard;
	private String fname;
	private Properties props;
	/**
	 * These are private and written only in adjustThresholds, so until the first batch completes
	 * they hold Java's default 0: every positive score then passes the thresholds, and rel2best is
	 * 0.
	 */
	private static float sigma_a,sigma_l1l,sigma_l2l,sigma_ld,rel2best;
	protected static float defaultThreshold;
	/**
	 * These match the per-call record limits of Kinesis PutRecords and GetRecords; both the
	 * constructor and later batch-size growth clamp to maxInputBatchSize.
	 */
	private final static int maxOutputBatchSize=500;
	private final static int maxInputBatchSize=10000;
	/**
	 * threadsleep is the pause in milliseconds between batches, and inputBatchSize is the
	 * GetRecords limit; run retunes both after every batch.
	 */
	private long threadsleep;
	private int inputBatchSize;
	/**
	 * Built by emitGraphUpdatesToStream, with one dot per PutRecords call, and printed by run in
	 * the batch summary.
	 */
	private String outputString;	// for diagnostics
	/**
	 * Set by either read or write throttling during a batch and cleared at the end of each pass of
	 * run's loop.
	 */
	private boolean throttled;
	
	
	/**
	 * dep_table holds the latest DIRECT score for each (event1, event2) pair and l2_table the
	 * latest LOOPTWO score; updateList queues graph changes until the next emit, which empties it.
	 */
	private HashTable2D<String> dep_table = new HashTable2D<String>();
	private HashTable2D<String> l2_table = new HashTable2D<String>();
	private DependencyGraph DG = new DependencyGraph();
	private List<GraphUpdate> updateList = new Vector<GraphUpdate>();
	private UpdateConsumer updateConsumer;
		
		
		/* CONSTRUCTOR */
		public UpdateConsumerThread(String inputStreamName,
									Shard inputShard, 
									AmazonKinesisClient amazonKinesisClient,
									CloudWatchReporter inputReporter,
									CloudWatchReporter outputReporter,
									String outputStreamName,UpdateConsumer updateConsumer,
									long threadsleep, int inputBatchSize
									){
			this.updateConsumer = updateConsumer;
			this.inputStreamName = inputStreamName;
			this.outputStreamName = outputStreamName;
			this.amazonKinesisClient = amazonKinesisClient;
			this.inputReporter = inputReporter;
			this.outputReporter = outputReporter;
			this.inputShard = inputShard;
			// fname ties both state files to this stream and shard, so threads for different
			// shards never share a file.
			this.fname=inputStreamName+"."+inputShard.getShardId();
			this.threadsleep = threadsleep;
			this.inputBatchSize = Math.min(maxInputBatchSize, inputBatchSize);
			this.throttled = false;
			// Restores the tables saved at the end of an earlier run, reading them in the same
			// order run writes them. A missing or unreadable file only logs, and any table not yet
			// read keeps its empty default.
			File f = new File(fname+".persistedCounts");

			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
				dep_table = (HashTable2D<String>) ois.readObject();
				l2_table = (HashTable2D<String>) ois.readObject();
				DG = (DependencyGraph) ois.readObject();
			} catch (FileNotFoundException e) {
				System.err.println(this+" "+ e.getMessage());
			} catch (IOException e) {
				System.err.println(this+" "+ e.getMessage());
			} catch (ClassNotFoundException e) {
				System.err.println(this+" "+ e.getMessage());
			} 
			
			
			
		}

		

		
		/* adjustThresholds uses global (shared) data to adjust local thresholds for different classes of dependency relations */
		private void adjustThresholds(long t){
			synchronized(updateConsumer){
				// Threshold grows with the shared record count as ln(t)/(ln(t)+1), kept within
				// [defaultThreshold, 1]. For example, t=1000 gives 6.91/7.91, about 0.873. A count of
				// 0 is taken as 1, which gives defaultThreshold.
				float f = (float) Math.min(1.0,Math.max(defaultThreshold,Math.log(Math.max(t,1))/(Math.log(Math.max(t,1))+1)));
				sigma_l1l = f;
				sigma_l2l = f;
				sigma_ld = f;
				sigma_a = f;
				// rel2best is the margin process_direct uses when comparing competing scores; with
				// sigma_a at 0.873 it is 0.127.
				rel2best = 1-sigma_a;
				System.err.println(this.getName()+" Total Record Count: "+updateConsumer.totalRecordCount
							+" == Thresholds adjusted to : "+sigma_ld);
			}
		}
		
		


/**
 * The record payload is Base64 text of one serialized object. The method returns null on any
 * decode, filter or cast failure, and on failure it also rewrites the properties file with the
 * current checkpoint.
 */
private DependencyRelation decodeRecord(Record record) {
	byte[] data = Base64.decodeBase64(record.getData().array());
	ByteArrayInputStream bais = new ByteArrayInputStream(data);
	DependencyRelation rel = null;
	try {
		// The stream only resolves classes that isRecordClass accepts and refuses every dynamic
		// proxy, so other types in the payload raise InvalidClassException before they are
		// instantiated.
		ObjectInputStream ois = new ObjectInputStream(bais) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isRecordClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in record");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected class in record");
			}
		};
		// An accepted class that is not a DependencyRelation fails this cast with
		// ClassCastException, which the catch below turns into a null result.
		rel = (DependencyRelation) ois.readObject();	
	} catch (Exception e) {
		saveProps();
		System.err.println(this+" "+ e.getMessage());

	}
	return rel;
}

private static boolean isRecordClass(String name) {
	if (name.startsWith("zenveVia.commonTypes.")) {
		return true;
	}
	// Accepts anything under zenveVia.commonTypes, but from java.lang only top-level classes.
	// For example, "java.lang.Float" passes, while "java.lang.reflect.Proxy" fails because a
	// further '.' follows the prefix.
	return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
}
		
		/* processRecord examines a DependencyRelation type and updates the correct hash table.
		 * It then examines the current dependency graph as well as the other data structures and
		 * takes the following actions (also noting the graph changes in the local updateList):
		 * 1) if a relation is over threshold, adds an edge to the dependency graph
		 * 2) if a relation is under threshold, removes an edge from the dependency graph
		 * 3) if inserting a new edge makes another edge redundant by transitivity, removes the edge
		 * 4) if removing an edge would cause new redundancies by transitivity, inserts edges
		 */
		private void processRecord(Record record) {
			DependencyRelation rel = decodeRecord(record);
			if(rel != null){
				// Scores outside [0, 1] are dropped without changing any table or the graph.
				if(rel.getDep()>1 || rel.getDep()<0)return; //bad record
				WfRType type = rel.getType();
				// A null type makes the enum switch throw NullPointerException, which run's
				// per-record catch logs. Types other than the three listed are ignored.
				switch(type){
				case DIRECT: process_direct(rel);break;
				case LOOPTWO: process_l2(rel);break;
				case SUCCESSOR: process_ld(rel);break;
				default: break;
				}
			}
		}



		/**
		 * Keeps no history: each SUCCESSOR record alone decides the edge. With sigma_ld at 0.873,
		 * d=0.9 adds ev1→ev2 and d=0.5 removes it. A change is queued only when DG.add or
		 * DG.remove returns true.
		 */
		private void process_ld(DependencyRelation rel) {
			String ev1 = rel.getEvent1();
			String ev2 = rel.getEvent2();
			Float d = rel.getDep();
			// is this dependency over threshold?
			// if yes, add and add an update record
			if(d > sigma_ld){	
				if(DG.add(ev1, ev2, WfRType.SUCCESSOR)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
			} else {	// event is under threshold, make sure it isn't in the graph and add an update record
				if(DG.remove(ev1, ev2, WfRType.SUCCESSOR)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.REMOVE));}
			}
		}

		
		/**
		 * Adds the edge in both directions only on an upward crossing. With sigma_l2l at 0.8, a
		 * stored 0.7 followed by 0.85 adds both edges, while 0.85 followed by 0.9 adds nothing.
		 * This path never removes edges.
		 */
		private void process_l2(DependencyRelation rel) {
			String ev1 = rel.getEvent1();
			String ev2 = rel.getEvent2();
			Float d = rel.getDep();
			Float oldL2 = l2_table.get(ev1, ev2);
			if(d > oldL2 && d >= sigma_l2l && oldL2 < sigma_l2l){
				if(DG.add(ev1,ev2,WfRType.LOOPTWO)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
				if(DG.add(ev2,ev1,WfRType.LOOPTWO)){updateList.add(new GraphUpdate(ev2,ev1,GraphUpdate.GraphUpdateType.ADD));}
			} 
			l2_table.set(ev1, ev2,d); // NB we still record the activity below threshold
		}


		

		
		/**
		 * set returns the previous score for the pair; only the self-loop branch uses it. Row ev1
		 * gives ev1's competing outgoing scores and column ev2 gives ev2's competing incoming
		 * scores, each excluding the pair itself.
		 */
		private void process_direct(DependencyRelation rel) {
			String ev1 = rel.getEvent1();
			String ev2 = rel.getEvent2();
			Float d = rel.getDep();
			Float oldDep = dep_table.set(ev1, ev2, d);
			if(!ev1.equals(ev2)){
				// If the new score beats ev1's best other outgoing entry, the edge to that entry's
				// key is dropped in favour of ev1→ev2. If no other entry comes back (null),
				// ev1→ev2 is added outright.
				Map.Entry<String, Float> Cout = dep_table.rowMaxButNot(ev1,ev2);
				if(Cout != null){
					if(d>Cout.getValue()){
						if(DG.remove(ev1,Cout.getKey(),WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,Cout.getKey(),GraphUpdate.GraphUpdateType.REMOVE));}
						if(DG.add(ev1,ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
					}
				} else{
					if(DG.add(ev1,ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
				}
				// The same contest on the incoming side: ev1→ev2 displaces the best other cause of
				// ev2 when d is higher, or is added when ev2 has no other cause.
				Map.Entry<String, Float> Cin = dep_table.colMaxButNot(ev2,ev1);
				if(Cin != null){
					if(d>Cin.getValue()){
						if(DG.remove(Cin.getKey(),ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(Cin.getKey(),ev2,GraphUpdate.GraphUpdateType.REMOVE));}
						if(DG.add(ev1,ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
						}
				} else{
					if(DG.add(ev1,ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
				}
				// For each target v of ev1 that also points back to ev1, other than ev2: if v's
				// best other outgoing score exceeds d by more than rel2best, ev1→ev2 is removed.
				// For example, 0.9-0.7=0.2 > 0.127 removes it. The loop walks an array copy
				// because DG changes inside the loop.
				for(String v : DG.getTargets(ev1).toArray(new String[0])){
					if(DG.contains(v,ev1) && (! v.equals(ev2) )){
						Map.Entry<String, Float> f = dep_table.rowMaxButNot(v,ev1);
						if(f!= null && (f.getValue()-d)>rel2best){
							if(DG.remove(ev1, ev2, WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.REMOVE));}
						}
					}
				}
				// The mirror check on ev2's causes that ev2 also points to: a competing incoming
				// score more than rel2best above d removes ev1→ev2.
				for(String v : DG.getCauses(ev2).toArray(new String[0])){
					if(DG.contains(ev2,v) &&  (! v.equals(ev1))){
						Map.Entry<String, Float> f = dep_table.colMaxButNot(v,ev2);
						if(f!= null && (f.getValue()-d)>rel2best){
							if(DG.remove(ev1, ev2, WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.REMOVE));}
						}
					}
				}
				// Runs after the removals above, so a score over sigma_a always ends with ev1→ev2
				// in the graph, even if a check above just removed it.
				if(d>sigma_a){	// if over threshold, always add 
					if(DG.add(ev1, ev2, WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
				}
				// see if it is essential to connectivity
				for(String v : DG.getTargets(ev1).toArray(new String[0])){
						if( (!v.equals(ev2)) && (dep_table.get(ev1,v)-d)<rel2best){
							if(DG.add(ev1, ev2, WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
					}
				}
			} else{ // ev1==ev2
				// A self-loop is added only when its score crosses sigma_l1l upward, and this
				// branch never removes it.
				if(oldDep<sigma_l1l && d>=sigma_l1l){
					if(DG.add(ev1,ev2,WfRType.DIRECT)){updateList.add(new GraphUpdate(ev1,ev2,GraphUpdate.GraphUpdateType.ADD));}
				}

			}		
		}
	
		
		/**
		 * Sends updateList in PutRecords calls of at most 500 entries until it is empty. Result
		 * entries match request entries by position, so walking them in reverse lets remove(j)
		 * drop a sent entry without shifting the unvisited lower indexes. Entries that fail, for
		 * any reason, stay at the front and are sent again on the next pass.
		 */
		private void emitGraphUpdatesToStream() {
			// Emits batches of graph updates to the Kinesis stream

			int writeCount = updateList.size();
		    outputString = this.getName()+" emitted "+writeCount+" ";
			
			while(!updateList.isEmpty()){
				PutRecordsRequest putRecordsRequest  = new PutRecordsRequest();  
				putRecordsRequest.setStreamName(outputStreamName);  
				List <PutRecordsRequestEntry> putRecordsRequestEntryList  = new ArrayList<>();  
				for (int i = 0; i < Math.min(updateList.size(),maxOutputBatchSize) ; i++) {  
		            GraphUpdate upd = updateList.get(i);  
		            PutRecordsRequestEntry putRecordsRequestEntry  = new PutRecordsRequestEntry();  
		            putRecordsRequestEntry.setData(ByteBuffer.wrap(upd.getBase64()));  
		            // The partition key "event1:event2" sends every update for the same pair to
		            // the same output shard.
		            putRecordsRequestEntry.setPartitionKey(upd.getEvent1()+":"+upd.getEvent2());
		            putRecordsRequestEntryList.add(putRecordsRequestEntry);   
		        }  
				putRecordsRequest.setRecords(putRecordsRequestEntryList);
				PutRecordsResult putRecordsResult  = amazonKinesisClient.putRecords(putRecordsRequest); 
				outputString += ".";
				// process results and set up retry if throttled
		        for (int j = putRecordsResult.getRecords().size()-1; j >= 0; j--) { // iterate in reverse to remove successful entries from end
		            if (putRecordsResult.getRecords().get(j).getErrorCode() == null) {
		            	updateList.remove(j);
		            } else if (putRecordsResult.getRecords().get(j).getErrorCode().equals("ProvisionedThroughputExceededException")){
		                throttled = true;
		                System.out.println("Backing off");
		            } else { // another potentially serious error occurred.
		            	System.out.println(this.getName()+" ERROR : "+putRecordsResult.getRecords().get(j).getErrorMessage());
		            }
		        }
		        // Once throttled is set it stays set for the rest of this method, so every later
		        // pass also sleeps.
		        if(throttled){ // if throttled back off for a while
		            System.out.println("Trace Output Throttled - Sleeping");
		            try {
						Thread.sleep(threadsleep);
					} catch (InterruptedException e) {
					}
		        }
			}
			outputReporter.add(writeCount);
			// Throttled writes lengthen the pause for later batches; the long is multiplied and
			// truncated, so 1000 becomes 1050.
			if(throttled) threadsleep *= 1.05;	// TODO make this a parameter
			
			updateList.clear();
		}		
		
		
		/**
		 * A missing file leaves props empty, which gives no checkpoint, and run then starts from
		 * TRIM_HORIZON.
		 */
		private void loadProps(){
			  props = new Properties();
			  try (FileReader reader = new FileReader(fname+".properties")) {
				props.load(reader);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				System.err.println(this+" "+e.getMessage());
			}
		}

		/**
		 * Overwrites the whole properties file; it is called after decode failures, after each
		 * batch, on interrupt and when run exits.
		 */
		private void saveProps() {
		  try (FileWriter writer = new FileWriter(fname+".properties")) {
			props.store(writer,null);
		  } catch (IOException e) {
			System.err.println(this+" "+e.getMessage());
		  }
		}

	  public void run(){  
		try {
			String checkPoint = null;
			loadProps();
			// The checkpoint is stored under the shard id and is the sequence number of the last
			// record handled.
			checkPoint = props.getProperty(inputShard.getShardId());
			GetShardIteratorRequest getShardIteratorRequest = new GetShardIteratorRequest();
			getShardIteratorRequest.setStreamName(inputStreamName);
			getShardIteratorRequest.setShardId(inputShard.getShardId());
			if(checkPoint != null){
				getShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
				getShardIteratorRequest.setStartingSequenceNumber(checkPoint);

			}else{ // don't have a valid checkpoint -- re-count from the start
				getShardIteratorRequest.setShardIteratorType("TRIM_HORIZON");
			}

			GetShardIteratorResult getShardIteratorResult = amazonKinesisClient.getShardIterator(getShardIteratorRequest);
			String shardIterator = getShardIteratorResult.getShardIterator();	

			System.err.println(this.getName()+ " Worker started");
			long previous_behind = Long.MAX_VALUE;
			long current_behind = 0;

			// count is a cool-down: a throttled batch sets it to 5 and each unthrottled batch
			// lowers it by 1, and batch growth below waits until it reaches 0.
			int count=0;
			// A closed shard gives no next iterator; the worker then ends after its last batch.
			while(shardIterator != null){
				try {
				GetRecordsRequest getRecordsRequest = new  GetRecordsRequest();  
				getRecordsRequest.setShardIterator(shardIterator);  
				getRecordsRequest.setLimit(inputBatchSize);  
				GetRecordsResult result = null;
				// Repeats the same request until a result arrives; the refetch after an expired
				// iterator is not retried here, so its failure goes to the outer catch.
				while (result == null) {
					try {
					    result = amazonKinesisClient.getRecords(getRecordsRequest);
					} catch (ExpiredIteratorException ex) {
						// the new iterator starts after the last handled record
						if(checkPoint != null){
							getShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
							getShardIteratorRequest.setStartingSequenceNumber(checkPoint);
						}
						getShardIteratorResult = amazonKinesisClient.getShardIterator(getShardIteratorRequest);
						shardIterator = getShardIteratorResult.getShardIterator();	
						getRecordsRequest = new  GetRecordsRequest();  
						getRecordsRequest.setShardIterator(shardIterator);  
						getRecordsRequest.setLimit(inputBatchSize);  
						result = amazonKinesisClient.getRecords(getRecordsRequest);

					} catch (ProvisionedThroughputExceededException e) {
					    System.err.println(this.getName()+" Read throughput exceeded, waiting a turn");
					    throttled = true;
					    if(threadsleep>50){
					    	threadsleep *= 1.05;
					    } else if(inputBatchSize <20){
					    	inputBatchSize++;
					    } else{
					    	inputBatchSize = Math.min(maxInputBatchSize,Math.round(1.05f*inputBatchSize));
					    }
					    try {
							Thread.sleep(threadsleep/10);
						} catch (InterruptedException e1) {
						}
					}
				}
				inputReporter.add(result.getRecords().size());

				long starttime = System.currentTimeMillis(); 
				
				for(Record record : result.getRecords()){
					//add counts to the relevant thread-local data structures
					try{
						processRecord(record);
					} catch (Exception e){
						System.err.println(this+" "+ e.getMessage());
					}
					// The checkpoint moves past every record even when processing it failed, so
					// failed records are not replayed after a restart.
					checkPoint = record.getSequenceNumber();
				}
				// write the update list to the output stream
					emitGraphUpdatesToStream();
				long endtime = System.currentTimeMillis();
				// update local thresholds
				synchronized(updateConsumer){
					updateConsumer.totalRecordCount += result.getRecords().size();
					adjustThresholds(updateConsumer.totalRecordCount);
					updateConsumer.saveProps();
				}

				// checkpoint stays set once any record has been seen, so even an empty batch
				// rewrites both files.
				if(checkPoint != null){
					props.setProperty(inputShard.getShardId(), checkPoint);
					saveProps();

					//Save data structures to file
					File f = new File(fname+".persistedCounts");

					try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f,false))) {
						oos.writeObject(dep_table);
						oos.writeObject(l2_table);
						oos.writeObject(DG);
					} catch (FileNotFoundException e) {
						System.err.println(this+" "+ e.getMessage());
					} catch (IOException e) {
						System.err.println(this+" "+ e.getMessage());
					} catch (Exception e) {
						System.err.println(this.getName()+" "+ e.getMessage());
					}
				}
				previous_behind = current_behind;
			    current_behind = result.getMillisBehindLatest();
			    if(!throttled){
			    	if(count>0)count--;
			    	System.err.println(outputString+", processed "+result.getRecords().size()+"/"+inputBatchSize+
				    		" records in "+(endtime-starttime)+" millis at "+current_behind+
				    		" millis behind tip, threadsleep "+threadsleep+" count "+count);
			    } else {
			    	System.err.println(outputString+", processed "+result.getRecords().size()+"/"+inputBatchSize+
				    		" records in "+(endtime-starttime)+" millis at "+current_behind+
				    		" millis behind tip, threadsleep "+threadsleep+" count "+count+" === Throttled ===");
			    	count=5;
			    }
			    // adjust read frequency or batch size based on backlog and throttling
			    if(result.getRecords().size()==inputBatchSize && current_behind>10000 &&
			    		(current_behind>previous_behind)&&(!throttled)&&(count==0)){
			    	if(threadsleep>50){
						threadsleep *= 0.95;
					} else if(inputBatchSize <20){
				    	inputBatchSize++;
				    } else{
				    	inputBatchSize = Math.min(maxInputBatchSize,Math.round(1.05f*inputBatchSize));
				    }
			    }
			    // A batch under half full slows reading: the pause grows by 5% until it reaches
			    // 400, after which the batch shrinks by 5%. Both values truncate, so 100 becomes
			    // 95, and a value below 20 is not changed by 5%.
			    if(result.getRecords().size()< inputBatchSize/2){
			    	if(threadsleep<400){
			    		threadsleep *= 1.05;
			    	}else{
			    		inputBatchSize *= 0.95;
			    	}
			    }
			    throttled = false;
			    try {
					Thread.sleep(threadsleep);  
				} catch (InterruptedException exception) {
					saveProps();
					// an interrupt stops the worker
					return;
				}  
			    // A null next iterator means the shard is closed and ends the outer loop.
			    shardIterator = result.getNextShardIterator();  

				}catch (Exception ex) {  // so that one bad exception doesn't break the whole thread
					System.err.println(this.getName()+" "+ex.getLocalizedMessage());
					try {
						Thread.sleep(threadsleep);
					} catch (InterruptedException e) {
					}
				}

				} // get next batch of records
			} finally {
				// Runs on every exit, including the interrupt return, so the last checkpoint
				// reaches disk.
				saveProps();
			}
		} // RUN	
}
