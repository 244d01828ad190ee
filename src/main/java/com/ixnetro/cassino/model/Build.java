/*
 * Records a build move: the takeable group built on, the card played onto it, the card meant to
 * capture it, the player who made it, and a points value set later. containsBuild and
 * containsOpponentBuild check ownership of the board containers that hold the takeable's cards.
 */
package com.ixnetro.cassino.model;

import java.util.ArrayList;

public class Build {

	private Takeable takeable;
	private Card buildCard;
	private Card captureCard;
	private Player byPlayer;
	private int points =0;
	
	
	public Build(Takeable takeable, Card buildCard, Card captureCard, Player byPlayer) {
		this.takeable = takeable;
		this.buildCard = buildCard;
		this.captureCard = captureCard;
		this.byPlayer = byPlayer;
	}
	
	
	public Card getBuildCard() {
		return buildCard;
	}

	

	public Card getCaptureCard() {
		return captureCard;
	}

	



	public ArrayList<Card> getCards() {
		return takeable.getCards();
	}

	
	public Takeable getTakeable() {
		return takeable;
	}


	public Player getByPlayer() {
		return byPlayer;
	}


	public int getPoints() {
		return points;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}
	
	
	/**
	 * A build's rank is the rank of its capture card.
	 */
	public int getRank() {
		return captureCard.getRank();
	}


	public boolean containsOpponentBuild(ArrayList<CardContainer> containers) {
		return containsBuild(containers, byPlayer.getOppositePlayer());
	}
	
	
	public boolean containsBuild(ArrayList<CardContainer> containers, Player owner) {
		
		// Only containers that Util.findContainers matches to the takeable's cards are checked;
		// owners are compared by reference, and the first match returns true.
		ArrayList<CardContainer> myContainers = Util.findContainers(takeable.getCards(), containers);
		
		for (CardContainer container : myContainers) {
			if (container.getOwner() != null && container.getOwner() == owner)
				return true;
		}
			
		
		
		return false;
	}
	
	
	public ArrayList<Card> getBoardCards() {
		ArrayList<Card> boardCards = takeable.getCards();
		// Drops the played card from the list returned by takeable.getCards(), leaving the cards
		// that were already on the board.
		boardCards.remove(buildCard);
		return boardCards;
	}
	
	
	
	
}
