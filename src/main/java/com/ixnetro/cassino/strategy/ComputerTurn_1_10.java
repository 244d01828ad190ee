/*
 * Chooses and performs one computer move (a capture, a build or a trail) for the player whose turn
 * it is, working from the builds and captures the model reports. The constructor reads those lists
 * once, so an instance serves a single turn and must be created after the model's turn is set.
 * takeTurn scores the candidates, then branches on whether the player already has an active build.
 * Each chosen move marks its board and hand cards as selected in the model before calling the
 * model's capture, build or trailCard. Any exception is logged together with the model's
 * serialization and rethrown wrapped in a RuntimeException.
 */
package com.ixnetro.cassino.strategy;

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

public class ComputerTurn_1_10 {
	private CassinoModel model;
	private ArrayList<Build> builds;
	private ArrayList<Capture> captures;
	private ArrayList<Card> trails;

	public ComputerTurn_1_10(CassinoModel model) {
		this.model = model;
		// With one card or none in hand, no builds are searched and the build list stays empty.
		if (model.getHand(model.getTurn()).size() > 1)
			builds = model.findBuilds();
		else
			builds = new ArrayList<Build>();
		captures = model.findCaptures();
		trails = model.getHand(model.getTurn());
	}

	public void takeTurn(final Player compPlayer) {
		try {
			// Both scorers also store each scored candidate's points on it, and the sort further
			// down relies on those stored points.
			Capture modelCap = findBestCapture(compPlayer);
			Build modelBld = findBestBuild();
			final CardContainer bldCont = model.getActiveBuild(compPlayer);
			// With an active build, the code decides between adding to a build and capturing
			// around it. Otherwise it prefers a big cassino capture, then a build, then a capture,
			// and finally a trail.
			if (bldCont != null) {

				// Need to distinguish between capture actions and build
				// actions, if both in fact exists

				if (modelBld != null) {
					// If the best build's card has the same rank as the build and a best capture
					// exists that uses a different hand card, the capture is taken instead of the
					// build.
					if (modelBld.getBuildCard().getRank() == modelBld.getRank()
							&& modelCap != null
							&& !modelCap.getWithCard().equals(
									modelBld.getBuildCard())) {
						capture(modelCap);
						return;
					}
					build(modelBld);
					return;
				}

				// A single capture option is taken directly through modelCap.
				if (captures.size() == 1) {
					capture(modelCap);
					return;
				}

				// After removeAll, boardCards holds only the board cards outside the player's
				// active build.
				ArrayList<Card> bldCards = bldCont.getCards();
				ArrayList<Card> boardCards = model.getBoardCards();
				boardCards.removeAll(bldCards);
				// The best capture is taken when it includes some loose board card and its hand
				// card's rank differs from the active build's rank.
				if (modelCap != null
						&& Util.sharesCards(modelCap.getCards(), boardCards)
						&& modelCap.getWithCard().getRank() != bldCont
								.getRank()) {
					capture(modelCap);
					return;
				}

				// Highest points first
				Collections.sort(captures, new Comparator<Capture>() {

					@Override
					public int compare(Capture lhs, Capture rhs) {
						// Sorts in descending order, so points 1005 and 3 are ordered 1005 first.
						return rhs.getPoints() - lhs.getPoints();
					}
				});

				Capture bldCap = null;
				// Takes the highest-scoring capture that leaves the build's first card alone and
				// uses a hand card of another rank, unless a card ranked above 10 is being saved
				// and the capture rank is 11 or more. The first capture that does touch the build
				// is kept as the fallback.
				for (int i = 0; i < captures.size(); i++) {
					Capture tmpCap = captures.get(i);
					// search for a capture that does not split a build
					if (!tmpCap.getCards().contains(
							bldCont.getCards().get(0))) {
						if (tmpCap.getWithCard().getRank() != bldCont
								.getRank()
								&& (!savePictureCard(compPlayer) || tmpCap
										.getRank() < 11)) {

							capture(tmpCap);
							return;
						}
					} else if (bldCap == null)
						bldCap = tmpCap;
				}
				// need to split build... choose the best capture that does
				if (bldCap == null)
					Logg.e("test", "bldCap is null");
				// Falls back to the highest-scoring capture that includes the active build.
				capture(bldCap);
				return;

			} else {
				// Bld Cont not active

				if (modelCap != null
						&& modelCap.getWithCard().equals(Card.BIG_CASSINO)) {
					capture(modelCap);
					return;
				}

				if (modelBld != null) {
					// A build that contains an opponent's build is always chosen here.
					if (modelBld.containsOpponentBuild(model
							.getBoardContainers())) {
						build(modelBld);
						return;
					}
					// Otherwise the higher stored score wins, and a tie goes to the build.
					if (modelCap != null
							&& modelCap.getPoints() > modelBld.getPoints()) {
						capture(modelCap);
						return;
					} else {
						build(modelBld);
						return;
					}
				}

				if (modelCap != null) {
					// On the last deal, a lone card ranked above 10 is kept in hand by trailing
					// instead of capturing with it.
					if (savePictureCard(compPlayer)
							&& modelCap.getWithCard().getRank() > 10)
						trail(compPlayer, findBestTrail(compPlayer));
					else
						capture(modelCap);
					return;
				}

				trail(compPlayer, findBestTrail(compPlayer));
			}
		} catch (Exception e) {
			// Logs the message, the stack trace and two model serializations before rethrowing, so
			// the game state of a failed turn ends up in the log.
			Logg.e("cassino", "Exception in takeTurn: " + e.getMessage());
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logg.e("cassino", "**************   Stacktrace begin  ******************************");
			Logg.e("cassino", sw.toString());
			Logg.e("cassino", "***************** Stacktrace end **************************");
			Logg.e("cassino", model.serialize());
			Logg.e("cassino", "****** Serialization Begin ***************");
			Logg.e("cassino", model.getSerialization());
			Logg.e("cassino", "******* Serialization End ***************");
			throw new RuntimeException(e);
		}
	}

