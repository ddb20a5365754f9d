/*
 * Thread-safe counter that turns record counts from many worker threads into one CloudWatch datum
 * per interval. Workers call add; run wakes every interval, takes the sum and resets it in one
 * locked step, then sends it.
 */
package zenveVia.utilities;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.StandardUnit;

/**
 * Adds up the record counts of any number of threads and, every interval, sends the sum since its
 * last send to CloudWatch as one datum of metricName with the stream as dimension. A daemon thread,
 * so it never keeps a program alive by itself.
 */
public class CloudWatchReporter extends Thread {

	public static final String namespace = "zenveVia";
	/**
	 * Milliseconds; one datum is sent about every 10 seconds plus the time the send takes.
	 */
	private static final long interval = 10000;
	
	private AmazonCloudWatchClient client;
	private String metricName;
	private String streamName;
	/**
	 * Guarded by this object's lock through add and takeCount.
	 */
	private long count = 0;
	
	public CloudWatchReporter(AmazonCloudWatchClient client, String metricName, String streamName) {
		this.client = client;
		this.metricName = metricName;
		this.streamName = streamName;
		setName("CloudWatchReporter_" + metricName + "_" + streamName);
		setDaemon(true);
	}
	
	public synchronized void add(int count) {
		this.count += count;
	}
	
	/**
	 * Read and reset under one lock, so a count added during a send falls into the next interval
	 * and is never counted twice.
	 */
	private synchronized long takeCount() {
		long sum = count;
		count = 0;
		return sum;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				// An interrupt only cuts one wait short; the loop has no exit, so the thread ends
				// only with the JVM.
				Thread.sleep(interval);
			} catch (InterruptedException e) {
			}
			MetricDatum datum = new MetricDatum().withMetricName(metricName)
					.withDimensions(new Dimension().withName("StreamName").withValue(streamName))
					.withUnit(StandardUnit.Count).withValue((double) takeCount());
			try {
				// A failed send prints and drops that interval's sum, which takeCount has already
				// reset; with a null client the NullPointerException is caught here too.
				client.putMetricData(new PutMetricDataRequest().withNamespace(namespace).withMetricData(datum));
			} catch (Exception e) {
				System.err.println(getName() + " " + e.getMessage());
			}
		}
	}
	
}
