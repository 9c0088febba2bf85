/*
 * Holds the state every LHSubs of one file shares: the LK and OV handles, the header values, the
 * count of running operations and the lock tables, each guarded by its own monitor object. Open
 * either loads the header or builds the file through LHSubs. CloseFiles drops the handles once no
 * operation is counted, and InitializeFileUse opens them again on the next use.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* One file of the store (its LK and OV files), shared by every session that opens it: the
* header values, the queues of open files and selects, and the locks.
*/
class LHTable
	{
	LHTable(LHVolume volume, String sName)
		{
		Volume   = volume;
		m_sName  = sName;
		// The two files take the name with .lk and .ov in the volume's directory.
		m_fileLK = new File(volume.m_dir, sName + ".lk");
		m_fileOV = new File(volume.m_dir, sName + ".ov");
		}

	String Name()
		{
		return m_sName;
		}

	/**
	* Creates both files with one empty group and leaves them open.
	*/
	void Create(int nFrameSize)
			throws LHException
		{
		synchronized (syncResize)
			{
			// Runs under syncResize, as InitializeFileUse does, so creating and opening never
			// overlap.
			Open(nFrameSize);
			}
		}

	/**
	* Opens the files and loads the header unless they are open.
	*/
	void InitializeFileUse()
			throws LHException
		{
		synchronized (syncResize)
			{
			if (!m_fOpen)
				Open(0);
			}
		}

	// Opens LK and OV, then creates the file afresh with frames of nFrameSize bytes, or loads
	// the header when nFrameSize is 0.
	private void Open(int nFrameSize)
			throws LHException
		{
		try
			{
			LK      = new LHHandle(m_fileLK, ReadOnly);
			OV      = new LHHandle(m_fileOV, ReadOnly);
			m_fOpen = true;
			if (nFrameSize == 0)
				new LHSubs(this).LoadGroup0Header(false);
			else
				{
				// Set before InitAllFrames, which sizes group 0's frame from it.
				FrameSize = nFrameSize;
				new LHSubs(this).InitAllFrames(true);
				}
			// Example: an OV of 5120 bytes with 1024-byte frames holds 5 frames; a freshly created
			// file holds 0.
			OVFrames = (int) (OV.length() / FrameSize);
			}
		catch (IOException e)
			{
			throw new LHIOException(m_sName, false, "Opening", e.getMessage());
			}
		}

	/**
	* Closes LK and OV unless an operation is in progress; the next use opens them again.
	*/
	void CloseFiles()
		{
		synchronized (syncResize)
			{
			// SizeLock 0 means no operation is between InitData and TermData; an error on close is
			// ignored.
			if (m_fOpen && SizeLock == 0)
				{
				m_fOpen   = false;
				LKUpdated = OVUpdated = false;
				try
					{
					LK.close();
					OV.close();
					}
				catch (IOException e)
					{
					}
				}
			}
		}

	private final String m_sName;
	final File           m_fileLK;
	final File           m_fileOV;
	final LHVolume       Volume;
	boolean              ReadOnly;
	private boolean      m_fOpen;

	LHHandle LK, OV;
	boolean  LKUpdated, OVUpdated;

	// the header: Group0HeaderSize, FrameSize, Modulo (number of groups), FreeHead (first free
	// OV frame), Alpha (bytes of all entries) and RecordCount, as last written or read; the
	// New values are the current ones
	int  Group0HeaderSize = LHSubs.HDR;
	int  FrameSize;
	int  Modulo;
	int  FreeHead;
	long Alpha, NewAlpha;
	int  RecordCount, NewRecordCount;

	// frames in OV, free or not
	int OVFrames;

	// no counting pass runs, so ModuloVerified stays 0
	int ModuloVerified, RecordCountVerified;

	// operations between LHSubs.InitData and TermData, and select locks; a resize waits for the
	// operations to end, and does not start under a select lock
	int     SizeLock, SelectLocks;
	/**
	 * True while CheckForResize runs Split or Merge; InitData waits on it.
	 */
	boolean Resizing;

	JLHFile   LHFileQueueHead, LHFileQueueTail;
	JLHSelect LHSelectQueueHead, LHSelectQueueTail;

	LHLock                    FileLocks;
	final Map<String, LHLock> RecordLocks = new HashMap<>();

	// group -> readers, or -1 for the one updater; also the monitor of the group locks
	final Map<Integer, Integer> GroupUse = new HashMap<>();

	// the groups locked through LHFile.lockGroup, under syncResize
	final List<LHGroupLock> GroupLocks = new ArrayList<>();

	final Object syncLHQueues    = new Object();
	final Object syncLocks       = new Object();
	final Object syncAlpha       = new Object();
	final Object syncRecordCount = new Object();
	final Object syncVerified    = new Object();
	final Object syncResize      = new Object();
	}