	private void trail(Player compPlayer, Card trail) {
		model.selectHandCard(compPlayer, trail, true);
		model.trailCard(compPlayer, trail);
	}

	private void capture(Capture cap) {
		capture(cap.getByPlayer(), cap.getWithCard(), cap.getCards());
	}

	private void build(Build bld) {
		build(model.getTurn(), bld.getBuildCard(), bld.getRank(),
				bld.getBoardCards(), bld.getTakeable().isEqualRanks());
	}

	/**
	 * Board cards are marked selected first and the hand card second; then the model performs the
	 * capture.
	 */
	private void capture(Player compPlayer, Card card, ArrayList<Card> cards) {
		model.selectBoardCards(compPlayer, cards, true);
		model.selectHandCard(compPlayer, card, true);
		model.capture(compPlayer, card, cards);
	}

	private void build(Player compPlayer, Card card, int bldRank,
			ArrayList<Card> cards, boolean isEqualRanks) {
		model.selectBoardCards(compPlayer, cards, true);
		model.selectHandCard(compPlayer, card, true);
		model.build(compPlayer, card, bldRank, cards, isEqualRanks);
	}

	/**
	 * Returns true only on the last deal, with at least two cards in hand, when exactly one card
	 * ranks above 10. For example, K and 5 gives true, K, Q and 5 gives false, and a lone K gives
	 * false.
	 */
	private boolean savePictureCard(Player compPlayer) {
		if (!model.isLastDeal())
			return false;
		if (model.getHand(compPlayer).size() == 1)
			return false;
		boolean hasPic = false;
		for (Card card : model.getHand(compPlayer)) {
			if (card.getRank() > 10) {
				if (hasPic) // more than one pic card
					return false;
				hasPic = true;
			}
		}
		return hasPic;
	}

