package zenveVia.relationConsumer;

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
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import zenveVia.commonTypes.DependencyRelation;
import zenveVia.commonTypes.EventPair;
import zenveVia.commonTypes.RelationCount;
import zenveVia.commonTypes.WfRType;
import zenveVia.utilities.CloudWatchReporter;

import org.apache.commons.codec.binary.Base64;

/**
 * One thread per input shard. It reads RelationCount records, accumulates counts, derives
 * dependency values and writes them to the output stream. Counts and checkpoint are persisted in
 * two local files.
 */
public class RelationConsumerThread extends Thread implements Runnable {

   private String inputStreamName;
   private String outputStreamName;

   private AmazonKinesisClient amazonKinesisClient;
   private CloudWatchReporter inputReporter;
   private CloudWatchReporter outputReporter;
   private Shard inputShard;
   private String fname;

   private Properties props;

   //  max 500 records in a single PutRecords
   private static final int maxOutputBatchSize = 499;
   private static final int maxInputBatchSize = 10000;
   //  time to pause between calls
   private long threadsleep;
   private int inputBatchSize;
   private boolean throttled;

   private String outputString;

   //  The local databases for the Relations
   private HashMap<EventPair, Long> counts = new HashMap<EventPair, Long>();
   private HashMap<EventPair, Long> followsCount = new HashMap<EventPair, Long>();
   private HashMap<EventPair, Long> L2LCount = new HashMap<EventPair, Long>();
   private HashMap<EventPair, Long> LDCount = new HashMap<EventPair, Long>();

   private HashMap<EventPair, DependencyRelation> followsDep = new HashMap<EventPair, DependencyRelation>();
   private HashMap<EventPair, DependencyRelation> L2LDep = new HashMap<EventPair, DependencyRelation>();
   private HashMap<EventPair, DependencyRelation> LDDep = new HashMap<EventPair, DependencyRelation>();

   /**
    * Shared by all threads of this class.
    */
   protected static float mindep = .50f;

