/*
 * Checked base exception, so callers can catch every store exception as one type.
 */
package com.tangosol.io.lh;

/**
* The base of the exceptions thrown by the linear-hashing file store.
*/
public class LHException
		extends Exception
	{
	LHException()
		{
		}

	LHException(String sMessage)
		{
		super(sMessage);
		}
	}
