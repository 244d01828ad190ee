/*
 * Groups board cards into one unit, either a single loose card or a build, with a declared rank,
 * an equal-ranks flag and an optional owning player. addCard and addCards reject a repeated card,
 * and reject picture cards once two or more cards are held, by throwing ContainerException.
 * canChangeRank decides whether a player may re-rank the group. serialize and deserialize use a
 * compact JSON form, and equals compares only the cards.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardContainer {
	private ArrayList<Card> cards = new ArrayList<Card>();
	/**
	 * For a single-card container this is that card's rank; for a build it is the declared value,
	 * which need not equal the card sum.
	 */
	private int rank;
	private boolean equalRanks;
	private Player owner;

	public CardContainer(Card card) {
		cards.add(card);
		rank = card.getRank();
	}

	/**
	 * Starts with no cards; the caller adds them afterwards.
	 */
	public CardContainer(int rank, boolean equalRanks) {
		this.rank = rank;
		this.equalRanks = equalRanks;

	}

	
	public int getRank() {
		return rank;
	}
	
	
	public Player getOwner() {
		return owner;
	}

	public void setOwner(Player player) {
		this.owner = player;
	}

	
	
	/**
	 * Empty or one-card containers can always change, and an owner cannot change its own build;
	 * otherwise the sum must match, e.g. 3 and 5 declared as 8 gives true, while 4 and 4 declared
	 * as 4 sums to 8 and gives false.
	 */
	public boolean canChangeRank(Player byPlayer) {
		if (cards.size() < 2)
			return true;

		if (byPlayer == owner && owner != null)
			return false;

		return getRankSum() == rank;

	}
	
	
	
	public boolean sharesCardsWith(CardContainer container) {
		
		// True as soon as any card is held by both.
		return sharesCardsWith(container.getCards());
	}
	
	public boolean sharesCardsWith(ArrayList<Card> others) {
		for (Card c : others) {
			if (cards.contains(c))
				return true;
		}
		
		return false;
	}

	public boolean isEqualRanks() {
		return equalRanks;
	}

	public ArrayList<Card> getCards() {
		return cards;
	}
	
    public int getRankSum() {
		
		int sum = 0;
		for (Card card : cards) {
			sum += card.getRank();
		}
		return sum;
	}

    
    public void addCard(Card card) {

    	// Logs a stack trace of the current call path before throwing, so the code that tried to
    	// add the duplicate shows up in the log.
    	if (getCards().contains(card)) {
    		Logg.i("cassino", "Can't add the same card to the card container");
    		StringWriter sw = new StringWriter();
		    Throwable aThrowable = new Throwable("");
            aThrowable.printStackTrace(new PrintWriter(sw));
            
    		Logg.e("cassino", "**************   Stacktrace begin  ******************************");
	         Logg.e("cassino", sw.toString());    
    		Logg.e("cassino", "***************** StackTrace end **************************");
    		throw new ContainerException("Can't add the same card to the card container: " + card.getName());
    		
    	}
    	
		// A rank above 10 is refused only once two or more cards are held; a one-card container
		// still accepts it.
		if (cards.size() > 1 && card.getRank() > 10) {
			Logg.i("cassino", "Can't build with picture cards: " + card.getName());
			throw new ContainerException("Can't build with picture cards: " + card.getName());
		}
		
		cards.add(card);
	}

    
	public void addCards(ArrayList<Card> newCards) {
		for (Card c : newCards) {
			addCard(c);
		}

	}
    
    
	@Override
	public String toString() {

		StringBuffer buff = new StringBuffer();
		for (Card card : cards) {
			if (buff.length() > 0)
				buff.append(", ");

			buff.append(card.toString());
		}

		StringBuilder builder = new StringBuilder().append("(")
				.append(buff.toString()).append("  player-")
				.append(owner != null ? owner.getId() : "0").append(" rank: ")
				.append(rank).append(")");
		return builder.toString();

	}
	
	
	public String serialize() {
		// Example: rank 8, unowned, not equal ranks, holding 3 of spades and 5 of hearts gives
		// {"r":8,"o":0,"eq":0,"c":"3s5h"}.
		StringBuffer buff = new StringBuffer("{");
		buff.append("\"r\":" + rank + ",");
		buff.append("\"o\":" + (owner==null ? 0:owner.getId()) + ",");
		buff.append("\"eq\":" + (equalRanks ? 1:0) + ",");
		buff.append("\"c\":" + "\"");
		for (int i = 0; i < cards.size(); i++) {
			buff.append(cards.get(i).serialize());
		}
		buff.append("\"}");
		
		return buff.toString();
		
	}
	
	
	public static CardContainer deserialize(JSONObject jsonContainer) throws JSONException {
		CardContainer container;
		try {
			int rankInt = jsonContainer.getInt("r");
			boolean equalRanks = jsonContainer.getInt("eq") == 1;
			int ownerStatus = jsonContainer.getInt("o");
			container = new CardContainer(rankInt, equalRanks);
			// Owner 1 becomes PLAYER and any other non-zero value OPPONENT; 0 leaves the container
			// unowned.
			if (ownerStatus != 0)
				container.owner = ownerStatus == 1 ? Player.PLAYER:Player.OPPONENT;

			
			String cards = jsonContainer.getString("c");
			
			
			// An empty or one-character card string is rejected with a JSONException, which the
			// catch below logs and rethrows.
			if (cards.length() < 2)
				throw new JSONException("CardContainer::deserialize cards=" +cards);
			// each card is encoded as two characters: rank and suit
			for (int i = 0; i < cards.length(); i += 2) {
				// Cards go straight into the list, so addCard's duplicate and picture-card checks
				// do not run while loading.
				container.cards.add(Card.deserialize(cards.substring(i, i+2) ));
				
			}
			
	
		} catch (JSONException e) {
			Logg.e("cassino", "CardContainer::deserialize JSONException" + e.getMessage());
			throw e;
		}
		
		return container;
		
	}

	@Override
    public Object clone() {
    	// The copy is filled through addCards, so addCard's checks run again; the Card objects
    	// themselves are shared, not copied.
    	CardContainer container = new CardContainer(getRank(), isEqualRanks());
    	container.addCards(this.getCards());
    	container.setOwner(owner);
    	return container;
    	
    }
	
	
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CardContainer))
			return false;
		
		CardContainer other = (CardContainer)object;
		// Order does not matter, and rank, owner and the equal-ranks flag are ignored.
		if (other.getCards().size() != getCards().size())
			return false;
		
		for (Card c : getCards()) {
			if (!other.getCards().contains(c))
				return false;
		}
		
		
		return true;
		
		
	}
	
	
	/**
	 * A non-static inner class, so it is created from inside a CardContainer instance, as addCard
	 * does.
	 */
	public class ContainerException extends RuntimeException {
		
		private static final long serialVersionUID = 1901018532331438298L;

		public ContainerException(String s) {
			super(s);
		}
		
		
	}
	
}
