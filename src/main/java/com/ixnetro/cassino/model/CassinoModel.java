/*
 * Holds the whole state of a two-player card game round (both hands and capture piles, the board's
 * card containers, the deck, dealer, turn, sweeps) and applies moves to it. Callers deal, then
 * alternate trailCard, capture or build with changeTurn. Each mutator updates the lists first and
 * then notifies the optional ModelChangeListener, whose handlers drive the round-over,
 * last-capture and game-over flow. findCaptures and findBuilds list the legal moves for the player
 * whose turn it is, using FindTakeables over the board containers. serialize and deserialize
 * round-trip the state as a JSON object with short keys, and getPoints and getGameStats score the
 * piles.
 */
package com.ixnetro.cassino.model;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.strategy.FindTakeables;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CassinoModel {
    /**
     * Field separator for the pipe-delimited record built by getGameStats.
     */
    public static final String BAR = "|";

    /**
     * deal() replaces these hand lists wholesale and reversePlayers swaps them, so a list obtained
     * earlier from getHand can stop being the live hand.
     */
    private ArrayList<Card> playerHand;
    private ArrayList<Card> playerPile;
    private ArrayList<Card> opponentHand;
    private ArrayList<Card> opponentPile;
    private Board board;
    private Deck deck;
    /**
     * setDealer also sets turn to the other player; setting this field directly through
     * deserialize or reversePlayers does not.
     */
    private Player dealer;
    private Player turn;
    private Player lastCapture;
    private boolean firstDeal;
    /**
     * Snapshot taken at the end of each deal(), so it holds the state at the start of the current
     * round rather than the latest move.
     */
    private String serialization;
    /**
     * Set only by trailCard; capture, build, onRoundOver and reversePlayers clear it, so it is
     * non-null only right after a trail.
     */
    private Card justTrailedCard;
    private CassinoMatch match;
    private String date;
    private boolean canceled = false;
    /**
     * These counters rise only when the matching use-sweeps flag is on, and getPoints adds them to
     * each side's total.
     */
    private int playerSweeps = 0;
    private int opponentSweeps = 0;
    /**
     * Every card seen face up: board cards dealt at the start and every hand card played.
     * getPotentialCaptures subtracts it, and deserialize rebuilds it from the piles and board.
     */
    private ArrayList<Card> alreadyPlayed;
    private Turn lastOppTurn;
    private int turnNum;
    private boolean playerUseSweeps;
    private boolean oppUseSweeps;

    private Card playerCardSelected;
    private Card opponentCardSelected;
    private ModelChangeListener modelChangeListener;

    /**
     * Shared setup for both construction paths; the sweep flags start from the app-wide setting
     * and deserialize may override them. Board and deck stay null here, so only deserialize calls
     * this directly and then fills them.
     */
    private CassinoModel() {
        playerHand = new ArrayList<Card>();
        playerPile = new ArrayList<Card>();
        opponentHand = new ArrayList<Card>();
        opponentPile = new ArrayList<Card>();
        alreadyPlayed = new ArrayList<Card>();

        AppState state = AppState.getState();
        playerUseSweeps = state.getSweepSetting();
        oppUseSweeps = playerUseSweeps;
    }

    /**
     * Starts a fresh game with the opponent as dealer. turn is left null, so setDealer or setTurn
     * has to be called before deal(), whose closing serialize() reads turn.getId().
     */
    public CassinoModel(Deck deck) {
        this();
        board = new Board();
        this.deck = deck;
        dealer = Player.OPPONENT;
        firstDeal = true;
    }

    public void setModelChangeListener(ModelChangeListener listener) {
        modelChangeListener = listener;
    }

    public ModelChangeListener getModelChangeListener() {
        return modelChangeListener;
    }

    public ArrayList<CardContainer> getBoardContainers() {
        return board.getContainers();
    }

    public void flashInGameScore(boolean isCapture) {
        if (modelChangeListener != null) {
            modelChangeListener.onFlashInGameScore(isCapture);
        }
    }

    /**
     * Flattens the cards of every container in board order, so a build contributes all of its
     * cards.
     */
    public ArrayList<Card> getBoardCards() {
        ArrayList<Card> cards = new ArrayList<Card>();

        for (CardContainer cc : getBoardContainers()) {
            cards.addAll(cc.getCards());
        }

        return cards;
    }

    /**
     * Returns the first container holding c, or null when c is not on the board.
     */
    public CardContainer getBoardContainer(Card c) {
        for (CardContainer cc : getBoardContainers()) {
            if (cc.getCards().contains(c)) {
                return cc;
            }
        }

        return null;
    }

    public Card getPlayerCardSelected() {
        return playerCardSelected;
    }

    public Card getOpponentCardSelected() {
        return opponentCardSelected;
    }

    public ArrayList<Card> getSelectedCards() {
        return board.getSelectedCards();
    }

    public Deck getDeck() {
        return deck;
    }

    public String getSerialization() {
        return serialization;
    }

    public void setSerialization(String serialization) {
        this.serialization = serialization;
    }

    public String getDate() {
        return date;
    }

    /**
     * Only the first assignment sticks and later calls are ignored, so a date restored by
     * deserialize is not overwritten.
     */
    public void setDate(String date) {
        if (this.date == null) {
            this.date = date;
        }
    }

    /**
     * Clears the side's selection first, then sets it only if the card is in that side's hand and
     * select is true. Any p other than PLAYER is treated as the opponent. The listener is told
     * about the requested toggle even when the card was not in the hand.
     */
    public void selectHandCard(Player p, Card handCardToggled, boolean select) {
        if (p == Player.PLAYER) {
            playerCardSelected = null;
            for (Card c : playerHand) {
                if (c.equals(handCardToggled)) {
                    playerCardSelected = select ? handCardToggled : null;
                }
            }
        } else {
            opponentCardSelected = null;
            for (Card c : opponentHand) {
                if (c.equals(handCardToggled)) {
                    opponentCardSelected = select ? handCardToggled : null;
                }
            }
        }

        if (modelChangeListener != null) {
            modelChangeListener.onHandCardSelectionEvent(p, handCardToggled, select);
        }
    }

    /**
     * No ownership check is made here; the board marks the cards and the listener gets the same
     * list.
     */
    public void selectBoardCards(Player p, ArrayList<Card> cards, boolean select) {
        board.selectCards(cards, select);
        if (modelChangeListener != null) {
            modelChangeListener.onBoardCardSelectionEvent(p, cards, select);
        }
    }

    /**
     * Containers without an owner never match. buildOwner is dereferenced, so it has to be
     * non-null.
     */
    public boolean containsBuild(Player buildOwner) {
        for (CardContainer cc : board.getContainers()) {
            if (buildOwner.equals(cc.getOwner())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A player who owns a build on the board may not trail, and having any board cards selected
     * also blocks a trail.
     */
    public boolean canTrail(Card toTrail) {
        if (toTrail == null) {
            return false;
        }

        return !containsBuild(turn) && board.getSelectedCards().size() == 0;
    }

    /**
     * Recomputes every legal capture for the current turn and looks for one using the same hand
     * card and the same board cards, as compared by Util.hasEqualCards.
     */
    public boolean containsCapture(Card hCard, ArrayList<Card> bCards) {
        ArrayList<Capture> caps = findCaptures();
        for (Capture c : caps) {
            if (c.getWithCard().equals(hCard) && Util.hasEqualCards(bCards, c.getCards())) {
                caps.clear();
                return true;
            }
        }

        caps.clear();
        return false;
    }

    /**
     * With no build of its own, the mover may capture anything. A capture touching its own build
     * is allowed. A capture of the build's rank that leaves the build behind is refused. Any other
     * capture needs a second card left in hand to take the build later. Example: owning a build of
     * 8 with an 8 and a 5 in hand, taking loose cards with the 5 passes, but taking another 8
     * without the build fails.
     */
    public boolean isLegalCapture(Capture cap) {
        CardContainer activeBuild = getActiveBuild(turn);
        if (activeBuild == null) {
            return true;
        }

        if (Util.sharesCards(cap.getCards(), activeBuild.getCards())) {
            return true;
        }

        boolean capturedAll = Util.hasEqualCards(cap.getCards(), activeBuild.getCards());
        if (!capturedAll && activeBuild.getRank() == cap.getRank()) {
            return false;
        }

        if (getHand(turn).size() > 1) {
            return true;
        }

        return false;
    }


    /**
     * Returns the distinct ranks of the found builds that use the selected hand card together with
     * exactly the selected board cards. The hand must hold at least two cards: one goes into the
     * build and another has to remain to capture it. The result is empty when any precondition
     * fails.
     */
    public int[] getBuildRanksUsingSelectedCards() {
        int[] buildRanks = new int[0];
        if (board.getSelectedCards().size() == 0 || getHand(turn).size() < 2 || getHandCardSelected() == null) {
            return buildRanks;
        }

        ArrayList<Build> builds = findBuilds();

        if (builds.size() == 0) {
            return buildRanks;
        }

        Card buildCard = getHandCardSelected();

        for (Build b : builds) {
            Card bc = b.getBuildCard();
            if (!bc.equals(buildCard)) {
                continue;
            }

            // A build counts only if its cards equal the selected board cards plus the hand card.
            ArrayList<Card> cs1 = b.getCards();
            ArrayList<Card> cs2 = getSelectedCards();
            cs2.add(bc);

            if (!Util.hasEqualCards(cs1, cs2)) {
                continue;
            }

            int rank = b.getRank();

            // The first matching rank starts the array; later ranks are appended only if not
            // already present.
            if (buildRanks.length == 0) {
                buildRanks = new int[]{rank};
                continue;
            }

            // A rank already in the array is zeroed here so the append below is skipped, keeping
            // each rank once.
            for (int i = 0; i < buildRanks.length; i++) {
                if (buildRanks[i] == rank) {
                    rank = 0;
                }
            }

            if (rank > 0) {
                int[] br = new int[buildRanks.length + 1];
                for (int i = 0; i < buildRanks.length; i++) {
                    br[i] = buildRanks[i];
                }

                br[br.length - 1] = rank;
                buildRanks = br;
            }
        }

        return buildRanks;
    }

    /**
     * Returns the selection of whoever moves now, so this reads the opponent's selection on the
     * opponent's turn.
     */
    public Card getHandCardSelected() {
        if (turn == Player.PLAYER) {
            return playerCardSelected;
        }

        return opponentCardSelected;
    }

    public Player getDealer() {
        return dealer;
    }

    /**
     * The player who is not dealing moves first.
     */
    public void setDealer(Player dealer) {
        this.dealer = dealer;
        if (dealer == Player.PLAYER) {
            turn = Player.OPPONENT;
        } else {
            turn = Player.PLAYER;
        }
    }

    public Player getTurn() {
        return turn;
    }

    public void setTurn(Player turn) {
        this.turn = turn;
    }

    /**
     * Counts the cards that have left the deck, excluding the four starting board cards, and
     * subtracts the cards still held. Example: with a 52-card array and 40 remaining, 48 - 40 = 8
     * cards dealt; with both hands full (8 cards) the result is 8 - 8 + 1 = 1, and after one play
     * it is 2.
     */
    public int getTurnNum() {
        // Cards in the deck minus the four starting board cards
        int cardsInPlay = deck.getCards().length - 4;
        int cardsLeftInPlay = deck.getRemainingNumberOfCards();

        turnNum = cardsInPlay - cardsLeftInPlay;
        int playerHandSize = getOpponentHand().size() + getPlayerHand().size();
        turnNum = turnNum - playerHandSize + 1;

        return turnNum;
    }

    /**
     * A fake deck always counts as the last deal, which lets deal() treat it as a single first
     * deal.
     */
    public boolean isLastDeal() {
        return deck.getRemainingNumberOfCards() == 0 || deck.getFake();
    }

    public boolean isFirstDeal() {
        return firstDeal;
    }

    public void setFirstDeal(boolean firstDeal) {
        this.firstDeal = firstDeal;
    }

    public ArrayList<Card> getOpponentHand() {
        return opponentHand;
    }

    public ArrayList<Card> getPlayerHand() {
        return playerHand;
    }

    public ArrayList<Card> getOpponentPile() {
        return opponentPile;
    }

    public ArrayList<Card> getPlayerPile() {
        return playerPile;
    }

    /**
     * Ends the game instead of dealing when the deck is empty, but a fake deck deals anyway. The
     * deal order is two cards to each hand, two to the board, two more to each hand, then two more
     * to the board, with the board cards only on the first deal.
     */
    public void deal() {
        if (isLastDeal() && !deck.getFake()) {
            onGameOver();
            return;
        }

        // A full deck or a fake deck means this is the first deal
        firstDeal = false;
        // A deck still holding all its cards means nothing has been dealt yet, so the four board
        // cards go out this time.
        if (deck.getRemainingNumberOfCards() == deck.getTotalCards() || deck.getFake()) {
            firstDeal = true;
        }

        ArrayList<Card> ph = new ArrayList<Card>();
        ArrayList<Card> oh = new ArrayList<Card>();

        // ph always receives the first two cards of each pair of draws; the block below hands it
        // to the non-dealer.
        dealTwoEach(ph, oh);

        if (firstDeal) {
            Card boardCard = deck.getNextCard();
            // Board cards are face up, so they join alreadyPlayed immediately, while hand cards
            // join only when played.
            alreadyPlayed.add(boardCard);
            board.addCard(boardCard);

            boardCard = deck.getNextCard();
            alreadyPlayed.add(boardCard);
            board.addCard(boardCard);
        }

        dealTwoEach(ph, oh);

        if (firstDeal) {
            Card boardCard = deck.getNextCard();
            alreadyPlayed.add(boardCard);
            board.addCard(boardCard);

            boardCard = deck.getNextCard();
            alreadyPlayed.add(boardCard);
            board.addCard(boardCard);
        }

        // The non-dealer gets ph, the list dealt first.
        if (dealer == Player.OPPONENT) {
            playerHand = ph;
            opponentHand = oh;
        } else {
            playerHand = oh;
            opponentHand = ph;
        }

        // Save the state after dealing
        serialization = serialize();

        // The listener receives the new hand lists themselves, not copies.
        if (modelChangeListener != null) {
            modelChangeListener.onDealEvent(playerHand, opponentHand, getBoardContainers());
        }
    }

    /**
     * Flips the turn; if the player who would move next has no cards, the round ends and no
     * turn-change event is sent.
     */
    public void changeTurn() {
        if (turn == Player.PLAYER) {
            turn = Player.OPPONENT;
            if (opponentHand.size() == 0) {
                onRoundOver();
                return;
            }

            onTurnChange(Player.OPPONENT);
        } else {
            turn = Player.PLAYER;
            if (playerHand.size() == 0) {
                onRoundOver();
                return;
            }

            onTurnChange(Player.PLAYER);
        }
    }

    private void onTurnChange(Player playerChangingTurnsTo) {
        if (modelChangeListener != null) {
            modelChangeListener.onTurnChangeEvent(playerChangingTurnsTo);
        }
    }

    /**
     * With a listener, the listener decides what follows. Without one, the board is swept to the
     * last capturer only on the last deal; otherwise nothing more happens until the caller deals
     * again.
     */
    private void onRoundOver() {
        justTrailedCard = null;

        if (modelChangeListener != null) {
            modelChangeListener.onRoundOverEvent();
        } else if (isLastDeal()) {
            lastCapture();
        }
    }

    /**
     * Gives the cards left on the board to whoever captured last, then empties the board. The
     * cards list is taken before the containers are removed, so it is what the listener receives.
     */
    public void lastCapture() {
        ArrayList<Card> cards = board.getCards();
        if (Player.PLAYER == lastCapture) {
            playerPile.addAll(cards);
        } else {
            opponentPile.addAll(cards);
        }

        ArrayList<CardContainer> containers = new ArrayList<CardContainer>();
        // Iterates over a copy because removeContainer changes the board's container list, and
        // removing from the list being iterated would fail.
        containers.addAll(board.getContainers());
        for (CardContainer cc : containers) {
            board.removeContainer(cc);
        }

        if (modelChangeListener != null) {
            // The listener is never handed a null player; the dealer stands in when no capture
            // happened.
            if (lastCapture == null) {
                lastCapture = dealer;
            }
            modelChangeListener.onLastCaptureEvent(lastCapture, cards);
        } else {
            onGameOver();
        }
    }

    /**
     * With a listener, a null card is only reported and the board is left unchanged.
     */
    public void trailCard(Player p, Card handCard) {
        if (handCard == null) {
            if (modelChangeListener != null) {
                modelChangeListener.onTrailEvent(p, handCard);
                return;
            }
        }

        board.addCard(handCard);
        removeCardFromHand(p, handCard);

        // Both selections are cleared whoever trailed, so a stale selection on the other side
        // cannot carry into its next turn.
        playerCardSelected = null;
        opponentCardSelected = null;

        alreadyPlayed.add(handCard);
        justTrailedCard = handCard;

        if (modelChangeListener != null) {
            modelChangeListener.onTrailEvent(p, handCard);
        }
    }

    private void onGameOver() {
        if (modelChangeListener != null) {
            modelChangeListener.onGameOverEvent();
        }
    }

    /**
     * Same search as getBoardContainer, kept private for the move methods.
     */
    private CardContainer findContainer(Card c) {
        for (CardContainer cc : board.getContainers()) {
            for (Card cardInContainer : cc.getCards()) {
                if (cardInContainer.equals(c)) {
                    return cc;
                }
            }
        }

        return null;
    }

    private void removeCardFromHand(Player p, Card c) {
        if (p == Player.PLAYER) {
            playerHand.remove(c);
        } else {
            opponentHand.remove(c);
        }
    }

    private void captureCard(Player p, Card c) {
        if (p == Player.PLAYER) {
            playerPile.add(c);
        } else {
            opponentPile.add(c);
        }
    }

    /**
     * Each listed board card removes its whole container, so a captured build disappears from the
     * board as a unit; every card of that build has to appear in boardCards for all of it to reach
     * the pile. The hand card is added to the pile last.
     */
    public void capture(Player capturer, Card handCard, ArrayList<Card> boardCards) {
        removeCardFromHand(capturer, handCard);

        alreadyPlayed.add(handCard);

        justTrailedCard = null;

        for (Card c : boardCards) {
            CardContainer cc = findContainer(c);
            board.removeContainer(cc);
            captureCard(capturer, c);
        }

        captureCard(capturer, handCard);

        // Recorded so lastCapture() knows who receives the board's leftovers at the end of the
        // game.
        lastCapture = capturer;

        board.clearSelectedCards();
        playerCardSelected = null;
        opponentCardSelected = null;

        // A capture that leaves the board empty is a sweep, counted only when that side has sweeps
        // enabled.
        if (board.getCards().size() == 0) {
            // Sweep
            AppState.getState();
            if (capturer.equals(Player.PLAYER)) {
                if (playerUseSweeps) {
                    playerSweeps++;
                }
            } else {
                if (oppUseSweeps) {
                    opponentSweeps++;
                }
            }
        }

        if (modelChangeListener != null) {
            modelChangeListener.onCaptureEvent(capturer, handCard, boardCards);
        }
    }

    /**
     * Creates a container owned by the builder holding the hand card and the chosen board cards,
     * removes every container that held one of those board cards, and adds the new one. This works
     * only because board.getContainers() gives the board's own list, so removeAll and add change
     * the board directly.
     */
    public void build(Player owner, Card handCard, int rank, ArrayList<Card> boardCards, boolean equalRanks) {
        CardContainer cc = new CardContainer(rank, equalRanks);
        cc.addCard(handCard);
        alreadyPlayed.add(handCard);
        justTrailedCard = null;

        for (Card c : boardCards) {
            cc.addCard(c);
        }

        cc.setOwner(owner);
        ArrayList<CardContainer> containers = board.getContainers();

        ArrayList<CardContainer> toRemoveFrom = Util.findContainers(boardCards, containers);
        containers.removeAll(toRemoveFrom);

        removeCardFromHand(owner, handCard);
        containers.add(cc);

        playerCardSelected = null;
        opponentCardSelected = null;
        board.clearSelectedCards();

        if (modelChangeListener != null) {
            modelChangeListener.onBuildEvent(owner, handCard, cc.getCards(), cc.getRank(), equalRanks);
        }
    }

    /**
     * For each card in the mover's hand, every takeable of that card's rank becomes a Capture and
     * is kept if isLegalCapture allows it, so one hand card can yield several captures. A new list
     * is returned on each call.
     */
    public ArrayList<Capture> findCaptures() {
        ArrayList<Capture> caps = new ArrayList<Capture>();
        Player player = getTurn();

        FindTakeables ft = new FindTakeables(getBoardContainers());
        for (Card handCard : getHand(player)) {
            ArrayList<Takeable> takeables = ft.getTakeables(handCard.getRank(), player);
            for (int i = 0; i < takeables.size(); i++) {
                Capture cap = new Capture(takeables.get(i), handCard, player);
                if (isLegalCapture(cap)) {
                    caps.add(cap);
                }
            }
        }

        return caps;
    }

    /**
     * Pairs a hand card to play onto the board (buildCard) with another hand card whose rank is
     * the build's target. Cards ranked above 10 are skipped on both sides. Example: holding a 3
     * and an 8 with a 5 on the board, the 3 plus the 5 makes a takeable of rank 8, giving a build
     * of 8.
     */
    public ArrayList<Build> findBuilds() {
        Player buildingPlayer = getTurn();
        ArrayList<Build> builds = new ArrayList<Build>();

        try {
            for (Card buildCard : getHand(buildingPlayer)) {
                if (buildCard.getRank() > 10) {
                    continue;
                }

                // This finder is built with buildCard included, so takeables can combine it with
                // board cards.
                FindTakeables ft = new FindTakeables(getBoardContainers(), buildingPlayer, buildCard);

                for (Card hCard : getHand(buildingPlayer)) {
                    if (hCard.equals(buildCard) || hCard.getRank() > 10) {
                        continue;
                    }

                    ArrayList<Takeable> takeables = ft.getTakeables(hCard.getRank(), buildingPlayer);

                    for (int i = 0; i < takeables.size(); i++) {
                        Takeable tak = takeables.get(i);

                        // A takeable of one card does not combine anything with the board, so it
                        // is not a build.
                        if (tak.getCards().size() <= 1) {
                            continue;
                        }

                        // Takeables that do not use the played card would be plain captures, not
                        // builds.
                        if (!tak.getCards().contains(buildCard)) {
                            continue;
                        }

                        Build b = new Build(tak, buildCard, hCard, buildingPlayer);

                        if (isLegalBuild(b)) {
                            builds.add(b);
                        }
                    }
                }
            }

            return builds;
        } catch (Exception e) {
            Logg.e("cassino", "Exception in findBuilds: " + e.getMessage());
            Logg.e("cassino", "e.getStackTrace()");
            Logg.e("cassino", "**********************");
            Logg.e("cassino", serialize());
            Logg.e("cassino", "**********************");
            throw new RuntimeException(e);
        }
    }

    /**
     * A player who already owns a build may only build again by extending it, and the first card
     * of that build must be among the new build's board cards. A build may not match the rank of
     * the opponent's build. Taking over the opponent's build must add only the played card.
     * Example: opponent's build of 6 plus a played 2 must be ranked 8; adding a loose 1 to reach 9
     * is refused.
     */
    private boolean isLegalBuild(Build b) {
        CardContainer activeBuild = getActiveBuild(b.getByPlayer());
        if (activeBuild != null) {
            if (!b.getBoardCards().contains(activeBuild.getCards().get(0))) {
                return false;
            }
        }

        CardContainer opposingBuild = getActiveBuild(b.getByPlayer().getOppositePlayer());
        if (opposingBuild == null) {
            return true;
        }

        if (opposingBuild.getRank() == b.getRank()) {
            return false;
        }

        if (b.getCards().contains(opposingBuild.getCards().get(0))) {
            int expectedRank = b.getBuildCard().getRank() + opposingBuild.getRank();
            if (expectedRank != b.getRank()) {
                Logg.i("cassino", "Can't use board cards to change rank when stealing builds");
                return false;
            }
        }

        return true;
    }

    // Warning!! returns reference, not copy
    public ArrayList<Card> getHand(Player player) {
        if (Player.PLAYER == player) {
            return getPlayerHand();
        } else {
            return getOpponentHand();
        }
    }

    /**
     * Draws in fixed order, so ph always gets the earlier two cards of each round of draws.
     */
    private void dealTwoEach(ArrayList<Card> ph, ArrayList<Card> oh) {
        ph.add(deck.getNextCard());
        ph.add(deck.getNextCard());

        oh.add(deck.getNextCard());
        oh.add(deck.getNextCard());
    }

    /**
     * Owners are compared by identity, so passing null returns the first container with no owner.
     */
    public CardContainer getActiveBuild(Player owner) {
        for (CardContainer cc : board.getContainers()) {
            if (cc.getOwner() == owner) {
                return cc;
            }
        }

        return null;
    }

    /**
     * Gives 3 points for the larger pile, 1 for more spades, 1 per ace, 2 for the big cassino, 1
     * for the little cassino, plus sweeps; ties on cards or spades score nothing. Example: 28 vs
     * 20 cards, 7 vs 6 spades, 2 aces, the big cassino and 1 sweep gives the player 3 + 1 + 2 + 2
     * + 1 = 9.
     */
    public int[] getPoints() {
        int playerCards = 0;
        int opponentCards = 0;

        int playerSpades = 0;
        int opponentSpades = 0;

        boolean playerMostSpades = getPlayerSpades() > getOpponentSpades();
        boolean oppMostSpades = getOpponentSpades() > getPlayerSpades();

        if (getPileSize(Player.PLAYER) > getPileSize(Player.OPPONENT)) {
            playerCards = 3;
        }

        if (getPileSize(Player.PLAYER) < getPileSize(Player.OPPONENT)) {
            opponentCards = 3;
        }

        if (playerMostSpades) {
            playerSpades++;
        }

        if (oppMostSpades) {
            opponentSpades++;
        }

        playerCards += Util.getAces(playerPile);
        opponentCards += Util.getAces(opponentPile);

        int playerCassinos = 0;
        int oppCassinos = 0;

        // The player's pile is checked first, and the opponent scores only if the player lacks the
        // card.
        if (containsBigCassino(playerPile)) {
            playerCassinos += 2;
        }else if (containsBigCassino(opponentPile)) {
            oppCassinos += 2;
        }

        if (containsLittleCassino(playerPile)) {
            playerCassinos++;
        }else if (containsLittleCassino(opponentPile)) {
            oppCassinos++;
        }

        // Index 0 is the player's total and index 1 the opponent's; getGameStats relies on this
        // order.
        return new int[]{playerCards + playerSpades + playerCassinos + playerSweeps,
                opponentCards + opponentSpades + oppCassinos + opponentSweeps};
    }

    public int getPileSize(Player p) {
        if (p.equals(Player.PLAYER)) {
            return playerPile.size();
        } else {
            return opponentPile.size();
        }
    }

    public int getPlayerSpades() {
        return Util.getSpades(playerPile);
    }

    public int getOpponentSpades() {
        return Util.getSpades(opponentPile);
    }

    public int getPlayerSweeps() {
        return playerSweeps;
    }

    public int getOpponentSweeps() {
        return opponentSweeps;
    }

    public int getSweeps(Player p) {
        if (p.equals(Player.PLAYER)) {
            return playerSweeps;
        } else {
            return opponentSweeps;
        }
    }

    public boolean containsBigCassino(Player p) {
        if (p == Player.PLAYER) {
            return containsBigCassino(playerPile);
        }

        return containsBigCassino(opponentPile);
    }

    public boolean containsLittleCassino(Player p) {
        if (p == Player.PLAYER) {
            return containsLittleCassino(playerPile);
        }

        return containsLittleCassino(opponentPile);
    }

    /**
     * Matching depends on Card.equals against the shared constants.
     */
    public boolean containsBigCassino(ArrayList<Card> pile) {
        return pile.contains(Card.BIG_CASSINO);
    }

    public boolean containsLittleCassino(ArrayList<Card> pile) {
        return pile.contains(Card.LITTLE_CASSINO);
    }

    public boolean getPlayerUseSweeps() {
        return playerUseSweeps;
    }

    public void setPlayerUseSweeps(boolean use) {
        playerUseSweeps = use;
    }

    public boolean getOppUseSweeps() {
        return oppUseSweeps;
    }

    public void setOppUseSweeps(boolean use) {
        oppUseSweeps = use;
    }

    public int getAces(Player p) {
        if (p == Player.PLAYER) {
            return Util.getAces(playerPile);
        }

        return Util.getAces(opponentPile);
    }

    public int getPlayerAces() {
        return Util.getAces(playerPile);
    }

    public int getOpponentAces() {
        return Util.getAces(opponentPile);
    }

    /**
     * Measured from the deck's draw position rather than from its remaining-card count.
     */
    public int cardsLeftInDeck() {
        return deck.getTotalCards() - deck.getNextCardNum();
    }

    public int cardsByRankLeftInDeck(int rank) {
        return deck.cardsByRankLeftInDeck(rank);
    }

    /**
     * Lists every suit's card of the given rank that this player cannot have seen: minus those
     * already face up and minus the player's own hand. Example: for rank 7, with one seven on the
     * board and one in hand, two remain that could be in the other hand or the deck.
     */
    public ArrayList<Card> getPotentialCaptures(int rank, Player player) {
        ArrayList<Card> potentials = Card.getAllSuits(rank);
        potentials.removeAll(alreadyPlayed);
        if (Player.PLAYER.equals(player)) {
            potentials.removeAll(playerHand);
        } else {
            potentials.removeAll(opponentHand);
        }

        return potentials;
    }

    public Card getJustTrailedCard() {
        return justTrailedCard;
    }

    public CassinoMatch getMatch() {
        return match;
    }

    public void setMatch(CassinoMatch match) {
        this.match = match;
    }

    public Turn getLastOppTurn() {
        return lastOppTurn;
    }

    public void setLastOppTurn(Turn lastOppTurn) {
        this.lastOppTurn = lastOppTurn;
    }

    /**
     * Each deal gives out 8 hand cards, so with 40 remaining (48 - 40) / 8 = 1 deal done; integer
     * division drops partial counts.
     */
    public int getDealNumber() {
        int cardsDealt = 48 - getDeck().getRemainingNumberOfCards();
        return cardsDealt / 8;
    }

    /**
     * Builds the JSON text by hand with short keys that deserialize reads back. Board and deck
     * write their own key-value pairs (deserialize expects "b" and "dk"), and the optional fields
     * follow the deck so each can lead with its own comma.
     */
    public String serialize() {
        StringBuffer sb = new StringBuffer("{");
        sb.append("\"" + "d" + "\":" + dealer.getId() + ",");

        // date
        if (date != null) {
            // The date is inserted between quotes without escaping.
            sb.append("\"" + "dt" + "\":" + "\"" + date + "\",");
        }

        // turn
        sb.append("\"" + "t" + "\":" + turn.getId() + ",");

        // last capture
        if (lastCapture == null) {
            // This substitution also changes the model's own lastCapture, not only the output.
            lastCapture = dealer;
        }
        sb.append("\"" + "l" + "\":" + lastCapture.getId() + ",");

        if (justTrailedCard != null) {
            sb.append("\"" + "j" + "\":" + "\"" + justTrailedCard.serialize() + "\",");
        }

        // whether first deal
        sb.append("\"" + "f" + "\":" + (firstDeal ? "1" : "0") + ",");

        // player hand
        sb.append("\"" + "ph" + "\":" + "\"" + Util.serializeCards(playerHand) + "\",");

        // player pile
        sb.append("\"" + "pp" + "\":" + "\"" + Util.serializeCards(playerPile) + "\",");

        // opp hand
        sb.append("\"" + "oh" + "\":" + "\"" + Util.serializeCards(opponentHand) + "\",");

        // opp pile
        sb.append("\"" + "op" + "\":" + "\"" + Util.serializeCards(opponentPile) + "\",");

        // board
        sb.append(board.serialize()).append(",");

        // sweeps
        sb.append("\"" + "ps" + "\":" + playerSweeps).append(",");
        sb.append("\"" + "os" + "\":" + opponentSweeps).append(",");

        // deck
        sb.append(deck.serialize());

        // match if relevant
        if (match != null) {
            sb.append(",");
            sb.append("\"" + "m" + "\":" + match.serialize());
        }

        if (canceled) {
            sb.append(",\"canceled\":1");
        }

        if (lastOppTurn != null) {
            sb.append(",\"lot\":");
            sb.append(lastOppTurn.serialize());
        }

        sb.append(",\"psw\":" + (playerUseSweeps ? 1 : 0));
        sb.append(",\"osw\":" + (oppUseSweeps ? 1 : 0));

        sb.append("}");
        return sb.toString();
    }

    /**
     * Reads the required keys strictly, so a missing one throws JSONException, which is logged and
     * rethrown. Optional keys keep the constructor's defaults, and the sweep flags stay on the app
     * setting unless "psw" or "osw" is present. Any stored player id other than PLAYER's maps to
     * the opponent.
     */
    public static CassinoModel deserialize(String serialization) throws JSONException {
        CassinoModel cm = new CassinoModel();

        try {
            JSONObject jo = new JSONObject(serialization);

            cm.dealer = jo.getInt("d") == Player.PLAYER.getId() ? Player.PLAYER : Player.OPPONENT;
            cm.turn = jo.getInt("t") == Player.PLAYER.getId() ? Player.PLAYER : Player.OPPONENT;
            if (jo.has("l")) {
                cm.lastCapture = jo.getInt("l") == Player.PLAYER.getId() ? Player.PLAYER : Player.OPPONENT;
            } else {
                // Default to the dealer when the last capture is missing
                cm.lastCapture = cm.dealer;
            }
            if (jo.has("j")) {
                cm.justTrailedCard = Card.deserialize(jo.getString("j"));
            }
            cm.firstDeal = jo.getInt("f") == 1;
            cm.playerHand = Util.deserializeCards(jo.getString("ph"));
            cm.playerPile = Util.deserializeCards(jo.getString("pp"));
            cm.opponentHand = Util.deserializeCards(jo.getString("oh"));
            cm.opponentPile = Util.deserializeCards(jo.getString("op"));
            cm.board = Board.deserialize(jo.getJSONObject("b"));
            cm.deck = Deck.deserialize(jo.getJSONObject("dk"));

            if (jo.has("m")) {
                cm.match = CassinoMatch.deserialize(jo.getJSONObject("m"));
            }

            if (jo.has("dt")) {
                // setDate takes effect because the new model's date is still null.
                cm.setDate(jo.getString("dt"));
            }

            if (jo.has("canceled")) {
                cm.cancelGame();
            }

            if (jo.has("os")) {
                cm.opponentSweeps = jo.getInt("os");
            }

            if (jo.has("ps")) {
                cm.playerSweeps = jo.getInt("ps");
            }

            if (jo.has("lot")) {
                cm.lastOppTurn = Turn.deserialize(jo.getJSONObject("lot"));
            }

            if (jo.has("psw")) {
                cm.setPlayerUseSweeps(jo.getInt("psw") == 1);
            }

            if (jo.has("osw")) {
                cm.setOppUseSweeps(jo.getInt("osw") == 1);
            }

            // Has to run after the piles and board are loaded, since it is built from them.
            cm.constructAlreadyPlayed();

            return cm;
        } catch (JSONException e){
            Logg.e("cassino", "JSONException: " + e.getMessage());
            throw e;
        }
    }

    public ArrayList<Card> getAlreadyPlayed() {
        return alreadyPlayed;
    }

    /**
     * Every card played or dealt face up ends in a pile or on the board, so this rebuilds the same
     * set deal, trail, capture and build record step by step.
     */
    private void constructAlreadyPlayed() {
        alreadyPlayed.addAll(playerPile);
        alreadyPlayed.addAll(opponentPile);
        alreadyPlayed.addAll(getBoardCards());
    }

    // stats format|deck hash|dealer|player score|opp score|player pile size|opp pile size|player aces|opp aces|player spades|opp spades|big cassino|little cassino|player sweeps|opp sweeps|date|canceled|deck id
    public String getGameStats() {
        int[] points = getPoints();
        String statsFormat = deck.getStatsFormat();
        int deckHash = getDeckHash();
        StringBuffer sb = new StringBuffer(statsFormat).append(BAR);
        sb.append(String.valueOf(deckHash)).append(BAR);
        sb.append(String.valueOf(dealer.getId())).append(BAR);
        sb.append(String.valueOf(points[0])).append(BAR);
        sb.append(String.valueOf(points[1])).append(BAR);
        sb.append(String.valueOf(getPlayerPile().size())).append(BAR);
        sb.append(String.valueOf(getOpponentPile().size())).append(BAR);
        sb.append(String.valueOf(getPlayerAces())).append(BAR);
        sb.append(String.valueOf(getOpponentAces())).append(BAR);
        sb.append(String.valueOf(getPlayerSpades())).append(BAR);
        sb.append(String.valueOf(getOpponentSpades())).append(BAR);

        boolean playerHasBigCas = Util.containsBigCasino(playerPile);
        boolean oppHasBigCas = Util.containsBigCasino(opponentPile);
        boolean playerHasLittleCas = Util.containsLittleCasino(playerPile);
        boolean oppHasLittleCas = Util.containsLittleCasino(opponentPile);

        sb.append(playerHasBigCas ? "1|" : (oppHasBigCas ? "2|" : "0|"));
        sb.append(playerHasLittleCas ? "1|" : (oppHasLittleCas ? "2|" : "0|"));

        sb.append(playerSweeps).append(BAR);
        sb.append(opponentSweeps).append(BAR);

        sb.append(date).append(canceled ? "|1" : "|0");
        sb.append(BAR).append(deck.getDeckId());

        return sb.toString();
    }

    /**
     * Folds the first five cards of the deck's card array, each encoded as suit number * 13 +
     * rank, with the multiply-by-31 scheme of String.hashCode; int overflow simply wraps. The
     * array needs at least five cards.
     */
    private int getDeckHash() {
        Card[] cs = deck.getCards();

        int h = 0;

        for (int i = 0; i < 5; i++) {
            Card c = cs[i];
            int cardHash = c.getSuitNum() * 13 + c.getRank();
            h = 31*h + cardHash;
        }

        return h;
    }

    public void cancelGame() {
        canceled = true;
    }

    /**
     * Swaps every per-side field so the same game can be seen from the other seat. The
     * just-trailed card and the opponent's last turn are dropped because they describe the old
     * viewpoint. lastCapture is dereferenced, so it has to be set first, as serialize or
     * deserialize leave it.
     */
    public void reversePlayers() {
        ArrayList<Card> tmpHand = playerHand;
        playerHand = opponentHand;
        opponentHand = tmpHand;

        Card tmpSelected = playerCardSelected;
        playerCardSelected = opponentCardSelected;
        opponentCardSelected = tmpSelected;

        turn = turn.getOppositePlayer();
        dealer = dealer.getOppositePlayer();

        ArrayList<Card> p = playerPile;
        playerPile = opponentPile;
        opponentPile = p;

        lastCapture = lastCapture.getOppositePlayer();

        justTrailedCard = null;

        int s = playerSweeps;
        playerSweeps = opponentSweeps;
        opponentSweeps = s;

        boolean useSweeps = playerUseSweeps;
        playerUseSweeps = oppUseSweeps;
        oppUseSweeps = useSweeps;

        lastOppTurn = null;

        board.reversePlayers();
    }

    /**
     * Callbacks fire after the model has already changed, so handlers read the new state.
     */
    public interface ModelChangeListener {
        public void onFlashInGameScore(boolean glow);
        public void onHandCardSelectionEvent(Player p, Card c, boolean select);
        public void onBoardCardSelectionEvent(Player p, ArrayList<Card> cards, boolean select);
        public void onDealEvent(ArrayList<Card> ph, ArrayList<Card> oh, ArrayList<CardContainer> bc);
        public void onTurnChangeEvent(Player playerChangingTurnsTo);
        public void onRoundOverEvent();

        public void onLastCaptureEvent(Player lastCapturePlayer, ArrayList<Card> remainingBoardCards);
        public void onGameOverEvent();

        public void onTrailEvent(Player fromPlayer, Card handCardUsed);
        public void onCaptureEvent(Player fromPlayer, Card handCardUsed, ArrayList<Card> capturedCards);
        public void onBuildEvent(Player buildingPlayer, Card handCardUsed, ArrayList<Card> buildCards, int rank, boolean equalRanks);
    }
}
