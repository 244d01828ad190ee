/*
 * Groups card containers of one rank that can be taken together, with an owner that may be null.
 * Each query gathers the cards afresh from the containers, and the Util counters for spades, aces
 * and casinos work on that list.
 */
package com.ixnetro.cassino.model;

import java.util.ArrayList;

public class Takeable {
	
	protected int rank;
	protected Player owner;
	protected ArrayList<CardContainer> containers = new ArrayList<CardContainer>();
	
	public Takeable(CardContainer c) {
		rank = c.getRank();
		owner = c.getOwner();
		containers.add(c);
	}

	public ArrayList<Card> getCards() {
		ArrayList<Card> cards = new ArrayList<Card>();
		for(CardContainer c : containers) {
			cards.addAll(c.getCards());
		}
		return cards;
	}
	
	public boolean isEqualRanks() {
		return containers.get(0).isEqualRanks();
	}

	/**
	 * Throws on a rank mismatch; b's owner replaces this one only when b has an owner.
	 */
	public void combineWith(Takeable b) {
		if(b.getRank() != getRank()) {
			throw new RuntimeException("Can't combine takeable: bad rank or equalRanks");
		}
		
		if (b.getOwner() != null) {
			this.owner = b.getOwner();
		}
		containers.addAll(b.getContainers());
	}

	public boolean canCombineWith(Takeable b, Player player) {
		// Overlapping cards rule out a merge; otherwise the owners must be compatible.
		if (Util.sharesCards(getCards(), b.getCards())) {
			return false;
		}
		
		if (this.isCompatibleWithOwner(b.getOwner())) {
			return true;
		}
		
		return false;
	}

	public boolean containsOpponentBuild(Player player) {
		return getOwner() == player;
	}

	public int getSpades() {
		return Util.getSpades(getCards());
	}

	public boolean containsBigCasino() {
		return Util.containsBigCasino(getCards());
	}

	public boolean containsLittleCasino() {
		return Util.containsLittleCasino(getCards());
	}

	public int getAces() {
		return Util.getAces(getCards());
	}

	public int getRank() {
		return rank;
	}

	public Player getOwner() {
		return owner;
	}
	
	public ArrayList<CardContainer> getContainers() {
		return containers;
	}
	
	public boolean isCompatibleWithOwner(Player player) {
		// A null owner on either side counts as compatible.
		return getOwner() == null || player == null || getOwner() == player;
	}
	
	public boolean hasEqualCards(ArrayList<Card> cards) {
		ArrayList<Card> containerCards = new ArrayList<Card>();
		containerCards.addAll(getCards());
		
		if (containerCards.size() != cards.size()) {
			return false;
		}
		
		// Compares as multisets, with each card removing one equal card: container [A,A,5] against
		// [A,5,5] fails at the second 5.
		for (Card c : cards) {
			if (!containerCards.remove(c)) {
				return false;
			}
		}
		
		return containerCards.size() == 0;
	}
	
	
}
