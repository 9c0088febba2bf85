/*
 * Keeps one LHVolume per directory and one LHTable per file name in it, so every open of the same
 * file shares one table and its locks.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
* A directory of files, holding the one LHTable of each file that has been opened.
*/
class LHVolume
	{
	private LHVolume(File dir)
		{
		m_dir = dir;
		}

	static synchronized LHVolume Get(File dir)
		{
		// Normalized absolute paths make two spellings of one directory share a volume.
		return s_mapVolumes.computeIfAbsent(dir.toPath().toAbsolutePath().normalize().toFile(), LHVolume::new);
		}

	/**
	* Returns the table of the named file, opened; an idle table takes the mode asked for.
	*/
	synchronized LHTable Table(String sName, boolean fReadOnly, boolean fCreate, int nFrameSize)
			throws LHException
		{
		LHTable T = m_mapTables.computeIfAbsent(sName, s -> new LHTable(this, s));
		synchronized (T.syncLHQueues)
			{
			if (T.LHFileQueueTail == null && T.LHSelectQueueTail == null)
				{
				// Closing lets the next InitializeFileUse reopen the handles with the new
				// ReadOnly.
				T.CloseFiles();
				T.ReadOnly = fReadOnly;
				}
			else if (T.ReadOnly != fReadOnly)
				throw new LHException(sName + " is open in another mode");
			}
		// Only a missing LK file counts as a missing file.
		if (!T.m_fileLK.exists())
			{
			if (!fCreate)
				throw new LHIOException(sName, false, "Opening", "no such file");
			T.Create(nFrameSize);
			}
		T.InitializeFileUse();
		return T;
		}

	private static final Map<File, LHVolume> s_mapVolumes = new HashMap<>();

	final File                         m_dir;
	private final Map<String, LHTable> m_mapTables = new HashMap<>();

	// every completed update flushes both files
	boolean m_FlushAllUpdates;
	}
