/*
 * Static helpers for the card model. They count and find particular cards in lists, score a
 * capture, compare and copy card groups, and pack card lists to and from strings. The class also
 * writes and reads whole text files in the app's external files directory and formats the current
 * time. No state is kept between calls. The card helpers match suits by the strings "s" and "d",
 * and ranks by number, with 1 counted as an ace and ranks above 10 as picture cards.
 */
package com.ixnetro.cassino.model;

import android.content.Context;

import com.ixnetro.cassino.Logg;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
	
	public static int getSpades(ArrayList<Card> cards) {
		int spades = 0;
		for(Card card : cards) {
			String suit = card.getSuit();
			if(suit.equals("s")) {
				spades++;
			}
		}
		return spades;
	}
	
	/**
	 * True on the first card with suit "d" and rank 10. An empty list gives false.
	 */
	public static boolean containsBigCasino(ArrayList<Card> cards) {
		for(Card card : cards) {
			String suit = card.getSuit();
			int rank = card.getRank();
			if(suit.equals("d") && rank == 10) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean containsLittleCasino(ArrayList<Card> cards) {
		for(Card card : cards) {
			String suit = card.getSuit();
			int rank = card.getRank();
			if(suit.equals("s") && rank == 2) {
				return true;
			}
		}
		return false;
	}
	
	public static int getAces(ArrayList<Card> cards) {
		int aces = 0;
		for(Card card : cards) {
			int rank = card.getRank();
			if(rank == 1) {
				aces++;
			}
		}
		return aces;
	}
	
	/**
	 * Collects each container holding any of the given cards, in order of first match.
	 * ret.contains stops a container holding several of the cards from being added twice. Matching
	 * relies on Card's equality through List.contains.
	 */
	public static ArrayList<CardContainer> findContainers(ArrayList<Card> cards, ArrayList<CardContainer> containers) {
		ArrayList<CardContainer> ret = new ArrayList<CardContainer>();
		for(Card card : cards) {
			for(CardContainer container : containers) {
				if(container.getCards().contains(card) && !ret.contains(container)) {
					ret.add(container);
				}
			}
		}
		return ret;
	}
	
	public static boolean sharesCards(ArrayList<Card> first, ArrayList<Card> second) {
		for(Card card : first) {
			if(second.contains(card)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the lists as multisets: each card in cards2 removes one equal card from a copy of
	 * cards1, so duplicates must match in number. For [A, A, B] against [A, B, B], A and B are
	 * removed, then the second B finds no match and the result is false.
	 */
	public static boolean hasEqualCards(ArrayList<Card> cards1, ArrayList<Card> cards2) {
		if(cards1.size() != cards2.size()) {
			return false;
		}
		ArrayList<Card> cards1Copy = new ArrayList<Card>();
		cards1Copy.addAll(cards1);
		for(Card card : cards2) {
			if(!cards1Copy.remove(card)) {
				return false;
			}
		}
		return cards1Copy.size() == 0;
	}
	
	/**
	 * The new list holds each container's clone() result in the same order, sized up front to the
	 * input's size.
	 */
	public static ArrayList<CardContainer> copyCardContainers(ArrayList<CardContainer> containers) {
		ArrayList<CardContainer> ret = new ArrayList<CardContainer>(containers.size());
		for(int i = 0; i < containers.size(); i++) {
			ret.add((CardContainer) containers.get(i).clone());
		}
		return ret;
	}
	
	/**
	 * Scores the hand card together with the board cards. For a hand ten of "d" and a board ace of
	 * "s", the ten adds 20 and the ace adds 10. Two cards then add 2 and one spade adds 1, for a
	 * total of 33.
	 */
	public static int getPoints(Card handCard, ArrayList<Card> boardCards) {
		int points = 0;
		int spades = 0;
		ArrayList<Card> allCards = new ArrayList<Card>();
		allCards.addAll(boardCards);
		allCards.add(handCard);
		for(Card card : allCards) {
			int rank = card.getRank();
			String suit = card.getSuit();
			if(rank == 10 && suit.equals("d")) {
				points += 20;
			} if(rank == 1) {
				points += 10;
			} if(rank == 2 && suit.equals("s")) {
				points += 10;
			} if(suit.equals("s")) {
				spades++;
			}
		}
		// Every card, hand card included, adds one point, and each spade adds one more.
		points += allCards.size();
		points += spades;
		return points;
	}
	
	public static ArrayList<Card> getPictureCards(ArrayList<Card> cards) {
		ArrayList<Card> pictureCards = new ArrayList<Card>();
		for(Card card : cards) {
			int rank = card.getRank();
			if(rank > 10) {
				pictureCards.add(card);
			}
		}
		return pictureCards;
	}
	
	/**
	 * Returns null, not an empty list, when cards is empty. All cards tied at the lowest rank are
	 * kept in input order, so ranks [5, 3, 3, 7] give both 3s.
	 */
	public static ArrayList<Card> getLowestRankedCards(ArrayList<Card> cards) {
		ArrayList<Card> lowestCards = new ArrayList<Card>();
		int size = cards.size();
		if(size == 0) {
			return null;
		}
		Card lowestCard = cards.get(0);
		lowestCards.add(lowestCard);
		int lowestRank = lowestCard.getRank();
		for(int i = 1; i < size; i++) {
			Card card = cards.get(i);
			if(card.getRank() < lowestRank) {
				lowestRank = card.getRank();
				lowestCards.clear();
				lowestCards.add(card);
			} else if(card.getRank() <= lowestRank) {
				lowestCards.add(card);
			}
		}
		return lowestCards;
	}
	
	/**
	 * Mirrors getLowestRankedCards: null when empty, and every card tied at the top rank kept in
	 * input order.
	 */
	public static ArrayList<Card> getHighestRankedCards(ArrayList<Card> cards) {
		ArrayList<Card> highestCards = new ArrayList<Card>();
		int size = cards.size();
		if(size == 0) {
			return null;
		}
		Card highestCard = cards.get(0);
		highestCards.add(highestCard);
		int highestRank = highestCard.getRank();
		for(int i = 1; i < size; i++) {
			Card card = cards.get(i);
			if(card.getRank() > highestRank) {
				highestRank = card.getRank();
				highestCards.clear();
				highestCards.add(card);
			} else if(card.getRank() >= highestRank) {
				highestCards.add(card);
			}
		}
		return highestCards;
	}
	
	/**
	 * The writer opens with append false, so each call replaces the file and keeps only this
	 * string, ended by "\r" and the system line separator. Any failure is logged and swallowed, so
	 * callers get no signal that the write did not happen.
	 */
	public static void writeLog(String filename, Context context, String logString) {
		try {
		    File root = context.getExternalFilesDir(null);
		    File logFile = new File(root, filename);
		    try (FileWriter logWriter = new FileWriter(logFile, false)) {
		        logWriter.append(logString + "\r" + System.getProperty("line.separator"));
		    }
		    Logg.i("cassino", logString);
		}
		catch(Exception e) {
		    Logg.e("cassino", "Exception writing to Logg.txt on sdcard");
		    Logg.e("cassino", e.getMessage());
		    Logg.e("cassino", e.getStackTrace().toString());
		}
	}
	
	/**
	 * Takes its arguments in a different order from the other overload and sends the message to
	 * Logg.i before delegating.
	 */
	public static void writeLog(Context context, String logString, String filepath) {
		Logg.i("cassino", logString);
		writeLog(filepath, context, logString);
	}

	/**
	 * Reads the whole file in 1024-char chunks until read returns -1. Any exception, such as a
	 * missing file, gives null. The finally block closes the reader on both paths and ignores
	 * errors from close.
	 */
	public static String readLog(Context context, String filename) {
		FileReader reader = null;
		try {
			File root = context.getExternalFilesDir(null);
		    File logFile = new File(root, filename);
			reader = new FileReader(logFile);
			char[] buffer = new char[1024];
			int read = 0;
			StringBuffer sBuffer = new StringBuffer();
			while((read = reader.read(buffer)) > -1) {
				sBuffer.append(buffer, 0, read);
			}
			return sBuffer.toString();
		} catch(Exception e) {
			return null;
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * Both taking and formatting the time use the US Central zone with its daylight rules, not the
	 * device zone. The pattern gives 24-hour time to the second.
	 */
	public static String getFormattedNow() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("CST6CDT"));
		Date nowDate = Calendar.getInstance(TimeZone.getTimeZone("CST6CDT"), Locale.US).getTime();
		return formatter.format(nowDate);
	}
	
	/**
	 * The device zone's short name as it stands now: the daylight-saving name only while daylight
	 * time is in force.
	 */
	public static String getTimeZoneName() {
		TimeZone zone = TimeZone.getDefault();
		return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
	}

	/**
	 * Concatenates each card's serialized form with no separator between them. An empty list gives
	 * an empty string.
	 */
	public static String serializeCards(ArrayList<Card> cards) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < cards.size(); i++) {
			sb.append(cards.get(i).serialize());
		}
		return sb.toString();
	}
	
	/**
	 * Copies the array from Deck.deserializeCards into a list, keeping its order.
	 */
	public static ArrayList<Card> deserializeCards(String cards) {
		Card[] tempCards = Deck.deserializeCards(cards);
		ArrayList<Card> ret = new ArrayList<Card>();
		for(int i = 0; i < tempCards.length; i++) {
			try {
				ret.add(tempCards[i]);
			} catch(Exception e) {
				Logg.e("cassino", "CassinoModel::deserializeCards Exception: " + e.getMessage());
			}
		}
		return ret;
	}

}
