/*
 * Chooses which location to report and packs locations for sending: getMostAccurateLocation picks
 * one from a map, and getEncryptedLocations writes the latitude, longitude, accuracy and time of
 * each into a JSON array that Crypto.encrypt turns into Base64.
 */
package tw.com.valvalor.util;

import android.location.Location;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationUtil {
	/** The location with the smallest accuracy radius; one without accuracy is never preferred. */
	public static Location getMostAccurateLocation(Map<String, Location> locations) {
		Location best = null;
		for (Location location : locations.values()) {
			// With accuracies 50, 5 and none, the first seen becomes best, 5 then replaces 50, and
			// a location without accuracy can only replace a best that also has none; an empty map
			// gives null.
			if (best == null || (location.hasAccuracy()
					&& (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy()))) {
				best = location;
			}
		}
		return best;
	}

	/** The locations as a JSON array, encrypted with Crypto.encrypt. */
	public static String getEncryptedLocations(List<Location> locations) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Location location : locations) {
			// LinkedHashMap keeps the four keys in insertion order in the JSON.
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("latitude", location.getLatitude());
			item.put("longitude", location.getLongitude());
			item.put("accuracy", location.getAccuracy());
			item.put("time", location.getTime());
			list.add(item);
		}
		return Crypto.encrypt(new Gson().toJson(list));
	}
}