   public RelationConsumerThread(String inputStreamName, Shard inputShard, AmazonKinesisClient amazonKinesisClient,
                                 CloudWatchReporter inputReporter, CloudWatchReporter outputReporter, String outputStreamName, long threadsleep, int inputBatchSize) {
      this.inputStreamName = inputStreamName;
      this.outputStreamName = outputStreamName;
      this.amazonKinesisClient = amazonKinesisClient;
      this.inputReporter = inputReporter;
      this.outputReporter = outputReporter;
      this.inputShard = inputShard;
      // Prefix of both the checkpoint and the counts file names.
      fname = inputStreamName + inputShard.getShardId();

      this.threadsleep = threadsleep;
      this.inputBatchSize = Math.min(inputBatchSize, maxInputBatchSize);
      throttled = false;
      System.err.println("Created RelationConsumerThread " + getName() + " for shard " + inputShard.getShardId());

      // read the persisted counts if they exist
      File f = new File(fname + ".persistedCounts");
      try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
         counts = (HashMap<EventPair, Long>) ois.readObject();
         followsCount = (HashMap<EventPair, Long>) ois.readObject();
         L2LCount = (HashMap<EventPair, Long>) ois.readObject();
         LDCount = (HashMap<EventPair, Long>) ois.readObject();
      } catch (FileNotFoundException e) {
         System.err.println(getName() + " " + e.getMessage());
      } catch (IOException e) {
         System.err.println(getName() + " " + e.getMessage());
      } catch (ClassNotFoundException e) {
         System.err.println(getName() + " " + e.getMessage());
      }
   }

   //  Decodes a RelationCount record off the Kinesis stream and 
   //  returns it
   private RelationCount decodeRecord(Record record) {

      // Payloads are Base64 text and are decoded before deserialization.
      byte[] data = Base64.decodeBase64(record.getData().array());

      ByteArrayInputStream bais = new ByteArrayInputStream(data);

      RelationCount rel = null;

      try {
         ObjectInputStream ois = relationInputStream(bais);
         rel = (RelationCount) ois.readObject();
      } catch (Exception e) {
         // Any decode failure yields null and the record is skipped by processRecord.
         saveProps();
         System.err.println(getName() + " " + e.getMessage());
      }
      return rel;
   }

   //  Opens a stream that only resolves the common types of the application,
   //  the java.lang value types and primitive arrays
   private static ObjectInputStream relationInputStream(InputStream in) throws IOException {
      return new ObjectInputStream(in) {
         @Override
         protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Strips the array prefix and the trailing ";" so element types are checked by name,
            // e.g. "[[Ljava.lang.Long;" is checked as "java.lang.Long", while a primitive array
            // such as "[B" is left as the single letter "B".
            String name = desc.getName().replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
            // Accepts java.lang classes only when no further dot follows the package, so
            // subpackages like java.lang.reflect are rejected; only names that pass reach
            // super.resolveClass.
            boolean allowed = name.startsWith("zenveVia.commonTypes.")
               || (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0)
               || (desc.getName().startsWith("[") && name.length() == 1);
            if (!allowed) {
               throw new InvalidClassException(desc.getName(), "Unexpected class in RelationCount record");
            }
            return super.resolveClass(desc);
         }
      };
   }

   //  Push new Kinesis Stream relations
   private void emitDependenciesToStream() {

      List<DependencyRelation> relSet = new ArrayList<DependencyRelation>();

      // Only dependencies in the range [mindep, 1.0] are emitted; negative values and values above
      // 1 are never sent.
      for (DependencyRelation rel : followsDep.values())
         if (rel.getDep() >= mindep && rel.getDep() <= 1.0f) {
            relSet.add(rel);
         }
      for (DependencyRelation rel : L2LDep.values())
         if (rel.getDep() >= mindep && rel.getDep() <= 1.0f) {
            relSet.add(rel);
         }
      for (DependencyRelation rel : LDDep.values())
         if (rel.getDep() >= mindep && rel.getDep() <= 1.0f) {
            relSet.add(rel);
         }

      int writeCount = relSet.size();

      outputString = getName() + " emitted " + writeCount + " ";

      while (!relSet.isEmpty()) {

         PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
         putRecordsRequest.setStreamName(outputStreamName);

         List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>();
         for (int i = 0; i < Math.min(relSet.size(), maxOutputBatchSize); i++) {
            DependencyRelation rel = relSet.get(i);
            PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
            putRecordsRequestEntry.setData(ByteBuffer.wrap(rel.getBase64()));
            putRecordsRequestEntry.setPartitionKey(rel.getEvent1() + ":" + rel.getEvent2());
            putRecordsRequestEntryList.add(putRecordsRequestEntry);
         }

         putRecordsRequest.setRecords(putRecordsRequestEntryList);

         PutRecordsResult putRecordsResult = amazonKinesisClient.putRecords(putRecordsRequest);

         outputString += ".";

         // Walks the results from the end so that removing a written entry does not shift the
         // indexes of entries not yet checked. Result j matches relSet index j because each batch
         // is the first entries of relSet. Failed entries stay in relSet and are sent again on the
         // next pass, so the loop ends only once every relation has been written.
         for (int j = putRecordsResult.getRecords().size() - 1; j >= 0; j--) {
            if (putRecordsResult.getRecords().get(j).getErrorCode() == null)
               relSet.remove(j);
            else if (putRecordsResult.getRecords().get(j).getErrorCode().equals("ProvisionedThroughputExceededException")) {
               throttled = true;
               System.out.println("Backing off");
            } else
               System.out.println(getName() + " ERROR : " + putRecordsResult.getRecords().get(j).getErrorMessage());
         }

         if (throttled) {
            System.out.println("Update Output Throttled - Sleeping");
            try {
               Thread.sleep(threadsleep);
            } catch (InterruptedException e) {
            }
         }
      }
      outputReporter.add(writeCount);
      // Compound assignment truncates back to long, e.g. 100 becomes 105.
      if (throttled) threadsleep *= 1.05;

      // Cleared after every emit, so the next emit carries only pairs touched since; the counts
      // themselves are kept and persisted.
      followsDep.clear();
      L2LDep.clear();
      LDDep.clear();
   }

   private void processRecord(Record record) {

      RelationCount rel = decodeRecord(record);

      if (rel != null) {
         WfRType type = rel.getRelation().getType();
         EventPair ep = new EventPair(rel.getRelation().getEvent1(), rel.getRelation().getEvent2());
         EventPair invpair = new EventPair(rel.getRelation().getEvent2(), rel.getRelation().getEvent1());

         switch (type) {
            case DIRECT:
               Long prevCount = followsCount.get(ep);
               if (prevCount == null) prevCount = 0L;
               followsCount.put(ep, prevCount + rel.getCount());
               update_follows_dep(ep);
               //  Force the update of the inverse
               update_follows_dep(invpair);
               break;
            case LOOPTWO:
               prevCount = L2LCount.get(ep);
               if (prevCount == null) prevCount = 0L;
               L2LCount.put(ep, prevCount + rel.getCount());
               update_L2L_dep(ep);
               //  Force the update of the inverse
               update_L2L_dep(invpair);
               break;
            case SUCCESSOR:
               prevCount = LDCount.get(ep);
               if (prevCount == null) prevCount = 0L;
               LDCount.put(ep, prevCount + rel.getCount());
               // Only the pair itself is recomputed. A later COUNT record does not refresh this
               // value, so it reflects the event counts seen so far.
               update_LD_dep(ep);
               break;
            case COUNT:
               prevCount = counts.get(ep);
               if (prevCount == null) prevCount = 0L;
               counts.put(ep, prevCount + rel.getCount());
               break;
         }
      }
   }

   //  Maintain the State so that Local dependencies can be calculated and
   //  forwarded
   private void update_LD_dep(EventPair ep) {

      Long ev1count = counts.get(new EventPair(ep.getEvent1(), ep.getEvent1()));
      Long ev2count = counts.get(new EventPair(ep.getEvent2(), ep.getEvent2()));

      // Event totals are kept under self-pairs (e,e) in counts; without both, no successor
      // dependency is produced.
      if (ev1count == null || ev2count == null) return;

      // Worked example: counts of 4 and 4 with a successor count of 3 give 2*3/9 = 0.67. The value
      // can exceed 1 (successor count 10 with counts 5 and 5 gives 1.82); such relations are
      // dropped by the range filter when emitting.
      float d = 2f * ((float) LDCount.get(ep) - Math.abs(ev1count - ev2count)) / (ev1count + ev2count + 1);

      DependencyRelation rel = new DependencyRelation(ep.getEvent1(), ep.getEvent2(), WfRType.SUCCESSOR, d);

      LDDep.put(ep, rel);

   }

   //  Maintain the State so that Length-2 Loop dependencies can be calculated and
   //  forwarded
   private void update_L2L_dep(EventPair ep) {

      EventPair pe = new EventPair(ep.getEvent2(), ep.getEvent1());
      //  get the counts for p->e and e->p
      Long epcount = L2LCount.get(ep);
      if (epcount == null) {
         epcount = 0L;
         // Missing counts are stored as zero, so the maps also gain and persist entries for
         // inverse pairs never seen.
         L2LCount.put(ep, epcount);
      }

      Long pecount = L2LCount.get(pe);
      if (pecount == null) {
         pecount = 0L;
         L2LCount.put(pe, pecount);
      }

      // Both directions count for a length-two loop, e.g. 2 and 2 give (2+2)/(2+2+1) = 0.8.
      float d = (float) (epcount + pecount) / (epcount + pecount + 1);
      DependencyRelation rel = new DependencyRelation(ep.getEvent1(), ep.getEvent2(), WfRType.LOOPTWO, d);
      L2LDep.put(ep, rel);
   }

   //  Maintain the State so that direct follows dependencies can be calculated and
   //  forwarded
   private void update_follows_dep(EventPair ep) {
      //  get the counts for e->p
      Long epcount = followsCount.get(ep);
      if (epcount == null) {
         epcount = 0L;
         followsCount.put(ep, epcount);
      }

      float d;
      DependencyRelation rel;

      //  Pairs of two different events
      if (!ep.getEvent1().equals(ep.getEvent2())) {

         EventPair pe = new EventPair(ep.getEvent2(), ep.getEvent1());
         //  get the counts for p->e, creating an empty entry for the
         //  inverse pair if needed
         Long pecount = followsCount.get(pe);
         if (pecount == null) {
            pecount = 0L;
            followsCount.put(pe, pecount);
         }

         // Worked example: 3 and 1 give (3-1)/(3+1+1) = 0.4. The +1 keeps the divisor non-zero
         // when both counts are zero.
         d = (float) (epcount - pecount) / (epcount + pecount + 1);
         rel = new DependencyRelation(ep.getEvent1(), ep.getEvent2(), WfRType.DIRECT, d);

      } else {
         //  Calculate representation of dependency as a->a calls
         d = (float) epcount / (epcount + 1);
         rel = new DependencyRelation(ep.getEvent1(), ep.getEvent2(), WfRType.DIRECT, d);

      }

      followsDep.put(ep, rel);
   }


   //  Loads the properties file which contains the shard information on the
   //  last record read and processed from the stream
   private void loadProps() {
      props = new Properties();
      try (FileReader reader = new FileReader(fname + ".properties")) {
         props.load(reader);
      } catch (FileNotFoundException e) {
         System.err.println(getName() + " " + e.getMessage());
      } catch (IOException e) {
         System.err.println(getName() + " " + e.getMessage());
      }
   }

   //  Saves the properties file which contains the shard information on the
   //  most recent record processed from the stream
   private void saveProps() {
      try (FileWriter writer = new FileWriter(fname + ".properties")) {
         props.store(writer, null);
      } catch (IOException e) {
         System.err.println(getName() + " " + e.getMessage());
      }
   }

   @Override
   public void run() {
      //  Wrap in try/catch to provide robustness
      try {
         loadProps();
         //  If there is no Checkpoint start from the oldest available record
         String checkPoint = props.getProperty(inputShard.getShardId());

         GetShardIteratorRequest getShardIteratorRequest = new GetShardIteratorRequest();
         getShardIteratorRequest.setStreamName(inputStreamName);
         getShardIteratorRequest.setShardId(inputShard.getShardId());

         if (checkPoint != null) {
            // Resumes just past the last record whose batch was emitted.
            getShardIteratorRequest.setShardIteratorType("AFTER_SEQUENCE_NUMBER");
            getShardIteratorRequest.setStartingSequenceNumber(checkPoint);
         } else {
            getShardIteratorRequest.setShardIteratorType("TRIM_HORIZON");
         }

         GetShardIteratorResult getShardIteratorResult = amazonKinesisClient.getShardIterator(getShardIteratorRequest);

         String shardIterator = getShardIteratorResult.getShardIterator();
         System.err.println(getName() + " Worker started");

         long previous_behind = Long.MAX_VALUE;
         long current_behind = 0;
         int count = 0;

         //  Loop until the shard is closed: a closed shard gives no next iterator after its last batch
         while (shardIterator != null) {
            try {

               GetRecordsRequest getRecordsRequest = new GetRecordsRequest();
               getRecordsRequest.setShardIterator(shardIterator);
               //  Limit the number of records received per call from the
               //  input Kinesis Stream
               getRecordsRequest.setLimit(inputBatchSize);

               GetRecordsResult result = null;

               //  This construct will retry on problems from Kinesis
               while (result == null) {
                  try {
                     result = amazonKinesisClient.getRecords(getRecordsRequest);
                  } catch (ExpiredIteratorException e) {
                     //  A new iterator starts after the last processed record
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
                     System.err.println(getName() + " Read throughput exceeded, waiting a turn");
                     throttled = true;
                     // On read throttling, the sleep grows above 50 ms; otherwise the batch size
                     // grows instead.
                     if (threadsleep > 50) {
                        //  Increase the sleep between successive calls
                        threadsleep *= 1.05;
                     } else if (inputBatchSize < 20) {
                        inputBatchSize++;
                     } else {
                        // Capped at 10000, the largest limit GetRecords accepts; the same cap is
                        // applied in the constructor.
                        inputBatchSize = Math.min(maxInputBatchSize, Math.round(inputBatchSize * 1.05f));
                     }
                     try {
                        //  Sleep for one-tenth the sleep period
                        Thread.sleep(threadsleep / 10);
                     } catch (InterruptedException ie) {
                     }
                  }
               }

               inputReporter.add(result.getRecords().size());

               long starttime = System.currentTimeMillis();

               //  Consume Kinesis Stream records to process locally
               for (Record record : result.getRecords()) {
                  processRecord(record);
                  checkPoint = record.getSequenceNumber();
               }
               //  The iterator advances once the records are counted, so a failure below does not
               //  count them again; the dependencies not yet emitted are sent with the next batch
               shardIterator = result.getNextShardIterator();

               //  Emit the updated dependency counts to the output Kinesis Stream
               emitDependenciesToStream();

               long endtime = System.currentTimeMillis();

               //  If the iterator for the record has changed update the checkpoint
               //  in the Properties
               if (checkPoint != null) {
                  // The checkpoint is saved only after the batch has been emitted. Once any record
                  // has been seen it stays non-null, so both files are rewritten after every
                  // batch.
                  props.setProperty(inputShard.getShardId(), checkPoint);
                  saveProps();

                  File f = new File(fname + ".persistedCounts");
                  // Write order must match the read order in the constructor.
                  try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f, false))) {
                     oos.writeObject(counts);
                     oos.writeObject(followsCount);
                     oos.writeObject(L2LCount);
                     oos.writeObject(LDCount);
                  } catch (FileNotFoundException e) {
                     System.err.println(getName() + " " + e.getMessage());
                  } catch (IOException e) {
                     System.err.println(getName() + " " + e.getMessage());
                  }
               }


               previous_behind = current_behind;
               current_behind = result.getMillisBehindLatest();

               //  Reporting and adaptive sleep logic
               if (!throttled) {

                  // count is a cool-down of five unthrottled batches after a throttled one.
                  if (count > 0) count--;

                  System.err.println(outputString + ", processed " + result.getRecords().size() + "/" + inputBatchSize +
                     " records in " + (endtime - starttime) + " millis at " + current_behind +
                     " millis behind tip, threadsleep " + threadsleep + " count " + count);
               } else {
                  System.err.println(outputString + ", processed " + result.getRecords().size() + "/" + inputBatchSize +
                     " records in " + (endtime - starttime) + " millis at " + current_behind +
                     " millis behind tip, threadsleep " + threadsleep + " count " + count + " === Throttled ===");
                  count = 5;
               }

               //  If not close enough to the tip yet then try to tune the
               //  system better
               if (result.getRecords().size() == inputBatchSize && current_behind > 10000) {

                  //  Speed up consumption because we have fallen further behind since
                  //  the last run
                  if (current_behind > previous_behind && !throttled && count == 0) {
                     if (threadsleep > 50) {
                        //  Decrease the sleep between successive calls
                        threadsleep *= .95;

                     } else if (inputBatchSize < 20) {
                        inputBatchSize++;
                     } else {
                        inputBatchSize = Math.min(maxInputBatchSize, Math.round(inputBatchSize * 1.05f));
                     }
                  }

               }

               //  If less than half the batch was filled increase the sleep time by
               //  5 percent, or once it reaches 400 millis decrease the batch size by 5 percent
               if (result.getRecords().size() < inputBatchSize / 2) {
                  if (threadsleep < 400) {
                     threadsleep *= 1.05;
                  } else {
                     // Truncates to int, e.g. 400 becomes 380.
                     inputBatchSize *= .95;
                  }
               }
               // Reset here so the flag covers only this batch's read and emit.
               throttled = false;

               //  Wait before processing the next batch
               try {
                  Thread.sleep(threadsleep);
               } catch (InterruptedException exception) {
                  // An interrupt does not stop the loop; the properties are saved and polling
                  // continues.
                  saveProps();
               }
            } catch (Exception e) {
               System.err.println(getName() + " " + e.getLocalizedMessage());
               try {
                  Thread.sleep(threadsleep);
               } catch (InterruptedException ie) {
               }
            }
         }
      } catch (Exception e) {
         // Reached only when setup outside the loop fails; the checkpoint is written before the
         // exception propagates.
         saveProps();
         throw e;
      }
   }
}
