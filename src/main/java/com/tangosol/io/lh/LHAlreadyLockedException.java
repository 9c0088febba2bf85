/*
 * Tells a lock conflict with another session apart from a repeated lock by the same session,
 * through both the message and isLockedByOther.
 */
package com.tangosol.io.lh;

/**
* Thrown when a file or record lock cannot be taken because it is already held.
*/
public class LHAlreadyLockedException
		extends LHException
	{
	LHAlreadyLockedException(boolean fOther)
		{
		super(fOther ? "Locked by another session" : "Already locked by this session");
		m_fOther = fOther;
		}

	/**
	* Returns true when another session holds the lock, false when this session does.
	*/
	public boolean isLockedByOther()
		{
		return m_fOther;
		}

	private final boolean m_fOther;
	}
