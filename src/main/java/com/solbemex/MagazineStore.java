/*
 * Maps magazine ids to files under a magazines folder that sits on internal or external storage
 * depending on a persisted flag. Each id owns a directory, which is the downloaded package, plus
 * the sibling files id.thumb and id.image. getAllMagazines scans the disk for numeric directory
 * names, matches them against the cached publications and deletes storage for ids that no
 * publication lists. update merges a server magazine list into one publication and persists it
 * through PublicationStore.saveAll.
 */
package com.solbemex;

import android.os.StatFs;

import com.solreto.content.Magazine;
import com.solreto.content.Publication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MagazineStore {
	/**
	 * TempStore uses the same settings key, so toggling the flag here also moves the temp folder.
	 */
	private static String FLAG_EXTERNAL = "FLAG_EXTERNAL";

	public static boolean isExternalUsed() {
		String flag = SolretoApp.getSetting(FLAG_EXTERNAL);
		// The stored value equals the key itself when the flag is on and an empty string when it
		// is off; a missing value counts as off.
		return flag != null && FLAG_EXTERNAL.equals(flag);
	}

	public static void setExternalUsed(boolean flag) {
		SolretoApp.setSetting(FLAG_EXTERNAL, flag ? FLAG_EXTERNAL : "");
	}

	public static String getHomeFolder() {
		// The folder is recomputed on every call, so switching the flag points later calls to the
		// other storage without moving existing files.
		return isExternalUsed() ? SolretoApp.getExternalFolder() + "/magazines/" : SolretoApp.getHomeFolder() + "/magazines/";
	}

	public static String getPath(int id) {
		return getHomeFolder() + id;
	}
	
	public static long getDataAmount() {
		StatFs stat = new StatFs(getHomeFolder());
		// Casting to long before multiplying keeps large volumes from overflowing int; for example
		// 1,000,000 blocks of 4096 bytes gives 4,096,000,000, above the int limit.
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}
	
	public static long getAvailableAmount() {
		StatFs stat = new StatFs(getHomeFolder());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	public static void cleanMagazines() {
		SolretoStore.deleteFile(getHomeFolder());
	}

	public static List<Magazine> getAllMagazines() {
		// ESTRAGGO L'ID DALLA MEMORIA
		String home = getHomeFolder();
		List<String> dirs = SolretoStore.getDirs(home);
		Set<Integer> ids = new HashSet<Integer>();
		for (String dir : dirs) {
			// Only directory names that look numeric are taken as magazine ids; other folders are
			// ignored.
			if (dir.matches("^-?[0-9]+(\\.[0-9]+)?$")) {
				ids.add(Integer.parseInt(dir));
			}
		}
		List<Magazine> magazines = new ArrayList<Magazine>();
		Set<Integer> mgzIds = new HashSet<Integer>();
		List<Publication> pubs = PublicationStore.getAll();
		if (pubs != null) {
			for (Publication pub : pubs) {
				for (Magazine mgz : pub.getMagazines()) {
					// A magazine is listed only when its id directory exists on disk, so the
					// result holds downloaded magazines only.
					if (ids.contains(mgz.getId())) {
						// The display name joins both names, for example "Weekly - Issue 5".
						mgz.setFullname(pub.getName() + " - " + mgz.getName());
						magazines.add(mgz);
						mgzIds.add(mgz.getId());
					}
				}
			}
		}
		// A directory whose id belongs to no cached publication is deleted together with its thumb
		// and image files.
		for (int id : ids) {
			if (!mgzIds.contains(id)) {
				deleteStorage(id);
			}
		}
		return magazines;
	}

	public static void deleteStorage(int id) {
		String path = getPath(id);
		if (SolretoStore.existDir(path)) {
			SolretoStore.deleteFile(path);
		}
		String thumb = path + ".thumb";
		if (SolretoStore.existFile(thumb)) {
			SolretoStore.deleteFile(thumb);
		}
		String image = path + ".image";
		if (SolretoStore.existFile(image)) {
			SolretoStore.deleteFile(image);
		}
	}

	/**
	 * Unlike deleteStorage, this keeps the thumb and image files, so the magazine's artwork
	 * survives removal of its content.
	 */
	public static void deletePackage(int id) {
		String path = getPath(id);
		if (SolretoStore.existDir(path)) {
			SolretoStore.deleteFile(path);
		}
	}

	public static Magazine get(int pubId, int id) {
		for (Magazine mgz : PublicationStore.get(pubId).getMagazines()) {
			if (mgz.getId() == id)
				return mgz;
		}

		return null;
	}

	public static boolean update(int pubId, List<Magazine> mgzs) {
		Publication pub = PublicationStore.get(pubId);
		Hashtable<Integer, Magazine> table = new Hashtable<Integer, Magazine>();
		if (pub.getMagazines() != null)
			for (Magazine mgz : pub.getMagazines()) {
				table.put(mgz.getId(), mgz);
			}
		Set<Integer> ids = new HashSet<Integer>();

		for (Magazine mgz : mgzs) {
			int id = mgz.getId();
			ids.add(id);
			if (table.containsKey(id)) {
				Magazine cMgz = table.get(id);
				// A higher metadata version replaces name, description and date, and drops the
				// cached thumb and image so that they get fetched again.
				if (mgz.getVersion() > cMgz.getVersion()) {
					cMgz.setVersion(mgz.getVersion());
					cMgz.setName(mgz.getName());
					cMgz.setDescription(mgz.getDescription());
					cMgz.setDate(mgz.getDate());
					removeThumb(cMgz.getId());
				}
				// A newer content version is recorded as pending with confirm set to 1, but only
				// if it also beats any pending version; for example current 2, pending 3 and
				// server 3 leaves things unchanged.
				if (mgz.getContentVersion() > cMgz.getContentVersion()
						&& mgz.getContentVersion() > cMgz.getNewVersion()) {
					cMgz.setNewVersion(mgz.getContentVersion());
					cMgz.setConfirm(1);
				}
			} else {
				table.put(id, mgz);
			}
		}

		// The key set is copied because entries are removed from the table inside this loop.
		for (int id : new HashSet<Integer>(table.keySet())) {
			if (!ids.contains(id)) {
				// A magazine the server dropped is kept and flagged for removal while its package
				// is on disk; otherwise it disappears along with its thumb and image.
				if (!hasPackage(id)) {
					removeThumb(id);
					table.remove(id);
				} else {
					table.get(id).setRemove(true);
				}
			} else {
				table.get(id).setRemove(false);
			}
		}
		// Clears the flag that PublicationStore.update sets when a publication's version rises.
		pub.setUpdateMgz(false);
		// The list is built from the Hashtable's values, so its order is not the order the server
		// sent.
		pub.setMagazines(new ArrayList<Magazine>(table.values()));
		PublicationStore.saveAll();

		return pub.getMagazines().size() > 0;
	}

	public static boolean hasThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		return SolretoStore.existFile(thumbFile);
	}

	public static void saveThumb(int id, byte[] data) {
		String thumbFile = getPath(id) + ".thumb";
		SolretoStore.writeToFile(thumbFile, data);
	}

	public static byte[] getThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		return SolretoStore.readFile(thumbFile);
	}

	public static void removeThumb(int id) {
		String thumbFile = getPath(id) + ".thumb";
		if (SolretoStore.existFile(thumbFile)) {
			SolretoStore.deleteFile(thumbFile);
		}
		thumbFile = getPath(id) + ".image";
		if (SolretoStore.existFile(thumbFile)) {
			SolretoStore.deleteFile(thumbFile);
		}
	}

	public static boolean hasPackage(int id) {
		String zipFile = getPath(id);
		return SolretoStore.existDir(zipFile);
	}

	public static boolean hasImage(int id) {
		String thumbFile = getPath(id) + ".image";
		return SolretoStore.existFile(thumbFile);
	}

	public static void saveImage(int id, byte[] data) {
		String thumbFile = getPath(id) + ".image";
		SolretoStore.writeToFile(thumbFile, data);
	}

	public static byte[] getImage(int id) {
		String thumbFile = getPath(id) + ".image";
		return SolretoStore.readFile(thumbFile);
	}
}
