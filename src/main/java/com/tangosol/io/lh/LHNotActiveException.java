/*
 * The message is the object's name followed by "is not active".
 */
package com.tangosol.io.lh;

/**
* Thrown when an object that has been closed is used.
*/
public class LHNotActiveException
		extends LHException
	{
	LHNotActiveException(String sWhat)
		{
		super(sWhat + " is not active");
		}
	}
