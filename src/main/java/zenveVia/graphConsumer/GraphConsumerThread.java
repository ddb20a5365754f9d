package zenveVia.graphConsumer;

import com.amazonaws.services.kinesis.model.ExpiredIteratorException;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.Shard;

import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Properties;

import javax.swing.event.ChangeEvent;

import zenveVia.commonTypes.GraphUpdate;
import zenveVia.commonTypes.WfRType;

import org.apache.commons.codec.binary.Base64;

/**
 * One reader per shard of the graph-update stream. It fetches and applies batches only while
 * graphTurn is set, and keeps its position as the last processed sequence number in a per-shard
 * properties file.
 */
public class GraphConsumerThread extends Thread implements Runnable{

	private String graphfname;
	
	private Properties graphInputProps;
	
	private Shard graphInputShard;
	
	private int inputBatchSize=100;	
	private static final int maxInputBatchSize=10000;
	
	private boolean throttled;
	
	private GraphConsumer gcmain;

	public GraphConsumerThread(Shard graphInputShard,GraphConsumer gcmain) {
		super();		
		this.gcmain=gcmain;
		this.graphInputShard = graphInputShard;
		// The checkpoint file name is the stream name, a dot, then the shard id, e.g. shard s1
		// gives "GraphUpdateStream.s1".
		graphfname=gcmain.graphInputStreamName+"."+graphInputShard.getShardId();		
	}
	
	/**
	 * On first run the file is missing; the error is printed, and the empty properties make run
	 * start from TRIM_HORIZON.
	 */
	private void loadGraphProps() {
		graphInputProps = new Properties();
		try (FileReader reader = new FileReader(graphfname))
		{
			graphInputProps.load(reader);
		} catch (FileNotFoundException ex)
		{
			System.err.println(getName()+" "+ex.getMessage());
		} catch (IOException e)
		{
			System.err.println(getName()+" "+e.getMessage());
		}
	}
	
	private void saveGraphProps() {
		try (FileWriter writer = new FileWriter(graphfname))
		{
			graphInputProps.store(writer, null);
		} catch (IOException e)
		{
			System.err.println(getName()+" "+e.getMessage());
		}
	}
	
	// classes that may occur in a serialized graph update
	private static boolean isGraphUpdateClass(String name) {
		// Deserialization resolves only these names: anything in zenveVia.commonTypes, String,
		// Enum, Number and the boxed primitives. If GraphUpdate ever holds another type, e.g. a
		// java.util collection, every record fails to decode.
		return name.startsWith("zenveVia.commonTypes.")
				|| name.equals("java.lang.String")
				|| name.equals("java.lang.Enum")
				|| name.equals("java.lang.Number")
				|| name.equals("java.lang.Integer")
				|| name.equals("java.lang.Long")
				|| name.equals("java.lang.Short")
				|| name.equals("java.lang.Byte")
				|| name.equals("java.lang.Float")
				|| name.equals("java.lang.Double")
				|| name.equals("java.lang.Boolean")
				|| name.equals("java.lang.Character");
	}
	
