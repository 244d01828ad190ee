/*
 * Enumerates the groups of board containers that add up to each rank: single containers, sums of
 * containers up to 10, pairs and triples of equal-rank single cards, and merged combinations of
 * same-rank takeables. It works on a copy of the board containers, optionally with a hand card
 * added as a container owned by that card's owner. The constructor runs init, which sorts by rank,
 * grows index tuples whose rank sum stays at or below 10, turns them into summed containers, forms
 * the equal-rank groups and records the ranks present. getTakeables and getAllTakeables read these
 * lists and add the combinations that the given player is allowed to merge.
 */
package com.ixnetro.cassino.strategy;

import android.util.SparseArray;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CardContainer;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Takeable;
import com.ixnetro.cassino.model.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FindTakeables {
	/**
	 * Optional hand card. When it is set, summed groups that contain an owned multi-card
	 * container, and every merged combination, must include it.
	 */
	private Card cardFromHand;
	private Player cardFromHandOwner;
	private ArrayList<Takeable> discreteTakeables;
	private ArrayList<Takeable> equalRankTakeables;
	/**
	 * Only the keys are read; each stored value is 0.
	 */
	private SparseArray<Integer> discreteRanks;
	private SparseArray<ArrayList<Takeable>> equalRanksMap;
	/**
	 * Rank of each discreteTakeable by its index after sorting, fixed before the summed takeables
	 * are appended.
	 */
	private int[] ranks;
	/**
	 * Ascending index lists into ranks; the first initialTakeables entries are single indexes.
	 */
	private ArrayList<int[]> tuples;
	/**
	 * Count of board containers, which is the index where summed takeables, and tuples of two or
	 * more, begin.
	 */
	private int initialTakeables;
	private ArrayList<CardContainer> boardContainers;

	/**
	 * 
	 * @param boardContainers
	 *            Contains all board containers
	 */
	public FindTakeables(ArrayList<CardContainer> boardContainers) {
		this.boardContainers = Util.copyCardContainers(boardContainers);
		init(this.boardContainers);
	}

	public FindTakeables(ArrayList<CardContainer> boardContainers,
			Player cardFromHandOwner, Card card) {
		this.cardFromHand = card;
		this.cardFromHandOwner = cardFromHandOwner;
		this.boardContainers = Util.copyCardContainers(boardContainers);
		// A null card leaves the board as given, and no hand-card rules apply.
		if (card != null) {
			CardContainer cont = new CardContainer(card);
			cont.setOwner(cardFromHandOwner);
			this.boardContainers.add(cont);
		}
		init(this.boardContainers);
	}

	/**
	 * Returns the singles, the summed groups and the equal-rank groups, then for each distinct
	 * rank up to 10 the merges of two or more same-rank discrete takeables. Equal-rank groups are
	 * never merged further.
	 */
	public ArrayList<Takeable> getAllTakeables(Player takeablePlayer) {
		ArrayList<Takeable> result = new ArrayList<Takeable>();
		result.addAll(discreteTakeables);
		result.addAll(equalRankTakeables);

		for (int i = 0; i < discreteRanks.size(); i++) {
			int rank = discreteRanks.keyAt(i);
			// Get all takeables of this rank;
			if (rank < 11) {
				ArrayList<Takeable> combos = getCombinations(
						discreteTakeables, rank, takeablePlayer);
				if (combos.size() > 0)
					result.addAll(combos);
			}
		}
		return result;
	}

	/**
	 * Same as getAllTakeables, limited to one rank. Merges are built only from this rank's
	 * discrete takeables, before the equal-rank ones are appended. For a rank above 10 only direct
	 * matches are returned.
	 */
	public ArrayList<Takeable> getTakeables(int rank, Player takeablePlayer) {
		ArrayList<Takeable> result = new ArrayList<Takeable>();

		for (Takeable take : discreteTakeables)
			if (take.getRank() == rank)
				result.add(take);
		// Get all takeables of this rank;
		if (rank < 11) {
			ArrayList<Takeable> combos = getCombinations(result, rank,
					takeablePlayer);
			if (combos.size() > 0)
				result.addAll(combos);
		}
		for (Takeable take : equalRankTakeables) {
			if (take.getRank() == rank)
				result.add(take);
		}

		return result;
	}

	/**
	 * Creates combinations of two or more takeables of the given rank
	 * from takeables
	 */
	private ArrayList<Takeable> getCombinations(
			ArrayList<Takeable> takeables, int rank,
			Player takeablePlayer) {
		ArrayList<Takeable> result = new ArrayList<Takeable>();
		if (rank > 10)
			return result;
		ArrayList<Takeable> selected = new ArrayList<Takeable>();

		for (Takeable take : takeables) {
			if (take.getRank() == rank)
				selected.add(take);
		}
		// Fewer than two same-rank takeables cannot form a combination.
		if (selected.size() < 2)
			return result;
		// Each tuple of two or more indexes starts a non-equal-ranks container from its first
		// member's cards and owner. The other members are added while canCombineWith allows it for
		// takeablePlayer; one refusal drops the whole tuple. Three matches give four candidate
		// tuples.
		ArrayList<int[]> combos = generateComboTuples(selected.size());
		for (int i = 0; i < combos.size(); i++) {
			int[] combo = combos.get(i);
			if (combo.length < 2)
				continue;
			Takeable take = selected.get(combo[0]);
			CardContainer cont = new CardContainer(rank, false);
			cont.addCards(take.getCards());
			cont.setOwner(take.getOwner());
			Takeable accum = new Takeable(cont);
			boolean okay = true;
			for (int j = 1; j < combo.length; j++) {
				Takeable take2 = selected.get(combo[j]);
				if (!accum.canCombineWith(take2, takeablePlayer)) {
					okay = false;
					break;
				}
				accum.combineWith(take2);
			}
			if (okay
					&& cardFromHand != null
					&& !accum.getCards().contains(cardFromHand)) {
				// This combination does not contain cardFromHand;
				// cant use
				okay = false;
			}
			if (okay) {
				result.add(accum);
			}
		}
		return result;
	}

	/**
	 * Generates all ascending index tuples over 0 to size - 1, from
	 * single indexes up to all of them
	 */
	private ArrayList<int[]> generateComboTuples(int size) {
		ArrayList<int[]> result = new ArrayList<int[]>();
		for (int i = 0; i < size; i++) {
			int[] item = { i };
			result.add(item);
		}
		int prevTotal = result.size();
		int first = 0;
		// Each pass extends only the tuples added by the previous pass (from first onward) by
		// every larger index, so tuples stay ascending and unique. For size 3 this gives
		// {0},{1},{2},{0,1},{0,2},{1,2},{0,1,2}.
		for (int i = 1; i < size; i++) {
			ArrayList<int[]> accum = new ArrayList<int[]>();
			for (int j = first; j < result.size(); j++) {
				for (int k = result.get(j)[result.get(j).length - 1] + 1; k < size; k++) {
					int[] item = addToTuple(result.get(j), k);
					accum.add(item);
				}
			}
			first = prevTotal;
			prevTotal += accum.size();
			result.addAll(accum);
		}

		return result;
	}

	private void init(ArrayList<CardContainer> boardContainers) {
		discreteTakeables = new ArrayList<Takeable>();
		equalRankTakeables = new ArrayList<Takeable>();
		for (CardContainer cont : boardContainers) {
			Takeable take = new Takeable(cont);
			discreteTakeables.add(take);
		}
		initialTakeables = discreteTakeables.size();

		// Order matters: the sort must come before initRanks so that tuple indexes match the
		// sorted discreteTakeables. The summed takeables appended by findTakeables are then
		// included by accumulateRanks.
		sort();
		initRanks();
		findTakeables();
		findEqualRankTakeables();
		accumulateRanks();
	}

	private void accumulateRanks() {
		discreteRanks = new SparseArray<Integer>();
		for (int i = 0; i < discreteTakeables.size(); i++)
			discreteRanks.put(discreteTakeables.get(i).getRank(), 0);
	}

	private void initRanks() {
		ranks = new int[discreteTakeables.size()];
		for (int i = 0; i < discreteTakeables.size(); i++) {
			ranks[i] = discreteTakeables.get(i).getRank();
		}
	}

	private void sort() {
		Collections.sort(discreteTakeables, new Comparator<Takeable>() {

			@Override
			public int compare(Takeable lhs, Takeable rhs) {
				return lhs.getRank() - rhs.getRank();
			}
		});
	}

	/**
	 * Seeds one single-index tuple per board container and grows tuples one size at a time until
	 * findTuples reports no tuple left to extend. Each tuple of two or more then becomes a summed
	 * container, unless the ownership rules below reject it.
	 */
	private void findTakeables() {
		tuples = new ArrayList<int[]>();
		for (int i = 0; i < ranks.length; i++) {
			int[] item = { i };
			tuples.add(item);
		}
		for (int totSize = 2; totSize < ranks.length + 1; totSize++)
			if (findTuples(totSize))
				break;

		for (int i = initialTakeables; i < tuples.size(); i++) {
			int[] tup = tuples.get(i);
			if (tup.length < 2)
				throw new RuntimeException(
						"Must be at least 2 of them in these tuples");
			ArrayList<Card> cards = new ArrayList<Card>();
			int rank = 0;
			CardContainer tCont = null;
			Player owner = null;
			boolean coercible = false;
			for (int j = 0; j < tup.length; j++) {
				Takeable t = discreteTakeables.get(tup[j]);
				if (t.getContainers().size() != 1)
					throw new RuntimeException(
							"Must be one and only one container in a discreteTakeable");
				ArrayList<Card> tCards = t.getCards();

				// A later owned member is accepted only if it is a single card whose owner differs
				// from tCont's and tCont can change rank for the hand card's owner; otherwise the
				// tuple is dropped. Unowned members are always accepted.
				if (tCont != null) {// One a combo of two or more
					if (t.getOwner() != null) {

						// Least one is primarily assigned to a player

						if (tCards.size() == 1) {

							// One has primary assignment. Needs to be last one

							if (tCont.getOwner() != t.getOwner()
									&& tCont.canChangeRank(cardFromHandOwner)) {
								coercible = true;

							} else {
								coercible = false;
								break;
							}
						} else {

							// Card from hand is not included in accumulation;
							// and cannot change owner

							coercible = false;
							break;
						}

					} else {
						// This this by default coercible
						coercible = true;
					}
				} else { // no tCont yet... find first tCont
					if (t.getOwner() != null) {
						// An owned single card is treated as belonging to the hand card's owner,
						// and the first owned multi-card container becomes tCont.
						if (tCards.size() == 1) {
							coercible = true; // assigned to cardFromHand owner
							owner = cardFromHandOwner;
						} else {

							// The tuple is dropped when an earlier owned single card already set
							// owner to this container's owner, or when owner is set and this
							// container cannot change rank for the hand card's owner.
							if (owner == t.getOwner()
									|| owner != null
									&& !t.getContainers().get(0)
											.canChangeRank(cardFromHandOwner)) {
								coercible = false;
								break;
							} else {
								tCont = t.getContainers().get(0);
								owner = t.getOwner();
								coercible = true;
							}
						}

					} else {

						// By default we can assign
						coercible = true;
					}
				}
				cards.addAll(tCards);
				rank += t.getRank();
			}
			if (coercible) {
				if (tCont != null
						&& (cardFromHand == null || !cards.contains(cardFromHand))) {
					// A combination with an owned container needs the card from hand
					continue;
				}
				// The new rank is the sum of the members, at most 10. Containers of rank 3 and 4
				// give a rank-7 container, owned by cardFromHandOwner only when it holds the hand
				// card.
				CardContainer newCont = new CardContainer(rank, false);
				if (cardFromHand != null && cards.contains(cardFromHand)) {
					newCont.setOwner(cardFromHandOwner);
				}
				newCont.addCards(cards);

				discreteTakeables.add(new Takeable(newCont));
			}
		}
	}

	/**
	 * Scans from the end only while tuples have length totSize - 1, which are those added by the
	 * previous size. Each is extended by every later index that keeps the sum at or below 10. With
	 * ranks {2,3,6}, size 2 adds {1,2}, {0,1} and {0,2}; size 3 adds nothing because 2+3+6 is 11;
	 * size 4 finds no size-3 tuple and returns true.
	 */
	private boolean findTuples(int totSize) {
		if (tuples.size() == 0)
			// Break out of the totSize loop
			return true;

		// we go through the tuples List backwards to get extensions of the
		// longer tuples.
		boolean done = true; // to break free from loop if no tuple of
								// totSize - 1 is left to extend
		for (int i = tuples.size() - 1; i >= 0; i--) {
			int[] old = tuples.get(i);
			int lastInd = old[old.length - 1];
			if (old.length != totSize - 1)
				break;
			else
				done = false;
			int total = getTupleSum(old);
			// Ranks are ascending, so if adding the last member's rank again passes 10, every
			// later index would pass it too.
			if (ranks[lastInd] + total > 10)
				// lastInd + 1 element exceeds 10; cant do extensions of this take
				continue;
			for (int j = lastInd + 1; j < ranks.length; j++) {
				if (ranks[j] + total <= 10) {
					int[] item = addToTuple(old, j);
					tuples.add(item);
				} else {
					// Later ranks are no smaller, so they would also exceed 10.
					break; // From loop
				}
			}
		}

		return done;
	}

	private int getTupleSum(int[] tup) {
		int result = 0;
		for (int i = 0; i < tup.length; i++) {
			result += ranks[tup[i]];
		}
		return result;
	}

	private int[] addToTuple(int[] tup, int j) {
		int[] result = new int[tup.length + 1];
		for (int i = 0; i < tup.length; i++)
			result[i] = tup[i];
		result[result.length - 1] = j;
		return result;
	}

	/**
	 * Groups single-card, non-equal-ranks takeables of rank 10 or less by rank. A rank with two of
	 * them gives one pair; a rank with three gives all three pairs and, if every owner is
	 * compatible, one triple. Ranks with four or more give nothing.
	 */
	private void findEqualRankTakeables() {
		equalRanksMap = new SparseArray<ArrayList<Takeable>>();
		for (Takeable take : discreteTakeables) {
			// Look to see if the takeable contains more than one card.
			if (take.getCards().size() > 1
					|| take.isEqualRanks()
					|| take.getRank() > 10)
				// Skip these
				continue;
			addToEqualRanksMap(take);
		}
		for (Takeable take : equalRankTakeables) {
			addToEqualRanksMap(take);
		}
		for (int i = 0; i < equalRanksMap.size(); i++) {
			int rank = equalRanksMap.keyAt(i);
			ArrayList<Takeable> takeables = equalRanksMap.get(rank);

			if (takeables.size() == 2) {
				createEqualRankTakeable(takeables.get(0), takeables.get(1));
			}
			else if (takeables.size() == 3) {
					// Create 3 2-takeables for all combinations;
					createEqualRankTakeable(takeables.get(0), takeables.get(1));
					createEqualRankTakeable(takeables.get(0), takeables.get(2));
					createEqualRankTakeable(takeables.get(1), takeables.get(2));
					boolean compat = takeables.get(0).isCompatibleWithOwner(
							takeables.get(1).getOwner());

					compat = compat
							&& takeables.get(0).isCompatibleWithOwner(
									takeables.get(2).getOwner());
					compat = compat
							&& takeables.get(1).isCompatibleWithOwner(
									takeables.get(2).getOwner());
					// only if all 3 are compatible with each other
					if (compat) {
						// create an equal ranks takeable that gets all 3 cards
						CardContainer cont = new CardContainer(rank, true);
						for(int j = 0; j<3; j++){
							for(Card card: takeables.get(j).getCards())
								cont.addCard(card);
							if(takeables.get(j).getOwner() != null)
								cont.setOwner(takeables.get(j).getOwner());
						}
						equalRankTakeables.add(new Takeable(cont));
					}
			}
		}

	}

	/**
	 * Skipped when both takeables are owned by different players. Otherwise the container holds
	 * both card sets with take1's rank and takes whichever owner is set, take2's if both are.
	 */
	private void createEqualRankTakeable(Takeable take1, Takeable take2) {
		if(take1.getOwner() != null
				&& take2.getOwner() != null
				&& take1.getOwner() != take2.getOwner())
			return;
		else
		{
			
			CardContainer cont = new CardContainer(take1.getRank(), true);
			for (Card card : take1.getCards()) {
				if(cont.getCards().contains(card)){
					Logg.e("test", "equal ranks takeable duplicate card");
				}
				cont.addCard(card);
			}
			for (Card card : take2.getCards())
				cont.addCard(card);
			if(take1.getOwner() != null)
				cont.setOwner(take1.getOwner());
			if(take2.getOwner() != null)
				cont.setOwner(take2.getOwner());
			equalRankTakeables.add(new Takeable(cont));
		}
	}

	private void addToEqualRanksMap(Takeable take) {
		int rank = take.getRank();
		ArrayList<Takeable> sameRank = equalRanksMap.get(rank);
		if (sameRank == null)
			sameRank = new ArrayList<Takeable>();
		sameRank.add(take);
		// Storing the list back is needed the first time a rank is seen, because the new list is
		// not yet in the map.
		equalRanksMap.put(rank, sameRank);
	}
}
