/*
 * Keeps the publication catalogue as a serialized string in the settings, with a parsed copy in
 * the app cache, and records when it was last refreshed. getAll parses lazily once per process,
 * and saveAll writes the cached list back, so callers change objects obtained from getAll and then
 * call saveAll. update merges a server list by id and version, and requireUpdate reports whether
 * the last refresh is older than 180 minutes. Publication thumbnails live in a publications folder
 * keyed by id.
 */
package com.solbemex;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class PublicationStore {
	private static String KEY_PUBLICATION = "PUBLICATION";
	private static String KEY_UPDATE_TIME = "UPDATE_TIME";
	private static SimpleDateFormat updateTimeFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
	private static Post tempPost = null;

	public static List<Publication> getAll() {
		List<Publication> result = null;
		Hashtable<String, Object> cache = SolretoApp.getCache();
		// When nothing is stored, null is returned and nothing is cached, so the next call reads
		// the settings again.
		if (!cache.containsKey(KEY_PUBLICATION)) {
			String data = SolretoApp.getSetting(KEY_PUBLICATION);
			if (data != null) {
				result = ContentFactory.getPublications(data);
				cache.put(KEY_PUBLICATION, result);
			}
		} else {
			result = (List<Publication>) cache.get(KEY_PUBLICATION);
		}
		return result;
	}

	private static void saveAll(List<Publication> pubs) {
		SolretoApp.setSetting(KEY_UPDATE_TIME, updateTimeFormat.format(new Date()));
		// The new list must be in the cache first because saveAll() serializes whatever getAll
		// returns.
		SolretoApp.getCache().put(KEY_PUBLICATION, pubs);
		saveAll();
	}

	public static void removeAll() {
		SolretoApp.setSetting(KEY_UPDATE_TIME, updateTimeFormat.format(new Date()));
		// After this call getAll returns null until the next update, yet the refresh time is still
		// stamped.
		SolretoApp.getCache().remove(KEY_PUBLICATION);
		SolretoApp.setSetting(KEY_PUBLICATION, null);
	}

	public static void saveAll() {
		List<Publication> pubs = getAll();
		// The cached list instance is serialized, so edits made to objects returned by getAll are
		// persisted here.
		String data = ContentFactory.serializePublications(pubs);
		SolretoApp.setSetting(KEY_PUBLICATION, data);
	}

	public static Publication get(int id) {
		for (Publication pub : getAll()) {
			if (pub.getId() == id)
				return pub;
		}
		return null;
	}

	public static boolean update(List<Publication> pubs) {
		Hashtable<Integer, Publication> table = new Hashtable<Integer, Publication>();
		List<Publication> currentPubs = getAll();
		if (currentPubs != null) {
			for (Publication pub : currentPubs) {
				table.put(pub.getId(), pub);
			}
		}
		boolean hasChange = false;
		Set<Integer> ids = new HashSet<Integer>();

		for (Publication pub : pubs) {
			int id = pub.getId();
			ids.add(id);
			if (table.containsKey(id)) {
				Publication cPub = table.get(id);
				// Only a higher version replaces the entry: the server object takes over but
				// inherits the old magazine list and is flagged so MagazineStore.update refreshes
				// it, and the stale thumb is dropped.
				if (cPub.getVersion() < pub.getVersion()) {
					removeThumb(id);
					pub.setMagazines(cPub.getMagazines());
					pub.setUpdateMgz(true);
					table.put(id, pub);
					hasChange = true;
				}
			} else {
				table.put(id, pub);
				hasChange = true;
			}
		}

		// The key set is copied because entries are removed from the table during the loop.
		for (int id : new HashSet<Integer>(table.keySet())) {
			if (!ids.contains(id)) {
				removeThumb(id);
				table.remove(id);
				hasChange = true;
			}
		}
		if (hasChange) {
			List<Publication> result = new ArrayList<Publication>(table.values());
			// The list is sorted by name before it is stored, so after a change getAll returns
			// publications alphabetically.
			Collections.sort(result, new Comparator<Publication>() {
				@Override
				public int compare(Publication first, Publication second) {
					return first.getName().compareTo(second.getName());
				}
			});
			saveAll(result);
		} else {
			// Even with no change the refresh time is stamped, so requireUpdate waits another 180
			// minutes.
			SolretoApp.setSetting(KEY_UPDATE_TIME, updateTimeFormat.format(new Date()));
		}

		return hasChange;
	}

	public static boolean requireUpdate() {
		String updateTime = SolretoApp.getSetting(KEY_UPDATE_TIME);
		// A missing time, a missing catalogue or an unparsable time all mean a refresh is needed;
		// for example a stamp of 10:00 checked at 13:01 gives a cutoff of 10:01, so the result is
		// true.
		if (updateTime != null && getAll() != null) {
			try {
				Date date = updateTimeFormat.parse(updateTime);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, -180);
				return date.before(cal.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public static Date getUpdateTime() {
		String updateTime = SolretoApp.getSetting(KEY_UPDATE_TIME);
		if (updateTime != null) {
			try {
				return updateTimeFormat.parse(updateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getHomeFolder() {
		return SolretoApp.getHomeFolder() + "/publications/";
	}

	public static String getPath(int id) {
		return getHomeFolder() + id;
	}

	public static void cleanPublications() {
		SolretoStore.deleteFile(getHomeFolder());
		removeAll();
	}

	public static boolean hasThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		return SolretoStore.existFile(thumbFile);
	}

	public static void removeThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		if (SolretoStore.existFile(thumbFile)) {
			SolretoStore.deleteFile(thumbFile);
		}
	}

	public static void saveThumb(int id, byte[] data) {
		// The folder is created before writing, since the first thumbnail may precede any other
		// file there.
		SolretoStore.ensureDir(getHomeFolder());
		String thumbFile = getPath(id) + ".thumb";
		SolretoStore.writeToFile(thumbFile, data);
	}

	public static byte[] getThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		return SolretoStore.readFile(thumbFile);
	}
	
	/**
	 * Holds a single post in a static field to hand it between callers; it is not persisted and is
	 * lost when the process ends.
	 */
	public static void storeTempPost(Post post){
		tempPost = post;
	}
	
	public static Post getTempPost(){
		return tempPost;
	}
	
	/**
	 * Returns -1 when the catalogue is not loaded or no publication lists the magazine.
	 */
	public static int getPubID(int magazineId){
		if(getAll() != null){
			for(Publication p: getAll()){
				for(Magazine mg: p.getMagazines()){
					if(mg.getId() == magazineId){
						return p.getId();
					}
				}
			}
		}
		return -1;
	}
	
}
