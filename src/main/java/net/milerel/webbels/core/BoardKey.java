/*
 * Wraps a board copy so that states compare and hash by board content, which makes it usable as a
 * hash key.
 */
package net.milerel.webbels.core;

import java.util.Arrays;

class BoardKey
{
	byte[] board;

	public void fromState(State s)
	{
		// Cloning keeps the key unchanged if the state's array is modified later.
		board = s.board.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		if( obj==null || !(obj instanceof BoardKey)) {return false;}
		if( obj==this) {return true;}
		return Arrays.equals(board, ((BoardKey) obj).board);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(board);
	}
}