	/**
	 * Scores each capture as Util.getPoints plus 1000 when it contains an opponent's build, stores
	 * that score on the capture and keeps the highest; on a tie the earlier capture stays. A
	 * dealer capture ranked above 10 is skipped while savePictureCard holds. Because bestPoints of
	 * 0 also means nothing has been chosen yet, a capture scoring 0 is replaced by the next
	 * capture whatever that one scores.
	 */
	private Capture findBestCapture(final Player compPlayer) {
		Capture best = null;
		int bestPoints = 0;

		for (Capture cap : captures) {
			// Don't capture pictures on last round
			if (cap.getByPlayer() == model.getDealer() && savePictureCard(cap.getByPlayer())
					&& cap.getRank() > 10)
				continue;
			if (bestPoints == 0) {
				bestPoints = Util.getPoints(cap.getWithCard(), cap.getCards());
				// Get points if by opposing player
				if (cap.containsOpponentBuild())
					bestPoints += 1000;
				cap.setPoints(bestPoints);
				best = cap;
			} else {
				int points = Util.getPoints(cap.getWithCard(), cap.getCards());
				// Try to steal, if by opposing player
				if (cap.containsOpponentBuild())
					points += 1000;
				cap.setPoints(points);
				if (points > bestPoints) {
					best = cap;
					bestPoints = points;
				}
			}
		}
		return best;
	}

	/**
	 * Works like findBestCapture, but adds 2000 for containing an opponent's build. The same 0
	 * rule lets the next build replace a 0-scored build.
	 */
	private Build findBestBuild() {
		int bestPoints = 0;
		Build best = null;

		for (Build bld : builds) {
			if (bestPoints == 0) {
				bestPoints = Util.getPoints(bld.getBuildCard(),
						bld.getBoardCards());
				// Prefer stealing an opponent's build
				if (bld.containsOpponentBuild(model.getBoardContainers()))
					bestPoints += 2000;
				bld.setPoints(bestPoints);
				best = bld;
			} else {
				int points = Util.getPoints(bld.getBuildCard(),
						bld.getBoardCards());
				if (bld.containsOpponentBuild(model.getBoardContainers()))
					points += 2000;
				bld.setPoints(points);
				if (points > bestPoints) {
					best = bld;
					bestPoints = points;
				}
			}
		}
		return best;
	}

	/**
	 * Returns the first card ranked above 10 unless that card is being saved. Otherwise it returns
	 * the card of rank 10 or less with the highest adjusted score. For example, a hand of the 10
	 * of "d", a 7 and a 1 scores -20, 7 and -10, so the 7 is trailed.
	 */
	private Card findBestTrail(Player compPlayer) {
		ArrayList<Card> hand = model.getHand(compPlayer);
		if (hand.size() == 1)
			return hand.get(0);

		Card trail = null;
		// Starts below the -20, -15, -10 and -5 adjustments, so the first low card always becomes
		// a candidate.
		int best = -100;

		for (Card c : hand) {
			int rank = c.getRank();
			if (rank > 10) {
				if (savePictureCard(compPlayer))
					continue;
				return c;
			} else {
				if (rank == 10) {
					if ("d".equals(c.getSuit())) {
						rank = -20;
					}
				} else if (rank == 2) {
					if ("s".equals(c.getSuit())) {
						rank = -15;
					}
				} else if (rank == 1) {
					rank = -10;
				}
				if (c.getRank() <= 10) {
					CardContainer cont = model.getActiveBuild(compPlayer
							.getOppositePlayer());
					// If this card plus any takeable on the board would make the opponent's active
					// build rank, the score becomes -5. This replaces the earlier adjustments, so
					// the 10 of "d" rises from -20 to -5.
					if (cont != null && !cont.isEqualRanks()) {
						ArrayList<Takeable> takeables = (new FindTakeables(
								model.getBoardContainers())).getAllTakeables(compPlayer);
						for (Takeable take : takeables) {
							if (take.getRank() + c.getRank() == cont.getRank()) {
								// no new build for the opponent;
								rank = -5;
								break;
							}
						}
					}
				}
				if (rank > best) {
					best = rank;
					trail = c;
				}
			}
		}
		return trail;
	}

}
