/*
 * Stand-in wiring, not part of the pipeline. The AWS SDK loads this handler into every client, as it
 * is listed in the resource com/amazonaws/global/handlers/request.handler2s. When the system
 * property "stubs" names a host (-Dstubs=localhost), each request goes to that host's stand-in of
 * its service instead of AWS: kinesalite for Kinesis, s3rver for S3 (the bucket moved from the host
 * name into the path) and stubs/cloudwatch.js for CloudWatch. It also turns off the SDK's CBOR wire
 * format, since kinesalite stores a CBOR record's data as a JSON object and hands it back so.
 * Without the property it does nothing.
 */
package stubs;

import com.amazonaws.Request;
import com.amazonaws.handlers.HandlerContextKey;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;
import java.util.Map;

public class StandInEndpointHandler extends RequestHandler2 {

	public static final Map<String, Integer> ports = Map.of("Kinesis", 4567, "S3", 4569, "CloudWatch", 4582);
	private static final String s3Host = ".s3.amazonaws.com";

	static {
		if (System.getProperty("stubs") != null) System.setProperty("com.amazonaws.sdk.disableCbor", "true");
	}

	@Override
	public void beforeRequest(Request<?> request) {
		String host = System.getProperty("stubs");
		Integer port = ports.get(request.getHandlerContext(HandlerContextKey.SERVICE_ID));
		if (host == null || port == null) return;
		String awsHost = request.getEndpoint().getHost();
		if (awsHost.endsWith(s3Host)) {
			request.setResourcePath(awsHost.substring(0, awsHost.length() - s3Host.length()) + "/" + request.getResourcePath());
		}
		request.setEndpoint(URI.create("http://" + host + ":" + port));
	}

}
