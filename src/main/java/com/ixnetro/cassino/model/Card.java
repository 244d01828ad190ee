/*
 * Represents a playing card and keeps one shared instance per rank and suit in a static table, so
 * newCard and deserialize hand back the same object for the same card. A card is encoded as two
 * characters, a rank character from rankString followed by a suit letter from suitString.
 * getAllSuits gives the four cards of one rank in spade, heart, diamond, club order.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import java.util.ArrayList;

public class Card {
	private static final String[] ranks = 
		new String[] {"", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
	//10diamonds is big casino, 2 spades is little casino
	
	private static final String[] suits = new String[] {"Spades", "Hearts", "Diamonds", "Clubs"};
	
	/**
	 * Indexed by suit index times 13 plus rank, so the king of clubs lands at 3*13+13 = 52, the
	 * last slot.
	 */
	private static Card[] cards = new Card[53];
	
	
	
	private int rank;
	private String suit;
	private String name;
	private int suitNum;
	private int cardNum;
	
	/**
	 * These must stay above BIG_CASSINO and LITTLE_CASSINO, because static fields initialize in
	 * textual order and newCard reads them.
	 */
	private static String rankString = "0123456789tjqk";
	private static String suitString = "shdc";
	
	public static Card BIG_CASSINO = newCard(10, "d");
	public static Card LITTLE_CASSINO = newCard(2, "s");
	
	
	/**
	 * Slot 0 stays null; the static block fills ranks 1 to 13.
	 */
	private static ArrayList[] allSuits = new ArrayList[14];
	static {
		for (int i = 1; i < 14; i++) {
			ArrayList<Card> cardList = new ArrayList<Card>();
				
			cardList.add(newCard(i, "s"));
			cardList.add(newCard(i, "h"));
			cardList.add(newCard(i, "d"));
			cardList.add(newCard(i, "c"));
			
			allSuits[i] = cardList;
			
		}
	}
	
	
	private Card(int rankNum, String suit) {
		this.rank = rankNum;
		this.suit = suit.substring(0, 1);
		this.suitNum = suitString.indexOf(suit);
		// The name is a single character, so rank 10 becomes "t" and every card serializes to
		// exactly two characters.
		this.name = rankString.substring(rankNum, rankNum+1);
		cardNum = suitNum * 13  + rankNum;
	}

	public static Card newCard(int rank, String suit) {
		int suitIndex = suitString.indexOf(suit);
		// The cache is checked first; a new Card is built and stored only the first time a rank
		// and suit are asked for.
		Card card  = cards[suitIndex*13+rank];
		
		if (card == null) {
			card = new Card(rank, suit);
			cards[suitIndex*13 + rank] =  card;
		}
		
		return card;
		
	}
	
	
	private static int getRank(String rank) {
		return rankString.indexOf(rank);
	}
	
	
	public String getSuit() {
		return suit;
	}
	
	public int getSuitNum() {
		return suitNum;
	}
	
	public int getCardNum() {
		return cardNum;
	}
	
	public String getName() {
		return name;
	}
	
	public int getRank() {
		return rank;
	}
	
	public boolean isBigCasino() {
		//10 of diamonds
		return suit.equals("d") && rank == 10;
	}
	
	
	public boolean isLittleCasino() {
		//2 of spades
		return suit.equals("s") && rank == 2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		
		if (o == null || !(o instanceof Card))
			return false;
		
		Card otherCard = (Card)o;
		return otherCard.rank == rank && otherCard.suit.equals(suit);
		
	}

	@Override
	public String toString() {
		// Example: rank 11 with suit "h" gives "J-Hearts".
		return ranks[rank] + "-" + suits[suitString.indexOf(suit)];
	}
	
	
	public String serialize() {
		StringBuffer buff = new StringBuffer();
		buff.append(name).append(suit);
		return buff.toString();
		
	}
	

	
	public static Card deserialize(String cardString) {
		
		
		try {
			// Example: "th" splits into "t" and "h" and yields newCard(10, "h").
			String c = cardString.substring(0, 1);
			String s = cardString.substring(1);
			
			if (!rankString.contains(c) || !suitString.contains(s)) {
				throw new RuntimeException("Card::deserialize card=" + s);
			}
			int cn = rankString.indexOf(c);
	
			return newCard(cn, s);
		} catch (Exception e) {
			Logg.e("cassino", "Card deserialize exception: " + e.getMessage());
			// Any failure, including the check above, is logged and rethrown with the whole input
			// string.
			throw new RuntimeException("Card::deserialize card=" + cardString);
		}
		
	}
	
	public static ArrayList<Card> getAllSuits(int rank) {
		ArrayList<Card>all = new ArrayList<Card>();
		// Returns a copy, so callers can change the list without altering the shared table; rank
		// must be 1 to 13.
		all.addAll(allSuits[rank]);
		return all;
	}
	
	
	public static String getRankString(int rank) {
		return ranks[rank];
	}

}
