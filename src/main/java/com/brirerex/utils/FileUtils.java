package com.brirerex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Simple class to process file, basically get content of a file in bytes
 */
public class FileUtils
{
	/**
	 * Get content of a file in a buffer of bytes
	 * @param fileToRead
	 * @return null if the file doesn't exist or if reading fails
	 */
	public static byte[] readFileToBytes(File fileToRead)
	{
		// The whole file goes into one array sized by a cast to int. A missing file has length 0,
		// and the FileInputStream constructor then throws FileNotFoundException, which returns
		// null.
		int 	requested = (int) fileToRead.length();
		byte[] 	content = new byte[requested];
		byte[] 	copyOfContent = new byte[requested];

		try
		{
			FileInputStream fis = new FileInputStream(fileToRead);

			try
			{
				int copiedThisCall = fis.read(content, 0, requested);

				// for small files, we expect no loop below; for large, maybe.
				int still_needed = requested - copiedThisCall;

				while (still_needed > 0)
				{
					// Follow-up reads go into copyOfContent and are copied to the first unfilled
					// offset, content.length - still_needed.
					copiedThisCall = fis.read(copyOfContent, 0, still_needed);
					// The file ended early (shortened while being read)
					if (copiedThisCall < 0) { return null; }
					System.arraycopy(copyOfContent, 0, content, content.length - still_needed, copiedThisCall);
					still_needed -= copiedThisCall;
				}

			}
			catch (IOException e){ return null;	}
			finally{fis.close();}
		}
		catch (IOException e){ return null; }

		return content;
	}
}
