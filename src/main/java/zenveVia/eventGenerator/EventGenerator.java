/*
 * Loads a tab-separated event log from S3 into per-case event sequences ordered by time, restores
 * per-case instance counters from a local file, and splits the case IDs among worker threads that
 * replay the events to a Kinesis stream. The per-case tables are filled before any thread is built
 * and are then shared with the threads, which advance the iterators and counters in place. While
 * the threads run, lines on standard input change the sleep mean and the number of cases being
 * replayed.
 */
package zenveVia.eventGenerator;

import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenveVia.utilities.CloudWatchReporter;
import zenveVia.utilities.Functions;

public class EventGenerator {

    /**
     * Upper bound on distinct cases read from the log; once the log is loaded it is lowered to the
     * number actually read, which then also caps "n=" input.
     */
    private static int caseLimit = 10000; // 10K cases
	
	protected final String streamName = "EventStream";

	/**
	 * Case ID to its events keyed by timestamp, so each case's values iterate in time order.
	 */
	protected Hashtable<String, SortedMap<Timestamp, String>> cases = new Hashtable<String, SortedMap<Timestamp, String>>();
	/**
	 * Each case's current replay position; threads read and replace entries here, so the position
	 * outlives any one thread's assignment.
	 */
	protected Hashtable<String, Iterator<String>> iterators = new Hashtable<String, Iterator<String>>();
    /**
     * Instance number each case is replaying, used as the suffix of its record keys; starts at 0
     * or one past a restored value.
     */
    protected Hashtable<String, Long> casenums = new Hashtable<String, Long>();

	protected AmazonKinesisClient amazonKinesisClient;
	private AmazonCloudWatchClient amazonCloudWatchClient;
    protected CloudWatchReporter outputReporter;
	
	/**
	 * Mean, in milliseconds, of the Poisson-distributed sleep between rounds of each thread; the
	 * threads read it every round and "l=" on standard input changes it.
	 */
	protected int lambda;
	
	/**
	 * How many times each case is replayed; as an argument, 0 means once and -1 means without
	 * limit.
	 */
	protected int maxInstances;
	
