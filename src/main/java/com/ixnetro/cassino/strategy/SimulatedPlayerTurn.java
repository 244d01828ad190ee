/*
 * Carries out a computer move through the game view: it clicks the hand and board card views to
 * select them, then, after a delay from AnimatedView that lets the selection show, clicks the
 * capture, build or trail button. takeTurn passes the model and this object to a new ComputerTurn
 * and runs it.
 */
package com.ixnetro.cassino.strategy;

import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.view.AnimatedView;
import com.ixnetro.cassino.view.CardContainerView;

import java.util.ArrayList;

public class SimulatedPlayerTurn   {
	private  AnimatedView animView; // for button to press
	private CassinoModel model;

	/**
	 * Main constructor.
	 * 
	 * @param animView
	 *            View whose cards and buttons are clicked
	 * @param model
	 *            Main data for game
	 */
	public SimulatedPlayerTurn(AnimatedView animView,
			CassinoModel model) {
		this.model = model;

		this.animView = animView;
	}

	public void takeTurn(final Player compPlayer) {
		ComputerTurn c = new  ComputerTurn(model,this);
		c.takeTurn(compPlayer);
	}

	public void capture(Player compPlayer, Card card, ArrayList<Card> cards) {
		selectBoardCards(cards);
		selectHandCard(card);
		animView.postDelayed(new Runnable() {

			@Override
			public void run() {
				Button captureButton = animView.getCaptureButton();
				captureButton.performClick();
			}
		}, AnimatedView.capBuildDelay);// delay to display the selected cards

	}




	public void build(Player compPlayer, Card card,
			final int buildRank, ArrayList<Card> cards, boolean isEqualRanks) {
		selectBoardCards(cards);
		selectHandCard(card);
		animView.postDelayed(new Runnable() {

			@Override
			public void run() {

				Button buildButton = animView.getBuildButton();
				// When the selected cards allow more than one build rank, the second build button
				// is clicked if the second offered rank equals buildRank; otherwise the first
				// button is clicked.
				int[] ranks = model
						.getBuildRanksUsingSelectedCards();

				if (ranks.length > 1) {
					if (ranks[1] == buildRank)
						buildButton = animView.getBuildButton2();
				}
				buildButton.performClick();
			}
		}, AnimatedView.capBuildDelay);// delay to display the selected cards


	}

	public void trail(Player player, Card card) {
		selectHandCard(card);
		animView.postDelayed(new Runnable() {

			@Override
			public void run() {

				Button trailButton = animView
						.getTrailButton();
				trailButton.performClick();

			}
		}, AnimatedView.trailDelay);// delay to display the selected card
	}

	private void selectHandCard(Card card) {
		CardContainerView handContView = getHandCardView(card);
		handContView.performClick();
	}

	/**
	 * Clicks every board view that the view returns for the given cards.
	 */
	private void selectBoardCards(ArrayList<Card> cards) {
		ArrayList<CardContainerView> boardViews = animView
				.getBoardCardContainerViews(cards);
		for (CardContainerView boardView : boardViews) {
			boardView.performClick();
		}
	}

	/**
	 * Matches a hand view by its first card, casting each child of the hand layout to
	 * CardContainerView, and returns null when no child matches.
	 */
	private CardContainerView getHandCardView(Card card) {
		RelativeLayout handLay = animView.getHandCards();
		for (int i = 0; i < handLay.getChildCount(); i++) {
			CardContainerView view = (CardContainerView) handLay
					.getChildAt(i);
			if (view.getCard(0).equals(card))
				return view;
		}
		return null;
	}
}
