/*
 * The message starts with the file name passed in.
 */
package com.tangosol.io.lh;

/**
* Thrown when a file opened read-only is asked to change.
*/
public class LHReadOnlyException
		extends LHException
	{
	LHReadOnlyException(String sFile)
		{
		super(sFile + " is read-only");
		}
	}
