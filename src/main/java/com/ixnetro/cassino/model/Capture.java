/*
 * Records a capture: the cards taken, the card used, the capturing player, and the owner the
 * takeable had when the capture was created, plus a points value set later.
 */
package com.ixnetro.cassino.model;

import java.util.ArrayList;

public class Capture {

	private ArrayList<Card> cards;
	private Card withCard;
	private Player byPlayer;
	private Player owner;
	private int points =0;
	
	public Capture(Takeable takeable, Card withCard, Player byPlayer) {
		this.withCard = withCard;
		this.byPlayer = byPlayer;
		// Cards and owner are read once here, so later changes to the takeable's owner are not
		// seen by containsOpponentBuild.
		this.cards = takeable.getCards();
		this.owner = takeable.getOwner();
	}
	
	
	public ArrayList<Card> getCards() {
		return cards;
	}

	public Card getWithCard() {
		return withCard;
	}



	public Player getByPlayer() {
		return byPlayer;
	}

	
	public int getRank() {
		return withCard.getRank();
	}
	
	
	public boolean containsOpponentBuild() {
		return owner == byPlayer.getOppositePlayer();
	}
	
	
	public int getPoints() {
		return points;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}
	
}
