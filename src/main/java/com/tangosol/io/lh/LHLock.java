/*
 * One lock node linked into three doubly linked lists at once: those of its table, its session and
 * its file.
 */
package com.tangosol.io.lh;

/**
* A file or record lock, linked on the lists of its table (or key), session and file.
*/
class LHLock
	{
	JLHSession Session;
	LHTable    Table;
	JLHFile    File;
	boolean    exclusive;
	String     key;

	LHLock PrevTable, NextTable, PrevSession, NextSession, PrevFile, NextFile;
	}
