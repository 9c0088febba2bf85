package com.tangosol.io.lh;

/**
* A walk over every key of a file, made under a select lock that keeps the file from splitting
* or merging groups until the select is closed.
*/
public interface LHSelect
	{
	/**
	* Returns the next key, or null when every key has been returned.
	*/
	byte[] nextKey() throws LHException;

	/**
	* Ends the select and releases its select lock.
	*/
	void close();
	}
