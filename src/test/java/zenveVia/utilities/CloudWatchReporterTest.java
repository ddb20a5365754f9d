/*
 * Checks that CloudWatchReporter sums add calls from several threads into one PutMetricData value
 * and starts again from zero after each send, even a failed one. The hand-made client records
 * every request and throws on the first.
 */
package zenveVia.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenveVia.StandIns.waitFor;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class CloudWatchReporterTest {

	@Test
	void sendsTheSumOfAllThreadsCountsSinceItsLastSend() throws Exception {
		// Requests may arrive on the reporter's own thread while the test thread reads the list.
		List<PutMetricDataRequest> sent = new CopyOnWriteArrayList<PutMetricDataRequest>();
		AmazonCloudWatchClient client = new AmazonCloudWatchClient() {
			@Override
			public PutMetricDataResult putMetricData(PutMetricDataRequest request) {
				sent.add(request);
				if (sent.size() == 1) throw new RuntimeException("a failed send");
				return new PutMetricDataResult();
			}
		};
		CloudWatchReporter reporter = new CloudWatchReporter(client, "PutRecords", "EventStream");
		reporter.start();
		Thread[] threads = new Thread[4];
		// Four threads each add 2 a thousand times: 4 × 1000 × 2 = 8000.
		for (int i = 0; i < threads.length; i++) (threads[i] = new Thread(() -> { for (int j = 0; j < 1000; j++) reporter.add(2); })).start();
		for (Thread t : threads) t.join();
		waitFor("a send after the failed one", 30, () -> sent.size() >= 2);
		MetricDatum first = sent.get(0).getMetricData().get(0);
		assertEquals(List.of("PutRecords", "StreamName", "EventStream", 8000.0), List.of(first.getMetricName(),
				first.getDimensions().get(0).getName(), first.getDimensions().get(0).getValue(), first.getValue()));
		// The second send carries 0, not 8000 again, so the sum taken for the failed send is not
		// kept for a retry.
		assertEquals(0.0, sent.get(1).getMetricData().get(0).getValue());
	}

}
