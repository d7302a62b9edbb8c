/*
 * Wraps one aircraft's JSON object and reads its ICAO code, position and position time by key;
 * org.json throws JSONException when a key is absent.
 */
package jsonstream;

import org.json.JSONObject;

// one aircraft with lots of information about it
public class PlaneData {

	/**
	 * Held without copying, so each getter reads the object's current values.
	 */
	private JSONObject plane;
	
	public PlaneData(JSONObject plane) {
		this.plane = plane;
	}
	
	public String getIcao() {
		return plane.getString("Icao");
	}
	
	public double getLongitude() {
		return plane.getDouble("Long");
	}
	
	public double getLatitude() {
		return plane.getDouble("Lat");
	}
	
	public long getPosTime() {
		return plane.getLong("PosTime");
	}
}
