/*
 * Extracts, lists and reads entries of zip archives by path. Each method catches its own
 * exceptions and reports failure by a false or null result. unzip streams each entry into a
 * freshly emptied folder and uses entryFile to check that no entry resolves outside it. getEntry
 * reads one entry into memory, and getAllEntries collects entry names.
 */
package com.solreto.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {

	private static void ensureDir(String dirPath) {
		File dir = new File(dirPath);

		if (!dir.isDirectory())
			dir.mkdirs();
	}

	/**
	 * Deletes children first, since File.delete fails on a non-empty folder.
	 */
	private static void deleteDir(File path) {
		if (path.isDirectory()) {
			for (File child : path.listFiles()) {
				deleteDir(child);
			}
		}

		path.delete();
	}

	/**
	 * Resolves an entry against the base folder by canonical path, so a name such as ../x, which
	 * lands beside the folder, raises IOException and aborts unzip.
	 */
	private static File entryFile(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();

		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("Zip entry outside of target folder: " + entryName);

		return target;
	}

	public static boolean unzip(String zipFile, String newPath) {
		boolean result = false;

		if (!newPath.endsWith("/"))
			newPath += "/";

		File cDir = null;
		ZipInputStream zin = null;
		FileOutputStream fout = null;

		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;

			// Any existing content at the target is wiped before extraction, so the folder ends up
			// holding only this archive.
			cDir = new File(newPath);
			if (cDir.exists())
				deleteDir(cDir);

			cDir.mkdirs();

			while ((ze = zin.getNextEntry()) != null) {
				// Sleeping zero milliseconds throws InterruptedException if the thread was
				// interrupted, which lets a caller cancel extraction; the catch below then deletes
				// the partial folder.
				Thread.sleep(0);

				File target = entryFile(cDir, ze.getName());

				if (ze.isDirectory()) {
					ensureDir(target.getPath());
				} else {
					// An archive may list a file without entries for its folders.
					ensureDir(target.getParent());
					fout = new FileOutputStream(target);
					byte[] buffer = new byte[4096];
					int length = 0;
					while ((length = zin.read(buffer, 0, buffer.length)) != -1) {
						Thread.sleep(0);
						fout.write(buffer, 0, length);
					}

					fout.close();
					zin.closeEntry();
				}
			}
			
			zin.close();
			// Set only after every entry has been written.
			result = true;
		}
		catch (Exception e) {
			if (cDir != null && cDir.exists())
				deleteDir(cDir);
			e.printStackTrace();
		}
		finally {
			// Closes what a failure left open; closing again after success does nothing.
			try {
				if (fout != null)
					fout.close();
				if (zin != null)
					zin.close();
			}
			catch (IOException e) {
			}
		}

		return result;
	}

	public static byte[] getEntry(String zipFile, String entryName) {
		byte[] result = null;
		ZipFile zip = null;

		try {
			zip = new ZipFile(zipFile);

			ZipEntry ze = zip.getEntry(entryName);
			// A missing entry or an I/O failure leaves the result null.
			if (ze != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				InputStream zin = zip.getInputStream(ze);
				byte[] buffer = new byte[2048];
				int length = 0;
				while ((length = zin.read(buffer, 0, buffer.length)) != -1) {
					Thread.sleep(0);
					bos.write(buffer, 0, length);
				}

				zin.close();
				result = bos.toByteArray();

				bos.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (zip != null) {
				try {
					zip.close();
				}
				catch (IOException e) {
				}
			}
		}

		return result;
	}
	
	public static List<String> getAllEntries(String zipFile) {
		List<String> result = null;
		ZipInputStream zin = null;
		
		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = null;

			// The list is created before reading, so a read error midway returns the names found
			// so far, while a file that cannot be opened returns null.
			result = new ArrayList<String>();
			
			while ((ze = zin.getNextEntry()) != null) {
				result.add(ze.getName());
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (zin != null) {
				try {
					zin.close();
				}
				catch (IOException e) {
				}
			}
		}
		
		return result;
	}
}
