package com.ixnetro.cassino.strategy;

import com.ixnetro.cassino.model.Player;

/**
 * Chooses and plays one turn for a player.
 */
public interface PlayerTurn {
	
	/**
	 * Takes a turn for the passed in player.
	 */
	void takeTurn(Player player);
}
