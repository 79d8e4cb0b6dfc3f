/*
 * Caches files by integer id under a temp folder on internal or external storage, chosen by the
 * flag shared with MagazineStore. saveFile creates the folder before writing. cleanOldFiles
 * deletes only plain files last modified more than a day ago.
 */
package com.solbemex;

import java.io.File;

public class TempStore {
	
	/**
	 * This is the same settings key MagazineStore uses, so one toggle moves both folders.
	 */
	private static String FLAG_EXTERNAL = "FLAG_EXTERNAL";

	public static boolean isExternalUsed() {
		String flag = SolretoApp.getSetting(FLAG_EXTERNAL);
		return flag != null && FLAG_EXTERNAL.equals(flag);
	}

	public static void setExternalUsed(boolean flag) {
		SolretoApp.setSetting(FLAG_EXTERNAL, flag ? FLAG_EXTERNAL : "");
	}

	public static String getHomeFolder() {
		return isExternalUsed() ? SolretoApp.getExternalFolder() + "/temp/" : SolretoApp.getHomeFolder() + "/temp/";
	}

	public static String getPath(int id) {
		return getHomeFolder() + id;
	}

	public static void cleanAll() {
		String home = getHomeFolder();
		if (SolretoStore.existDir(home)) {
			SolretoStore.deleteFile(home);
		}
	}
	
	protected static boolean isOutDate(File file) {
		// The cutoff is 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day, which fits in an
		// int.
		return System.currentTimeMillis() - file.lastModified() > 1000 * 60 * 60 * 24 ;
	}
	
	public static void cleanOldFiles() {
		String home = getHomeFolder();
		if (SolretoStore.existDir(home)) {
			File homeFolder = new File(home);
			// Subfolders are skipped; only plain files older than a day are deleted.
			for(File file : homeFolder.listFiles()) {
				if (file.isFile() && isOutDate(file)) {
					file.delete();
				}
			}
		}
	}

	public static boolean hasFile(int id) {
		String thumbFile = getPath(id);
		return SolretoStore.existFile(thumbFile);
	}

	public static void saveFile(int id, byte[] data) {
		SolretoStore.ensureDir(getHomeFolder());
		String thumbFile = getPath(id);
		SolretoStore.writeToFile(thumbFile, data);
	}

	public static byte[] getFile(int id) {
		String imageFile = getPath(id);
		return SolretoStore.readFile(imageFile);
	}
}
