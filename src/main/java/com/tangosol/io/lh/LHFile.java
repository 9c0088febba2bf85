package com.tangosol.io.lh;

/**
* A handle on one file of records, each stored under a key; a session hands it out.
*/
public interface LHFile
	{
	/**
	* Returns the file's name.
	*/
	String getFileName();

	/**
	* Returns the group locked through this handle; throws NullPointerException if none.
	*/
	int getGroupLockId();

	/**
	* Closes the handle, releasing its file, record and group locks.
	*/
	void close() throws LHException;

	/**
	* Returns the number of records.
	*/
	int getRecordCount() throws LHException;

	/**
	* Returns a select over every key of the file.
	*/
	LHSelect select() throws LHException;

	/**
	* Returns the record stored under the key, or null if there is none.
	*/
	byte[] readRecord(byte[] key) throws LHException;

	/**
	* Inserts, replaces or (record null) deletes a record; returns the old record if asked.
	*/
	byte[] updateRecord(byte[] key, byte[] record, boolean returnOld) throws LHException;

	/**
	* Inserts or replaces a record.
	*/
	void writeRecord(byte[] key, byte[] record) throws LHException;

	/**
	* Deletes a record; throws LHRecordNotFoundException if there is none.
	*/
	void deleteRecord(byte[] key) throws LHException;

	/**
	* Deletes every record.
	*/
	void clear() throws LHException;

	/**
	* Forces the file's changes to disk.
	*/
	void flush() throws LHException;

	/**
	* Locks the whole file for this session; throws LHAlreadyLockedException on a conflict.
	*/
	boolean lockFile(boolean exclusive) throws LHException;

	/**
	* Releases this session's file lock.
	*/
	void unlockFile() throws LHException;

	/**
	* Locks one group through this handle; returns false if the lock cannot be had.
	*/
	boolean lockGroup(int group, boolean exclusive) throws LHException;

	/**
	* Releases the group lock of this handle.
	*/
	void unlockGroup(int group) throws LHException;

	/**
	* Locks one key for this session; throws LHAlreadyLockedException on a conflict.
	*/
	boolean lockRecord(byte[] key, boolean exclusive) throws LHException;

	/**
	* Releases this session's lock on a key.
	*/
	void unlockRecord(byte[] key) throws LHException;
	}