	// decode and unpack update task
	private GraphUpdate decodeGraphRecord(Record record) {
			/* decode and unpack payload into attributes for the task */
			byte [] data=Base64.decodeBase64(record.getData().array());
			// The record payload is Base64 text of a Java-serialized GraphUpdate, so it is decoded
			// before being read as objects.
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
	
			GraphUpdate upd=null;
			try
			{
				ObjectInputStream ois=new ObjectInputStream(bais) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if(!isGraphUpdateClass(desc.getName()))
							throw new InvalidClassException(desc.getName(), "unexpected class in graph update");
						return super.resolveClass(desc);
					}
				};
				// Any failure yields null; the caller then skips the record but still checkpoints
				// past it.
				upd = (GraphUpdate) ois.readObject();
			} catch (Exception e)
			{
				System.err.println(getName()+" "+e.getMessage());
			}
			
			return upd;
	}
	
	// process single record
	private void processGraphRecord(Record record) {
			
			GraphUpdate upd=decodeGraphRecord(record);
			
			// now process the update
			if(upd!=null) synchronized(gcmain.DG) {
				
				// Holding the DG lock makes updates from all graph threads to DG, g and the viewer
				// happen one at a time.
				GraphUpdate.GraphUpdateType type = upd.getOp();
				String ev1=upd.getEvent1();
				String ev2=upd.getEvent2();
				// This edge id is the key in g, so a REMOVE finds the edge the matching ADD
				// created.
				String edg = ev1+"-->"+ev2;

				switch(type) {
					case ADD: gcmain.DG.add(ev1, ev2, WfRType.COUNT); 
					if(!GraphicsEnvironment.isHeadless()){ gcmain.g.addEdge(edg, ev1, ev2, EdgeType.DIRECTED);
					   gcmain.vv.stateChanged(new ChangeEvent(this)); }
					break;
					case REMOVE: 
						gcmain.DG.remove(upd.getEvent1(), upd.getEvent2(), WfRType.COUNT); 
						if(!GraphicsEnvironment.isHeadless()){
							gcmain.g.removeEdge(edg);
							gcmain.vv.stateChanged(new ChangeEvent(this));
						}
						break;
				}		
			}
		
	}
	
	public void run() {
		
		try {
			// load Kinesis consumption checkpoints for each shard
			loadGraphProps();
		
			// where have I finished reading
			String graphCheckPoint=graphInputProps.getProperty(graphInputShard.getShardId());
		
			GetShardIteratorRequest getGraphShardIteratorRequest=new GetShardIteratorRequest();
			getGraphShardIteratorRequest.setStreamName(gcmain.graphInputStreamName);
			getGraphShardIteratorRequest.setShardId(graphInputShard.getShardId());
		
			// if have position - continue from position, otherwise do from start of the stream
			if(graphCheckPoint!=null){
				// AFTER_SEQUENCE_NUMBER resumes just past the last checkpointed record;
				// TRIM_HORIZON starts at the oldest record still kept in the shard.
				getGraphShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
				getGraphShardIteratorRequest.setStartingSequenceNumber(graphCheckPoint);
			}
			else getGraphShardIteratorRequest.setShardIteratorType("TRIM_HORIZON");
			
			// generate the shard iterator
			GetShardIteratorResult getGraphShardIteratorResult = gcmain.amazonKinesisClient.getShardIterator(getGraphShardIteratorRequest);
			String graphShardIterator = getGraphShardIteratorResult.getShardIterator();
		
			// and now start consuming updates on the graph
			System.err.println(getName()+" GraphConsumerThread started");
		
			long previous_behind=Long.MAX_VALUE,current_behind=0;
			// After throttling, count is set to 5 and drops by one per unthrottled batch. The
			// batch may grow only once count is back at 0.
			int count=0;
		
			// a closed shard gives no next iterator, and the thread ends after its last batch
			while(graphShardIterator != null)
				try {
				if(gcmain.graphTurn) {
				
					// increase counter for running consumers, unless the turn was switched off since
					synchronized(gcmain){if(!gcmain.graphTurn) continue; gcmain.graphRunning++;}
				
					// read new graph updates from shard
					GetRecordsRequest getGraphRecordsRequest = new GetRecordsRequest();
					getGraphRecordsRequest.setShardIterator(graphShardIterator);
					getGraphRecordsRequest.setLimit(inputBatchSize);					

					GetRecordsResult graphResult = null;
					// Repeats until a result arrives; an expired iterator is rebuilt from the same
					// request.
					while(graphResult == null) {
						try {
							graphResult = gcmain.amazonKinesisClient.getRecords(getGraphRecordsRequest);
						} catch (ExpiredIteratorException e) {
							// GetIterator if expired, after the last processed record
							if(graphCheckPoint!=null){
								getGraphShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
								getGraphShardIteratorRequest.setStartingSequenceNumber(graphCheckPoint);
							}
							getGraphShardIteratorResult = gcmain.amazonKinesisClient.getShardIterator(getGraphShardIteratorRequest);
							graphShardIterator = getGraphShardIteratorResult.getShardIterator();
	
							getGraphRecordsRequest = new GetRecordsRequest();
							getGraphRecordsRequest.setShardIterator(graphShardIterator);
							getGraphRecordsRequest.setLimit(inputBatchSize);
	
							// Try obtaining records again, with the new iterator
							graphResult = gcmain.amazonKinesisClient.getRecords(getGraphRecordsRequest);
						} catch (ProvisionedThroughputExceededException e) {
							// I can read no more now
							System.err.println(getName()+" Read throughput exceeded, waiting a turn");
							// graphThreadsleep is shared by all graph threads, so throttling in
							// one shard slows all of them. Above 50 ms the sleep grows 5%;
							// otherwise the batch grows, e.g. 19 to 20 or 100 to 105, never past
							// 10000.
							throttled=true;
							// aggressive 
							if(gcmain.graphThreadsleep > 50)
								gcmain.graphThreadsleep*=1.05; // increase sleep time by 5%
							else
									if(inputBatchSize < 20) inputBatchSize++; // initial small increments
								else 
									inputBatchSize=Math.min(maxInputBatchSize,Math.round(1.05f*inputBatchSize)); // later increase by 5%							
							try {
								Thread.sleep(gcmain.graphThreadsleep/10);
							} catch (InterruptedException e1) {}
						}
					}
					
					gcmain.graphInputReporter.add(graphResult.getRecords().size());
				
					// process updates now
					long starttime=System.currentTimeMillis();
					for (Record record : graphResult.getRecords()) {
						processGraphRecord(record);
						// The checkpoint moves even when a record failed to decode; an empty batch
						// keeps the previous value.
						graphCheckPoint = record.getSequenceNumber();
					}
					long endtime=System.currentTimeMillis();
					
					// checkpoint processed entries
					if (graphCheckPoint != null){
						graphInputProps.setProperty(graphInputShard.getShardId(), graphCheckPoint);
						saveGraphProps();
					}
				
					previous_behind=current_behind;
					current_behind=graphResult.getMillisBehindLatest();
				
					if(!throttled) {
						if(count>0) count--;
						System.err.println(getName()+" Processed "+graphResult.getRecords().size()+"/"+inputBatchSize+" records in "+(endtime-starttime)+" millis at "+graphResult.getMillisBehindLatest()+" millis behind tip, threadsleep "+ gcmain.graphThreadsleep+" count "+count);
					}
					else {
						System.err.println(getName()+" Processed "+graphResult.getRecords().size()+"/"+inputBatchSize+" records in "+(endtime-starttime)+" millis at "+graphResult.getMillisBehindLatest()+" millis behind tip, threadsleep "+ gcmain.graphThreadsleep+" count "+count+" === Throttled ===");
						count=5;
					}
				
				
					// if we are falling further behind then increase the batch size
					if((graphResult.getRecords().size()==inputBatchSize) && current_behind>10000 && current_behind>previous_behind && !throttled && count==0) {
						// Reached only when the batch came back full, the shard is more than 10 s
						// behind and falling further, and five unthrottled batches have passed
						// since the last throttling.
						if(inputBatchSize < 20) inputBatchSize++; // initial small increments
						else 
							inputBatchSize=Math.min(maxInputBatchSize,Math.round(1.05f*inputBatchSize)); // later increase by 5%							
					}
				
					// adapt sleep time and batch size
				
					if(gcmain.graphThreadsleep>50)
						gcmain.graphThreadsleep*=0.95; // decrease sleep time by 5%
					else
						if(graphResult.getRecords().size() < inputBatchSize/2) {
							// Reached only at or below 50 ms, which the decrease above reaches by
							// truncation, e.g. 51 drops to 48. A batch of 2 shrinks to 1, and a
							// batch of 1 never shrinks since half of it is 0.
							inputBatchSize*=0.95; // slow down a bit - everybody else must be getting very little too,
							// so I can slow down
							if(gcmain.graphThreadsleep < 400) {
								// A 5% raise truncates back to the same value below 20 ms, e.g. 19
								// stays 19, so sleeps under 20 ms are not raised here.
								gcmain.graphThreadsleep*=1.05;
								if(gcmain.graphTraceRatio < 10) gcmain.graphTraceRatio*=1.05;
							}
						}
				
					throttled=false;
					// The iterator advances only after the whole batch is applied; an exception
					// before this point re-reads the same batch next time.
					graphShardIterator = graphResult.getNextShardIterator();
				
					// decrease counter for running consumers
					synchronized(gcmain){gcmain.graphRunning--;}
					
				}
				
				// wait for next turn
				try {
					// This also runs outside a graph turn, so graphThreadsleep is the interval at
					// which the flag is polled.
					Thread.sleep(gcmain.graphThreadsleep);
				} catch (InterruptedException e) {}
			
			} catch(Exception e) {
				// Any exception is logged and reading continues; the checkpoint file is saved in
				// finally only if the loop ends by an Error. Exceptions come from a batch, after the
				// counter was increased, so it is decreased here, and the thread waits as after a batch.
				System.err.println(getName()+" "+e.getMessage());
				synchronized(gcmain){gcmain.graphRunning--;}
				try {
					Thread.sleep(gcmain.graphThreadsleep);
				} catch (InterruptedException e1) {}
				continue;
			}
		} finally {
			saveGraphProps();
		}
	}
}
