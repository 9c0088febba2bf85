/*
 * The message gives the operation, then the file name with ".ov" for the overflow file or ".lk"
 * otherwise, then the detail.
 */
package com.tangosol.io.lh;

/**
* Thrown when reading, writing or flushing one of a file's two files fails.
*/
public class LHIOException
		extends LHException
	{
	LHIOException(String sFile, boolean fOverflow, String sOperation, String sDetail)
		{
		super(sOperation + ' ' + sFile + (fOverflow ? ".ov" : ".lk") + ": " + sDetail);
		}
	}
