/*
 * Holds one frame's bytes together with the group and frame they came from and a working index
 * into them.
 */
package com.tangosol.io.lh;

/**
* The image of one frame and a position in it.
*/
class LHBuffer
	{
	LHBuffer(int cb)
		{
		buffer = new byte[cb];
		}

	byte[]  buffer;
	int     group;
	boolean overflow;   // the frame is in OV, else it is the group's primary frame in LK
	int     frame;
	int     index;
	}
