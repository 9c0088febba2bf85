/*
 * Walks every key of an LHTable one group at a time. nextKey refills a buffered key list by
 * reading the next group through LHSubs until the groups up to Modulo are used up. The constructor
 * increments the table's SelectLocks and appends this select to the table's doubly linked select
 * queue. close undoes both and closes the table's files once no file handles or selects remain
 * queued.
 */
package com.tangosol.io.lh;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
* The LHSelect of a table: it reads the keys one group at a time, in group order.
*/
public class JLHSelect
		implements LHSelect
	{
	JLHSelect(JLHSession session, LHTable table, Properties options)
		{
		Table = table;
		// The count and the queue are guarded by separate monitors.
		synchronized (table.syncResize)
			{
			table.SelectLocks++;
			}
		synchronized (table.syncLHQueues)
			{
			m_Previous = table.LHSelectQueueTail;
			if (m_Previous == null)
				table.LHSelectQueueHead = this;
			else
				m_Previous.m_Next = this;
			table.LHSelectQueueTail = this;
			}
		m_fActive = true;
		}

	/**
	* {@inheritDoc}
	*/
	public synchronized byte[] nextKey()
			throws LHException
		{
		if (!m_fActive)
			throw new LHNotActiveException("LHSelect");

		// This is a loop because a group may hold no keys; for example, an empty group 3 is
		// skipped and group 4 is read in the same call.
		while (m_iKey == m_listKeys.size())
			{
			LHSubs D = LHSubs.InitData(Table);
			try
				{
				// The check comes before clearing, so every call after the walk ends returns null
				// again.
				if (m_nGroup >= Table.Modulo)
					return null;
				m_listKeys.clear();
				m_iKey = 0;
				D.ReadKeys(m_nGroup++, m_listKeys);
				}
			finally
				{
				// TermData runs in finally, whether the Modulo check returns or the read throws.
				D.TermData();
				}
			}
		return m_listKeys.get(m_iKey++);
		}

	/**
	* {@inheritDoc}
	*/
	public synchronized void close()
		{
		// A second close does nothing, so SelectLocks is never decremented twice.
		if (!m_fActive)
			return;
		m_fActive = false;

		synchronized (Table.syncResize)
			{
			Table.SelectLocks--;
			}
		// As for a file, the table's files are closed when nothing remains queued on it.
		synchronized (Table.syncLHQueues)
			{
			if (m_Previous == null)
				Table.LHSelectQueueHead = m_Next;
			else
				m_Previous.m_Next = m_Next;
			if (m_Next == null)
				Table.LHSelectQueueTail = m_Previous;
			else
				m_Next.m_Previous = m_Previous;

			if (Table.LHFileQueueTail == null && Table.LHSelectQueueTail == null)
				Table.CloseFiles();
			}
		}

	private final LHTable      Table;
	private boolean            m_fActive;
	private JLHSelect          m_Next;
	private JLHSelect          m_Previous;
	private final List<byte[]> m_listKeys = new ArrayList<>();
	private int                m_iKey;
	private int                m_nGroup;
	}
