package jsonstream;

// reads planes on a thread of their own: with the arguments url lat lng distance (km), or from
// the local service when there are none
public class PlaneDataExample {

	/**
	 * All four arguments are needed when any are given; fewer throw before the thread starts.
	 */
	public static void main(String[] args) {
		PlaneDataServer server = args.length == 0 ? new PlaneDataServer()
				: new PlaneDataServer(args[0], Double.parseDouble(args[1]), Double.parseDouble(args[2]), Integer.parseInt(args[3]));
		new Thread(server).start();
		try {
			PlaneData plane = server.getFirstPlaneFromNewList();
			System.out.println(plane.getIcao() + " " + plane.getLatitude() + " " + plane.getLongitude() + " " + plane.getPosTime());
			System.out.println(server.getPlaneListAsString());
		} finally {
			// The reader thread is not a daemon, so stopping the server is what lets the program
			// exit.
			server.stop();
		}
	}
}
