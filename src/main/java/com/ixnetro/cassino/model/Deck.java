/*
 * Models a deck whose cards are dealt in order from a shuffled array by advancing nextCardNum.
 * Alongside the array it keeps per-rank counts, spade flags and a rank-by-suit grid of separate
 * card objects. Each card dealt through getNextCard clears its entries, so callers can ask what is
 * still undealt. statsFormat is the concatenated serialization of the current order: shuffle,
 * setCards and deserialize rebuild it, and serialize and hasSameCards read it. deserialize
 * restores the order and position, then replays the dealt cards to rebuild the counters.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.Logg;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class Deck {
	private static final SecureRandom RANDOM = new SecureRandom();
	private Card cards[];
	/**
	 * Indexed [rank][suit slot] with row 0 unused; a slot becomes null once that card is dealt.
	 */
	private Card[][] cardsByRank = new Card[14][4];
	/**
	 * Undealt cards per rank, starting at 4; index 0 is unused.
	 */
	private int[] cardRanks = new int[14]; 
	/**
	 * Index 0 counts undealt spades, starting at 13; index r is 1 while the spade of rank r is
	 * undealt, else 0.
	 */
	private int[] cardSpades = new int[14]; 
	private int nextCardNum;
	private String statsFormat;
	private int totalCards = 52;
	private boolean fake = false;
	private long deckId;

	public Deck() {
		init();
		buildCardRanks();
	}

	private void init() {
		// Built rank-major, so indexes i*4 to i*4+3 hold rank i+1 in suits s, h, d and c until
		// shuffle reorders them.
		cards = new Card[52];
		for (int i = 0; i < 13; i++) {
			cards[i * 4] = Card.newCard(i + 1, "s");
			cards[i * 4 + 1] = Card.newCard(i + 1, "h");
			cards[i * 4 + 2] = Card.newCard(i + 1, "d");
			cards[i * 4 + 3] = Card.newCard(i + 1, "c");
			cardRanks[i + 1] = 4;
			cardSpades[i + 1] = 1;
		}
		cardSpades[0] = 13;
		nextCardNum = 0;
	}

	private void buildCardRanks() {
		for(int rank = 1; rank < 14; rank++) {
			cardsByRank[rank][0] = Card.newCard(rank, "s");
			cardsByRank[rank][1] = Card.newCard(rank, "h");
			cardsByRank[rank][2] = Card.newCard(rank, "d");
			cardsByRank[rank][3] = Card.newCard(rank, "c");
		}
	}

	private void buildStatsFormat() {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < cards.length; i++) {
			buf.append(cards[i].serialize());
		}
		statsFormat = buf.toString();
	}

	public String getStatsFormat() {
		return statsFormat;
	}
	
	public int getRemainingNumberOfCards() {
		return cards.length - nextCardNum;
	}
	
	public boolean getFake() {
		return fake;
	}
	
	public int getTotalCards() {
		return totalCards;
	}
	
	public long getDeckId() {
		return deckId;
	}

	public void setDeckId(long deckId) {
		this.deckId = deckId;
	}

	public void shuffle() {
		// Each position from the end swaps with a uniformly chosen position at or below it; for
		// example, i=51 picks j in 0..51.
		for (int i = cards.length - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			Card t = cards[i];
			cards[i] = cards[j];
			cards[j] = t;
		}
		
		// DEBUG
		for(int i = 0; i < 52; i++) {
			if(cards[i] == null) {
				Logg.i("cassino", "Bad shuffle: " + i);
			}
		}
		
		// Keeps statsFormat matching the new order.
		buildStatsFormat();
	}
	
	public void fakeLastDeal() {
		fake = true;
		// Jumps to the last 8 of 52 cards without touching the rank and spade counters.
		nextCardNum = 44;
	}
	
	public Card[] getCards() {
		return cards;
	}
	
	public void setCards(Card[] cards) {
		this.cards = cards;
		buildStatsFormat();
	}

	public Card getCard(int i) {
		return cards[i];
	}

	public Card getNextCard() {
		int n = nextCardNum;

		// Past the end, returns null and leaves the position unchanged.
		if (n >= cards.length) {
			return null;
		}

		nextCardNum++;
		Card card = cards[n];

		updateRanksSpades(card);
		return card;
	}

	private void initRanksSpades() {
		cardSpades[0] = 13;
		for (int i = 1; i < 14; i++) {
			cardRanks[i] = 4;
			cardSpades[i] = 1;
		}
	}

	private void updateRanksSpades(Card c) {
		int rank = c.getRank();
		int suit = c.getSuitNum();
		// The grid lookup relies on getSuitNum using the same slot order as buildCardRanks.
		this.cardsByRank[rank][suit] = null;
		cardRanks[rank]--;

		// Suit number 0 counts as spades; for example, dealing rank 7 of suit 0 sets cardSpades[7]
		// to 0 and drops cardSpades[0] from 13 to 12.
		if (suit == 0) {
			cardSpades[rank] = 0;
			cardSpades[0]--;
		}
	}

	public int getNextCardNum() {
		return nextCardNum;
	}

	public void setNextCardNum(int nextCardNum) {
		this.nextCardNum = nextCardNum;
	}

	public int cardsByRankLeftInDeck(int rank) {
		return cardRanks[rank];
	}

	public boolean bigCasinoLeftInDeck() {
		// Slot 2 of row 10 was built with suit "d", so this stays true until that ten is dealt.
		return cardsByRank[10][2] != null;
	}

	public boolean littleCasinoLeftInDeck() {
		// Slot 0 of row 2 was built with suit "s".
		return cardsByRank[2][0] != null;
	}

	public boolean hasSameCards(String serialized) {
		if (getStatsFormat().equals(serialized)) {
			return true;
		}

		return false;
	}
	
	public String serialize() {
		// Writes a keyed fragment rather than a whole object, so it must sit inside an enclosing
		// JSON object; "c" holds statsFormat as is.
		StringBuffer buf = new StringBuffer("\"dk\":{");
		buf.append("\"n\":" + nextCardNum + ",");
		buf.append("\"c\":\"" + statsFormat + "\",");
		buf.append("\"id\":" + deckId);
		buf.append("}");

		return buf.toString();
	}

	public static Deck deserialize(JSONObject obj) throws JSONException {
		Deck deck = new Deck();
		try {
			deck.nextCardNum = obj.getInt("n");
			deck.cards = deserializeCards(obj.getString("c"));
			deck.totalCards = deck.cards.length;
			// Replays the dealt cards: with n=3, the first three cards of the restored order leave
			// the counters and grid, matching a live deck after three getNextCard calls.
			deck.initRanksSpades();
			for (int i = 0; i < deck.nextCardNum; i++) {
				deck.updateRanksSpades(deck.cards[i]);
			}

			if (obj.has("id")) {
				deck.setDeckId(obj.getInt("id"));
			}
			deck.buildStatsFormat();
		} catch (JSONException e) {
			Logg.e("cassino", "Deck JSONException: " + e.getMessage());
			throw e;
		}
		return deck;
	}
	
	public static Card[] deserializeCards(String serialized) {
		Card[] cards = null;
		
		try {
			// Each card takes two characters, so a 6-character string gives 3 cards; any failure,
			// such as an odd length overrunning substring, is logged and returns null.
			cards = new Card[serialized.length() / 2];
			for(int i = 0; i < serialized.length(); i+= 2) {
				cards[i / 2] = Card.deserialize(serialized.substring(i, i + 2));
			}
		} catch(Exception e) {
			Logg.e("cassino", "Error deserializing cards: " + serialized + ": " + e.getMessage());
			return null;
		}
		return cards;
	}
}
