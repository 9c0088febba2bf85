package com.tangosol.io.lh;

import java.io.IOException;
import java.util.Properties;

public class JLHFile implements LHFile
	{
	private JLHSession       m_ThisSession;
	private LHTable          Table;
	private boolean          m_bActive;

	private JLHFile          m_SessionFileListNext;
	private JLHFile          m_SessionFileListPrevious;

	private JLHFile          TableQueueNext;
	private JLHFile          TableQueuePrevious;

	private LHLock           FileLocks;
	private LHLock           RecordLocks;

	private LHGroupLock      UserGroupLock;

	/*
	* Convert a byte array to its printable string equivalent.
	*
	* => [I] InBuf - A byte array.
	*
	* <= [0] - A String representing the byte string as it is stored in
	*          the array.
	*/
	static String ByteToString(byte[] InBuf)
		{
		// Each byte maps to the char with the same low eight bits and a zero high byte.
		return (new String(InBuf, 0));
		}


	/*
	* A class representing a database interface to a single file, through
	* which records in the file can be accessed.  The new instance is
	* registered on the session's file list and on the file queue of the
	* underlying LHTable.
	*
	* => LHSession Session - The LHSession on which this LHFile is being
	*        created.
	*
	* => [I] LHTable Table - The LHTable which represents the file being
	*        accessed by this LHFile.
	*
	* => Properties selectOptions - The options handed to LHSelect objects
	*        created by select().
	*/
	JLHFile(JLHSession Session, LHTable Table, Properties selectOptions)
		{
		m_ThisSession = Session;
		this.Table = Table;

		// each time a JLHFile is created, it's tagged with the current
		// properties used to open the underlying table.  in this way
		// JLHSelect objects can retrieve the properties they should use
		// on select.
		m_selectOptions = selectOptions;

		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].JLHFile()",
					Table.Name());

		// The file is appended at the tail of the session list, and below at the tail of the table
		// queue. finalize unlinks it from both.
		synchronized (m_ThisSession.m_syncSessionObjectList)
			{
			if (m_ThisSession.m_SessionFileListTail == null)
				m_ThisSession.m_SessionFileListHead = this;
			else
				m_ThisSession.m_SessionFileListTail.m_SessionFileListNext = this;

			m_SessionFileListNext      = null;
			m_SessionFileListPrevious  = m_ThisSession.m_SessionFileListTail;
			m_ThisSession.m_SessionFileListTail = this;
			}

		synchronized (Table.syncLHQueues)
			{
			if (Table.LHFileQueueTail == null)
				Table.LHFileQueueHead = this;
			else
				Table.LHFileQueueTail.TableQueueNext = this;

			TableQueueNext              = null;
			TableQueuePrevious          = Table.LHFileQueueTail;
			Table.LHFileQueueTail       = this;
			}

		// The file is marked active only after it is linked into both lists.
		m_bActive = true;
		}


	/**
	* Returns the name of the file associated with this LHFile object.
	*/
	public String getFileName()
		{
		return (Table.Name());
		}


	/**
	* Returns the ID of the group that is locked by this LHFile. If no
	* group is locked, an exception will be thrown.
	*
	* @return  the ID of the group being locked
	*/
	public int getGroupLockId()
        {
        // Throws NullPointerException when no group lock is held.
        return UserGroupLock.group;
        }


	/**
	* Close an LHFile, and release the corresponding resources in the
	* underlying connection to the database.  When the last LHFile
	* associated with a file is closed, the underlying file is closed as
	* well.  Closing an LHFile automatically unlocks any locked file,
	* group, or record by that LHFile.  The LHFile may no longer be used
	* once it has closed.
	*/
	public void close() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].close()", null);

		finalize();
		}


	/*
	* Close an LHFile without reporting any error.
	*
	* > It closes the LHFile as it would on close(), but errors are
	*   ignored.  Calling it on an LHFile that is no longer active has no
	*   effect.
	*/
	protected synchronized void finalize()
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].finalize()", null);

		// A second call, from close() and later from the garbage collector, returns at once
		// because m_bActive is cleared first.
		if (! m_bActive)
			return;

		// unlockGroup refuses an inactive file, so the group lock is released first.
		if (UserGroupLock != null)
			{
			try
				{
				unlockGroup(UserGroupLock.group);
				}
			catch( Exception e )
				{}
			}

		m_bActive = false;

		// Release any File or Record Locks held by this LHFile
		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// ReleaseFileLock unlinks the head of this file's list, so the loop ends when the
				// list is empty.
				while (FileLocks != null)
					ReleaseFileLock(FileLocks);
				while (RecordLocks != null)
					ReleaseRecordLock(RecordLocks);
				}
			}

		/*
		Rewrite the group 0 header if the alpha value or the record
		count has changed since the header was last written.
		*/
		if (! Table.ReadOnly)
			{
			boolean Flush = false;

			synchronized (Table.syncAlpha)
				{
				if (Table.NewAlpha != Table.Alpha)
					Flush = true;
				}
			// The record count is compared only when Group0HeaderSize is HDR.
			if (! Flush && Table.Group0HeaderSize == LHSubs.HDR)
				{
				synchronized (Table.syncRecordCount)
					{
					if (Table.NewRecordCount != Table.RecordCount)
						Flush = true;
				}	}

			if (Flush)
				{
				try
					{
					Table.InitializeFileUse();

					LHSubs D = LHSubs.InitData(Table);
					try
						{
						// The test is repeated after the header is loaded, so the header is
						// written only if it still differs.
						D.LoadGroup0Header(true);

						Flush = false;
						synchronized (Table.syncAlpha)
							{
							if (Table.NewAlpha != Table.Alpha)
								Flush = true;
						}
						if (! Flush && Table.Group0HeaderSize == LHSubs.HDR)
							{
							synchronized (Table.syncRecordCount)
								{
								if (Table.NewRecordCount != Table.RecordCount)
									Flush = true;
						}		}

						if (Flush)
							D.UnloadGroup0Header();
						}
					finally
						{
						D.TermData();
						}
					}
				catch (LHException lhe)
					{
					}
				}
			}

		synchronized (m_ThisSession.m_syncSessionObjectList)
			{
			if (m_SessionFileListPrevious == null)
				m_ThisSession.m_SessionFileListHead = m_SessionFileListNext;
			else
				m_SessionFileListPrevious.m_SessionFileListNext = m_SessionFileListNext;
			if (m_SessionFileListNext == null)
				m_ThisSession.m_SessionFileListTail = m_SessionFileListPrevious;
			else
				m_SessionFileListNext.m_SessionFileListPrevious = m_SessionFileListPrevious;
			}

		// Remove this LHFile instance from the File queue for this
		// LHTable.  If no LHFile or LHSelect instance remains queued
		// on this LHTable, LHTable.CloseFiles() is called.
		synchronized (Table.syncLHQueues)
			{
			if (TableQueuePrevious == null)
				Table.LHFileQueueHead = TableQueueNext;
			else
				TableQueuePrevious.TableQueueNext = TableQueueNext;
			if (TableQueueNext == null)
				Table.LHFileQueueTail = TableQueuePrevious;
			else
				TableQueueNext.TableQueuePrevious = TableQueuePrevious;

			// The table's files are closed once no LHFile or LHSelect remains queued on it.
			if (Table.LHFileQueueTail == null && Table.LHSelectQueueTail == null)
				Table.CloseFiles();
			}

		try
			{
			super.finalize();
			}
		catch (Throwable t)
			{
			}
		}


	/**
	* Returns the number of records in the file associated with this
	* LHFile object.
	*/
	public int getRecordCount() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].getRecordCount()", null);

		/* Ensure that the file is fully initialized.
		*/
		Table.InitializeFileUse();

		// updateRecord changes NewRecordCount, and its FlushGroup0 then writes that count to the
		// group 0 header and to RecordCount, so this is the count after the last update.
		return (Table.RecordCount);
		}


	/**
	* Constructs an LHSelect object for performing file level operations
	* on the file associated with this LHFile object.
	*/
	public LHSelect select() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].select()", null);

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		// Each select shares the options this file was created with.
		return (new JLHSelect(m_ThisSession, Table, m_selectOptions));

		}


	/**
	* Reads the specified record out of the file associated with this
	* LHFile object.
	*
	* <= [0] - A return value of NULL indicates that the key was not
	*          found.
	*/
	public byte[] readRecord(byte[] key) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].readRecord()",
					"Key - <" + ByteToString(key) + '>');

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		/* Ensure that the file is fully initialized.
		 */
		Table.InitializeFileUse();

		LHSubs D = LHSubs.InitData(Table);

		try
			{
			/* Get frame from disk if key matches, otherwise return null.
			 */
			if (!D.FindKeyId(key, false))
				{
				if( m_ThisSession.m_iVerbose >= 2 )
					m_ThisSession.LogInfo( null, "**** KEY NOT FOUND ****" );
				// Absent keys yield null rather than an exception.
				return (null);
				}

			/* Return a copy of the record contents.
			 */
			return( D.ExtractRecord() );
			}
		finally
			{
			D.TermData();
			}
		}


	/**
	* Updates, inserts or (if record is null) deletes the specified record
	* in the file associated with this LHFile object.
	*
	* <= [0] - The previous record contents if returnOld is set and the
	*          record existed, otherwise null.
	*/
	public byte[] updateRecord( byte[] key, byte[] record, boolean returnOld)
			throws LHException
		{
		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		if (Table.ReadOnly)
			throw (new LHReadOnlyException(Table.Name()));

		byte[] oldRecord = null;

		/* Ensure that the file is fully initialized.
		 */
		Table.InitializeFileUse();

		LHSubs D = LHSubs.InitData(Table);
		try
			{
			if (D.M == null)
				D.M = new LHBuffer(D.F.buffer.length);

			int oldrecleng = 0;

			/* Look up the existing record for this key.
			 */
			if (D.FindKeyId(key, true))
				{
				// Bytes the old entry occupies in the group: its length field, its body and one
				// more byte. For example, 2 + 20 + 1 = 23. It stays 0 when the key is absent,
				// which later decides between insert, replace and a not-found error.
				oldrecleng = D.len_reclength + D.reclength + 1;

				// A deleted record or one whose data length changes forces the group to be rebuilt
				// from the old record's position. A record of equal length is overwritten in
				// place. The data length is reclength less the key id fields: with reclength 20,
				// len_recidlength 1 and recidlength 4, only a 15-byte record is written in place.
				if (record == null
					|| record.length != (D.reclength - D.len_recidlength - D.recidlength))
					{
					/* The record is being deleted or its length changes,
					 * so the group is rebuilt without the old record,
					 * starting at the position where it was found.
					 */
					D.M.group = D.F.group;
					D.M.overflow = D.overflowsave;
					D.M.frame = D.framesave;

					// When the saved frame is still the one held in F, its leading bytes are
					// copied from memory; otherwise that frame is read again.
					if (D.F.overflow == D.overflowsave && D.F.frame == D.framesave)
						System.arraycopy(D.F.buffer, 0, D.M.buffer, 0, D.indexsave);
					else
						D.ReadFrame(D.M, D.indexsave);

					D.M.index = D.indexsave;
					D.indexsave = 0;

					// The old record must be consumed, either extracted or skipped, so that the
					// loop below copies only the records that follow it.
					if (returnOld)
						/*
						* Copy the old record contents for the caller.
						*/
						oldRecord = D.ExtractRecord();
					else
						D.SkipRecord();

					// Every later record in the group is copied down behind M, closing the gap
					// left by the old entry.
					while (! D.CheckEndOfGroup())
						{
						D.GetRecordLengths(true);
						D.CopyKeyId();
						D.CopyRecord();
						}
					}
				else
					{
					/*
					* The new record has the same length as the old one,
					* so it is overwritten in place.
					*/
					D.indexsave = 0;

					/*
					* Copy record to the file frames.
					*/
					{
					int length = record.length;
					int offset = 0;           //> offset into the byte array

					if (returnOld)
						oldRecord = new byte[length];

					boolean changed = false;
					while (length > 0)
						{
						// A record may span frames. With FrameSize 512, F.index 500 and 30 bytes
						// to copy, 12 bytes go here and 18 go into the next overflow frame. A
						// frame is written only if it changed, and before moving on.
						if (D.F.index >= Table.FrameSize)
							{
							if (changed)
								D.WriteFrame(D.F, Table.FrameSize);

							D.GetNextOverflowFrame();
							changed = false;
							}

						/* copy as much of record as will fit into
						* overflow frame
						*/
						int i = Table.FrameSize - D.F.index;
						if (length < i)
							i = length;

						// The old bytes must be captured before they are overwritten by the line
						// below.
						if (returnOld)
							System.arraycopy(D.F.buffer, D.F.index, oldRecord, offset, i);

						System.arraycopy(record, offset, D.F.buffer, D.F.index, i);
						changed = true;

						/* point to byte immediately after the record copied
						*/
						D.F.index += i;
						offset += i;

						/* bytes of the record still to be copied
						*/
						length -= i;
						}

					/* Write the last overflow frame updated to disk.
					*/
					if (changed)
						D.WriteFrame(D.F, Table.FrameSize);
					}

					if (Table.Volume.m_FlushAllUpdates)
						{
						D.FlushFile(false);
						D.FlushFile(true);
						}

					// An in-place update changes neither the record count nor the group length, so
					// no delta, header flush or resize check follows.
					return (oldRecord);
					}
				}
			else
				{
				/*
				* Switch buffers M and F so that M becomes the current
				* frame.
				*/
				LHBuffer save = D.M;
				// When the key is absent, the buffers are swapped so that the new record is
				// written through M where the lookup left F.
				D.M = D.F;
				D.F = save;
				}

			if (record != null)
				{
				/*
				* Add the record at the current position.
				*
				* Set the key length/record length.
				*/
				D.PutRecordLengths(key.length, record.length);

				/*
				* Add key and record to file pointed to by buffer M.
				*/
				D.MoveToFile(key, 0, key.length);

				D.SkipCheck(record.length);

				D.MoveToFile(record, 0, record.length);

				D.OutByte(255);
				D.SkipFinish();

				D.OutByte(128);

				/*
				* Release any overflow frames no longer needed, update free
				* list, and update no. of records if necessary.
				*/
				D.ReleaseOverflowFrames();
				D.SaveFreeList();

				// Only a new key raises the count; a replacement keeps it. RecordCountVerified
				// moves only for groups below ModuloVerified.
				if (oldrecleng == 0)
					{
					synchronized (Table.syncRecordCount)
						{
						Table.NewRecordCount++;
						}

					synchronized (Table.syncVerified)
						{
						if (D.M.group < Table.ModuloVerified)
							Table.RecordCountVerified++;
					}	}

				// Group length goes from old to new. With grouplength 100, an old entry of 23 and
				// a new one of 2 + 25 + 1, the new length is 105.
				D.ComputeDelta(D.grouplength,
						D.grouplength
								- oldrecleng
								+ D.len_reclength
								+ D.reclength
								+ 1);

				D.UnlockGroupF();

				/* Flush new group 0 to disk.
				*/
				D.FlushGroup0();

				LHSubs.CheckForResize(Table);
				}
			else if (oldrecleng > 0)
				{
				/* This is a deletion and the old record was found. */

				D.OutByte(128);

				/* Release any overflow frames no longer needed, update free
				* list, and update no. of records if necessary.
				*/
				D.ReleaseOverflowFrames();
				D.SaveFreeList();

				synchronized (Table.syncRecordCount)
					{
					Table.NewRecordCount--;
					}

				synchronized (Table.syncVerified)
					{
					if (D.M.group < Table.ModuloVerified)
						Table.RecordCountVerified--;
					}

				// For a deletion, with grouplength 100 and an old entry of 23, the new length is
				// 77.
				D.ComputeDelta(D.grouplength, D.grouplength - oldrecleng);

				D.UnlockGroupF();

				/* Flush new group 0 to disk.
				*/
				D.FlushGroup0();

				LHSubs.CheckForResize(Table);
				}
			else
				throw new LHRecordNotFoundException(key);

			if (Table.Volume.m_FlushAllUpdates)
				{
				D.FlushFile(false);
				D.FlushFile(true);
				}

			return (oldRecord);
			}
		finally
			{
			D.TermData();
			}
		}


	public void writeRecord(byte[] key, byte[] record) throws LHException
		{
		/**
		* Updates or inserts the specified record in the file associated with
		* this LHFile object.
		*/
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].writeRecord()",
					"Key - <" + ByteToString(key) + '>');

		// The old contents are not requested, so none are copied.
		updateRecord(key, record, false);
		}


	public void deleteRecord(byte[] key) throws LHException
		{
		/**
		* Deletes the specified record from the file associated with
		* this LHFile object.
		*/
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].deleteRecord()",
					"Key - <" + ByteToString(key) + '>');

		// A null record means deletion.
		updateRecord(key, null, false);
		}


	public void clear() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].clear()", null);

		if (!m_bActive)
			throw (new LHNotActiveException("LHFile"));

		if (Table.ReadOnly)
			throw (new LHReadOnlyException(Table.Name()));

		/* Wait for file to be fully initialized
		 */
		Table.InitializeFileUse();

		LHSubs D = LHSubs.InitData(Table);
		try
			{
			/*
			* Atomically check SizeLock and SelectLocks to determine
			* whether the frames can be initialized with the size lock.
			* Otherwise a select lock is held while they are
			* initialized.
			*/
			boolean bSizeLocked = true;
			synchronized (Table.syncResize)
				{
				// With SizeLock at most 1 and no select locks, frames are initialized while
				// syncResize is held. Otherwise a select lock is counted and initialization runs
				// outside it.
				if (Table.SizeLock <= 1 && Table.SelectLocks == 0)
					{
					bSizeLocked = false;

					D.InitAllFrames(true);
					}
				else
					Table.SelectLocks++;
				}

			if (bSizeLocked)
				{
				D.InitAllFrames(false);

				/*
				* Release the select lock taken above.
				*/
				synchronized (Table.syncResize)
					{
					// The guard keeps the count from going below zero.
					if (Table.SelectLocks > 0)
						Table.SelectLocks--;
					}
				}
			}
		finally
			{
			D.TermData();
			}

		// The file has just been cleared; close the underlying files of
		// the table.

		Table.CloseFiles();
		}


	public void flush() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].flush()", null);

		if (Table.OVUpdated)
			{
			// The flag is cleared before flushing, so a failed flush leaves it cleared.
			Table.OVUpdated = false;
			try
				{
				Table.OV.flush();
				}
			catch (IOException ioe)
				{
				m_ThisSession.LogError("JLHFile[" + hashCode() + "].flush()", ioe.getMessage());
				throw (new LHIOException(Table.Name(), true, "Flushing", ioe.getMessage()));
			}	}

		if (Table.LKUpdated)
			{
			Table.LKUpdated = false;
			try
				{
				Table.LK.flush();
				}
			catch (IOException ioe)
				{
				m_ThisSession.LogError("JLHFile[" + hashCode() + "].flush()", ioe.getMessage());
				throw (new LHIOException(Table.Name(), false, "Flushing", ioe.getMessage()));
			}	}
		}


	public boolean lockFile(boolean exclusive) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].lockFile()",
					"exclusive - " + exclusive);

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// Any lock held by this session conflicts, even a shared one. Locks of other
				// sessions conflict only if either lock is exclusive, so shared locks coexist.
				for (LHLock FileLock = Table.FileLocks; FileLock != null; FileLock = FileLock.NextTable)
					if (FileLock.Session == m_ThisSession)
						throw (new LHAlreadyLockedException(false));
					else if (exclusive || FileLock.exclusive)
						throw (new LHAlreadyLockedException(true));

				// The new lock is pushed at the head of three lists: the table's, the session's
				// and this file's. The release methods unlink it from all three.
				LHLock FileLock = new LHLock();

				FileLock.Session  = m_ThisSession;
				FileLock.Table    = Table;
				FileLock.File     = this;
				FileLock.exclusive = exclusive;

				FileLock.PrevTable = null;
				FileLock.NextTable = Table.FileLocks;
				if (Table.FileLocks != null)
					Table.FileLocks.PrevTable = FileLock;
				Table.FileLocks   = FileLock;

				FileLock.PrevSession = null;
				FileLock.NextSession = m_ThisSession.FileLocks;
				if (m_ThisSession.FileLocks != null)
					m_ThisSession.FileLocks.PrevSession = FileLock;
				m_ThisSession.FileLocks = FileLock;

				FileLock.PrevFile = null;
				FileLock.NextFile = FileLocks;
				if (FileLocks != null)
					FileLocks.PrevFile = FileLock;
				FileLocks         = FileLock;
				}
			}
		return (true);
		}


	public void unlockFile() throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].unlockFile()", null);

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// The lock is matched by session, not by LHFile, so this also releases a lock
				// taken through another LHFile of the same session. Nothing happens when none is
				// held.
				for (LHLock FileLock = Table.FileLocks; FileLock != null; FileLock = FileLock.NextTable)
					if (FileLock.Session == m_ThisSession)
						{
						ReleaseFileLock(FileLock);
						break;
				}	}
			}
		}


	public boolean lockGroup(int group, boolean exclusive) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].lockGroup()",
					"exclusive - " + exclusive );

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// Each LHFile holds at most one group lock; a second request returns false instead
				// of throwing.
				if (UserGroupLock != null)
					return (false);

				Table.InitializeFileUse();

				LHSubs          D = LHSubs.InitData(Table);
				boolean         status = false;

				try
					{
					UserGroupLock = new LHGroupLock();

					/*
					* Call LHSubs::LockGroup() to acquire the lock.
					*/
					D.LockGroup(group, exclusive, UserGroupLock);
					status = true;
					}
				catch (LHException lhe)
					{
					m_ThisSession.LogError("JLHFile[" + hashCode() + "].lockGroup()", lhe.getMessage());
					UserGroupLock = null;
					status = false;
					}
				finally
					{
					D.TermData();
					}

				return (status);
				}
			}
		}


	public void unlockGroup(int group) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].unlockGroup()", null);

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// Nothing happens when no lock is held or the group differs.
				if (UserGroupLock != null && UserGroupLock.group == group)
					{
					Table.InitializeFileUse();
					LHSubs D = LHSubs.InitData(Table);

					try
						{
						D.UnlockGroup(UserGroupLock);
						UserGroupLock = null;
						}
					finally
						{
						D.TermData();
				}	}	}
			}
		}


	public boolean lockRecord(byte[] key, boolean exclusive) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].lockRecord()",
					"exclusive - " + exclusive );

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				// Each byte becomes one char, with a zero high byte, so distinct keys give
				// distinct map keys.
				String strKey = new String(key, 0);

				LHLock HeadLock = Table.RecordLocks.get(strKey);

				for (LHLock RecordLock = HeadLock; RecordLock != null; RecordLock = RecordLock.NextTable)
					if (RecordLock.Session == m_ThisSession)
						{
						if (m_ThisSession.m_iVerbose >= 2)
							m_ThisSession.LogInfo(null, "**** LOCKED BY SELF ****");
						throw (new LHAlreadyLockedException(false));
						}
					else if (exclusive || RecordLock.exclusive)
						{
						if( m_ThisSession.m_iVerbose >= 2 )
							m_ThisSession.LogInfo( null, "**** LOCKED BY OTHER ****" );
						throw (new LHAlreadyLockedException(true));
						}

				LHLock RecordLock = new LHLock();

				RecordLock.Session = m_ThisSession;
				RecordLock.Table   = Table;
				RecordLock.File    = this;

				RecordLock.key     = strKey;
				RecordLock.exclusive = exclusive;

				// the new lock becomes the head of the key's lock list
				RecordLock.PrevTable = null;
				RecordLock.NextTable = HeadLock;
				// The map entry always points at the head of the key's lock list, so the new lock
				// replaces it.
				Table.RecordLocks.put(strKey, RecordLock);
				if (HeadLock != null)
					HeadLock.PrevTable = RecordLock;

				RecordLock.PrevSession = null;
				RecordLock.NextSession = m_ThisSession.RecordLocks;
				if (m_ThisSession.RecordLocks != null)
					m_ThisSession.RecordLocks.PrevSession = RecordLock;
				m_ThisSession.RecordLocks = RecordLock;

				RecordLock.PrevFile = null;
				RecordLock.NextFile = RecordLocks;
				if (RecordLocks != null)
					RecordLocks.PrevFile = RecordLock;
				RecordLocks         = RecordLock;
				}
			}
		return (true);
		}


	public void unlockRecord(byte[] key) throws LHException
		{
		if (m_ThisSession.m_iVerbose >= 2)
			m_ThisSession.LogInfo("JLHFile[" + hashCode() + "].unlockRecord()", null);

		if (! m_bActive)
			throw (new LHNotActiveException("LHFile"));

		synchronized (m_ThisSession.syncLocks)
			{
			synchronized (Table.syncLocks)
				{
				for (LHLock RecordLock = Table.RecordLocks.get(new String(key, 0));
							RecordLock != null;
							RecordLock = RecordLock.NextTable)
				if (RecordLock.Session == m_ThisSession)
					{
					ReleaseRecordLock(RecordLock);
					break;
				}	}
			}
		}


	/*
	* Release a file lock.
	*
	* > This internal method is used to release a file lock on a file that
	*   is currently locked.  It maintains the linked lists that the lock
	*   is on --- the list of locks on the file, the list of locks by the
	*   session that holds the lock, and the list of locks by the LHFile.
	*
	* <= [I] [void]
	*/
	void ReleaseFileLock(LHLock FileLock)
		{
		// A lock at a list head is referenced by its owner, so the owner's field is updated
		// instead of a neighbour's.
		if (FileLock.PrevTable == null)
			FileLock.Table.FileLocks = FileLock.NextTable;
		else
			FileLock.PrevTable.NextTable = FileLock.NextTable;
		if (FileLock.NextTable != null)
			FileLock.NextTable.PrevTable = FileLock.PrevTable;

		if (FileLock.PrevSession == null)
			FileLock.Session.FileLocks = FileLock.NextSession;
		else
			FileLock.PrevSession.NextSession = FileLock.NextSession;
		if (FileLock.NextSession != null)
			FileLock.NextSession.PrevSession = FileLock.PrevSession;

		if (FileLock.PrevFile == null)
			FileLock.File.FileLocks = FileLock.NextFile;
		else
			FileLock.PrevFile.NextFile = FileLock.NextFile;
		if (FileLock.NextFile != null)
			FileLock.NextFile.PrevFile = FileLock.PrevFile;
		}


	/*
	* Release a record lock.
	*
	* > This internal method is used to release a record lock on a record
	*   that is currently locked.  It maintains the linked lists on which
	*   the lock is on --- the list of locks on the record, the list of
	*   locks by the session that holds the lock, and the list of locks
	*   by the LHFile.
	*
	* <= [I] [void]
	*/
	void ReleaseRecordLock(LHLock RecordLock)
		{
		if (RecordLock.PrevTable == null)
			{
			// The head of a key's list lives in the map, so removing the head either removes the
			// entry or moves it to the next lock.
			if (RecordLock.NextTable == null)
				RecordLock.Table.RecordLocks.remove(RecordLock.key);
			else
				RecordLock.Table.RecordLocks.put(RecordLock.key, RecordLock.NextTable);
			}
		else
			RecordLock.PrevTable.NextTable = RecordLock.NextTable;
		if (RecordLock.NextTable != null)
			RecordLock.NextTable.PrevTable = RecordLock.PrevTable;

		if (RecordLock.PrevSession == null)
			RecordLock.Session.RecordLocks = RecordLock.NextSession;
		else
			RecordLock.PrevSession.NextSession = RecordLock.NextSession;
		if (RecordLock.NextSession != null)
			RecordLock.NextSession.PrevSession = RecordLock.PrevSession;

		if (RecordLock.PrevFile == null)
			RecordLock.File.RecordLocks = RecordLock.NextFile;
		else
			RecordLock.PrevFile.NextFile = RecordLock.NextFile;
		if (RecordLock.NextFile != null)
			RecordLock.NextFile.PrevFile = RecordLock.PrevFile;
		}

	/* Options handed to the LHSelect objects created by select() */
	Properties m_selectOptions  = null;
	}
