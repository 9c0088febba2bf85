/*
 * Records the group number and the lock mode of one group lock.
 */
package com.tangosol.io.lh;

/**
* A group lock taken through LHFile.lockGroup.
*/
class LHGroupLock
	{
	int     group;
	boolean exclusive;
	}
