/*
 * Entry point of the store. open resolves the directory to an LHVolume, gets or creates the named
 * table using the read-only, create and frame-size options, and returns a JLHFile bound to this
 * session. The session also holds the heads of lists of its open files and of its file and record
 * locks, each list guarded by its own monitor. Log lines go to standard error.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.util.Properties;

/**
* A user of the store: it opens files and owns their file and record locks.
*/
public class JLHSession
	{
	/**
	* Creates a session; verbosity 2 or more logs every call on its files.
	*/
	public JLHSession(int iVerbose)
		{
		m_iVerbose = iVerbose;
		}

	/**
	* Opens the file sName in directory sDir. Options (strings): "Create" makes the file when it
	* does not exist, "ReadOnly" refuses updates, "FrameSize" sets the frame size of a new file
	* (default 512), "FlushAllUpdates" forces the directory's files to disk after each update.
	* The options are handed on to the file's selects.
	*/
	public LHFile open(String sDir, String sName, Properties options)
			throws LHException
		{
		LHVolume volume = LHVolume.Get(new File(sDir));
		// The flag is only ever set here, never cleared, so one opener turns it on for every file
		// in that directory's volume.
		if (Boolean.parseBoolean(options.getProperty("FlushAllUpdates")))
			volume.m_FlushAllUpdates = true;
		// A FrameSize option that is not a number makes Integer.parseInt throw
		// NumberFormatException before the table is touched.
		LHTable table = volume.Table(sName,
				Boolean.parseBoolean(options.getProperty("ReadOnly")),
				Boolean.parseBoolean(options.getProperty("Create")),
				Integer.parseInt(options.getProperty("FrameSize", "512")));
		return new JLHFile(this, table, options);
		}

	void LogInfo(String sWhere, String sWhat)
		{
		Log("", sWhere, sWhat);
		}

	void LogError(String sWhere, String sWhat)
		{
		Log("error ", sWhere, sWhat);
		}

	private static void Log(String sKind, String sWhere, String sWhat)
		{
		System.err.println("LH " + sKind + (sWhere == null ? "" : sWhere + ": ") + (sWhat == null ? "" : sWhat));
		}

	int m_iVerbose;

	final Object m_syncSessionObjectList = new Object();
	JLHFile      m_SessionFileListHead, m_SessionFileListTail;

	final Object syncLocks = new Object();
	LHLock       FileLocks, RecordLocks;
	}