	/**
	 * Arguments are positional: credential file, profile, bucket, object key, shard count, case
	 * count, lambda and instance limit; the last four must be integers, or parsing throws before
	 * S3 is contacted.
	 */
	private void runMe(String[] args) {
		String credentialFileName = args[0];
		String awsProfileName = args[1];
		String bucketname = args[2];
		String objectname = args[3];
		Integer numShards = Integer.parseInt(args[4]);
		Integer maxCases = Integer.parseInt(args[5]);
		lambda = Integer.parseInt(args[6]);
		maxInstances = Integer.parseInt(args[7]);
		if(maxInstances == 0) maxInstances = 1;
		if(maxInstances == -1) maxInstances = Integer.MAX_VALUE;

		AmazonS3 s3Client = new AmazonS3Client(new ProfilesConfigFile(credentialFileName).getCredentials(awsProfileName));
		S3Object S3object = s3Client.getObject(new GetObjectRequest(bucketname, objectname));
		InputStream objectData = S3object.getObjectContent();
		// The reader closes the object's stream also when a read fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(objectData))) {
			// Only lines with exactly three tab-separated fields (case ID, event ID, and a
			// timestamp in Timestamp.valueOf format) are used; other lines are skipped without
			// notice.
			for (String line = reader.readLine(); (line != null); line = reader.readLine()) {
				StringTokenizer tokenizer = new StringTokenizer(line, "\t");
				if (tokenizer.countTokens() == 3) {
					String caseID = tokenizer.nextToken();
					String eventID = tokenizer.nextToken();
					Timestamp timeStamp = Timestamp.valueOf(tokenizer.nextToken());
					SortedMap<Timestamp, String> currentCase = cases.get(caseID);
					if (currentCase == null) {
						// Reaching the limit on a new case ends reading altogether, so later lines
						// of cases already held are dropped too.
						if(cases.size() >= caseLimit) break;
						currentCase = new TreeMap<Timestamp, String>();
						cases.put(caseID, currentCase);
					}
					// Two events of one case with the same timestamp keep only the later line's
					// event ID.
					currentCase.put(timeStamp, eventID);
				}
			}
			objectData.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.err.println("Read " + cases.size() + " cases");
		
		File f = new File("EventGenerator.persistedCounts");
		Hashtable<String, Long> restoredCaseNums = new Hashtable<String, Long>();
		// A missing or unreadable counts file only prints a message, leaving the table empty so
		// every case starts at instance 0.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
			restoredCaseNums = (Hashtable<String, Long>) ois.readObject();
		} catch (FileNotFoundException e1) {
			System.err.println(e1.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} catch (ClassNotFoundException e) {
			System.err.println(e.getMessage());
		}
		System.err.println("Read " + restoredCaseNums.size() + " restored case numbers");
		
        for(String caseID : cases.keySet()) {
            iterators.put(caseID, cases.get(caseID).values().iterator());
            if(restoredCaseNums.containsKey(caseID)) {
                // Resumes at the instance after the restored one, e.g. a stored 4 gives 5.
                casenums.put(caseID, restoredCaseNums.get(caseID) + 1);
            } else {
                casenums.put(caseID, 0L);
            }
        }

		// Lowered to the number of cases loaded, so the keyArray indexes below stay in range and
		// "n=" cannot ask for more cases than exist.
		caseLimit = Math.min(caseLimit, cases.size());
		// Likewise for the maxCases argument.
		maxCases = Math.min(maxCases, caseLimit);

		// Never more threads than cases, so each thread is given at least one case; with no case
		// (maxCases 0 or an empty log) one thread is started, with none.
		int numThreads = Math.max(1, Math.min(maxCases, Runtime.getRuntime().availableProcessors()));

		System.err.println("Detected " + numThreads + " threads");

		// Integer division drops the remainder: 10 cases on 4 threads gives 2 each, so 2 cases are
		// never replayed.
		int casesPerThread = maxCases / numThreads;

		System.err.println("Handling " + casesPerThread + " cases per thread");

		// Keys come in the Hashtable's iteration order; "n=" reuses this same array, so a larger
		// count adds cases after the ones already chosen.
		String[] keyArray = cases.keySet().toArray(new String[] {});
		String[][] caseIDs = new String[numThreads][casesPerThread];
		// Round-robin: with 4 threads and 2 cases per thread, thread 0 gets keys 0 and 4, thread 1
		// gets keys 1 and 5, and so on.
		for(int i = 0; i < numThreads * casesPerThread; i++) caseIDs[i % numThreads][i / numThreads] = keyArray[i];

		amazonKinesisClient = new AmazonKinesisClient(new ProfilesConfigFile(credentialFileName).getCredentials(awsProfileName));
		amazonCloudWatchClient = new AmazonCloudWatchClient(new ProfilesConfigFile(credentialFileName).getCredentials(awsProfileName));
		
	    outputReporter = new CloudWatchReporter(amazonCloudWatchClient, "PutRecords", streamName);
	    outputReporter.start();

	    // Registered after the tables and the reporter are set up, handing this generator to the
	    // hook.
	    Runtime.getRuntime().addShutdownHook(new EventGeneratorPersistOnShutdown(this));

		// Threads start only if this check on the stream and shard count passes; otherwise the
		// process exits with status -1.
		if(Functions.isOutputStreamActive(amazonKinesisClient, streamName, numShards)) {
			EventGeneratorThread[] threads = new EventGeneratorThread[numThreads];
			for(int i = 0; i < numThreads; i++) {
				EventGeneratorThread t = new EventGeneratorThread(caseIDs[i], this);
				t.setName("EventGeneratorThread" + i);
				t.start();
				threads[i] = t;
			}

			// "l=<n>" sets lambda (n > 0). "n=<n>" sets the case count (1 to caseLimit) and
			// redistributes keys among the existing threads.
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(System.in));
			try {
				// Reading stops at end of input or on a read error, which is ignored; the
				// non-daemon worker threads keep running either way.
				for (String line = inputReader.readLine(); (line != null); line = inputReader.readLine()) {
					String[] parts = line.split("=");
					if(parts.length == 2) {
						if(parts[0].equals("l") || parts[0].equals("n")) {
							try {
								int num = Integer.parseInt(parts[1]);
								if(parts[0].equals("l")) {
									if(num > 0) lambda = num;
									else System.err.println("Invalid lambda specified");
								}
								if(parts[0].equals("n")) {
									// caseLimit here equals the number of loaded cases.
									if(num > 0 && num <= caseLimit) {
										maxCases = num;
										casesPerThread = maxCases / numThreads;
										System.err.println("Handling " + casesPerThread + " cases per thread");
										String[][] newCaseIDs = new String[numThreads][casesPerThread];
										for(int i = 0; i < numThreads * casesPerThread; i++) newCaseIDs[i % numThreads][i / numThreads] = keyArray[i];
										// Each thread swaps in its new array; cases no longer
										// assigned keep their position and counter in the shared
										// tables.
										for(int i = 0; i < numThreads; i++) threads[i].setNewCaseIDs(newCaseIDs[i]);
									} else System.err.println("Invalid numCases specified");
								}
							} catch(Exception e) {
								System.err.println("Invalid number format");
							}
						} else System.err.println("Invalid spec");
					} else System.err.println("Invalid entry");
				}
			} catch (Exception e) {
			}
		} else {
			System.err.println("Output stream not active and cannot be created");
			System.exit(-1);
		}
	}

	/**
	 * Exits with -1 unless at least eight arguments are given; any extra arguments are ignored.
	 */
	public static void main(String[] args) {
		if(args.length < 8) {
			System.err.println("Usage: EventGenerator credentialFileName awsProfileName bucket object numShards maxCases lambda maxInstances");
			System.exit(-1);
		}
		EventGenerator eg = new EventGenerator();
		eg.runMe(args);
	}

}
