/*
 * A RandomAccessFile opened in mode "r" or "rw" according to the read-only flag. Its flush forces
 * the content to the device without forcing metadata.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
* An open LK or OV file; flush forces its content to the device.
*/
class LHHandle
		extends RandomAccessFile
		implements Flushable
	{
	LHHandle(File file, boolean fReadOnly)
			throws IOException
		{
		super(file, fReadOnly ? "r" : "rw");
		}

	public void flush()
			throws IOException
		{
		getChannel().force(false);
		}
	}
