/*
 * Tests PlaneDataServer against a local AircraftListServer that is started once from
 * stubs/planes.txt on a free port. Each test starts its servers through start(), which records
 * them so that stopServers stops every reader thread after the test. The icaos helper turns a
 * comma-joined run of plane objects into space-separated ICAO codes, so whole lists can be
 * compared as strings.
 */
package jsonstream;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import aircraftlist.AircraftListServer;

/**
 * Ten seconds per test, so a reader that never delivers a set fails the test instead of hanging
 * the build.
 */
@Timeout(10)
class PlaneDataServerTest {

	static HttpServer service;
	/**
	 * JUnit 5 creates a new instance for each test method by default, so this list only holds the
	 * servers of the current test.
	 */
	List<PlaneDataServer> servers = new ArrayList<>();

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 takes a free port, and start(lat, lng) reads that port back into its URL.
		service = AircraftListServer.start(0, Path.of("stubs/planes.txt"));
	}

	@AfterAll
	static void stopService() {
		service.stop(0);
	}

	@AfterEach
	void stopServers() {
		servers.forEach(PlaneDataServer::stop);
	}

	PlaneDataServer start(String url, double lat, double lng) {
		PlaneDataServer server = new PlaneDataServer(url, lat, lng, 50);
		servers.add(server);
		new Thread(server).start();
		return server;
	}

	PlaneDataServer start(double lat, double lng) {
		return start("http://localhost:" + service.getAddress().getPort() + "/AircraftList.json", lat, lng);
	}

	static String icaos(String planeList) {
		// Wrapping the comma-joined objects in brackets makes them one JSON array that can be
		// walked in order.
		JSONArray planes = new JSONArray("[" + planeList + "]");
		StringBuilder icaos = new StringBuilder();
		for (int i = 0; i < planes.length(); i++)
			icaos.append(planes.getJSONObject(i).getString("Icao")).append(" ");
		return icaos.toString().trim();
	}

	@Test
	void getJsonGivesThePlanesInRange() {
		JSONArray planes = new JSONObject(start(48.743, 9.320).getJson()).getJSONArray("acList");
		// Joining with commas gives the same bracketless shape that getPlaneListAsString is
		// expected to return.
		assertEquals("3C6589 3C4B26 4B1614", icaos(planes.join(",")));
	}

	@Test
	void planeListHasNoBracketsAndFallsBackToTheSamplePlanes() {
		String list = start(52.3, 13.4).getPlaneListAsString();
		assertTrue(list.startsWith("{\"") && list.endsWith("}"), list);
		assertEquals("4CA2D1", icaos(list));
		// No sample plane is expected within 50 km of 0,0, so this checks the five fallback
		// planes.
		assertEquals("4891AD 4B1614 4B18F4 3C48CF 3DD373", icaos(start(0, 0).getPlaneListAsString()));
	}

	@Test
	void planeFromNewList() {
		PlaneDataServer server = start(52.3, 13.4);
		long before = System.currentTimeMillis();
		PlaneData plane = server.getFirstPlaneFromNewList();
		assertEquals("4CA2D1", plane.getIcao());
		assertEquals(52.36, plane.getLatitude());
		assertEquals(13.5, plane.getLongitude());
		assertTrue(plane.getPosTime() >= before);
		// Index 2 picks the third plane of the 48.743, 9.320 set, which follows the order checked
		// at 155.
		assertEquals("4B1614", start(48.743, 9.320).getPlaneFromNewList(2).getIcao());
		// The 52.3, 13.4 set holds a single plane, so index 1 is past its end.
		assertThrows(JSONException.class, () -> server.getPlaneFromNewList(1));
	}

	@Test
	void nextPlaneWalksTheCurrentList() {
		PlaneDataServer server = start(48.743, 9.320);
		PlaneData first = server.getNextPlaneFromCurrentList();
		assertEquals("3C6589", first.getIcao());
		assertEquals("3C4B26", server.getNextPlaneFromCurrentList().getIcao());
		PlaneData third = server.getNextPlaneFromCurrentList();
		assertEquals("4B1614", third.getIcao());
		// All planes from one list share the PosTime that the stub stamps once per request.
		assertEquals(first.getPosTime(), third.getPosTime());
		assertThrows(JSONException.class, server::getNextPlaneFromCurrentList);
		// Fetching a new list is expected to restart the walk at its first plane, carrying the new
		// list's time.
		PlaneData fromNewList = server.getPlaneFromNewList(1);
		PlaneData next = server.getNextPlaneFromCurrentList();
		assertEquals("3C6589", next.getIcao());
		assertEquals(fromNewList.getPosTime(), next.getPosTime());
	}

	@Test
	void resetLocationMovesTheLaterSets() {
		PlaneDataServer server = start(48.743, 9.320);
		server.getJson();
		server.resetLocation(52.3, 13.4, 50);
		String list = server.getPlaneListAsString();
		if (!list.contains("4CA2D1"))
			list = server.getPlaneListAsString();	// the set in flight at the reset
		assertEquals("4CA2D1", icaos(list));
	}

	@Test
	void stopEndsTheReaderPromptly() throws Exception {
		// The default server's service need not be running; the test only checks that the thread
		// ends within 500 ms of stop.
		PlaneDataServer server = new PlaneDataServer();
		Thread reader = new Thread(server);
		reader.start();
		Thread.sleep(100);
		server.stop();
		reader.join(500);
		assertFalse(reader.isAlive());
	}

	@Test
	void unreachableServiceGivesTheSamplePlanes() throws Exception {
		int port;
		// Closing the socket leaves a port that nothing listens on, so every request fails to
		// connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		PlaneDataServer server = start("http://localhost:" + port + "/AircraftList.json", 48.743, 9.320);
		assertTrue(server.getPlaneListAsString().contains("4891AD"));
		// Asking a second time checks that the fallback also holds for a later set.
		assertTrue(server.getPlaneListAsString().contains("4891AD"));
	}
}
