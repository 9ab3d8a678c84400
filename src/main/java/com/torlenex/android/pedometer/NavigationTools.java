/*
 * Static geographic and time helpers: great-circle distance in meters, initial bearing in degrees,
 * and conversions between clock parts and milliseconds. convertFromMilliseconds builds a
 * timeObject through a new NavigationTools instance because timeObject is a non-static inner
 * class.
 */
package com.torlenex.android.pedometer;

public class NavigationTools {
	
	public static double Haversine(double lat1, double lon1, double lat2, double lon2)
	{
	// Either point at exactly 0,0 yields 0 instead of a distance.
	if (lat1 == 0 && lon1 == 0 || lat2 == 0 && lon2 == 0)
	return 0;

	double delta_lat, delta_lon;
	double r = 6371; // km
	delta_lat = (lat2 - lat1) * Math.PI / 180; // in radians
	delta_lon = (lon2 - lon1) * Math.PI / 180; // in radians
	lat1 = Math.PI * lat1 / 180; // in radians
	lat2 = Math.PI * lat2 / 180; // in radians
	double a = ((Math.sin(delta_lat / 2) * Math.sin(delta_lat / 2))
	+ (Math.sin(delta_lon / 2) * Math.sin(delta_lon / 2) * Math
	.cos(lat1) * Math.cos(lat2)));
	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	// 6371 km times 1000 gives meters; one degree of latitude along a meridian gives c ≈ 0.017453,
	// about 111195 m.
	double d = r * c * 1000.0;
	return d;
	}
	
	public static double getHeading(double lat1, double lon1, 
			double lat2, double lon2) {

		lat1 = Math.PI * lat1 / 180.0; //convert to radians
		lat2 = Math.PI * lat2 / 180.0; //convert to radians
		double dLon = Math.PI * (lon2-lon1) / 180.0; //convert to radians
		
				
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) -
		        Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double brng = Math.atan2(y, x);
		brng = 180.0 * brng / Math.PI;
		// atan2 gives -180 to 180; adding 360 and taking the remainder maps it to 0 up to 360, so
		// due east on the equator gives 90.
		return (brng+360.0)%360.0;
	}
	
	public static long convertToMillisecs(int hours, int minutes, int seconds)
	{
		long time = (hours*60*60) * 1000;
		time += (minutes*60)*1000;
		time += (seconds)*1000;
		
		return time;
	}
	
	public NavigationTools() {
    	
    }
    
    public static timeObject convertFromMilliseconds(long time) {
    	return (new NavigationTools()).new timeObject(time);
    }
    
	public class timeObject {
		private long hours;
		private long minutes;
		private long seconds;
		
		public timeObject(long time) {
			// Sub-second milliseconds are dropped, so 3723500 ms gives 3723 s, 1 hour, 123 s past
			// it, 3 seconds and 2 minutes.
			seconds = (time/1000);
			hours = seconds/(3600);
			minutes = seconds % 3600;
			seconds = minutes % 60;
			minutes = (minutes-seconds)/60;
		}

		public long getSeconds() {
			return seconds;
		}

		public long getMinutes() {
			return minutes;
		}

		public long getHours() {
			return hours;
		}
	}
}
