package jsonstream;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaneDataServer implements Runnable {
	
	StreamingWebClient client;
	/**
	 * Filled by run() on the reader thread and drained by getJson() on the caller's thread;
	 * unbounded, so sets pile up if nobody takes them.
	 */
	private LinkedBlockingQueue<String> jsonQ = new LinkedBlockingQueue<String>();
	private JSONArray planeArray;	// the current data set, walked by getNextPlaneFromCurrentList
	private int planeListIndex = 0;
	private boolean debug = false;
	private volatile boolean exit = false;
	
	public PlaneDataServer() {
		client = new StreamingWebClient();
	}
	
	public PlaneDataServer(String url, double lat, double lng, int distance) {
		client = new StreamingWebClient(url, lat, lng, distance, 1000);
	}

	public void resetLocation(double latitude, double longitude, int range) {
		// The queue is cleared after the client moves, so sets received for the old location are
		// dropped; only one whose request was already under way can still come.
		client.resetLocation(latitude, longitude, range);
		jsonQ.clear();
		planeArray = null;
		planeListIndex = 0;
	}
	
	/**
	 * Blocks until the reader thread has queued a data set. If the wait is interrupted, it returns
	 * null and sets the interrupt flag again.
	 */
	public String getJson() {
		String json = null;
		try {
			json = jsonQ.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}		
		return json;
	}
	
	private JSONArray getPlaneArray() {
		String json = getJson();
		// A null from an interrupted getJson() makes this constructor throw.
		JSONObject jsonObject = new JSONObject(json);
		if (debug)
			System.out.println("jsonObject "+jsonObject);
		// Each data set must hold an "acList" array, otherwise getJSONArray throws.
		JSONArray planeArray = jsonObject.getJSONArray("acList");
		if (debug)
			System.out.println("planeArray "+planeArray.length()+"  "+planeArray);
		return planeArray;
	}
	
	// the planes of the next data set as a JSON string without the enclosing brackets
	public String getPlaneListAsString() {
		String list = getPlaneArray().toString();
		// An empty array prints as "[]", so any length above 5 means at least one plane was
		// received.
		if (list.length()> 5) {
			// Dropping the first and last character removes the brackets, which leaves objects
			// separated by commas, the same form as dummyPlanes().
			return list.substring(1, list.length()-1);
		}
		else
			return dummyPlanes();	// return some sample data when no planes were received
	}

	private String dummyPlanes() {
		// Keep this as comma-separated objects with no outer brackets so callers can handle it the
		// same way as real data.
		return "{\"Id\":4755885,\"Rcvr\":1,\"HasSig\":true,\"Sig\":165,\"Icao\":\"4891AD\",\"Bad\":false,\"Reg\":\"SP-ENN\",\"FSeen\":\"\\/Date(1504944692647)\\/\",\"TSecs\":2090,\"CMsgs\":1492,\"Alt\":29025,\"GAlt\":28692,\"InHg\":29.5866146,\"AltT\":0,\"Call\":\"ENT577\",\"Lat\":48.922259,\"Long\":9.309468,\"PosTime\":1504946782698,\"Mlat\":false,\"Tisb\":false,\"Spd\":443.2,\"Trak\":326.1,\"TrkH\":false,\"Type\":\"B738\",\"Mdl\":\"Boeing 737NG 8CX/W\",\"Man\":\"Boeing\",\"CNum\":\"32368\",\"Op\":\"Enter Air\",\"OpIcao\":\"ENT\",\"Sqk\":\"0237\",\"Help\":false,\"Vsi\":-1216,\"VsiT\":0,\"Dst\":19.91,\"Brng\":357.8,\"WTC\":2,\"Species\":1,\"Engines\":\"2\",\"EngType\":3,\"EngMount\":0,\"Mil\":false,\"Cou\":\"Poland\",\"HasPic\":false,\"Interested\":false,\"FlightsCount\":0,\"Gnd\":false,\"SpdTyp\":0,\"CallSus\":false,\"Trt\":2,\"Year\":\"2003\"},{\"Id\":4920852,\"Rcvr\":1,\"HasSig\":true,\"Sig\":11,\"Icao\":\"4B1614\",\"Bad\":false,\"Reg\":\"HB-IJK\",\"FSeen\":\"\\/Date(1504943741113)\\/\",\"TSecs\":3042,\"CMsgs\":2222,\"Alt\":23250,\"GAlt\":22917,\"InHg\":29.5866146,\"AltT\":0,\"Call\":\"SWR107K\",\"Lat\":48.85318,\"Long\":8.770752,\"PosTime\":1504946775651,\"Mlat\":false,\"Tisb\":false,\"Spd\":321.9,\"Trak\":190.0,\"TrkH\":false,\"Type\":\"A320\",\"Mdl\":\"Airbus A320 214\",\"Man\":\"Airbus\",\"CNum\":\"596\",\"From\":\"EDDH Hamburg, Germany\",\"To\":\"LSZH Z\u00fcrich, Switzerland\",\"Op\":\"Swiss International Air Lines\",\"OpIcao\":\"SWR\",\"Sqk\":\"1101\",\"Help\":false,\"Vsi\":-960,\"VsiT\":0,\"Dst\":42.05,\"Brng\":287.1,\"WTC\":2,\"Species\":1,\"Engines\":\"2\",\"EngType\":3,\"EngMount\":0,\"Mil\":false,\"Cou\":\"Switzerland\",\"HasPic\":false,\"Interested\":false,\"FlightsCount\":0,\"Gnd\":false,\"SpdTyp\":0,\"CallSus\":false,\"Trt\":2,\"Year\":\"1996\"},{\"Id\":4921588,\"Rcvr\":1,\"HasSig\":false,\"Icao\":\"4B18F4\",\"Bad\":false,\"Reg\":\"HB-JLS\",\"FSeen\":\"\\/Date(1504943497644)\\/\",\"TSecs\":3285,\"CMsgs\":2295,\"Alt\":18350,\"GAlt\":18017,\"InHg\":29.5866146,\"AltT\":0,\"Call\":\"SWR96P\",\"Lat\":48.379257,\"Long\":8.992521,\"PosTime\":1504946782698,\"Mlat\":false,\"Tisb\":false,\"Spd\":271.0,\"Trak\":216.4,\"TrkH\":false,\"Type\":\"A320\",\"Mdl\":\"Airbus A320 214\",\"Man\":\"Airbus\",\"CNum\":\"5069\",\"From\":\"EDDT Berlin-Tegel, Berlin, Germany\",\"To\":\"LSZH Z\u00fcrich, Switzerland\",\"Op\":\"Swiss International Air Lines\",\"OpIcao\":\"SWR\",\"Sqk\":\"1106\",\"Help\":false,\"Vsi\":-1088,\"VsiT\":0,\"Dst\":47.12,\"Brng\":210.9,\"WTC\":2,\"Species\":1,\"Engines\":\"2\",\"EngType\":3,\"EngMount\":0,\"Mil\":false,\"Cou\":\"Switzerland\",\"HasPic\":false,\"Interested\":false,\"FlightsCount\":0,\"Gnd\":false,\"SpdTyp\":0,\"CallSus\":false,\"Trt\":2,\"Year\":\"2012\"},{\"Id\":3950799,\"Rcvr\":1,\"HasSig\":true,\"Sig\":71,\"Icao\":\"3C48CF\",\"Bad\":false,\"Reg\":\"D-ABFO\",\"FSeen\":\"\\/Date(1504942703549)\\/\",\"TSecs\":4079,\"CMsgs\":2989,\"Alt\":38000,\"GAlt\":37667,\"InHg\":29.5866146,\"AltT\":0,\"Call\":\"EWG6LR\",\"Lat\":48.417755,\"Long\":9.403733,\"PosTime\":1504946782698,\"Mlat\":false,\"Tisb\":false,\"Spd\":522.0,\"Trak\":0.3,\"TrkH\":false,\"Type\":\"A320\",\"Mdl\":\"Airbus A320 214\",\"Man\":\"Airbus\",\"CNum\":\"4565\",\"From\":\"EDDN N\u00fcrnberg, Germany\",\"To\":\"EDDH Hamburg, Germany\",\"Op\":\"Air Berlin\",\"OpIcao\":\"BER\",\"Sqk\":\"1000\",\"Help\":false,\"Vsi\":-64,\"VsiT\":0,\"Dst\":36.72,\"Brng\":170.3,\"WTC\":2,\"Species\":1,\"Engines\":\"2\",\"EngType\":3,\"EngMount\":0,\"Mil\":false,\"Cou\":\"Germany\",\"HasPic\":false,\"Interested\":false,\"FlightsCount\":0,\"Gnd\":false,\"SpdTyp\":0,\"CallSus\":false,\"Trt\":2,\"Year\":\"2010\"},{\"Id\":4051827,\"Rcvr\":1,\"HasSig\":true,\"Sig\":147,\"Icao\":\"3DD373\",\"Bad\":false,\"Reg\":\"D-HAID\",\"FSeen\":\"\\/Date(1504938812103)\\/\",\"TSecs\":7971,\"CMsgs\":945,\"Alt\":3800,\"GAlt\":3467,\"InHg\":29.5866146,\"AltT\":0,\"Call\":\"CHX51\",\"Lat\":48.383286,\"Long\":9.333097,\"PosTime\":1504946782698,\"Mlat\":false,\"Tisb\":false,\"Spd\":121.5,\"Trak\":162.8,\"TrkH\":false,\"Type\":\"BK17\",\"Mdl\":\"MBB BK.117 B-2\",\"Man\":\"MBB\",\"CNum\":\"7018\",\"Op\":\"Private\",\"Sqk\":\"0020\",\"Help\":false,\"Vsi\":64,\"VsiT\":0,\"Dst\":40.05,\"Brng\":178.6,\"WTC\":1,\"Species\":4,\"Engines\":\"2\",\"EngType\":2,\"EngMount\":0,\"Mil\":false,\"Cou\":\"Germany\",\"HasPic\":false,\"Interested\":false,\"FlightsCount\":0,\"Gnd\":false,\"SpdTyp\":0,\"CallSus\":false,\"Trt\":5}";
	}

	// pulls the first plane from a new data set
	public PlaneData getFirstPlaneFromNewList() {
		return getPlaneFromNewList(0);
	}
	
	// gets a plane from a new set of data
	public PlaneData getPlaneFromNewList(int index) {
		// Resets the running index used by getNextPlaneFromCurrentList, so the next call there
		// starts again at plane 0.
		planeListIndex = 0;
		planeArray = getPlaneArray();	// this will take a new set from the JSON stream
		// Throws if index is not below the number of planes in this set, for example on an empty
		// acList.
		JSONObject plane = planeArray.getJSONObject(index);
		if (debug)
			System.out.println("plane "+plane);
		return new PlaneData(plane);
	}
	
	// returns the plane at the running index of the current data set, which advances on each call
	public PlaneData getNextPlaneFromCurrentList() {
		// Only the first call, or the first after resetLocation, takes a new set from the queue.
		if (planeArray == null)
			planeArray = getPlaneArray();
		JSONObject plane = planeArray.getJSONObject(planeListIndex++);	// will cause an exception if index too large
		if (debug)
			System.out.println("plane "+plane);
		return new PlaneData(plane);		
	}
	
	
	@Override
	public void run() {
		// exit is volatile, as stop() writes it on another thread.
		while (!exit) {
			String json = client.readJSON();
			if (debug) {
				System.out.println("Sentence "+json+ "\n\n\n");
			}
			// add never blocks on an unbounded queue, so the reader is never held up by slow
			// consumers.
			jsonQ.add(json);
		}		
	}

	public void stop() {
		exit = true;
		// Stopping the client is meant to release a readJSON() that is waiting, so the loop can
		// test exit again.
		client.stop();
	}
}
