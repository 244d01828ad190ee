/*
 * Chooses and plays one computer move in a cassino game. The constructor gathers candidate builds
 * and captures for the player whose turn it is. takeTurn scores them, checks a fixed order of
 * situations, and otherwise trails a hand card. findBestCapture sets sweepHold, a hand card to
 * keep back, which the later capture check and findBestTrail read, so it must run first. Each move
 * goes to the model after selecting its board and hand cards, or, when a SimulatedPlayerTurn is
 * given, to that simulator instead, in which case errors are swallowed rather than rethrown.
 */
package com.ixnetro.cassino.strategy;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.Build;
import com.ixnetro.cassino.model.Capture;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CardContainer;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Takeable;
import com.ixnetro.cassino.model.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ComputerTurn implements PlayerTurn {

    private ArrayList<Capture> captures;
    private ArrayList<Build> builds;
    private CassinoModel model;
    private ArrayList<Card> trails;
    /**
     * Set at the start of takeTurn; findBestCapture and findBestTrail read the sweep setting from
     * it, so they rely on takeTurn having set it first.
     */
    private AppState appState;
    /**
     * Hand card that findBestCapture marks to keep back. Nothing here clears it, and a later
     * qualifying capture overwrites it.
     */
    private Card sweepHold;
    /**
     * When set, every move goes to this simulator instead of the model, and exceptions in takeTurn
     * are dropped.
     */
    private SimulatedPlayerTurn sim;

    public ComputerTurn(CassinoModel model) {
        this.model = model;
        // Builds are searched only when the turn player holds more than one card; with a single
        // card the list stays empty, so findBestBuild returns null.
        if (model.getHand(model.getTurn()).size() > 1) {
            builds = model.findBuilds();
        } else {
            builds = new ArrayList<>();
        }
        captures = model.findCaptures();
        trails = model.getHand(model.getTurn());
    }

    public ComputerTurn(CassinoModel model, SimulatedPlayerTurn sim) {
        this(model);
        this.sim = sim;
    }

    @Override
    public void takeTurn(Player pl) {
        try {

            appState = AppState.getState();
            // Captures are scored before builds because findBestCapture also sets sweepHold, which
            // the checks below read.
            Capture bestCap = findBestCapture(pl);
            Build bestBld = findBestBuild();
            if (bestCap != null && bestBld != null && bestCap.getRank() == bestBld.getBuildCard().getRank()) {
                Logg.i("cassino", "build card and capture have same rank");
            }

            /** ------------------  HAS OWN ACTIVE BUILD ----------------------- */
            CardContainer ownBuild = model.getActiveBuild(pl);
            Capture bldCap = null;
            if (ownBuild != null) {
                Card ownBuildCard = null;
                ArrayList<Card> hand = model.getHand(pl);
                for (int i = 0; i < hand.size(); i++) {
                    Card card = hand.get(i);
                    if (card.getRank() == ownBuild.getRank() && ownBuildCard == null) {
                        ownBuildCard = card;
                    }
                }

                // With an own build active, the best build is preferred. The exception is when the
                // build card's rank equals the build rank and the best capture uses a card of
                // another rank that is not the build card; then that capture is taken.
                if (bestBld != null) {
                    if (bestBld.getBuildCard().getRank() == bestBld.getRank()
                            && bestCap != null && bestCap.getWithCard().getRank() != bestBld.getRank() && !bestCap.getWithCard().equals(bestBld.getBuildCard())) {
                        capture(bestCap);
                    } else {
                        build(bestBld);
                    }
                } else if (captures.size() == 1) {
                    capture(bestCap);
                } else {
                    ArrayList<Card> ownBuildCards = ownBuild.getCards();
                    ArrayList<Card> saveCards = model.getBoardCards();
                    // saveCards holds the board cards outside the own build. A best capture that
                    // takes any of them, made with a card not of the build's rank, is played
                    // first.
                    saveCards.removeAll(ownBuildCards);

                    if (bestCap != null && Util.sharesCards(bestCap.getCards(), saveCards) && bestCap.getWithCard().getRank() != ownBuild.getRank()) {
                        capture(bestCap);
                    } else {

                        // Descending by the points findBestCapture stored, e.g. captures scored 5
                        // and 12 are tried 12 first.
                        Collections.sort(captures, new Comparator<Capture>() {
                            public int compare(Capture o1,
                                               Capture o2) {
                                return o2.getPoints() - o1.getPoints();
                            }
                        });

                        // Takes the highest-scoring capture that meets three conditions: it leaves
                        // the own build's first card, it is not made with a card of the build's
                        // rank, and it is not a picture capture savePictureCard wants kept. The
                        // first capture that includes that build card is remembered as bldCap.
                        for (int i = 0; i < captures.size(); i++) {
                            Capture cap = captures.get(i);
                            if (!cap.getCards().contains(ownBuild.getCards().get(0))) {
                                if (Util.sharesCards(cap.getCards(), ownBuild.getCards())) {
                                    Logg.e("cassino", "It does contain the active build");
                                }

                                if (cap.getWithCard().getRank() == ownBuild.getRank()) {
                                    Logg.e("cassino", "Must save you build capture card for capturing build");

                                } else if (savePictureCard(pl) && cap.getRank() >= 11) {
                                    Logg.e("cassino", "Don't capture, save picture");
                                    if (bldCap == null) {
                                        Logg.e("cassino", "bldCap is null");
                                    }

                                } else {
                                    capture(cap);
                                    return;
                                }
                            } else if (bldCap == null) {
                                bldCap = cap;
                            }
                        }

                        if (bldCap == null) {
                            Logg.e("test", "bldCap is null");
                        }
                        // No other capture qualified, so the capture remembered in bldCap is
                        // played.
                        capture(bldCap);
                    }
                }
                return;
            }

            /** ------------------  BIG CASSINO ---------------------- */
            if (bestCap != null && bestCap.getWithCard().equals(Card.BIG_CASSINO)) {
                capture(bestCap);
                return;
            }

            /** ------------------  BUILD EXISTS ---------------------- */
            if (bestBld != null) {
                // A build that absorbs an opponent container is played regardless of capture
                // points. Otherwise points decide, and a tie goes to the build.
                if (bestBld.containsOpponentBuild(model.getBoardContainers())) { // build captured active build
                    build(bestBld);
                    return;
                }

                if (bestCap != null && bestCap.getPoints() > bestBld.getPoints()) { // capture available with more points than build
                    capture(bestCap);
                    return;
                }
                build(bestBld);
                return;
            }

            /** ------------------  DONT CAPTURE PICTURE CARD IF MAKE PICKUP ---------------------- */
            if (bestCap != null && (!savePictureCard(pl) || bestCap.getWithCard().getRank() <= 10)) {
                if (sweepHold == null || sweepHold.getRank() != bestCap.getWithCard().getRank()) {
                    capture(bestCap);
                    return;
                }
            }

            /** ------------------  TRAIL THE BEST CARD -------------------------*/
            Card bestTr = findBestTrail(pl);

            // findBestTrail only checks that some hand card can trail, so the card it returns,
            // such as a build hold, is checked again here.
            if (bestTr != null && !model.canTrail(bestTr)) {
                Logg.e("cassino", "Illegal trail, probably a picture card/last deal/build or sweephold");
                bestTr = null;

            }
            // Nothing may be trailed: the first capture in the model's found order is taken, or
            // trail is called with a null card when there is none.
            if (bestTr == null) {
                Logg.i("cassino", "Take the picture card now in last deal");
                if (captures.size() > 0) {
                    capture(captures.get(0));
                } else {
                    trail(pl, null);
                }
                return;
            }
            trail(pl, bestTr);

        } catch (Exception e) {
            // Simulated turns end silently. Real turns log the stack trace and the model
            // serializations, then rethrow wrapped in a RuntimeException.
            if (sim != null) {
                return;
            }

            AppState.logCassinoError(e, model);
            Logg.e("cassino", "Exception in takeTurn: " + e.getMessage());
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            Logg.e("cassino", "**************   Stacktrace begin  ******************************");
            Logg.e("cassino", writer.toString());
            Logg.e("cassino", "***************** Stacktrace end **************************");

            Logg.e("cassino", model.serialize());

            Logg.e("cassino", "****** Serialization Begin ***************");
            Logg.e("cassino", model.getSerialization());
            Logg.e("cassino", "******* Serialization End ***************");
            throw new RuntimeException(e);
        }
    }

    private void trail(Player pl, Card card) {
        if (sim != null) {
            sim.trail(pl, card);
            return;
        }
        model.selectHandCard(pl, card, true);
        model.trailCard(pl, card);
    }

    /**
     * Returns false when the board holds an empty container whose rank equals the card's rank,
     * after storing the app state and writing the serialized model to model.txt. Otherwise returns
     * true.
     */
    private boolean checkBadTrail(Card card) {
        ArrayList<CardContainer> boards = model.getBoardContainers();
        for (int i = 0; i < boards.size(); i++) {
            CardContainer con = boards.get(i);
            if (con.getCards().size() == 0 && con.getRank() == card.getRank()) {
                appState.setModel(model);
                appState.storeProperties();
                Util.writeLog("model.txt", CassinoApplication.getInstance(), model.serialize());
                Logg.e("cassino", "**** Bad trail ***");
                return false;
            }
        }
        return true;
    }

    private void capture(Capture bestCap) {
        // Plays for the player recorded in the Capture itself.
        capture(bestCap.getByPlayer(), bestCap.getWithCard(), bestCap.getCards());
    }

    private void build(Build bestBld) {
        // Uses the current turn player rather than the Build's own player, and passes whether the
        // build's takeable has equal ranks.
        build(model.getTurn(), bestBld.getBuildCard(), bestBld.getRank(), bestBld.getBoardCards(), bestBld.getTakeable().isEqualRanks());
    }

    private void capture(Player pl, Card card, ArrayList<Card> cards) {
        if (sim != null) {
            sim.capture(pl, card, cards);
            return;
        }
        // Board cards are selected before the hand card, then the model performs the move; trail
        // and build follow the same select-then-act order.
        model.selectBoardCards(pl, cards, true);
        model.selectHandCard(pl, card, true);
        model.capture(pl, card, cards);
    }

    private void build(Player pl, Card card, int rank, ArrayList<Card> cards, boolean equal) {
        if (sim != null) {
            sim.build(pl, card, rank, cards, equal);
            return;
        }
        model.selectBoardCards(pl, cards, true);
        model.selectHandCard(pl, card, true);
        model.build(pl, card, rank, cards, equal);
    }

    /**
     * True only in the last deal when the hand has more than one card and exactly one picture
     * card, and either pl is the dealer or that card would be the twelfth picture card seen, e.g.
     * with 11 already played.
     */
    private boolean savePictureCard(Player pl) {
        if (!model.isLastDeal()) {
            return false;
        }
        ArrayList<Card> hand = model.getHand(pl);

        if (hand.size() == 1) {
            return false;
        }

        if (Util.getPictureCards(hand).size() != 1) {
            return false;
        }

        if (model.isLastDeal() && hand.size() == 2) {
            // In a two-card hand holding the big cassino, with some capture of rank 10 available,
            // the picture card need not be kept.
            if (model.containsBigCassino(hand) && model.getPotentialCaptures(10, pl).size() > 0) {
                return false;
            }
        }

        if (model.getDealer().equals(pl)) {
            return true;
        }

        int pictureCardsPlayed = Util.getPictureCards(model.getAlreadyPlayed()).size();
        if ((pictureCardsPlayed + 1) == 12) {
            return true;
        }

        return false;
    }

    private Capture findBestCapture(Player pl) {
        int highestCaptureScore = 0;

        Capture bestCapture = null;
        CardContainer opponentBuild = null;

        ArrayList<CardContainer> containers = model.getBoardContainers();
        for (CardContainer cont : containers) {
            // Keeps the last multi-card container in board order that pl does not own.
            if (cont.getCards().size() > 1 && !cont.getOwner().equals(pl)) {
                opponentBuild = cont; // opponent build for sweep save logic
            }
        }

        CardContainer ownBuild = model.getActiveBuild(pl);

        for (Capture cap : captures) {

            if (cap.getByPlayer() == model.getDealer() && savePictureCard(cap.getByPlayer()) && cap.getRank() > 10) {
                continue; // dealer saves picture card
            }

            // With the sweep setting on and an opponent multi-card container left by this capture,
            // count the board cards that remain. If that count equals the container's card count,
            // the capturing card becomes sweepHold, unless it is an ace or the big cassino. This
            // applies only when there is no own build or more than one capture.
            if (opponentBuild != null && !cap.containsOpponentBuild() && appState.getSweepSetting()) {
                ArrayList<Card> saveCards = model.getBoardCards();
                saveCards.removeAll(cap.getCards());
                if (saveCards.size() == opponentBuild.getCards().size()) {
                    if (ownBuild == null || captures.size() > 1) {
                        if (cap.getWithCard().getRank() != 1 && !cap.getWithCard().isBigCasino()) {
                            Logg.i("cassino", "Capture will result in a sweep");
                            sweepHold = cap.getWithCard();
                        }
                    }
                }
            }

            // Path used while the best score is still zero: base points, plus 10 for taking every
            // board card under the sweep setting, plus 1000 for an opponent build. A zero-point
            // capture therefore lets the next capture take this path too and replace it.
            if (highestCaptureScore == 0) {
                highestCaptureScore = Util.getPoints(cap.getWithCard(), cap.getCards());

                if (cap.getCards().size() == model.getBoardCards().size() && appState.getSweepSetting()) {
                    highestCaptureScore += 10;
                }

                if (cap.containsOpponentBuild()) {
                    highestCaptureScore += 1000;
                }

                cap.setPoints(highestCaptureScore);
                bestCapture = cap;

            } else {
                // Later captures score base points, plus 3 for taking the just-trailed card, plus
                // 1000 for an opponent build. They add 100 more when an own build exists and their
                // rank differs. Only a strictly higher score replaces the best, e.g. base 2 with
                // the trailed card scores 5 and beats 4.
                int score = Util.getPoints(cap.getWithCard(), cap.getCards());
                Card trailCard = model.getJustTrailedCard();
                if (trailCard != null && cap.getCards().contains(trailCard)) {
                    score += 3;
                }
                if (cap.containsOpponentBuild()) {
                    score += 1000;
                }

                if (ownBuild != null && cap.getRank() != ownBuild.getRank()) {
                    score += 100;
                }

                cap.setPoints(score);
                if (score > highestCaptureScore) {
                    highestCaptureScore = score;
                    bestCapture = cap;
                }
            }
        }
        return bestCapture;
    }

    private Build findBestBuild() {
        int highestBuildScore = 0;
        Build best = null;

        for (Build bld : builds) {

            // Builds are skipped when any of these holds: in the last deal the turn player can
            // capture the capture card's rank; the build card is a spade of the capture card's
            // rank; an ace builds toward a capture card of 2, with two cards or an available
            // rank-2 capture; or the capture card is an ace and the build's rank is already
            // capturable.
            if (
                    (model.isLastDeal() && model.getPotentialCaptures(bld.getCaptureCard().getRank(), model.getTurn()).size() > 0)
                            || (bld.getBuildCard().getRank() == bld.getCaptureCard().getRank() && bld.getBuildCard().getSuit().equals("s"))
                            || (bld.getCaptureCard().getRank() == 2 && bld.getBuildCard().getRank() == 1 && (bld.getCards().size() == 2 || model.getPotentialCaptures(2, bld.getByPlayer()).size() > 0))
                            || (bld.getCaptureCard().getRank() == 1 && model.getPotentialCaptures(bld.getRank(), bld.getByPlayer()).size() > 0)

                    ) {// last deal and player can capture this build next turn

                continue;
            }

            // Scored like captures: while the best score is zero, base points plus 2000 for
            // absorbing an opponent container. Later builds also add 3 for the just-trailed card,
            // and replace the best only on a strictly higher score.
            if (highestBuildScore == 0) {
                highestBuildScore = Util.getPoints(bld.getCaptureCard(), bld.getCards());
                if (bld.containsOpponentBuild(model.getBoardContainers())) {
                    highestBuildScore += 2000;
                }

                bld.setPoints(highestBuildScore);
                best = bld;
            } else {
                int score = Util.getPoints(bld.getCaptureCard(), bld.getCards());
                Card trailCard = model.getJustTrailedCard();
                if (trailCard != null && bld.getCards().contains(trailCard)) {
                    score += 3;
                }
                if (bld.containsOpponentBuild(model.getBoardContainers())) {
                    score += 2000;
                }
                bld.setPoints(score);
                if (score > highestBuildScore) {
                    highestBuildScore = score;
                    best = bld;
                }
            }
        }
        return best;
    }

    private Card findBestTrail(Player pl) {
        // Works on a new list, so the sorting and removals below leave the model's hand list
        // untouched.
        ArrayList<Card> cards = new ArrayList<Card>();
        cards.addAll(model.getHand(pl));
        boolean foundTrailableCard = false;

        for (int i = 0; i < cards.size(); i++) {
            if (model.canTrail(cards.get(i))) {
                foundTrailableCard = true;
            }
        }
        if (!foundTrailableCard) {
            Logg.i("cassino", "ComputerTurn: no trail possible");
            return null; // must take for picture cards on last deal and retrail case
        }

        if (cards.size() == 1) {
            return cards.get(0);
        }
        // Descending by getSortRank: picture cards first, then the big cassino, little cassino and
        // aces, then 10 down to 2, with each spade just ahead of its same-rank card.
        Collections.sort(cards, new Comparator<Card>() {
            public int compare(Card o1,
                               Card o2) {
                return getSortRank(o2) - getSortRank(o1);
            }
        });

        // Remove build holds
        ArrayList<Card> buildHolds = new ArrayList<Card>();
        // Build holds are cards that, added to some takeable of the opponent build's owner, reach
        // that build's rank. They are dropped unless every card is one, in which case the
        // highest-sorted hold is returned.
        CardContainer oppBuild = model.getActiveBuild(pl.getOppositePlayer());
        if (oppBuild != null) {
            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);
                if (isBuildHold(card, oppBuild)) {
                    buildHolds.add(card);
                }
            }
            if (cards.size() == buildHolds.size()) {
                return buildHolds.get(0);
            }
        }
        cards.removeAll(buildHolds);

        Card safeCard = null;
        int bestRank = -100;
        int buildHoldCards = 0;
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            int rank = card.getRank();

            // When sweepHold's rank is below 11 and another hand card shares it, one of the pair
            // is trailed: the other card if sweepHold is a cassino, else sweepHold itself.
            if (sweepHold != null && !sweepHold.equals(card)) {
                if (sweepHold.getRank() < 11 && sweepHold.getRank() == rank) {
                    if (sweepHold.isBigCasino() || sweepHold.isLittleCasino()) {
                        return card; // trail the card that is the same rank
                    } else {
                        return sweepHold;
                    }
                }
            }

            // Held cards are skipped and counted: sweepHold, a picture card being saved, the
            // cassinos and aces. The count can equal the list size only at the last card, so the
            // lowest-sorted card is trailed once every card is held.
            if (card.equals(sweepHold)) {
                buildHoldCards++; // potential build subtraction
                if ((cards.size() - buildHoldCards) == 0) {
                    return card;
                }
                continue;
            } else if (rank > 10) {
                if (savePictureCard(pl)) {
                    buildHoldCards++;
                    if ((cards.size() - buildHoldCards) == 0) {
                        return card;
                    } else {
                        continue;
                    }
                }
                // A picture card that is not being saved is trailed at once; sorting puts picture
                // cards ahead of all others.
                return card;
            }

            if (card.equals(Card.BIG_CASSINO)) {
                buildHoldCards++; // potential build subtraction
                if ((cards.size() - buildHoldCards) == 0) {
                    return card;
                }
                continue;
            } else if (card.equals(Card.LITTLE_CASSINO)) {
                buildHoldCards++; // potential build subtraction
                if ((cards.size() - buildHoldCards) == 0) {
                    return card;
                }
                continue;
            } else if (rank == 1) {
                buildHoldCards++; // potential build subtraction
                if ((cards.size() - buildHoldCards) == 0) {
                    return card;
                }
                continue;
            }

            // Because of the descending sort, the first unheld card becomes safeCard. A following
            // card of the same rank replaces a spade safeCard, e.g. 9 of spades then 9 of hearts
            // leaves the 9 of hearts to trail.
            if (safeCard != null) {
                if (safeCard.getRank() == rank && safeCard.getSuit().equals("s")) {
                    safeCard = card; // keep the spade in hand
                }
            }

            if (rank > bestRank) {
                safeCard = card;
                bestRank = rank;
            }

            // When the board has no containers and the sweep setting is on, the current safeCard
            // is trailed as soon as a card with no capture of its rank is reached.
            if (model.getBoardContainers().size() == 0 && appState.getSweepSetting()) {
                if (model.getPotentialCaptures(card.getRank(), pl).size() == 0) {
                    Logg.i("cassino", "After sweep trail safe card");
                    return safeCard;
                }
            }
        }

        final class LowestCard implements Comparator<Card> {

            @Override
            public int compare(Card a, Card b) {
                return a.getRank() - b.getRank();
            }
        }

        // Ascending by rank for the build-trail search; held cards are still in the list here,
        // since only build holds were removed.
        Collections.sort(cards, new LowestCard());

        if (safeCard == null) {
            return null;
        }
        // For a non-picture safeCard and at least three cards, look for a trail that lets two
        // cards add up to a third. With four or more cards, positions (0,2,3) and (0,1,3) are
        // tried before (0,1,2) and (1,2,3).
        if (safeCard.getRank() < 11) {
            if (cards.size() > 2) {

                if (cards.size() > 3) {
                    Card buildCard = getBuildTrail(cards.get(0), cards.get(2), cards.get(3));
                    if (buildCard != null) {
                        return buildCard;
                    }
                    buildCard = getBuildTrail(cards.get(0), cards.get(1), cards.get(3));
                    if (buildCard != null) {
                        return buildCard;
                    }
                }

                Card buildCard = getBuildTrail(cards.get(0), cards.get(1), cards.get(2));
                if (buildCard != null) {
                    return buildCard;
                }
                if (cards.size() > 3) {
                    buildCard = getBuildTrail(cards.get(1), cards.get(2), cards.get(3));
                    if (buildCard != null) {
                        return buildCard;
                    }
                }

            }
        }
        return safeCard;
    }

    /**
     * Ranks of 10 and above never count. Example: with an opponent build of 9 and a takeable of
     * rank 4, a 5 is a build hold.
     */
    private boolean isBuildHold(Card card, CardContainer oppBuild) {
        int cardRank = card.getRank();
        if (cardRank >= 10) {
            return false;
        }

        boolean isBuildHold = false;
        if (oppBuild != null && !oppBuild.isEqualRanks()) {
            FindTakeables finder = new FindTakeables(model.getBoardContainers());
            for (Takeable tke : finder.getAllTakeables(oppBuild.getOwner())) {
                if (tke.getRank() + card.getRank() == oppBuild.getRank()) {
                    isBuildHold = true;
                }
            }
        }
        return isBuildHold;
    }

    private Card getBuildTrail(Card a, Card b, Card c) {
        if (c.getRank() > 10) {
            return null;
        }
        // a, b and c arrive in ascending rank order. When a plus b equals c, b is trailed so a and
        // c stay in hand, e.g. 2, 3, 5 trails the 3. No card is returned if b is an ace, and a is
        // trailed instead when a and b share a rank and b is the spade.
        if ((a.getRank() + b.getRank()) == c.getRank()) {
            if (b.getRank() == 1) {
                return null;
            }
            if (b.getRank() == a.getRank() && b.getSuit().equals("s")) {
                return a; // keep the spade in hand
            } else {
                return b;
            }
        } else {
            return null;
        }
    }

    /**
     * Doubling the rank leaves room for a spade to sort one step above its same-rank card. Aces
     * and cassinos rank above tens, and picture cards above all, e.g. a 7 is 14, the 7 of spades
     * is 15, and a picture card is 100, or 99 for a spade.
     */
    private int getSortRank(Card card) {
        int rank;
        if (card.getRank() > 10) {
            rank = card.getSuit().equals("s") ? 99 : 100; // picture card
        } else if (card.equals(Card.BIG_CASSINO)) {
            rank = 50;
        } else if (card.equals(Card.LITTLE_CASSINO)) {
            rank = 30;
        } else if (card.getRank() == 1) {
            rank = (card.getSuit().equals("s") ? 30 : 29);
        } else {
            rank = card.getRank() * 2;
            rank = card.getSuit().equals("s") ? rank + 1 : rank;
        }
        return rank;
    }
}
