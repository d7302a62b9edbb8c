// A stand-in for the aircraft-list web service, for machines that can't reach the real one. It
// answers a GET at any path with {"acList":[...]}: the planes of a text file (one a line: ICAO
// code, latitude, longitude) within fDstU km of the query's lat and lng, stamped with the time of
// the request. Start it with: java stubs/aircraftlist/AircraftListServer.java <port> <planes file>
package aircraftlist;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.sun.net.httpserver.HttpServer;

public class AircraftListServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("aircraft list on port " + server.getAddress().getPort());
	}

	// port 0 takes a free one
	public static HttpServer start(int port, Path planesFile) throws Exception {
		List<String> planes = Files.readAllLines(planesFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			double lat = Double.parseDouble(query.get("lat"));
			double lng = Double.parseDouble(query.get("lng"));
			double range = Double.parseDouble(query.get("fDstU"));
			long now = System.currentTimeMillis();
			StringJoiner acList = new StringJoiner(",", "{\"acList\":[", "]}");
			for (String line : planes) {
				String[] plane = line.trim().split("\\s+");
				if (plane.length == 3 && distance(lat, lng, Double.parseDouble(plane[1]), Double.parseDouble(plane[2])) <= range)
					acList.add("{\"Icao\":\"" + plane[0] + "\",\"Lat\":" + plane[1] + ",\"Long\":" + plane[2]
							+ ",\"PosTime\":" + now + "}");
			}
			byte[] body = acList.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	// great-circle distance in km
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}
}
