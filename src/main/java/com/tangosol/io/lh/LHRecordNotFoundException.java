/*
 * The message shows the missing key as converted by JLHFile.ByteToString.
 */
package com.tangosol.io.lh;

/**
* Thrown when a record to delete does not exist.
*/
public class LHRecordNotFoundException
		extends LHException
	{
	LHRecordNotFoundException(byte[] abKey)
		{
		super("Record <" + JLHFile.ByteToString(abKey) + "> not found");
		}
	}
