/*
 * Runs one operation's reads and writes over a file's groups with two frame buffers: F reads a
 * group's chain byte by byte through In, and M rewrites a chain through Out, which writes each
 * frame as it fills and extends the chain from the free list or the end of OV. Every counted
 * operation starts with InitData and ends with TermData, which keep SizeLock in the shared
 * LHTable. Each holds at most one group lock in GroupUse, taken by Lock and given back by
 * UnlockGroupF. CheckForResize waits for that count to fall and then runs Split or Merge until
 * Direction gives 0, while new operations wait in InitData.
 */
package com.tangosol.io.lh;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
* The work area of one operation on an LHTable, with the routines that read, write and resize
* its groups.
* <p>
* LK holds the 26-byte group 0 header (header size: 2 bytes, frame size, number of groups,
* first free OV frame, alpha: 8 bytes, record count), then the primary frame of each group in
* order. OV holds the overflow frames, numbered from 1. Each frame starts with the number of
* the next frame of its chain (0 ends it); free frames are chained the same way. A group is a
* stream of entries ended by a 128 byte. An entry is reclength, recidlength (numbers of 7 bits a
* byte, high bit set on all but the last byte, most significant first), the key, the data and a
* 255 byte; reclength counts the recidlength field, the key and the data.
* <p>
* Linear hashing: with Modulo groups a key goes to its hash modulo the next power of two, or
* modulo half of it when that group does not exist yet. A split adds group Modulo and moves into
* it the keys of the group it comes from; a merge undoes the last split. Alpha is the bytes of
* all entries; the file splits above 80% and merges below 40% of its groups' primary frame space.
*/
class LHSubs
	{
	/**
	 * F and M take T.FrameSize as it is now; LHTable.Open builds one before FrameSize is loaded,
	 * but LoadGroup0Header uses only IO and never the buffers.
	 */
	LHSubs(LHTable T)
		{
		this.T = T;
		F = new LHBuffer(T.FrameSize);
		M = new LHBuffer(T.FrameSize);
		}

	/**
	* Starts an operation, after any resize in progress: opens the files if needed and counts the
	* operation in SizeLock.
	*/
	static LHSubs InitData(LHTable T)
			throws LHException
		{
		synchronized (T.syncResize)
			{
			// Wait releases syncResize so the resize can finish; the loop rechecks because
			// TermData also calls notifyAll.
			while (T.Resizing)
				Wait(T.syncResize);
			T.InitializeFileUse();
			// Counted under syncResize once Resizing is false, so a resize either sees this
			// operation in SizeLock or holds it here.
			T.SizeLock++;
			}
		LHSubs D = new LHSubs(T);
		// Only counted instances decrement SizeLock in TermData; the one CheckForResize builds is
		// never counted.
		D.m_fCounted = true;
		return D;
		}

	/**
	* Ends an operation, releasing its group lock.
	*/
	void TermData()
		{
		UnlockGroupF();
		if (m_fCounted)
			{
			// Cleared first so a second TermData call cannot decrement SizeLock twice.
			m_fCounted = false;
			synchronized (T.syncResize)
				{
				T.SizeLock--;
				// Wakes CheckForResize, which waits until SizeLock is at most 1, and any InitData
				// caller.
				T.syncResize.notifyAll();
				}
			}
		}

	// ----- header -------------------------------------------------------------------------

	/**
	* Reads the header into Alpha and RecordCount, and with fKeep false into every current value.
	*/
	void LoadGroup0Header(boolean fKeep)
			throws LHException
		{
		byte[] ab = new byte[HDR];
		IO(false, 0, ab, HDR, false);
		ByteBuffer buf = ByteBuffer.wrap(ab);
		// ByteBuffer reads big-endian by default: a 2-byte short, three 4-byte ints, an 8-byte
		// long and a 4-byte int make the 26 bytes of HDR.
		int nSize = buf.getShort(), nFrame = buf.getInt(), nModulo = buf.getInt(), nFree = buf.getInt();
		synchronized (T.syncAlpha)
			{
			T.Alpha = buf.getLong();
			// The New values follow the disk only on a full load; with fKeep they keep changes not
			// yet written.
			if (!fKeep)
				T.NewAlpha = T.Alpha;
			}
		synchronized (T.syncRecordCount)
			{
			T.RecordCount = buf.getInt();
			if (!fKeep)
				T.NewRecordCount = T.RecordCount;
			}
		if (!fKeep)
			{
			T.Group0HeaderSize = nSize;
			T.FrameSize        = nFrame;
			T.Modulo           = nModulo;
			T.FreeHead         = nFree;
			}
		}

	/**
	* Writes the header from the current values.
	*/
	void UnloadGroup0Header()
			throws LHException
		{
		// Holds T, the monitor Alloc and FreeChain hold, so FreeHead cannot change while the
		// header is built and written.
		synchronized (T)
			{
			ByteBuffer buf = ByteBuffer.allocate(HDR);
			// The size written is always HDR, not Group0HeaderSize.
			buf.putShort((short) HDR).putInt(T.FrameSize).putInt(T.Modulo).putInt(T.FreeHead);
			synchronized (T.syncAlpha)
				{
				// Copying the New value into Alpha as it is written keeps Alpha equal to what is
				// on disk.
				buf.putLong(T.Alpha = T.NewAlpha);
				}
			synchronized (T.syncRecordCount)
				{
				buf.putInt(T.RecordCount = T.NewRecordCount);
				}
			IO(false, 0, buf.array(), HDR, true);
			}
		}

	void FlushGroup0()
			throws LHException
		{
		UnloadGroup0Header();
		}

	// The free list head is in the header, which FlushGroup0 writes next.
	void SaveFreeList()
		{
		}

	/**
	* Adds the change of one group's length to alpha.
	*/
	void ComputeDelta(int cbOld, int cbNew)
		{
		synchronized (T.syncAlpha)
			{
			// Example: adding an 11-byte entry to a group of 40 bytes gives cbOld 40 and cbNew 51,
			// so NewAlpha grows by 11; Direction reads the result.
			T.NewAlpha += cbNew - cbOld;
			}
		}

	// ----- lookup -------------------------------------------------------------------------

	/**
	* Locks the key's group (exclusively for an update) and looks for the key. Found: F is on
	* the record's data and the saved position on its entry. Not found: F is on the group's end.
	*/
	boolean FindKeyId(byte[] abKey, boolean fUpdate)
			throws LHException
		{
		Lock(Group(abKey, T.Modulo), fUpdate);
		Load(F, m_nLocked);
		grouplength = 0;
		while (!CheckEndOfGroup())
			{
			// Taken before each entry's lengths, so on a match they hold that entry's start.
			overflowsave = F.overflow;
			framesave    = F.frame;
			indexsave    = F.index;
			GetRecordLengths(false);
			boolean fMatch = recidlength == abKey.length;
			// Every key byte is read even after a mismatch so F ends past the key, where
			// SkipRecord expects it; the && skips abKey[i] once the lengths differ, so a longer
			// stored key never indexes past abKey.
			for (int i = 0; i < recidlength; i++)
				{
				int b = In();
				fMatch = fMatch && b == (abKey[i] & 0xFF);
				}
			if (fMatch)
				return true;
			SkipRecord();
			// Example: a 5-byte key with 3 data bytes has reclength 1 + 5 + 3 = 9, so the entry
			// adds 1 + 9 + 1 = 11, the last 1 being the 255 byte.
			grouplength += len_reclength + reclength + 1;
			}
		return false;
		}

	/**
	* Appends the keys of a group to the list, under a shared group lock.
	*/
	void ReadKeys(int nGroup, List<byte[]> listKeys)
			throws LHException
		{
		Lock(nGroup, false);
		Load(F, nGroup);
		while (!CheckEndOfGroup())
			{
			GetRecordLengths(false);
			listKeys.add(InBytes(recidlength));
			SkipRecord();
			}
		}

	boolean CheckEndOfGroup()
			throws LHException
		{
		// F can stand exactly at a frame's end after the previous entry, so the next frame is
		// loaded before the byte is looked at.
		if (F.index >= T.FrameSize)
			GetNextOverflowFrame();
		// The 128 byte is only looked at, not consumed, so F stays on it.
		return F.buffer[F.index] == (byte) 128;
		}

	/**
	* Reads the length fields of the entry at F, copying them to M if asked.
	*/
	void GetRecordLengths(boolean fCopy)
			throws LHException
		{
		reclength       = InLength();
		len_reclength   = m_cbLength;
		recidlength     = InLength();
		len_recidlength = m_cbLength;
		if (fCopy)
			{
			OutLength(M, reclength);
			OutLength(M, recidlength);
			}
		}

	void CopyKeyId()
			throws LHException
		{
		Copy(M, recidlength);
		}

	void CopyRecord()
			throws LHException
		{
		// The + 1 takes the 255 byte that ends the entry.
		Copy(M, DataLength() + 1);
		}

	void SkipRecord()
			throws LHException
		{
		Copy(null, DataLength() + 1);
		}

	/**
	* Returns a copy of the data at F and moves F past the entry.
	*/
	byte[] ExtractRecord()
			throws LHException
		{
		byte[] ab = InBytes(DataLength());
		In();
		return ab;
		}

	// ----- writing through M --------------------------------------------------------------

	/**
	* Writes the length fields of a new entry to M.
	*/
	void PutRecordLengths(int cbKey, int cbRecord)
			throws LHException
		{
		recidlength     = cbKey;
		len_recidlength = Size(cbKey);
		// Example: cbKey 5 and cbRecord 200 give len_recidlength 1 and reclength 1 + 5 + 200 =
		// 206, which takes 2 bytes, so len_reclength is 2.
		reclength       = len_recidlength + cbKey + cbRecord;
		len_reclength   = Size(reclength);
		OutLength(M, reclength);
		OutLength(M, cbKey);
		}

	void MoveToFile(byte[] ab, int of, int cb)
			throws LHException
		{
		for (int i = of; i < of + cb; i++)
			Out(M, ab[i]);
		}

	void OutByte(int b)
			throws LHException
		{
		Out(M, b);
		}

	// Entries are always read in order, so a long record needs nothing more.
	void SkipCheck(int cb)
		{
		}

	void SkipFinish()
		{
		}

	/**
	* Writes M's frame as the last of its group and frees the frames that followed it.
	*/
	void ReleaseOverflowFrames()
			throws LHException
		{
		Release(M);
		}

	// ----- frames -------------------------------------------------------------------------

	void ReadFrame(LHBuffer b, int cb)
			throws LHException
		{
		// With cb equal to LINK only the chain link at the frame's start is read.
		IO(b.overflow, Pos(b.overflow, b.frame), b.buffer, cb, false);
		}

	void WriteFrame(LHBuffer b, int cb)
			throws LHException
		{
		IO(b.overflow, Pos(b.overflow, b.frame), b.buffer, cb, true);
		}

	/**
	* Moves F to the next frame of its chain.
	*/
	void GetNextOverflowFrame()
			throws LHException
		{
		// Takes the link from the frame F is leaving; every frame after the primary one is in OV.
		F.frame    = Link(F.buffer);
		F.overflow = true;
		F.index    = LINK;
		ReadFrame(F, T.FrameSize);
		}

	void FlushFile(boolean fOverflow)
			throws LHException
		{
		try
			{
			if (fOverflow)
				{
				// Cleared before the flush; IO sets it again on the next write.
				T.OVUpdated = false;
				T.OV.flush();
				}
			else
				{
				T.LKUpdated = false;
				T.LK.flush();
				}
			}
		catch (IOException e)
			{
			throw new LHIOException(T.Name(), fOverflow, "Flushing", e.getMessage());
			}
		}

	// ----- whole file ---------------------------------------------------------------------

	/**
	* Empties the file. With fAll (no other operation, no select lock) the file starts afresh
	* with one group; otherwise each group is emptied in turn under its lock.
	*/
	void InitAllFrames(boolean fAll)
			throws LHException
		{
		if (fAll)
			{
			T.Modulo   = 1;
			T.FreeHead = 0;
			T.OVFrames = 0;
			// OV is emptied and LK cut back to the header, so Release writes group 0's primary
			// frame afresh at offset HDR.
			Truncate(true, 0);
			Truncate(false, HDR);
			Begin(M, 0, 0);
			OutByte(128);
			Release(M);
			synchronized (T.syncAlpha)
				{
				T.NewAlpha = 0;
				}
			synchronized (T.syncRecordCount)
				{
				T.NewRecordCount = 0;
				}
			}
		else
			for (int g = 0; g < T.Modulo; g++)
				{
				Lock(g, true);
				Load(F, g);
				// M rewrites the group in place over its old chain; Release then writes the lone
				// 128 byte as the whole group and frees that chain.
				Begin(M, g, Link(F.buffer));
				int c = 0;
				// c counts the entries and grouplength their bytes, to take them off
				// NewRecordCount and alpha.
				for (grouplength = 0; !CheckEndOfGroup(); c++)
					grouplength += SkipEntry();
				OutByte(128);
				Release(M);
				UnlockGroupF();
				synchronized (T.syncRecordCount)
					{
					T.NewRecordCount -= c;
					}
				ComputeDelta(grouplength, 0);
				}
		UnloadGroup0Header();
		}

	/**
	* Splits or merges groups until the load is between the limits, unless a select lock or a
	* group lock is held. Operations that start meanwhile wait; those running are waited for.
	*/
	static void CheckForResize(LHTable T)
			throws LHException
		{
		synchronized (T.syncResize)
			{
			// Checked under syncResize, the monitor LockGroup and InitData also use.
			if (T.Resizing || T.SelectLocks > 0 || !T.GroupLocks.isEmpty() || Direction(T) == 0)
				return;
			T.Resizing = true;
			try
				{
				// Waits until at most one operation is counted; Wait releases syncResize so
				// TermData can run, while new InitData callers block on Resizing.
				while (T.SizeLock > 1)
					Wait(T.syncResize);
				// Locks can be taken while Wait has released the monitor, so they are checked
				// again; the finally still clears Resizing.
				if (T.SelectLocks > 0 || !T.GroupLocks.isEmpty())
					return;
				LHSubs D = new LHSubs(T);
				// Direction is computed again after each step, since Split and Merge change Modulo
				// and so the space.
				for (int n; (n = Direction(T)) != 0; )
					if (n > 0)
						D.Split();
					else
						D.Merge();
				// One header write after all steps carries the new Modulo and FreeHead.
				D.UnloadGroup0Header();
				}
			finally
				{
				T.Resizing = false;
				T.syncResize.notifyAll();
				}
			}
		}

	// 1 to split, -1 to merge, else 0.
	private static int Direction(LHTable T)
		{
		long lAlpha;
		synchronized (T.syncAlpha)
			{
			lAlpha = T.NewAlpha;
			}
		long lSpace = (long) T.Modulo * (T.FrameSize - LINK);
		// Example: Modulo 2 and FrameSize 1024 give space 2 × 1020 = 2040; it splits when NewAlpha
		// × 5 > 8160 (above 1632) and merges when NewAlpha × 5 < 4080 (below 816). A single group
		// never merges.
		return lAlpha * 5 > lSpace * 4 ? 1 : T.Modulo > 1 && lAlpha * 5 < lSpace * 2 ? -1 : 0;
		}

	// Adds group Modulo, moving into it the entries of its buddy that now hash there.
	private void Split()
			throws LHException
		{
		int      nNew   = T.Modulo;
		// Example: Modulo 5 gives nNew 5 and nOld 5 − 4 = 1; Modulo 4 gives nOld 0.
		int      nOld   = nNew - Integer.highestOneBit(nNew);
		LHBuffer bufNew = new LHBuffer(T.FrameSize);
		// Raised before the loop so Group sends each key by the new count: with Modulo 6 the mask
		// is 7, and keys with hash & 7 = 5, sent to 5 − 4 = 1 before, now go to 5.
		T.Modulo = nNew + 1;
		Load(F, nOld);
		// M rewrites the old group over its own chain and writes only bytes F has already read, so
		// no frame is written before F has read it.
		Begin(M, nOld, Link(F.buffer));
		// The new group starts with no chain; Release writes its primary frame at the end of LK.
		Begin(bufNew, nNew, 0);
		while (!CheckEndOfGroup())
			{
			GetRecordLengths(false);
			byte[]   abKey = InBytes(recidlength);
			LHBuffer b     = Group(abKey, T.Modulo) == nOld ? M : bufNew;
			OutLength(b, reclength);
			OutLength(b, recidlength);
			for (byte n : abKey)
				Out(b, n);
			Copy(b, DataLength() + 1);
			}
		// Both groups need their end byte; alpha stays as it is, since the entries only move.
		Out(M, 128);
		Out(bufNew, 128);
		Release(M);
		Release(bufNew);
		}

	// Appends the last group to its buddy and drops it.
	private void Merge()
			throws LHException
		{
		int nLast = T.Modulo - 1;
		// Example: Modulo 6 gives nLast 5 and the buddy 5 − 4 = 1, the group it was split from; F
		// is walked to the buddy's end byte.
		Load(F, nLast - Integer.highestOneBit(nLast));
		while (!CheckEndOfGroup())
			SkipEntry();
		LHBuffer b = M;
		// After the swap M stands on the buddy's 128 byte, so the copied entries overwrite it and
		// continue its chain.
		M = F;
		F = b;
		Load(F, nLast);
		// Kept now, since the last group's overflow frames can be freed only after its entries are
		// read.
		int nChain = Link(F.buffer);
		while (!CheckEndOfGroup())
			{
			GetRecordLengths(true);
			CopyKeyId();
			CopyRecord();
			}
		OutByte(128);
		Release(M);
		FreeChain(nChain);
		T.Modulo = nLast;
		// Cuts LK at group nLast's primary frame, which starts at HDR + nLast × FrameSize.
		Truncate(false, Pos(false, nLast));
		}

	// ----- group locks --------------------------------------------------------------------

	/**
	* Takes a group lock for LHFile.lockGroup; it fails at once if another one conflicts.
	*/
	void LockGroup(int nGroup, boolean fExclusive, LHGroupLock lock)
			throws LHException
		{
		lock.group     = nGroup;
		lock.exclusive = fExclusive;
		synchronized (T.syncResize)
			{
			// Shared locks on one group can coexist; any exclusive one conflicts. These locks are
			// apart from GroupUse and only keep CheckForResize from starting.
			for (LHGroupLock other : T.GroupLocks)
				if (other.group == nGroup && (fExclusive || other.exclusive))
					throw new LHException("Group " + nGroup + " is locked");
			T.GroupLocks.add(lock);
			}
		}

	void UnlockGroup(LHGroupLock lock)
		{
		synchronized (T.syncResize)
			{
			T.GroupLocks.remove(lock);
			}
		}

	/**
	* Releases the group lock of this operation, if any.
	*/
	void UnlockGroupF()
		{
		if (m_nLocked >= 0)
			{
			synchronized (T.GroupUse)
				{
				// An updater's -1 falls to the remove branch, as does a single reader's 1.
				int n = T.GroupUse.get(m_nLocked);
				if (n > 1)
					T.GroupUse.put(m_nLocked, n - 1);
				else
					T.GroupUse.remove(m_nLocked);
				// Wakes every waiter in Lock, shared or exclusive, to check again.
				T.GroupUse.notifyAll();
				}
			m_nLocked = -1;
			}
		}

	// Waits for a group: shared for readers, exclusive for an updater.
	private void Lock(int nGroup, boolean fExclusive)
			throws LHException
		{
		synchronized (T.GroupUse)
			{
			Integer N;
			// An exclusive request waits until the group has no entry; a shared one waits only
			// while the entry is -1. Example: with 2 readers, a third makes it 3.
			while ((N = T.GroupUse.get(nGroup)) != null && (fExclusive || N < 0))
				Wait(T.GroupUse);
			T.GroupUse.put(nGroup, fExclusive ? -1 : N == null ? 1 : N + 1);
			}
		m_nLocked = nGroup;
		}

	// ----- helpers ------------------------------------------------------------------------

	private static void Wait(Object o)
			throws LHException
		{
		try
			{
			o.wait();
			}
		catch (InterruptedException e)
			{
			throw new LHException("Interrupted");
			}
		}

	// The group of a key in a file of nModulo groups.
	static int Group(byte[] abKey, int nModulo)
		{
		int h = 0x811C9DC5;
		for (byte b : abKey)
			h = (h ^ (b & 0xFF)) * 0x01000193;
		int nHigh = Integer.highestOneBit(nModulo);
		int g     = h & (2 * nHigh - 1);
		// Example: nModulo 5 gives nHigh 4 and mask 7; h & 7 = 6 is not below 5, so the key goes
		// to group 2, while h & 7 = 3 stays in 3.
		return g < nModulo ? g : g - nHigh;
		}

	private int DataLength()
		{
		// Example: reclength 9, len_recidlength 1 and recidlength 5 leave 3 data bytes.
		return reclength - len_recidlength - recidlength;
		}

	// Skips the entry at F and returns its size.
	private int SkipEntry()
			throws LHException
		{
		GetRecordLengths(false);
		Copy(null, recidlength);
		SkipRecord();
		return len_reclength + reclength + 1;
		}

	private int In()
			throws LHException
		{
		if (F.index >= T.FrameSize)
			GetNextOverflowFrame();
		return F.buffer[F.index++] & 0xFF;
		}

	private byte[] InBytes(int cb)
			throws LHException
		{
		byte[] ab = new byte[cb];
		for (int i = 0; i < cb; i++)
			ab[i] = (byte) In();
		return ab;
		}

	private int InLength()
			throws LHException
		{
		int n = 0, b;
		m_cbLength = 0;
		do
			{
			b = In();
			// Most significant 7 bits come first: bytes 0x82 0x2C give 2 << 7 | 44 = 300, with
			// m_cbLength 2.
			n = n << 7 | (b & 0x7F);
			m_cbLength++;
			}
		while (b >= 0x80);
		return n;
		}

	private static int Size(int n)
		{
		int cb = 1;
		// Example: 127 takes 1 byte, 128 and 300 take 2, and 0 still takes 1.
		while ((n >>>= 7) != 0)
			cb++;
		return cb;
		}

	private void OutLength(LHBuffer b, int n)
			throws LHException
		{
		for (int i = Size(n) - 1; i >= 0; i--)
			Out(b, ((n >>> 7 * i) & 0x7F) | (i > 0 ? 0x80 : 0));
		}

	// Copies cb bytes from F to b, or skips them when b is null.
	private void Copy(LHBuffer b, int cb)
			throws LHException
		{
		while (cb-- > 0)
			{
			int n = In();
			if (b != null)
				Out(b, n);
			}
		}

	// Writes a byte through b; a full frame is written first and b goes on along the chain,
	// taking a free or new frame at its end.
	private void Out(LHBuffer b, int n)
			throws LHException
		{
		if (b.index >= T.FrameSize)
			{
			int     nNext = Link(b.buffer);
			boolean fNew  = nNext == 0;
			if (fNew)
				SetLink(b.buffer, nNext = Alloc());
			WriteFrame(b, T.FrameSize);
			b.overflow = true;
			b.frame    = nNext;
			b.index    = LINK;
			if (fNew)
				SetLink(b.buffer, 0);
			else
				ReadFrame(b, LINK);
			}
		b.buffer[b.index++] = (byte) n;
		}

	private static void Begin(LHBuffer b, int nGroup, int nLink)
		{
		b.group    = nGroup;
		b.overflow = false;
		b.frame    = nGroup;
		b.index    = LINK;
		// Primary frames are numbered by group in LK; entries start after the link.
		SetLink(b.buffer, nLink);
		}

	private void Load(LHBuffer b, int nGroup)
			throws LHException
		{
		Begin(b, nGroup, 0);
		ReadFrame(b, T.FrameSize);
		}

	private void Release(LHBuffer b)
			throws LHException
		{
		int nNext = Link(b.buffer);
		// The frames after the last one written are detached, so that frame ends the chain.
		SetLink(b.buffer, 0);
		WriteFrame(b, T.FrameSize);
		FreeChain(nNext);
		}

	private int Alloc()
			throws LHException
		{
		synchronized (T)
			{
			int n = T.FreeHead;
			// A FreeHead of 0 is an empty list, so OV grows; frames count from 1, so the first new
			// frame is 1 when OVFrames is 0.
			if (n == 0)
				return ++T.OVFrames;
			byte[] ab = new byte[LINK];
			IO(true, Pos(true, n), ab, LINK, false);
			// Pops the head: the popped frame's link becomes the new head.
			T.FreeHead = Link(ab);
			return n;
			}
		}

	private void FreeChain(int n)
			throws LHException
		{
		byte[] ab = new byte[LINK];
		synchronized (T)
			{
			while (n != 0)
				{
				IO(true, Pos(true, n), ab, LINK, false);
				int nNext = Link(ab);
				// Example: chain 3 → 7 with FreeHead 5 leaves frame 3 linking to 5, frame 7
				// linking to 3, and FreeHead 7.
				SetLink(ab, T.FreeHead);
				IO(true, Pos(true, n), ab, LINK, true);
				T.FreeHead = n;
				n          = nNext;
				}
			}
		}

	private static int Link(byte[] ab)
		{
		return ByteBuffer.wrap(ab).getInt(0);
		}

	private static void SetLink(byte[] ab, int n)
		{
		ByteBuffer.wrap(ab).putInt(0, n);
		}

	private long Pos(boolean fOverflow, int nFrame)
		{
		// Example: with FrameSize 1024, OV frame 3 starts at 2048 and LK group 2 at 26 + 2048 =
		// 2074.
		return fOverflow ? (long) (nFrame - 1) * T.FrameSize : HDR + (long) nFrame * T.FrameSize;
		}

	private void IO(boolean fOverflow, long lPos, byte[] ab, int cb, boolean fWrite)
			throws LHException
		{
		LHHandle h = fOverflow ? T.OV : T.LK;
		try
			{
			// Seek and transfer run under the handle's monitor, so two threads cannot interleave
			// positions on it.
			synchronized (h)
				{
				h.seek(lPos);
				if (fWrite)
					h.write(ab, 0, cb);
				else
					h.readFully(ab, 0, cb);
				}
			}
		catch (IOException e)
			{
			throw new LHIOException(T.Name(), fOverflow, fWrite ? "Writing" : "Reading", e.getMessage());
			}
		// Only a write that succeeded marks its file updated for FlushFile.
		if (fWrite)
			{
			if (fOverflow)
				T.OVUpdated = true;
			else
				T.LKUpdated = true;
			}
		}

	private void Truncate(boolean fOverflow, long cb)
			throws LHException
		{
		try
			{
			(fOverflow ? T.OV : T.LK).setLength(cb);
			}
		catch (IOException e)
			{
			throw new LHIOException(T.Name(), fOverflow, "Truncating", e.getMessage());
			}
		}

	static final int HDR  = 26;
	static final int LINK = 4;

	private final LHTable T;

	/**
	 * F reads and M writes; Merge swaps them.
	 */
	LHBuffer M, F;

	// the entry last read or written
	int len_reclength, reclength, len_recidlength, recidlength;

	// where the entry found by FindKeyId starts
	boolean overflowsave;
	int     framesave, indexsave;

	// bytes of the entries FindKeyId passed over: the whole group when the key is absent
	int grouplength;

	/**
	 * -1 while no group lock is held.
	 */
	private int     m_nLocked = -1;
	/**
	 * Bytes taken by the last length read by InLength.
	 */
	private int     m_cbLength;
	private boolean m_fCounted;
	}
