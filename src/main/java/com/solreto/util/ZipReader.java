/*
 * Reads single entries from one zip file. The ZipFile is opened on the first getEntry call and
 * reused for later calls until finish closes it.
 */
package com.solreto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipReader {

	private String file;
	private ZipFile zip;
	
	public ZipReader(String file)
	{
		this.file = file;
	}
	
	public byte[] getEntry(String entryName)
	{
		byte[] result = null;
		
		try
		{
			if (zip == null) zip = new ZipFile(file);
			
			ZipEntry ze = zip.getEntry(entryName);
			// A missing entry or a read failure returns null.
			if (ze != null)
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				InputStream zin = zip.getInputStream(ze);
				byte[] buffer = new byte[2048];
				int length = 0;
				while ((length = zin.read(buffer, 0, buffer.length)) != -1)
				{
					Thread.sleep(0);
					bos.write(buffer, 0, length);
				}

				result = bos.toByteArray();
				zin.close();
				bos.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Call when done reading to release the open archive; does nothing if no entry was ever
	 * requested.
	 */
	public void finish()
	{
		if (zip != null)
		{
			try {
				zip.close();
			} catch (IOException e) {
			}
		}
	}
}
