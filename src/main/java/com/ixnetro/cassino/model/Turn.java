/*
 * Models one move in a card game and converts it to and from a compact JSON form with short keys.
 * Turn.deserialize reads the integer "t" and hands the object to the matching nested subclass's
 * deserialize. Each subclass's serialize writes that same "t" code back, along with its own
 * fields. Capture, discard and build moves keep their cards in the shared base fields. The other
 * four kinds carry only their code, plus a player for a forfeit or a message for an error. getRank
 * gives a rank for capture and build moves and -1 for every other kind.
 */
package com.ixnetro.cassino.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Turn {

	/**
	 * Wire codes stored under "t". The non-move kinds use 97 to 99 and -1, kept apart from the
	 * move codes 0 to 2.
	 */
	public static final int TIMEOUT = 97;
	public static final int FORFEIT = 98;
	public static final int WAIT = 99;
	public static final int ERROR = -1;
	public static final int DISCARD = 0;
	public static final int BUILD = 2;
	public static final int CAPTURE = 1;
	/**
	 * Only the capture, discard and build constructors set this. The other kinds keep ERROR from
	 * the base constructor and report their kind through getTurnType instead.
	 */
	private int turnType;
	/**
	 * These stay null for kinds whose constructor does not set them, so callers must check the
	 * kind first. DiscardTurn has a hand card but no board cards.
	 */
	private Card handCard;
	private ArrayList<Card> boardCards;

	
	/**
	 * Because this is private, only the nested classes declared here can extend Turn.
	 */
	private Turn() {
		turnType = ERROR;
	}
	
	/**
	 * getInt throws JSONException if "t" is missing or not a number. An unrecognised code returns
	 * null rather than throwing.
	 */
	public static Turn deserialize(JSONObject datum) throws JSONException {
		int turnType = datum.getInt("t");
		switch(turnType) {
		case TIMEOUT:
			return TimeoutTurn.deserialize(datum);
		case FORFEIT:
			return ForfeitTurn.deserialize(datum);
		case WAIT:
			return WaitTurn.deserialize(datum);
		case ERROR:
			return ErrorTurn.deserialize(datum);
		case DISCARD:
			return DiscardTurn.deserialize(datum);
		case BUILD:
			return BuildTurn.deserialize(datum);
		case CAPTURE:
			return CaptureTurn.deserialize(datum);
		default:
			return null;
		}
	}
	
	public abstract int getTurnType();
	public abstract int getRank();
	public abstract String getTurnTypeAsString();
	public abstract String serialize();
	public Card getHandCard() {
		return handCard;
	}
	/**
	 * Returns the held list itself, so a caller's changes to it show up in this turn.
	 */
	public ArrayList<Card> getBoardCards() {
		return boardCards;
	}

	public static class ErrorTurn extends Turn {
		
		private String errorString;
		
		public ErrorTurn(String errorString) {
			super();
			this.errorString = errorString;
		}
		
		public String getErrorString() {
			return errorString;
		}
		
		public String serialize() {
			// quote() escapes the message so it stays valid JSON.
			return "{\"t\":" + ERROR + ", \"error\":" + JSONObject.quote(errorString) + "}";
		}
		
		/**
		 * getString throws JSONException when "error" is absent.
		 */
		public static ErrorTurn deserialize(JSONObject datum) throws JSONException {
			String errorString = datum.getString("error");
			return new ErrorTurn(errorString);
		}

		@Override
		public int getRank() {
			return -1;
		}

		@Override
		public int getTurnType() {
			return ERROR;
		}
		
		public String getTurnTypeAsString() {
			return "Error";
		}
		
	}
	
	public static class ForfeitTurn extends Turn {
		
		private Player player;

		public ForfeitTurn(Player player) {
			super();
			this.player = player;
		}
		
		public String serialize() {
			return "{\"t\":" + FORFEIT + ",\"p\":" + player.getId() + "}";
		}
		
		/**
		 * Only the player's id travels on the wire. Any id other than Player.PLAYER's comes back
		 * as Player.OPPONENT.
		 */
		public static ForfeitTurn deserialize(JSONObject datum) throws JSONException {
			int playerID = datum.getInt("p");
			Player player = Player.PLAYER.getId() == playerID ? Player.PLAYER : Player.OPPONENT;
			return new ForfeitTurn(player);
		}

		@Override
		public int getRank() {
			return -1;
		}

		@Override
		public int getTurnType() {
			return FORFEIT;
		}
		
		public String getTurnTypeAsString() {
			return "Forfeit";
		}
		
	}
	
	public static class TimeoutTurn extends Turn {
		
		public TimeoutTurn() {
			super();
		}
		
		public String serialize() {
			return "{\"t\":" + TIMEOUT + "}";
		}
		
		/**
		 * Nothing is read from the object, because the code alone describes this kind.
		 */
		public static TimeoutTurn deserialize(JSONObject datum) throws JSONException {
			return new TimeoutTurn();
		}

		@Override
		public int getRank() {
			return -1;
		}

		@Override
		public int getTurnType() {
			return TIMEOUT;
		}
		
		public String getTurnTypeAsString() {
			return "Timeout";
		}
		
	}
	
	public static class WaitTurn extends Turn {

		public WaitTurn() {
			super();
		}
		
		public String serialize() {
			return "{\"t\":" + WAIT + "}";
		}
		
		public static WaitTurn deserialize(JSONObject datum) throws JSONException {
			return new WaitTurn();
		}
		
		@Override
		public int getRank() {
			return -1;
		}
		
		@Override
		public int getTurnType() {
			return WAIT;
		}
		
		public String getTurnTypeAsString() {
			return "Wait";
		}
		
	}
	
	/**
	 * A capture records the hand card played and the board cards taken. Its rank is the hand
	 * card's rank.
	 */
	public static class CaptureTurn extends Turn {

		public CaptureTurn(Card handCard, ArrayList<Card> boardCards) {
			super();
			super.turnType = CAPTURE;
			super.handCard = handCard;
			super.boardCards = boardCards;
		}
		
		/**
		 * Card codes are written inside quoted strings. The board cards are joined by
		 * Util.serializeCards and read back by Util.deserializeCards in deserialize.
		 */
		public String serialize() {
			return "{\"t\":" + super.turnType + "," +
					"\"h\":\"" + super.handCard.serialize() + "\"," +
					"\"c\":\"" + Util.serializeCards(super.boardCards) + "\"}";
		}
		
		public static CaptureTurn deserialize(JSONObject datum) throws JSONException {
			Card handCard = Card.deserialize(datum.getString("h"));
			ArrayList<Card> boardCards = Util.deserializeCards(datum.getString("c"));
			return new CaptureTurn(handCard, boardCards);
		}
		
		@Override
		public int getTurnType() {
			return CAPTURE;
		}
		
		@Override
		public int getRank() {
			return getHandCard().getRank();
		}
		
		public String getTurnTypeAsString() {
			return "Capture";
		}
		
	}
	
	public static class DiscardTurn extends Turn {

		public DiscardTurn(Card handCard) {
			super();
			super.turnType = DISCARD;
			super.handCard = handCard;
		}
		
		public static DiscardTurn deserialize(JSONObject datum) throws JSONException {
			Card handCard = Card.deserialize(datum.getString("h"));
			return new DiscardTurn(handCard);
		}
		
		public String serialize() {
			return "{\"t\":" + super.turnType + "," +
					"\"h\":\"" + super.handCard.serialize() + "\"}";
		}

		/**
		 * A discard reports no rank, even though it holds a hand card.
		 */
		@Override
		public int getRank() {
			return -1;
		}

		@Override
		public int getTurnType() {
			return DISCARD;
		}
		
		public String getTurnTypeAsString() {
			return "Discard";
		}
		
	}

	public static class BuildTurn extends Turn {

        /**
         * The rank the build is made at. getRank and the label text use this value, not the hand
         * card's rank.
         */
        private int buildRank;
        private boolean equalRanks;
		
		public BuildTurn(Card handCard, ArrayList<Card> boardCards, int buildRank, boolean equalRanks) {
			super();
			super.turnType = BUILD;
			super.handCard = handCard;
			super.boardCards = boardCards;
			this.buildRank = buildRank;
			this.equalRanks = equalRanks;
		}
		
		public String serialize() {
			// equalRanks is written as the quoted text "true" or "false". org.json's getBoolean in
			// deserialize accepts that text as well as a plain JSON boolean.
			return "{\"t\":" + super.turnType + "," +
					"\"h\":\"" + super.handCard.serialize() + "\"," +
					"\"c\":\"" + Util.serializeCards(super.boardCards) + "\"," +
					"\"r\":" + buildRank + "," +
					"\"eq\":\"" + String.valueOf(equalRanks) + "\"}";
		}
		
		public static BuildTurn deserialize(JSONObject datum) throws JSONException {
			Card handCard = Card.deserialize(datum.getString("h"));
			ArrayList<Card> boardCards = Util.deserializeCards(datum.getString("c"));
            int buildRank = datum.getInt("r");
            boolean equalRanks = datum.getBoolean("eq");
			return new BuildTurn(handCard, boardCards, buildRank, equalRanks);
		}

		@Override
		public int getTurnType() {
			return BUILD;
		}

		@Override
		public String getTurnTypeAsString() {
			// For buildRank 8 this yields "Build ", then Card.getRankString(8), then "'s".
			return "Build " + Card.getRankString(buildRank) + "'s";
		}

		@Override
		public int getRank() {
			return buildRank;
		}

        public boolean getEqualRanks() {
            return equalRanks;
        }
		
	}

}
