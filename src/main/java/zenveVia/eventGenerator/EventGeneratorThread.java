/*
 * Worker that replays a set of cases to the Kinesis stream: each round it sleeps a Poisson-sampled
 * number of milliseconds with the generator's lambda as mean, takes the next event of every
 * assigned case, and sends them with PutRecords in batches of at most 500. Failed entries stay in
 * the list and are resent until all are accepted, with a short pause when the stream is throttled.
 * Case positions and instance numbers live in the generator's shared tables, so the generator can
 * reassign cases through setNewCaseIDs while the thread runs.
 */
package zenveVia.eventGenerator;

import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenveVia.commonTypes.Event;

import org.apache.commons.math3.distribution.PoissonDistribution;

public class EventGeneratorThread extends Thread implements Runnable {

    private String[] myCaseIDs;

    /**
     * Copy of each assigned case's instance number, written back to the shared table whenever it
     * advances.
     */
    private long[] myCaseNums;

    private Iterator<String>[] myIterators;

    private EventGenerator eg;
	
	/**
	 * PutRecords accepts at most 500 records per request.
	 */
	private static final int outputBatchSize = 500;

    public EventGeneratorThread(String[] caseIDs, EventGenerator eg) {
        this.eg = eg;
        setNewCaseIDs(caseIDs);
        // getName still returns the default thread name here, because the generator sets the name
        // after construction.
        System.err.println("Created EventGeneratorThread " + getName() + " for sending " + caseIDs.length + " cases.");
    }

    /**
     * Picks up each case's shared iterator and counter, so a case moved between threads keeps its
     * position and instance number. Synchronized with getNextEvents, since "n=" calls it from
     * another thread while this one runs.
     */
    protected synchronized void setNewCaseIDs(String[] newCaseIDs) {
        myCaseIDs = newCaseIDs;
        myIterators = new Iterator[myCaseIDs.length];
        myCaseNums = new long[myCaseIDs.length];
        for(int i = 0; i < myCaseIDs.length; i++) {
            myIterators[i] = eg.iterators.get(myCaseIDs[i]);
            // Every ID must have an entry in casenums, or unboxing the null throws.
            myCaseNums[i] = eg.casenums.get(myCaseIDs[i]);
        }
    }

    /**
     * The record key is "caseID_instance". For example, with maxInstances 3 a fresh case is
     * replayed as instances 0, 1 and 2 and then stays silent.
     */
    private synchronized ArrayList<Event> getNextEvents() {
        // One timestamp is shared by all events of the round.
        Long now = System.currentTimeMillis();
        ArrayList<Event> events = new ArrayList<Event>();
        for(int i = 0; i < myCaseIDs.length; i++) {
            if(myIterators[i].hasNext()) {
                events.add(new Event(myCaseIDs[i] + "_" + myCaseNums[i], myIterators[i].next(), now));
            } else {
                // An exhausted case restarts from its first event under the next instance number
                // while it is below maxInstances - 1; otherwise it adds nothing this round.
                if(myCaseNums[i] < eg.maxInstances - 1) {
					myCaseNums[i]++;
                    eg.casenums.put(myCaseIDs[i], myCaseNums[i]);
					myIterators[i] = eg.cases.get(myCaseIDs[i]).values().iterator();
                    eg.iterators.put(myCaseIDs[i], myIterators[i]);
                    // A case is created only when its first event is stored, so the fresh iterator
                    // has an element.
                    events.add(new Event(myCaseIDs[i] + "_" + myCaseNums[i], myIterators[i].next(), now));
                }
            }
        }
        return events;
    }

	@Override
	public void run() {
		boolean output_throttled = false;
		while(true) {
			// Built every round so a lambda changed by "l=" takes effect at the next sleep.
			int interarrivalTime = new PoissonDistribution(eg.lambda).sample();
			try {
				Thread.sleep(interarrivalTime);
			} catch (InterruptedException e) {
				System.err.println(getName() + " Premature wakeup");
			}
			ArrayList<Event> eventList = getNextEvents();
			// Counted before retries shrink the list, so the reporter gets each event once however
			// often it is resent.
			int writeCount = eventList.size();
			while(!eventList.isEmpty()) {
				List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<PutRecordsRequestEntry>();
				// Each request covers the first 500 or fewer pending events; result entries line
				// up with them by position.
				for (int i = 0; i < Math.min(eventList.size(), outputBatchSize); i++) {
					Event event = eventList.get(i);
					PutRecordsRequestEntry putRecordsRequestEntry  = new PutRecordsRequestEntry();
					putRecordsRequestEntry.setData(ByteBuffer.wrap(event.getBase64()));
					putRecordsRequestEntry.setPartitionKey(event.getCaseID());
					putRecordsRequestEntryList.add(putRecordsRequestEntry);
				}
				PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
				putRecordsRequest.setStreamName(eg.streamName);
				putRecordsRequest.setRecords(putRecordsRequestEntryList);
				PutRecordsResult putRecordsResult = eg.amazonKinesisClient.putRecords(putRecordsRequest);
				int internalErrorCount = 0;
				// Walks backwards so removing index j leaves the lower, unvisited indexes
				// unchanged; e.g. with results ok, failed, ok, indexes 2 and 0 are removed and the
				// failed event moves to index 0 for the next request.
				for (int j = putRecordsResult.getRecords().size() - 1; j >= 0; j--) {
					if (putRecordsResult.getRecords().get(j).getErrorCode() == null) {
						eventList.remove(j);
					} else if(putRecordsResult.getRecords().get(j).getErrorCode().equals("ProvisionedThroughputExceededException")) {
						output_throttled = true;
					} else {
						internalErrorCount++;
					}
				}
				if(internalErrorCount > 0) System.err.println(getName() + " INTERNAL ERROR : " + internalErrorCount);
				// Once throttled, every further pass of this round also waits a tenth of the
				// interarrival time before resending.
				if(output_throttled) {
					try {
						Thread.sleep(interarrivalTime / 10);
					} catch (InterruptedException e) {
					}
				}
			}
			if(!output_throttled) System.err.print("\r" + getName() + " Emitted " + myCaseIDs.length + " events with Lambda " + eg.lambda + "  and interarrivalTime " + interarrivalTime + "                     ");
			else System.err.print("\r" + getName() + " Emitted  " + myCaseIDs.length + " events with Lambda " + eg.lambda + "  and interarrivalTime " + interarrivalTime + " === Throttled ===  ");
			output_throttled = false;
			// Reports the round's event count to the CloudWatch reporter after the list has been
			// fully sent.
			eg.outputReporter.add(writeCount);
		}
	}

}
