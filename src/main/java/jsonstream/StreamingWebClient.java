package jsonstream;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

// reads one aircraft data set at a time from an aircraft-list web service
public class StreamingWebClient {

	private static final String NO_PLANES = "{\"acList\":[]}";
	private final HttpClient http = HttpClient.newHttpClient();
	private final String url;
	private final long interval;
	private double lat;
	private double lng;
	private int distance;
	private boolean stopped = false;

	// a local service, seen from the position the sample planes were measured from
	public StreamingWebClient() {
		this("http://localhost:8080/AircraftList.json", 48.743, 9.320, 50, 1000);
	}

	// distance is in km, interval the milliseconds between two requests
	public StreamingWebClient(String url, double lat, double lng, int distance, long interval) {
		this.url = url;
		this.interval = interval;
		resetLocation(lat, lng, distance);
	}

	public synchronized void resetLocation(double latitude, double longitude, int range) {
		lat = latitude;
		lng = longitude;
		distance = range;
	}

	// waits the interval, then returns the planes within distance of the position as one data set;
	// a set with no planes when the request fails or the client is stopped
	public String readJSON() {
		try {
			URI uri;
			// Read under the lock so lat, lng and distance always come from one resetLocation
			// call, never a mix.
			synchronized (this) {
				long end = System.currentTimeMillis() + interval;
				// Waits against a deadline because wait() can return early; with interval 1000 and
				// a wakeup after 300 ms, 700 ms remain. An interval of 0 or less skips the wait.
				for (long left = interval; !stopped && left > 0; left = end - System.currentTimeMillis())
					wait(left);
				if (stopped)
					return NO_PLANES;
				uri = URI.create(url + "?lat=" + lat + "&lng=" + lng + "&fDstL=0&fDstU=" + distance);
			}
			// Sent outside the lock so stop() and resetLocation() are not held up by a slow
			// request.
			HttpResponse<String> response = http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200)
				throw new IOException("HTTP " + response.statusCode() + " from " + uri);
			return response.body();
		} catch (Exception e) {
			e.printStackTrace();
			return NO_PLANES;
		}
	}

	// releases a readJSON() that is waiting; no more requests are made
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}
}
