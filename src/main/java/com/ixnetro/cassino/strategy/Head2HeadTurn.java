/*
 * Implements PlayerTurn for head-to-head play by holding the game model; takeTurn writes an info
 * log entry and changes nothing.
 */
package com.ixnetro.cassino.strategy;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Player;

public class Head2HeadTurn  implements PlayerTurn {

	private CassinoModel model;
	private boolean endDelay = false;
	
public Head2HeadTurn(CassinoModel model){
	this.model = model;
}

	@Override
	public void takeTurn(final Player compPlayer) 
	{
		Logg.i("cassino", "Head2HeadTurn takeTurn()");

	}

}
