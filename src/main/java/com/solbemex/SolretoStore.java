/*
 * Wraps java.io.File calls for deleting, listing, reading and writing files by path string. Each
 * method builds its own File from the path and keeps no state. Failure comes back as false or null
 * rather than as an exception. readFile and writeToFile move whole files as byte arrays, ensureDir
 * prepares folders before a write, and getTempFile joins the home folder with a fixed name.
 */
package com.solbemex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for the files the stores keep under the app folders.
 */
public class SolretoStore {

	/**
	 * The same name on every call, so writing to getTempFile() replaces whatever an earlier write
	 * left there.
	 */
	private static final String TEMP_FILE = "package.tmp";

	/**
	 * Deletes a file, or a folder with everything inside it. Missing paths are ignored.
	 */
	public static void deleteFile(String path) {
		deleteRecursive(new File(path));
	}

	/**
	 * Children are removed before their folder because File.delete fails on a non-empty folder; a
	 * delete that fails is not reported to the caller.
	 */
	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			// listFiles returns null when the folder cannot be read, so that case goes straight to
			// the delete attempt.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Names of the sub-folders of path, sorted; an empty list when path is missing or not a folder.
	 */
	public static List<String> getDirs(String path) {
		List<String> result = new ArrayList<String>();
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					result.add(child.getName());
				}
			}
		}
		// Natural String order is case-sensitive, so "B" sorts before "a".
		Collections.sort(result);
		return result;
	}

	public static boolean existDir(String path) {
		return new File(path).isDirectory();
	}

	public static boolean existFile(String path) {
		return new File(path).isFile();
	}

	/**
	 * Writes data to path, replacing what was there. Null data writes nothing.
	 */
	public static boolean writeToFile(String path, byte[] data) {
		if (data == null)
			return false;
		OutputStream os = null;
		try {
			// FileOutputStream truncates an existing file and throws when the parent folder is
			// missing, which ends in false; call ensureDir first.
			os = new FileOutputStream(path);
			os.write(data);
			os.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The whole content of the file, or null when it is missing or cannot be read.
	 */
	public static byte[] readFile(String path) {
		// A missing path returns null here without a stack trace; only read errors print one.
		if (!existFile(path))
			return null;
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			// Copies in 8 KiB chunks until read returns -1, so the file size need not be known in
			// advance.
			for (;;) {
				int len = is.read(buf);
				if (len == -1)
					break;
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Creates the folder and its parents when they do not exist yet.
	 */
	public static boolean ensureDir(String path) {
		File dir = new File(path);
		// Checked first because mkdirs returns false when the folder already exists; a path that
		// is an existing file still ends in false.
		if (dir.isDirectory())
			return true;
		return dir.mkdirs();
	}

	/**
	 * Path of the file a package is downloaded into. Only builds the path: nothing is created.
	 */
	public static String getTempFile() {
		return SolretoApp.getHomeFolder() + "/" + TEMP_FILE;
	}
}
