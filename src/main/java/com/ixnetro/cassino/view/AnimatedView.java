/*
 * Draws a two-player cassino board inside a RelativeLayout and animates the model's changes on it.
 * On the first pre-draw it sizes card slots from its own measured height, lays out both hand
 * strips and the button bar, then either replays the current deal or asks the host activity to
 * deal. Deal, capture, build, trail, turn, round-over and game-over events arrive through
 * CassinoModel.ModelChangeListener. Each one turns the moving hand card into a board-level copy,
 * queues slides in BoardView's rows of slots, and lets an AnimateThread step those slides on the
 * UI thread. A callback then asks the host activity to change turn. The shared animateThread field
 * must be freshly set by BoardView.addCardContainerView before Slot and Row queue moves into it,
 * and the static delays scale with animationSpeed.
 */
package com.ixnetro.cassino.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoActivity;
import com.ixnetro.cassino.Configure;
import com.ixnetro.cassino.GameOverActivity;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.StoreActivity;
import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CardContainer;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Turn;
import com.ixnetro.cassino.strategy.SimulatedPlayerTurn;

import java.util.ArrayList;

/**
 * Must be hosted in an Activity that implements ParentActivity, because init and most handlers
 * cast getContext() to it; any other host fails with a ClassCastException as soon as the view is
 * constructed.
 */
public class AnimatedView extends RelativeLayout implements
		CassinoModel.ModelChangeListener, ViewTreeObserver.OnPreDrawListener {
	private static final String TAG = "cassino";
	/**
	 * Speed divisor for slide durations and delays, read from AppState in init. For example, the
	 * 800/animationSpeed slides last 800 ms at speed 1 and 400 ms at speed 2.
	 */
	public static int animationSpeed = 1;
	/**
	 * Rank labels indexed 1 to 13 (A, 2 to 10, J, Q, K), filled in init, with index 0 left null;
	 * updateButtonBar and the opponent build label read them, e.g. rank 12 gives "Build Q's".
	 */
	private final static String[] rankNames = new String[14];
	private CassinoModel model;
	private BoardView boardView;
    /**
     * Pause before an opponent turn or a simulated player turn starts, and before the last capture
     * slides; recomputed from animationSpeed in init.
     */
    public static long			    nonTurnDelay = 1500L;
    /**
     * Pause between showing the opponent's Capture or Build label and starting its animation.
     */
    public static long			    capBuildDelay = 1100L;
    /**
     * Pause between showing the opponent's Discard label and animating the trailed card.
     */
    public static long              trailDelay = 500L;
    /**
     * Pause after a round ends before the next deal or the final capture.
     */
    public static long roundOverDelay = 1000L;
	private static boolean HEAD2HEAD;
	/**
	 * Once set by setSampleGameStopped, the turn-ending callbacks skip changeTurn, so a running
	 * sample game halts after its current animation.
	 */
	private boolean                 sampleGameStopped = false;

    private RelativeLayout.LayoutParams oppActionParams;

    /**
     * Set by the first onPreDraw; until then onDealEvent keeps re-posting itself, and later
     * pre-draw passes just return true.
     */
    private boolean initialized = false;
	/**
	 * Board slot width in px: the scaled width of one card fitted into a quarter of the view width
	 * by slotH. Rows start centred for four such slots.
	 */
	private int slotW;
	/**
	 * Hand strip and board row height in px, 95% of a fifth of the view height; set in onPreDraw.
	 */
	private int slotH;
	private int slotWb;
	/**
	 * Height used for board card views; set equal to slotH in onPreDraw.
	 */
	private int slotHb;
	private Button trailButton;
	private Button captureButton;
	private Button buildButton;
	private Button buildButton2;
	private LinearLayout buttonBar;
	private TextView oppAction;
	private TextView sweepView;
	/**
	 * Pixels per dp, used by convertDpToPx.
	 */
	public static float density;

	/**
	 * Continuation for a board animation: AnimateThread posts it to the UI thread when its last
	 * collection ends, and BoardView calls it directly when nothing was queued.
	 */
	public interface AnimatedThreadCallback {
		void callback();
	}

	public AnimatedView(Context context) {
		super(context);
		init();
	}

	public AnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Rounds dp to whole px by adding 0.5 before truncating. Example: 10 dp at density 2.625 gives
	 * 26.25 + 0.5 = 26.75, so 26 px.
	 */
	public static int convertDpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Called from every constructor, so the model link, the pre-draw hook and the delays exist
	 * before the first layout pass.
	 */
	private void init() {
		animationSpeed = AppState.getState().getAnimationSpeed();

		// The host activity owns the model; registering this view as its listener routes the
		// model's later events to the handlers below.
		model = ((AnimatedView.ParentActivity)getContext()).getCassinoModel();
		model.setModelChangeListener(this);

		// onPreDraw performs the size-dependent setup, because width and height are only known
		// once the view has been measured.
		getViewTreeObserver().addOnPreDrawListener(this);

		for (int i = 2; i < 11; i++) {
			rankNames[i] = String.valueOf(i);
		}
		rankNames[1] = "A";
		rankNames[11] = "J";
		rankNames[12] = "Q";
		rankNames[13] = "K";

        // Delays scale with animationSpeed. Example: animationSpeed 1 gives 1500, 1100,
        // 500 and 1000 ms; animationSpeed 2 gives 1000, 733, 333 and 666 ms, with integer
        // division.
        nonTurnDelay = 3000 /
                (animationSpeed + 1);
        capBuildDelay = 2200 /
                (animationSpeed + 1);
        trailDelay = 1000 / (animationSpeed + 1);
        roundOverDelay = 2000 / (animationSpeed + 1);

        // Computer play uses a flat 250 ms for every delay so games run quickly, whatever
        // animationSpeed is.
        if (CassinoActivity.COMPUTER_PLAYER) {
            // speed up animations when computer-player
            nonTurnDelay = 250;
            capBuildDelay = 250;
            trailDelay = 250;
            roundOverDelay = 250;

            // In tutorial mode computer play is slowed down again with fixed values, and
            // animationSpeed is forced to 2 so slides take 400 ms.
            if (getAppState().getTutorialMode()) {
                animationSpeed = 2;
                nonTurnDelay = 1000;
                capBuildDelay = 1500;
                trailDelay = 750;
                roundOverDelay = 750;
            }
        }
	}

	/**
	 * Flag read by the turn-ending callbacks; once set, no further changeTurn is issued.
	 */
	public void setSampleGameStopped() {
		sampleGameStopped = true;
	}

	/**
	 * On the first pass only, this returns false to cancel that drawing pass, because child layout
	 * params change here. Every later pass returns true and draws normally.
	 */
	@Override
	public boolean onPreDraw() {
		if (!initialized) {
			Logg.i(TAG, "onPreDrawListener()");
			Logg.v(TAG, "GameView width: " + getWidth());
			Logg.v(TAG, "GameView height: " + getHeight());

			// Example: a height of 1000 px gives 1000/5 = 200, times 0.95 = 190 px per slot.
			slotH = Math.round((getHeight() / 5f)*0.95f);
			slotHb = slotH;

			// A throwaway view of the deck's first card, fitted into a quarter width by slotH,
			// measures how wide one card is at this height; every card is assumed to share that
			// width.
			Card[] cards = model.getDeck().getCards();
			CardContainerView ccv = new CardContainerView(
					getContext(), cards[0], getWidth() / 4, slotH);
			ccv.setShowing(true);
			slotW = ccv.getScaledWidth();
            Logg.v(TAG,"slotW: " + slotW + ", slotH: " + slotH);

			oppHandView = (RelativeLayout) findViewById(R.id.oppHandView);
			RelativeLayout.LayoutParams params1 =
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							slotH);

			// Both hand strips are one slot high and span the full width; the player's strip is
			// pinned to the bottom edge.
			oppHandView.setLayoutParams(params1);
			Logg.v(TAG, "Opponent view: " + oppHandView.getWidth() + "," + oppHandView
					.getHeight());

			playerHandView = (RelativeLayout) findViewById(R.id.playerHandView);
			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							slotH);

			params.addRule(ALIGN_PARENT_BOTTOM);
			playerHandView.setLayoutParams(params);
			Logg.v(TAG, "Player view: " + playerHandView.getWidth() + "," + playerHandView
					.getHeight());

			// The buttons must be looked up before any deal runs, because the turn handlers call
			// clearButtonBar.
			initButtonBar();
			int aboveBoard = playerHandView.getHeight();
			// Set before posting the deal below, so that when the posted onDealEvent runs it goes
			// past its not-yet-initialized re-post.
			initialized = true;

			oppAction = (TextView)((Activity)getContext()).findViewById(R.id.opponent_action);
            oppAction.setBackgroundColor(0xFF00FFFF);
			Logg.v(TAG, "board view: " + playerHandView.getWidth() + "," + playerHandView
					.getHeight() + "top: " + playerHandView.getTop());

			// Cards already in a hand mean the game is being resumed. The current state is stored
			// as the model's serialization and the deal event is replayed to rebuild the views.
			// Otherwise the host deals a new hand. Both paths are posted, so they run after this
			// pre-draw returns.
			if (model.getPlayerHand().size()+model.getOpponentHand().size()>0) {
				model.setSerialization(model.serialize());
                final CassinoModel.ModelChangeListener mcl = model.getModelChangeListener();
				if (mcl!=null) {
					Logg.i(TAG, "post onDealEvent from preDraw (player hand size > 0");
					post(new Runnable() {
						@Override public void run() {
							mcl.onDealEvent(model.getPlayerHand(),
									model.getOpponentHand(), model.getBoardContainers());
						}
					});
				}
			} else {
				Logg.i(TAG, "post new deal from preDraw");
				post(new Runnable() {
					@Override public void run() {
						((ParentActivity)getContext()).deal();
					}
				});

			}

			sweepView = (TextView)findViewById(R.id.sweepView);

            // Tapping the opponent's hand opens the last-opponent-turn overlay, but only during
            // the player's turn, outside tutorial mode, and while back press is allowed.
            oppHandView.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (!((ParentActivity)getContext()).getBackPressAllowed()) {
                        return;
                    }
                    if (getAppState().getTutorialMode()) {
                        return;
                    }
                    if (model.getTurn().equals(Player.OPPONENT)) {
                        return;
                    }

                    showLastOppTurn();
                }
            });

			Configure configure = Configure.getInstance();
			boolean testing = configure != null && configure.testing1;

            TextView noAdTextView = (TextView)findViewById(R.id.play_ad_free_TextView);
			// When ads are already removed the store link is hidden; otherwise tapping it opens
			// StoreActivity.
			if (AdMob.inAppNoAds) {
                noAdTextView.setVisibility(GONE);
			} else {
				noAdTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back press is allowed only during the player's thinking time
						// (startThinkTimer), so the store can't be opened while a turn or the
						// overlay is in progress.
						if (!getParentActivity().getBackPressAllowed()) {
							return;
						}

						final Intent intent = new Intent(getParentActivity().getActivity(),
								StoreActivity.class);
						getParentActivity().getActivity().startActivity(intent);
					}
				});
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Overlays the opponent's last hand card and, for turn types other than discard, the board cards
	 * that turn used. Back press is blocked while the cover is up; a tap on the cover restores it
	 * and hides the overlay. Nothing happens when no turn is recorded.
	 */
	private void showLastOppTurn() {
	    final Turn turn = model.getLastOppTurn();
		if (turn==null) {
			return;
		}
        final ParentActivity act = (ParentActivity)getContext();
        act.setBackPressAllowed(false);
        final RelativeLayout cover = (RelativeLayout)findViewById(R.id.lastOppTurnCover);
        cover.setVisibility(VISIBLE);
        cover.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) {
                act.setBackPressAllowed(true);
				final CardContainerView ccv = (CardContainerView)findViewById(R.id.lastOppTurnBoardCards);
				ccv.setVisibility(GONE);
				cover.setVisibility(GONE);
				cover.setOnClickListener(null);
				// Only a capture turn disposes the board card view on close.
				if (turn.getTurnType() == Turn.CAPTURE) {
					ccv.dispose();
				}
			}
		});
        cover.bringToFront();

		TextView textView = (TextView)findViewById(R.id.lastOppTurnText);
		textView.setText(turn.getTurnTypeAsString());

        CardContainerView ccv = (CardContainerView)findViewById(R.id.lastOppTurnHandCard);
        // Reuses the layout's card view, re-initialised with the recorded hand card at hand-card
        // size.
        ccv.init(getContext(), turn.getHandCard(), getWidth()/4, slotH);
        ccv.setShowing(true);

		if (turn.getTurnType() != Turn.DISCARD) {
			CardContainerView ccv2 = (CardContainerView)findViewById(R.id.lastOppTurnBoardCards);
			ccv2.setVisibility(VISIBLE);
			// The turn's board cards are wrapped in a container of the turn's rank so they draw as
			// one group beside the hand card.
			CardContainer cc = new CardContainer(turn.getRank(), false);
			cc.addCards(turn.getBoardCards());
			ccv2.init(getContext(), cc, getWidth()/4, slotH);
			ccv2.setShowing(true);
		}
	}

	/**
	 * Rebuilds both hands from the given lists, builds the board only on the first deal, then
	 * starts the turn of whoever the model says is next.
	 */
	@Override
	public void onDealEvent(final ArrayList<Card> playerHand,
	                        final ArrayList<Card> opponentHand,
	                        final ArrayList<CardContainer> boardContainers) {
		Logg.v(TAG, "onDealEvent");
		Logg.v(TAG, "onTurnChange#" + model.getTurnNum() + ", player:" + model.getTurn().getName());
		// Until onPreDraw has sized the slots, the same event is re-posted to the UI queue and
		// tried again.
		if (!initialized) {
			Logg.v(TAG, "post onDealEvent from preDraw when not yet initialized");
			post(new Runnable() {
				@Override public void run() {
					onDealEvent(playerHand, opponentHand, boardContainers);
				}
			});
			return;
		}

        if (!CassinoActivity.COMPUTER_PLAYER) {
            loadAdmob();
        }

		Logg.v(TAG, "actually execute onDealEvent");

		updateInGameScore();

        // Hand card positions come from the current child count, so both strips are emptied first
        // and the next card lands in the first position.
        playerHandView.removeAllViews();
		oppHandView.removeAllViews();

		for (int i=0; i<playerHand.size(); i++) {
			addPlayerCard(playerHand.get(i));
		}
		for (int i=0; i<opponentHand.size(); i++) {
			addOpponentCard(opponentHand.get(i));
		}

		// On the last deal a centred "Last Hand" toast is shown. If styling the toast's inner view
		// fails, the error is logged and the unstyled toast is still shown.
		if (model.isLastDeal()) {
			Toast toast = Toast.makeText(getContext(), "Last Hand", Toast.LENGTH_SHORT);
			ViewGroup vg = (ViewGroup)toast.getView();
			try {
				TextView tv = (TextView)vg.getChildAt(0);
				tv.setTextSize(getResources().getDimensionPixelSize(R.dimen.lastHandTextSize));
				vg.setBackgroundColor(0xBBFFFF00);
				tv.setTextColor(0xFF000000);
			} catch (Exception e) {
				Logg.e(TAG, "last deal toast error: " + e.getMessage());
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Eight cards across both hands is a fresh deal of four each, so the hand of whoever is
		// not the dealer flashes to show who starts.
		if (model.getPlayerHand().size()+model.getOpponentHand().size()==8) {
			if (model.getDealer().equals(Player.PLAYER)) {
				flashStarter(oppHandView, 0xFF00FFFF, 600);
			} else {
				flashStarter(playerHandView, 0xFFFFFF00, 600);
			}
		}
		// The board is built only once. Later deals leave the existing board views in place and go
		// straight to the turn start below.
		if (boardView == null) {
			boardView = new BoardView();

			updateInGameScore();

			// Each initial board container gets its own visible view and is placed without a
			// moving view; only row-shift animations can be queued for it.
			for (int i = 0; i < boardContainers.size(); i++) {
				CardContainer cc = boardContainers.get(i);
				final CardContainerView ccv = new CardContainerView(getContext(),
						cc, slotW, slotHb);
				ccv.setVisibility(CardContainerView.VISIBLE);
				// Only the last container's callback starts the turn, and the method returns here,
				// so the turn start at the end of the method does not also run on the first deal.
				if (i+1 == boardContainers.size()) {
					boardView.addCardContainerView((CardContainerView)null, ccv, new AnimatedThreadCallback() {
						@Override public void callback() {
							if (model.getTurn() == Player.OPPONENT) {
								Logg.v(TAG, "onDealEvent callback to post takeTurn for OPPONENT");
                                postDelayed(new Runnable() {
                                    @Override public void run() {
                                        getParentActivity().takeTurn(Player.OPPONENT);
                                    }
                                }, nonTurnDelay);
							} else {
                                if (CassinoActivity.COMPUTER_PLAYER) {
									simulatePlayerTurn();
                                } else {
                                    startThinkTimer();
                                }
							}
						}
					});
					return;
				} else {
					boardView.addCardContainerView((CardContainerView)null, ccv, new AnimatedThreadCallback() {
						@Override public void callback() {
							// nothing specific
						}
					});
				}
			}
		}
		// Opponent turns are started after nonTurnDelay. The player's turn is either simulated or
		// begins the think timer that measures how long the player takes.
		if (model.getTurn() == Player.OPPONENT) {
            Logg.v(TAG, "onDealEvent opponent takeTurn#" + model.getTurnNum() +
                    " for OPPONENT");
		    postDelayed(new Runnable() {
                @Override public void run() {
                    getParentActivity().takeTurn(Player.OPPONENT);
                }
            }, nonTurnDelay);
		} else {
            Logg.v(TAG, "onDealEvent player takeTurn#" +
                    model.getTurnNum() + " for OPPONENT");
            if (CassinoActivity.COMPUTER_PLAYER) {
				simulatePlayerTurn();
            } else {
                startThinkTimer();
            }
		}
	}

	/**
	 * Blinks the score view: it is hidden for 500 ms and then shown again. When again is set, it
	 * repeats once after a further 500 ms by calling itself with false.
	 */
	@Override
	public void onFlashInGameScore(final boolean again) {
		final View view = findViewById(R.id.inGameScore);
		view.setVisibility(INVISIBLE);
		postDelayed(new Runnable() {
			@Override public void run() {
			view.setVisibility(VISIBLE);
			if (again) {
				postDelayed(new Runnable() {
					@Override public void run() {
						onFlashInGameScore(false);
					}
				}, 500);
			}
			}
		}, 500);
	}

	/**
	 * Tints the first four children of a hand strip with color for duration ms, then restores dark
	 * green. Skipped when the flash setting is off, and for computer play outside tutorial mode.
	 */
	private void flashStarter(final RelativeLayout rl, final int color, long duration) {
		if (!getAppState().getFlashPlayerSetting()) {
			return;
		}
		if (CassinoActivity.COMPUTER_PLAYER && !getAppState().getTutorialMode()) {
			// no cool animations when computer playing
			return;
		}
		// Example: a 600 ms flash lasts 800 ms on a fresh deal of eight cards.
		if (model.getPlayerHand().size()+model.getOpponentHand().size()==8) {
			// flash longer on a fresh deal
			duration += 200;
		}
		for (int i=0; i<4; i++) {
			View child = rl.getChildAt(i);
			if (child != null) {
				child.setBackgroundColor(color);
			}
		}
		rl.postDelayed(new Runnable() {
			@Override public void run() {
				for (int i=0; i<4; i++) {
					View child = rl.getChildAt(i);
					if (child != null) {
						child.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_green));
					}
				}

			}
		}, duration);
	}

	/**
	 * Lets SimulatedPlayerTurn choose and play a move for the player after nonTurnDelay, standing
	 * in for taps when the computer plays both sides.
	 */
	public void simulatePlayerTurn() {
		postDelayed(new Runnable() {
			@Override public void run() {
				new SimulatedPlayerTurn(AnimatedView.this, model).takeTurn(Player.PLAYER);
			}
		}, nonTurnDelay);
	}

	private RelativeLayout playerHandView;
	private RelativeLayout oppHandView;

	public RelativeLayout getHandCards() {
		return playerHandView;
	}

	/**
	 * Cards are laid left to right from a start that centres four cards. Example: width 1080 and
	 * card width 200 give leftStart (1080 - 800)/2 = 140, so the third card (count 2) sits at 140
	 * + 400 = 540.
	 */
	private void addPlayerCard(Card card) {
		CardContainerView ccv = new CardContainerView(getContext(), card, getWidth() / 4, slotH);
		ccv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_green));
		int count = playerHandView.getChildCount();
		int scaledWidth = ccv.getScaledWidth();
		int leftStart = (getWidth() - scaledWidth * 4) / 2;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, slotH);
		params.setMargins(leftStart + count * scaledWidth, 0, 0, 0);
		ccv.setLayoutParams(params);
		ccv.setShowing(true);
		ccv.setSelectedColor(0xFFFFFF00);
		playerHandView.addView(ccv);
		// Taps are ignored during the opponent's turn; otherwise the model is asked to change the
		// selection, and the view updates only when the model calls back.
		ccv.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (model.getTurn() == Player.OPPONENT) {
					return;
				}
				CardContainerView v2 = (CardContainerView)v;
				// Tapping the card that is already selected deselects it; tapping any other card
				// makes it the selection.
				boolean select = !v2.getCard(0).equals(model.getPlayerCardSelected());
				model.selectHandCard(Player.PLAYER, v2.getCard(0), select);
			}
		});
	}

	/**
	 * Removes and disposes the first view in the strip that holds card; does nothing when no view
	 * holds it.
	 */
	private void removeHandCard(RelativeLayout handView, Card card) {
		CardContainerView found = null;
		for (int i = 0; i < handView.getChildCount(); i++) {
			CardContainerView ccv = (CardContainerView)handView.getChildAt(i);
			if (ccv.getCards().contains(card)) {
				found = ccv;
				break;
			}
		}
		if (found != null) {
			handView.removeView(found);
			found.dispose();
		}
	}

	/**
	 * Laid out like the player's cards, but face down and not clickable unless the
	 * showOpponentCards string resource is "true".
	 */
	private void addOpponentCard(Card card) {
		CardContainerView ccv = new CardContainerView(getContext(), card, getWidth() / 4, slotH);
		ccv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_green));
		int count = oppHandView.getChildCount();
		int scaledWidth = ccv.getScaledWidth();
		int leftStart = (getWidth() - scaledWidth * 4) / 2;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, slotH);
		params.setMargins(leftStart + count * scaledWidth, 0, 0, 0);
		ccv.setLayoutParams(params);
		ccv.setSelectedColor(0xFF00FFFF);
		oppHandView.addView(ccv);
		if (getResources().getString(R.string.showOpponentCards).equals("true")) {
			ccv.setShowing(true);
		}
	}

	@Override
	public void onBoardCardSelectionEvent(Player player,
	                                      ArrayList<Card> cards,
	                                      boolean selected) {
		// BoardView highlights the matching slots, then the action buttons are recomputed for the
		// new selection.
		boardView.onBoardCardSelectionEvent(player, cards, selected);

		updateButtonBar();
	}

	@Override
	public void onHandCardSelectionEvent(Player player, Card card, boolean selected) {
		// For the player, only the view holding card is marked selected (and only when selected is
		// true), and every other hand view is cleared.
		if (Player.PLAYER==player) {
			for (int i = 0; i < playerHandView.getChildCount(); i++) {
				CardContainerView ccv = (CardContainerView) playerHandView.getChildAt(i);
				if (ccv.getCard(0).equals(card) && selected) {
					ccv.setSelected(true);
				} else {
					ccv.setSelected(false);
				}
			}
		} else {
			for (int i = 0; i < oppHandView.getChildCount(); i++) {
				CardContainerView ccv = (CardContainerView) oppHandView.getChildAt(i);
				// An opponent's chosen card is turned face up and highlighted, and the method
				// returns without touching the player's button bar.
				if (ccv.getCard(0).equals(card)) {
				ccv.setShowing(true);
				ccv.setSelected(true);
				return;
				}
			}
		}
		updateButtonBar();
	}

	/**
	 * Opponent captures show a label and wait capBuildDelay; player captures animate at once. In
	 * both cases the hand card becomes a board-level copy that slides off the board together with
	 * the captured views. Those views are then disposed and the turn changes.
	 */
	@Override
	public void onCaptureEvent(Player player, final Card cardFromHand,
	                           final ArrayList<Card> captured) {
		if (player == Player.OPPONENT) {
            oppAction.setText(" Capture ");
            setOppActionParams();
            oppAction.setVisibility(VISIBLE);
            oppAction.bringToFront();

            {
                // Recorded so that tapping the opponent's hand later can replay this capture
                // through showLastOppTurn.
                model.setLastOppTurn(new Turn.CaptureTurn(cardFromHand, captured));
            }

		    Logg.v(TAG, "onCaptureEvent post animation for OPPONENT");
            postDelayed(new Runnable() {
                @Override public void run() {
                    oppAction.setVisibility(GONE);
                    // A missing hand view or animation copy means the views no longer match the
                    // model, so the game is abandoned through abortGame.
                    CardContainerView ccv2 = getHandCardView(oppHandView, cardFromHand);
                    ccv2 = createHandCardAnimationView(ccv2);
                    if (ccv2==null) {
                        abortGame();
                        return;
                    }
                    removeHandCard(oppHandView, cardFromHand);

                    final ArrayList<CardContainerView> boardViews = getBoardCardContainerViews(captured);

                    boardViews.add(ccv2);

                    // The target is one slot width past the left edge, level with the middle of
                    // the opponent's hand, so cards leave the board towards the opponent.
                    int[] coords = new int[] {
                            -slotW
                            , oppHandView.getTop()+slotH/2
                    };
				Logg.v(TAG, "onCaptureEvent start animation for OPPONENT");
                    boardView.removeCardContainerViews(coords,
                            boardViews, new AnimatedThreadCallback() {
                                @Override public void callback() {
                                    for (CardContainerView bv : boardViews) {
                                        bv.dispose();
                                    }

                                    Logg.v(TAG, "onCaptureEvent callback to change turn from OPPONENT");

                                    // An empty board after the capture is a sweep: the cyan notice
                                    // shows for 1 s if the host activity's sweep setting is on,
                                    // while the turn changes without waiting for it.
                                    if (model.getBoardContainers().size()==0) {
                                        if (getParentActivity().getSweepSetting()) {
                                            sweepView.setTextColor(ContextCompat.getColor(getContext(), R.color.cyan));
                                            sweepView.setVisibility(VISIBLE);
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sweepView.setVisibility(GONE);
                                                }
                                            }, 1000);
                                        }
                                    }

				post(new Runnable() {
					@Override public void run() {
						if (sampleGameStopped) {
							return;
						}
						changeTurn();
					}
				});

                                }
                            });

                    // Clears any leftover action buttons while the opponent's capture animates.
                    clearButtonBar();

                }
            }, capBuildDelay);
		} else {

			final CardContainerView ccv2 = getHandCardView(playerHandView, cardFromHand);
			CardContainerView cardAnimView = createHandCardAnimationView(ccv2);
			if (cardAnimView==null) {
				abortGame();
				return;
			}
			removeHandCard(playerHandView, cardFromHand);

			final ArrayList<CardContainerView> boardViews =
					getBoardCardContainerViews(captured);

			boardViews.add(cardAnimView);

			// The target is the right edge, half a slot above the player's hand, so captured cards
			// leave towards the player.
			int[] coords = new int[] {
					getWidth()
					, playerHandView.getTop()-slotH/2
			};
			Logg.v(TAG, "onCaptureEvent start animation for PLAYER");
			boardView.removeCardContainerViews(coords,boardViews,
					new AnimatedThreadCallback() {
				@Override public void callback() {
					for (CardContainerView bv : boardViews) {
						bv.dispose();
					}

					Logg.v(TAG, "onCaptureEvent callback to change turn from PLAYER");

			// On a player sweep the yellow notice holds changeTurn back by 1000 ms so it can be
			// seen. Without a sweep the delay is 0 and the notice is simply hidden.
			long sweepDelay=0;
			if (model.getBoardContainers().size()==0) {
				if (getAppState().getSweepSetting()) {
					sweepView.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
					sweepView.setVisibility(VISIBLE);
					sweepDelay = 1000;
				}
			}
			postDelayed(new Runnable() {
				@Override public void run() {
					sweepView.setVisibility(GONE);
					if (sampleGameStopped) {
						return;
					}
					changeTurn();
				}
			}, sweepDelay);


				}
			});
			clearButtonBar();

		}
	}

	@Override
	public void onBuildEvent(final Player player,final Card cardFromHand,
	                         final ArrayList<Card> boardCards, final int rank, final boolean neededRank) {
		if (player==Player.OPPONENT) {
            // The label shows the target rank, e.g. " Build 9's " for rank 9.
            oppAction.setText(" Build " + rankNames[rank] + "'s ");
            setOppActionParams();
            oppAction.setVisibility(VISIBLE);
            oppAction.bringToFront();

            {
                final CardContainer newCC = new CardContainer(rank, neededRank);
                newCC.addCards(boardCards);

                // Recorded so the last-opponent-turn overlay can replay this build.
                model.setLastOppTurn(new Turn.BuildTurn(cardFromHand, boardCards, rank, neededRank));
            }

			Logg.v(TAG, "onBuildEvent post animation for OPPONENT");
            postDelayed(new Runnable() {
                @Override public void run() {
                    oppAction.setVisibility(GONE);
                    clearButtonBar();

                    CardContainerView ccv2 = getHandCardView(oppHandView, cardFromHand);
                    CardContainerView cardAnimView = createHandCardAnimationView(ccv2);
                    if (cardAnimView==null) {
                        abortGame();
                        return;
                    }
                    removeHandCard(oppHandView, cardFromHand);

                    // The build becomes a new container owned by the builder and holding the board
                    // cards. Its view stays invisible until the slide into its slot ends.
                    final CardContainer cc = new CardContainer(rank, neededRank);
                    cc.setOwner(player);
                    cc.addCards(boardCards);
                    final CardContainerView ccv = new CardContainerView(getContext(), cc,
                            slotW, slotHb);
                    ccv.setVisibility(INVISIBLE);


                    // The moving views are the hand card copy followed by every board view holding
                    // one of the build's cards; all of them slide into the new build's slot.
                    ArrayList<CardContainerView> boardViews =
                            new ArrayList<CardContainerView>();
                    boardViews.add(cardAnimView);
                    ArrayList<CardContainerView> bvdelta = getBoardCardContainerViews(boardCards);
                    for (CardContainerView bv : bvdelta) {
                        boardViews.add(bv);
                    }

				Logg.v(TAG, "onBuildEvent start animation for OPPONENT");
                    // Placement runs before removeFromSlots, so findEmptySlot can still see and
                    // reuse the slots whose views hold the build's cards.
                    boardView.addCardContainerView(boardViews, ccv, new AnimatedThreadCallback() {
                        @Override public void callback() {
				Logg.v(TAG, "onBuildEvent callback to change turn from OPPONENT");
				post(new Runnable() {
					@Override public void run() {
						if (sampleGameStopped) {
							return;
						}
						changeTurn();
					}
				});
                        }
                    });

                    // Afterwards the slots of the merged views are cleared. A slot is kept only if
                    // its view holds none of the collected cards, or all of them.
                    ArrayList<CardContainerView> toBeRemoved = new ArrayList<CardContainerView>
                            (boardViews);
                    toBeRemoved.add(ccv);
                    boardView.removeFromSlots(toBeRemoved);

                }
            }, capBuildDelay);
		} else {
			clearButtonBar();
			CardContainerView ccv2 = getHandCardView(playerHandView, cardFromHand);
			CardContainerView animCardView = createHandCardAnimationView(ccv2);
			if (animCardView==null) {
				abortGame();
				return;
			}
			removeHandCard(playerHandView, cardFromHand);

			final CardContainer cc = new CardContainer(rank, neededRank);
			cc.setOwner(player);
			cc.addCards(boardCards);
			final CardContainerView ccv = new CardContainerView(getContext(), cc,
					slotW, slotHb);
			ccv.setVisibility(INVISIBLE);



			ArrayList<CardContainerView> boardViews =
					new ArrayList<CardContainerView>();
			boardViews.add(animCardView);
			ArrayList<CardContainerView> bvdelta = getBoardCardContainerViews(boardCards);
			for (CardContainerView bv : bvdelta) {
				boardViews.add(bv);
			}

			Logg.v(TAG, "onBuildEvent start animation for OPPONENT");
			boardView.addCardContainerView(boardViews, ccv, new AnimatedThreadCallback() {
				@Override public void callback() {
					Logg.v(TAG, "onBuildEvent callback to change turn from PLAYER");
					post(new Runnable() {
						@Override public void run() {
							if (sampleGameStopped) {
								return;
							}
					changeTurn();
						}
					});
				}
			});

			ArrayList<CardContainerView> toBeRemoved = new ArrayList<CardContainerView>
					(boardViews);
			toBeRemoved.add(ccv);
			boardView.removeFromSlots(toBeRemoved);

		}
	}

	/**
	 * Reached when a hand card view can't be found for a move. It tells the user, then finishes
	 * the host activity.
	 */
	private void abortGame() {
		Logg.e(TAG, "AnimatedView::createHandCardAnimationView returned null");
		Activity activity = (Activity)getParentActivity();
		Toast.makeText(activity, "Sorry, error occurred. Try again to Resume or Quit Game",
				Toast.LENGTH_LONG)
				.show();
		activity.finish();
	}

	@Override
	public void onTrailEvent(Player player, final Card cardFromHand) {
		// A null card means there is nothing to animate, so the turn passes straight on unless the
		// sample game is stopped.
		if (cardFromHand==null) {
	if (!sampleGameStopped) {
		changeTurn();
	}
			return;
		}

		if (player==Player.OPPONENT) {
            oppAction.setText(" Discard ");
            oppAction.bringToFront();
            setOppActionParams();
            oppAction.setVisibility(VISIBLE);

            {
                // Recorded so the last-opponent-turn overlay can show this discard; that overlay
                // shows no board cards for discards.
                model.setLastOppTurn(new Turn.DiscardTurn(cardFromHand));
            }

			Logg.v(TAG, "onTrailEvent post animation for OPPONENT");
            postDelayed(new Runnable() {
                @Override public void run() {
                    // The board view for the trailed card starts invisible and is revealed when
                    // the hand copy finishes sliding into its slot.
                    final CardContainerView trailCardView = boardView
                            .createBoardCardContainerView(cardFromHand);

					CardContainerView ccv = getHandCardView(oppHandView, cardFromHand);
                    CardContainerView animCardView = createHandCardAnimationView(ccv);
                    if (animCardView==null) {
                        abortGame();
                        return;
                    }
                    removeHandCard(oppHandView, cardFromHand);

				Logg.v(TAG, "onTrailEvent start animation for OPPONENT");
                    boardView.addCardContainerView(animCardView, trailCardView, new AnimatedThreadCallback() {
                        @Override public void callback() {
                            oppAction.setVisibility(GONE);
                            clearButtonBar();
				Logg.v(TAG, "onTrailEvent callback to change turn from OPPONENT");
				post(new Runnable() {
					@Override public void run() {
						if (sampleGameStopped) {
							return;
						}
						changeTurn();
					}
				});
                        }
                    });

                }
            }, trailDelay);
		} else {
			Logg.v(TAG, "onTrailEvent start animation for PLAYER");
			final CardContainerView trailCardView = boardView
					.createBoardCardContainerView(cardFromHand);
				CardContainerView ccv = getHandCardView(playerHandView, cardFromHand);
				CardContainerView animCardView = createHandCardAnimationView(ccv);
				if (animCardView==null) {
					abortGame();
					return;
				}
				removeHandCard(playerHandView, cardFromHand);
			boardView.addCardContainerView(animCardView, trailCardView, new AnimatedThreadCallback() {
				@Override public void callback() {
				clearButtonBar();
				Logg.v(TAG, "onTrailEvent callback to change turn from PLAYER");
				post(new Runnable() {
					@Override public void run() {
					if (sampleGameStopped) {
						return;
					}
					changeTurn();
					}
				});
				}
			});
		}
	}

	/**
	 * Builds a board-sized copy of the hand card and places it over the hand view, using the
	 * difference of their window positions as margins. Example: this view at (0, 100) and the card
	 * at (140, 1700) give margins (140, 1600). Returns null when no hand view was found.
	 */
	private CardContainerView createHandCardAnimationView(CardContainerView ccv2) {
		if (ccv2 == null) {
			return null;
		}
		CardContainerView animCardView = boardView.createBoardCardContainerView(ccv2.getCard(0));
		animCardView.setVisibility(VISIBLE);
		int[] pos1wnd = new int[2];
		AnimatedView.this.getLocationInWindow(pos1wnd);
		int[] pos2wnd = new int[2];
		ccv2.getLocationInWindow(pos2wnd);
		LayoutParams params = new LayoutParams(slotW, slotHb);
		int deltaX = pos2wnd[0] - pos1wnd[0];
		int deltaY = pos2wnd[1] - pos1wnd[1];
		params.setMargins(deltaX, deltaY, 0, 0);
		animCardView.setLayoutParams(params);
		AnimatedView.this.addView(animCardView);
		return animCardView;
	}

	/**
	 * Returns the first view in the strip that holds card, or null if there is none.
	 */
	private CardContainerView getHandCardView(RelativeLayout handView, Card card) {
		for (int i=0; i<handView.getChildCount(); i++) {
			CardContainerView ccv = (CardContainerView)handView.getChildAt(i);
			if (ccv.getCards().contains(card)) {
				return ccv;
			}
		}
		return null;
	}

	/**
	 * Centres the opponent's action label horizontally and puts it 10 px below the opponent's
	 * hand. Example: width 1080 and a 200 px label give a left margin of 440.
	 */
	private void setOppActionParams() {
		oppActionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		final int margin1 =
				(getWidth()- oppAction.getWidth())/2;
		final int margin2 = oppHandView.getHeight() + 10;
		oppActionParams.setMargins(margin1, margin2, 0, 0);
		oppAction.setLayoutParams(oppActionParams);
	}

	private void updateInGameScore() {
		// Kept in front so the score is not hidden by board views added later.
		findViewById(R.id.inGameScore).bringToFront();
		((ParentActivity)getContext()).updateInGameScore();
	}

	/**
	 * Opponent turns start after 500/(animationSpeed+1) ms, e.g. 250 ms at speed 1. Before the
	 * player's turn the model is saved, then the turn is simulated or the think timer starts.
	 */
	@Override
	public void onTurnChangeEvent(final Player turn) {
		Logg.v(TAG, "onTurnChange#" + model.getTurnNum() + ", player:" + turn.getName());

		updateInGameScore();

		if (turn == Player.OPPONENT) {
			Logg.v(TAG, "onTurnChangeEvent post takeTurn(OPPONENT)");
			if (!CassinoActivity.COMPUTER_PLAYER) {
                loadAdmob();
            }
			postDelayed(new Runnable() {
				@Override public void run() {
				getParentActivity().takeTurn(turn);
		}
			}, 500/(animationSpeed+1));
		} else {
			getParentActivity().saveModel();
			if (CassinoActivity.COMPUTER_PLAYER) {
				simulatePlayerTurn();
			} else {
				startThinkTimer();
			}
		}
	}

	private long startTime = 0;
	/**
	 * Opens the player's thinking window: back press is allowed and the start time is noted.
	 */
	private void startThinkTimer() {
		((ParentActivity)getContext()).setBackPressAllowed(true);
		startTime = System.currentTimeMillis();
	}

	/**
	 * Closes the thinking window, blocks back press again, and records the elapsed ms under the
	 * player's current hand size. A negative value, e.g. after a clock change, is dropped.
	 */
	private void endThinkTimer(int cardCount) {
		((ParentActivity)getContext()).setBackPressAllowed(false);
		final int elapsed = (int)(System.currentTimeMillis() - startTime);
		if (elapsed<0) {
			return;
		}
		GameOverActivity.addThinkTime(cardCount, elapsed);
	}

	private void loadAdmob() {
        getParentActivity().loadAdmob();
    }

	/**
	 * Highlights the remaining board cards, then after nonTurnDelay slides them to the capturing
	 * side and opens the game-over screen. When no board views are left, the callback runs at
	 * once.
	 */
	@Override
	public void onLastCaptureEvent(final Player player, final ArrayList<Card> cards) {
		updateInGameScore();
		onBoardCardSelectionEvent(player, cards, true);
		Logg.v(TAG, "onLastCaptureEvent post animation");
		postDelayed(new Runnable() {
			@Override public void run() {
			int[] coords = new int[2];
			// Same off-board targets as onCaptureEvent: the right edge above the player's hand, or
			// left of the board beside the opponent's hand.
			if (player.equals(Player.PLAYER)) {
				coords[0] = playerHandView.getWidth();
				coords[1] = playerHandView.getTop()-slotH/2;
			} else {
				coords[0] = -slotW;
				coords[1] = oppHandView.getTop()+slotH/2;
			}

		Logg.v(TAG, "onLastCaptureEvent start animation");
		boardView.removeCardContainerViews(coords,
				getBoardCardContainerViews(cards), new AnimatedThreadCallback() {
			@Override public void callback() {
				Activity activity = getParentActivity().getActivity();
				((ParentActivity)activity).saveModel();

				// In tutorial mode the finished model is also stored in AppState.
				if (getAppState().getTutorialMode()) {
				    getAppState().setModel(model);
				}

				final Intent intent = new Intent(activity, getParentActivity()
								.getGameOverIntentClass());
				activity.startActivity(intent);
				activity.finish();
			}
		});
			}
		}, nonTurnDelay);
	}

	public ParentActivity getParentActivity() {
		return (ParentActivity)getContext();
	}

    private AppState getAppState() {
        AppState appState = AppState.getState();
        if (appState != null) {
            return appState;
        }

        return AppState.getState();
    }

	@Override
	public void onRoundOverEvent() {
		Logg.v(TAG, "onRoundOverEvent post newDeal if not last");
		// After roundOverDelay, deals again unless this was the last deal; after the last deal it
		// asks the model for the final capture.
		postDelayed(new Runnable() {
			@Override public void run() {
			if (!model.isLastDeal()) {
				getParentActivity().deal();
			} else {
				model.lastCapture();
			}
			}
		}, roundOverDelay);
	}

	@Override
	public void onGameOverEvent() {
		// Opens the host's game-over activity and finishes the current one, so back navigation
		// does not return to the board.
		Activity activity = (Activity)getParentActivity();
		final Intent intent = new Intent(activity, getParentActivity().getGameOverIntentClass());
		activity.startActivity(intent);
		activity.finish();
	}

	private void changeTurn() {
		getParentActivity().changeTurn();
	}

	/**
	 * Replaced by BoardView.addCardContainerView before each placement. Slot.setCardContainerView,
	 * Row.adjustSlots and BoardView.addRow add their collections to it, and it is set to null once
	 * started.
	 */
	private AnimateThread animateThread;

	/**
	 * One step of an animation: all its Animated moves run together over duration. When it ends,
	 * postAnimateVisibles are shown, and postAnimateRemovals are hidden and removed from this
	 * view.
	 */
	private class AnimatedCollection {
		private int duration;
		private ArrayList<Animated> anims;
		private ArrayList<CardContainerView> postAnimateRemovals;
		private ArrayList<CardContainerView> postAnimateVisibles;

		public AnimatedCollection() {
			anims = new ArrayList<Animated>();
			postAnimateRemovals = new ArrayList<CardContainerView>();
			postAnimateVisibles = new ArrayList<CardContainerView>();
		}
		public void addAnimated(Animated anim) {
			anims.add(anim);
			if (anim.time==0) {
				Logg.e(TAG, "AnimatedCollection added 0-time");
			}
			if (anims.size()>1 && anims.get(0).time != anim.time) {
				Logg.e(TAG, "*** different animation times: " + anims.get(0).time + "," +
						anim.time);
			}
			// The step's duration is the time of the last added move; a zero time or a time that
			// differs from the first move's is logged.
			this.duration = anim.time;
		}

		public ArrayList<Animated> getAnimateds() {
			return anims;
		}

		public void addPostAnimateRemoval(CardContainerView ccv) {
			postAnimateRemovals.add(ccv);
		}

		public ArrayList<CardContainerView> getPostAnimateRemovals() {
			return postAnimateRemovals;
		}
	  public void addPostAnimateVisible(CardContainerView ccv) {
		  postAnimateVisibles.add(ccv);
	  }
	  public ArrayList<CardContainerView> getPostAnimateVisibles() {
		  return postAnimateVisibles;
	  }
	}
	/**
	 * Background timer that plays AnimatedCollections one after another. Each loop posts a frame
	 * to the UI thread, then waits up to 20 ms or until that frame notifies, so views are only
	 * changed on the UI thread. After the last collection it posts the callback.
	 */
	private class AnimateThread extends Thread {
		private AnimatedCollection animColl;
		private long begin;
		private int count = 0;
		private int animsCount = 0;
		private boolean stop = false;
		private long cur = 0;
		private AnimatedThreadCallback callback;
		private ArrayList<AnimatedCollection> animatedCollections;

		public AnimateThread(AnimatedThreadCallback callback) {
			this.callback = callback;
			this.animatedCollections = new ArrayList<AnimatedCollection>();
		}

		public void addAnimatedCollection(AnimatedCollection animColl) {
			animatedCollections.add(animColl);
			if (animatedCollections.size()==1) {
				this.animColl = animatedCollections.get(0);
			} else {
				Logg.v("anim", "AnimateThread::addAnimatedCollection: collections: " +
						animatedCollections.size());
			}
		}

		@Override
		public void run() {
            // Local lock: the frame runnable notifies on it, letting the thread wake before the 20
            // ms wait runs out.
            final Object lockObj = new Object();
			begin = System.currentTimeMillis();
			Logg.v("anim", "**** AnimateThread::run() begin: " + begin + "  ****");
			cur = begin;
			while (!stop) {
                Logg.v("anim", "synchronize");
                synchronized(lockObj) {
				Logg.v("anim", "synchronize success");


                post(new Runnable() {
                        public void run() {
                long now = System.currentTimeMillis();
                // If the clock reads earlier than the last frame, the last frame time is reused,
                // so positions never move backwards.
                if (now<cur) {
                    Logg.e("anim", "***** now < cur *********");
                    now = cur;
                } else {
                    cur = now;
                }
                Logg.v("anim", "run the animation: + now");
                long end = begin + animColl.duration;
                Logg.v("anim", "now: " + now + ", end: " + end
                        + ", duration: "
                        + animColl.duration);
                if (now < end) {
                    for (int i = 0; i < animColl.getAnimateds().size(); i++) {
                        Animated anim = animColl.getAnimateds().get(i);
                        LayoutParams params = new LayoutParams(anim.v.getLayoutParams());
                        // nowPct is the fraction of the move still left. Example: a move from 0 to
                        // 100 over 800 ms, at 200 ms elapsed, gives nowPct 0.75 and position 100 -
                        // 100*0.75 = 25.
                        float nowPct =
                                (1f - (float) (now - begin)
                                        / (animColl.duration));
                        anim.locX = anim.toX
                                - anim.distX * nowPct;
                        anim.locY = anim.toY
                                - anim.distY * nowPct;
                        int x = Math.round(anim.locX);
                        int y = Math.round(anim.locY);
                        params.setMargins(x, y, 0, 0);
                        anim.v.setLayoutParams(params);
                        Logg.v("anim", "anim-" + count + "[" + i + "](" + x + "," + y + ") w="
                                + params.width + " nowPct="
                                + nowPct + ": " + anim.v.getWidth() + "," + anim.v.getHeight() + "," + anim.v.getLeft() + "," + anim.v.getTop());
                        // Brought to front on every frame so the moving copy draws above the board
                        // views.
                        anim.v.bringToFront();
                    }
                } else {
                    // The step has ended: the real views are revealed and the temporary copies are
                    // dropped from the layout.
                    Logg.v("anim", "set postAnimateVisibles");
                    for (CardContainerView ccv : animColl.getPostAnimateVisibles()) {
                        ccv.setVisibility(VISIBLE);
                    }
                    Logg.v("anim", "set postAnimateRemovals");
					for (CardContainerView ccv : animColl.getPostAnimateRemovals()) {
						ccv.setVisibility(INVISIBLE);
                        removeView(ccv);
                    }

                    animsCount++;
                    // When another collection is queued, its timing restarts at this frame. The
                    // same frame runnable is posted again after 200 ms and returns without
                    // notifying.
                    if (animsCount<animatedCollections.size()) {
                        // process next set of animations
                        count = 0;
                        begin = now;
                        animColl = animatedCollections.get(animsCount);
                        Logg.v("anim", "post next animation");
                        postDelayed(this, 200);
                        return;
					} else {
						// no more animations
						stop = true;
					}
                }
                // Wakes the waiting thread so the next frame is posted without waiting for the
                // full 20 ms.
                synchronized (lockObj) {
                    lockObj.notify();
                }
                        }});
          try {
              Logg.v("anim", "lockObj.wait()");
              lockObj.wait(20);
          } catch (Throwable e) {
              Logg.e("anim", "InterruptedThreadException during animation");
              return;
          }
	  }
			}
			Logg.v("anim", "animation ct: " + count);
			// The callback is posted, so it runs on the UI thread after any frame runnables
			// already queued.
			post(new Runnable() {
				@Override
				public void run() {
				callback.callback();
				}
			});
		}
	}
	/**
	 * A linear move of one view from (fromX, fromY) to (toX, toY) over time ms. dist holds the
	 * total offset and loc the latest position, both as floats.
	 */
	private class Animated {
		View v;

		int toX;
		int toY;
		float distX;
		float distY;
		float locX;
		float locY;
		int time;

		public Animated(View v, int fromX, int fromY, int toX, int toY, int time) {
			this.v = v;
			this.toX = toX;
			this.toY = toY;
			this.distX = toX-fromX;
			this.distY = toY-fromY;
			this.locX = fromX;
			this.locY = fromY;
			this.time = time;
		}
	}
	/**
	 * Board layout: a list of rows, each a run of slots. A slot holds at most one card container
	 * view, positioned by margins inside AnimatedView.
	 */
	private class BoardView {
        public ArrayList<Row> rows;
		/**
		 * Taken when the board is created, which happens only after onPreDraw, so it is half the
		 * measured height; rows are stacked around it.
		 */
		int centerY = getHeight()/2;
		private AnimatedThreadCallback continueCallback;

		public BoardView() {
			this.rows = new ArrayList<Row>();
		}

		public CardContainerView createBoardCardContainerView(CardContainerView handCCV) {
			CardContainer cc = new CardContainer(handCCV.getRank(), false);
			cc.addCards(handCCV.getCards());
			final CardContainerView cv = new CardContainerView(getContext(), cc,
					slotW, slotHb);
			cv.setShowing(true);
			cv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
			return cv;
		}

		/**
		 * Makes a single-card board view that starts invisible; a later step of the animation
		 * reveals it.
		 */
		public CardContainerView createBoardCardContainerView(Card handCard) {
			final CardContainerView cv = new CardContainerView(getContext(),
					handCard, slotW, slotHb);
			cv.setShowing(true);
			cv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
			cv.setVisibility(INVISIBLE);
			return cv;
		}

		/**
		 * Slides every given view to coords at once and removes them from this view when done,
		 * then runs continueCallback. With an empty list the callback runs at once. It uses its
		 * own AnimateThread, not the shared field.
		 */
		public void removeCardContainerViews(final int[] coords,
                                final ArrayList<CardContainerView> boardViews,
                                final AnimatedThreadCallback continueCallback) {

			if (boardViews.size()==0) {
				Logg.v(TAG, "no views to capture onLastCaptureEvent");
				continueCallback.callback();
				return;
			}

			AnimatedCollection animColl = new AnimatedCollection();
			for (int k=0; k< boardViews.size(); k++) {
				CardContainerView bv = boardViews.get(k);
				LayoutParams params2 = (LayoutParams)bv
						.getLayoutParams();


				int w2 = params2.width;
				Logg.v(TAG, "anim: w2=" + w2);

				Animated anim = new Animated(bv,
						params2.leftMargin, params2.topMargin, coords[0], coords[1],
						800/animationSpeed);
				animColl.addAnimated(anim);
				animColl.addPostAnimateRemoval(bv);
			}
			AnimateThread animateThread =
					new AnimateThread(continueCallback);
			Logg.v("anim", "********** Run animation to remove views  *******");
			animateThread.addAnimatedCollection(animColl);
			animateThread.start();

			// The slots are cleared right away while the views are still sliding, so the next
			// placement can reuse them.
			removeFromSlots(boardViews);
		}

		/**
		 * Collects each distinct card held by the given views, then clears every slot whose view
		 * holds some but not all of those cards. The views are not removed from the layout here.
		 */
		private void removeFromSlots(final ArrayList<CardContainerView> boardViews) {
			ArrayList<Card> cardsToRemove = new ArrayList<Card>();
			for (CardContainerView ccv : boardViews) {
				for (Card c : ccv.getCards()) {
					if (!cardsToRemove.contains(c)) {
						cardsToRemove.add(c);
					}
				}
			}
			for (Row row : rows) {
				for (Slot slot : row.slots) {
				if (slot.cardView!=null) {
					ArrayList<Card> slotCards = slot.cardView.getCards();

					boolean remove = false;
					for (Card card : slotCards) {
						if (cardsToRemove.contains(card)) {
							remove = true;
							break;
						}
					}
					if (remove) {
						for (Card card : cardsToRemove) {
							if (!slotCards.contains(card)) {
								/*
								clear the slot when it shares a card with the removed views
								but does not hold all of them
								 */
								slot.cardView = null;
								break;
							}
						}
					}
				}
				}
			}
		}

		/**
		 * Each occupied slot's view is returned once if it holds any of the cards, in row then
		 * slot order; an empty list comes back when nothing matches.
		 */
		public ArrayList<CardContainerView> getCardContainerViews(ArrayList<Card> boardCards) {
			ArrayList<CardContainerView> views = new ArrayList<CardContainerView>();
			for (Row row : rows) {
				for (Slot slot : row.slots) {
				if (slot.cardView!=null) {
					for (Card card : boardCards) {
						if (slot.cardView.getCards().contains(card)) {
							views.add(slot.cardView);
							break;
						}
					}
				}
				}
			}
			return views;
		}

		/**
		 * Wraps an optional single moving view in a list; null means nothing slides in.
		 */
		public void addCardContainerView(CardContainerView movingView, CardContainerView ccv,
                                         AnimatedThreadCallback continueCallback) {
			ArrayList<CardContainerView> ccvs = new ArrayList<CardContainerView>();
			if (movingView != null) {
				ccvs.add(movingView);
			}
			addCardContainerView(ccvs, ccv, continueCallback);
		}

		/**
		 * Places ccv on the board and animates movingViews into it. continueCallback runs once
		 * the animations finish, or at once when none were queued. A fresh animateThread first
		 * replaces the shared field, so slot placement, row shifts and left realignment all queue
		 * their moves into this one thread. With a null callback the thread is never started.
		 */
		public void addCardContainerView(ArrayList<CardContainerView> movingViews, CardContainerView ccv,
		                                 AnimatedThreadCallback continueCallback) {
			this.continueCallback = continueCallback;
			animateThread = new AnimateThread(continueCallback);

			// A board view tap toggles selection of all its cards in the model, and only during
			// the player's turn.
			ccv.setOnClickListener(new OnClickListener() {

				@Override public void onClick(View v) {
				if (!model.getTurn().equals(Player.PLAYER)) {
					// do nothing if not your turn
					Logg.e(TAG, "AnimatedView.BoardView::onBoardSelectionEvent: " +
							"Not allowed to select if it's not your turn");
					return;
				}
				final CardContainerView v2 = (CardContainerView)v;
				model.selectBoardCards(Player.PLAYER, v2.getCards(), !v2.getSelected());
				}});
			int newWidth = ccv.getScaledWidth();
			int rowNum;
			// First choice: reuse a free or matching slot in an existing row.
			for (rowNum=0; rowNum<rows.size(); rowNum++) {
				Row row = rows.get(rowNum);
				Slot slot = row.findEmptySlot(newWidth, ccv.getCards());
				if (slot!=null) {
					// setCardContainerView returns true when it had to widen the slot; adjustSlots
					// then trims or drops the slots that now overlap it.
					boolean adjustSlotsNeeded = slot.setCardContainerView(ccv, movingViews);
					if (adjustSlotsNeeded) {
						Logg.v(TAG, "adjustment required: true" + '\n' + row
								.slotsToString());
						row.adjustSlots();
						Logg.v(TAG, "after adjustment:" + '\n' + row.slotsToString());
					}
					// A slot more than 1 px wider than the view is shrunk to fit, and the gap up
					// to the next slot becomes a new empty slot. Example: a slot at 100 of width
					// 300, a 200-wide view and the next slot at 400 give a new slot at 300 of
					// width 100.
					if (slot.width-1 > ccv.getScaledWidth()) {
						// slot is wider than needed for view
						slot.width = ccv.getScaledWidth();
						int s;
						for (s=0; s<row.slots.size(); s++) {
							if (row.slots.get(s)==slot) {
								s++;
								break;
							}
						}
						// When the shrunk slot is last in the row there is no gap to fill, so
						// placement finishes here.
						if (s==row.slots.size()) {
							/*	We just changed the width of the last slot, so nothing to split out. */

							if (continueCallback != null) {
                if (animateThread.animatedCollections.size()>0) {
                  Logg.v("anim", "start add to existing slot animation");
                  animateThread.start();
                  animateThread = null;
                } else {
                	Logg.v(TAG, "start add to existing slot continue callback");
                  continueCallback.callback();
                }
							}
							return;
						}
						int prevRight = slot.left+slot.width;
						int nextLeft = row.slots.get(s).left;
						// add a new slot with width from changing slot's new end to beginning of next slot
						Slot newSlot = new Slot(row);
						newSlot.width = nextLeft-prevRight;
						newSlot.left = prevRight;
						row.slots.add(s, newSlot);
						// position the new slot right after the changed slot
						newSlot.adjust(prevRight, slot.top);
					}
        if (continueCallback != null) {
          // With queued moves the thread is started and the field cleared; with none, the callback
          // runs right away.
          if (animateThread.animatedCollections.size()>0) {
            animateThread.start();
            animateThread = null;
          } else {
            continueCallback.callback();
          }
        }
					return;
				}

			}
			// Second choice: append a slot to the first row whose slot widths plus the new width
			// fit within the view width.
			for (rowNum=0; rowNum<rows.size(); rowNum++) {
				Row row = rows.get(rowNum);
				if (row.getAllocatedWidth()+newWidth <= getWidth()) {
					Slot slot = row.addSlot();
					// getAllocatedWidth excludes the row's left offset, so this second check
					// catches an overrun and adjustSlots moves the row left.
					if (row.left + row.getAllocatedWidth()>getWidth()) {
						Logg.v(TAG, "Added slot overrun");
						row.adjustSlots();
					}
					slot.setCardContainerView(ccv, movingViews);
    	if (continueCallback != null) {
        if (animateThread.animatedCollections.size()>0) {
          Logg.v(TAG, "add new slot start animation");
          animateThread.start();
          animateThread = null;
        } else {
          Logg.v(TAG, "add new slot continue callback");
          continueCallback.callback();
        }
    	}
					return;
				}
			}
            // none of the existing rows can accommodate new view, so add a row
			rowNum = rows.size();
			addRow().findEmptySlot(newWidth)
					.setCardContainerView(ccv, movingViews);
	if (continueCallback != null) {
    if (animateThread.animatedCollections.size()>0) {
      Logg.v(TAG, "add new row start animation");
      animateThread.start();
      animateThread = null;
    } else {
	    Logg.v(TAG, "add new row continue callback");
      continueCallback.callback();
    }
	}
		}
		/**
		 * A first row is added directly. Otherwise every occupied slot gets a copy that slides up
		 * by half a slot, and adjustRows moves the real views, which stay hidden until the slide
		 * ends. Example: centerY 500 and slotH 190 move an existing row from 405 to 310, and the
		 * new row goes at 500.
		 */
		public Row addRow() {
			int top = centerY - (rows.size()+1)*slotH/2;
			if (rows.size()==0) {
				return addNewRow();
			} else {
				AnimatedCollection animColl = new AnimatedCollection();
				for (int i=0; i<rows.size(); i++) {
					Row row = rows.get(i);
					for (int j=0; j<row.slots.size(); j++) {
						Slot slot = row.slots.get(j);
						if (slot.cardView!=null) {
							CardContainerView ccv = boardView.createBoardCardContainerView(slot.cardView);
							if (ccv.getCardImageViews().size()>1) {
								Logg.v(TAG, "animView has multiple cards");
							}
							LayoutParams params = new LayoutParams(slot.cardView.getScaledWidth(), slotHb);
							params.setMargins(slot.cardView.getLeft(), slot.cardView.getTop(), 0, 0);
							ccv.setLayoutParams(params);
							Animated anim = new Animated(ccv, slot.left, slot.top, slot.left, slot.top-slotH/2, 500/animationSpeed);
							AnimatedView.this.addView(ccv);
							// The real view is hidden during the slide and shown again by the
							// collection's post-animate step.
							slot.cardView.setVisibility(INVISIBLE);
							animColl.addPostAnimateVisible(slot.cardView);
							animColl.addPostAnimateRemoval(ccv);
							animColl.addAnimated(anim);
						}
					}
				}
				if (animColl.getAnimateds().size()>0) {
					animateThread.addAnimatedCollection(animColl);
				}
                adjustRows(top);
                return addNewRow();
			}
		}

		/**
		 * Puts row i at topStart + i*slotH; adjustTop only re-lays a row whose top actually
		 * changes.
		 */
		private void adjustRows(int topStart) {
			for (int i=0; i<rows.size(); i++) {
				Row row = rows.get(i);
				int top = topStart + i*slotH;
				row.adjustTop(top);
			}
		}

		/**
		 * Stacks rows so the whole block stays centred on centerY. Example: centerY 500 and slotH
		 * 190 give the first row a top of 405; with one row already there, the new row gets 310 +
		 * 190 = 500.
		 */
		private Row addNewRow() {
			int yStart = centerY-(rows.size()+1)*(slotH/2);
			int top = yStart + rows.size()*slotH;
			Row row = new Row(rows.size(), top);
			rows.add(row);
			return row;
		}

		/**
		 * Slots are matched by their view's first card only. Single-card views take the selecting
		 * side's colour (yellow for the player, cyan for the opponent), while multi-card views
		 * keep their own.
		 */
		public void onBoardCardSelectionEvent(Player player,
		                                      ArrayList<Card> boardCards, boolean selected) {
			for (int i=0; i<rows.size(); i++) {
				Row row = rows.get(i);
				for (int j=0; j< row.slots.size(); j++) {
					Slot slot = row.slots.get(j);
					CardContainerView ccv = slot.getCardContainerView();
					if (ccv !=null && boardCards.contains(ccv.getCard(0))) {
						if (ccv.getCards().size()==1) {
							if (player==Player.PLAYER) {
								ccv.setSelectedColor(0xFFFFFF00);
							} else {
								ccv.setSelectedColor(0xFF00FFFF);
							}
						}
						ccv.setSelected(selected);
					}
				}
			}
		}
	}

	/**
	 * A row of slots laid out from left. It starts centred for four standard slots, and
	 * adjustSlots may move it further left as it fills.
	 */
	private class Row {
		public ArrayList<Slot> slots;
		private int left;
		private int top;
        private int rowNum;

		public Row(int rowNum, int top) {
            this.rowNum = rowNum;
			slots = new ArrayList<Slot>();
			left = (getWidth()-4*slotW)/2;
			this.top = top;
		}
		/**
		 * Appends a slot of standard width at the row's current right end; an overrun is only
		 * logged.
		 */
		public Slot addSlot() {
			int left2 = left + getAllocatedWidth();
			if (left + getAllocatedWidth() + slotW > getWidth()) {
				Logg.v(TAG, "Slot overrun about to occur");
			}
			Slot slot = new Slot(this);
			slots.add(slot);
			slot.adjust(left2, top);
			return slot;
		}
		public void adjustTop(int top) {
			if (this.top != top) {
				this.top = top;
				adjustSlots();
			}
		}

		/**
		 * First resolves overlaps. If slot i ends past the left edge of slot i+1, that slot is
		 * either removed or shrunk from the left. Example: slot i at 100 with width 250 ends at
		 * 350; a next slot at 300 with width 200 becomes 350 with width 150, but a next slot of
		 * width 40 is removed and slot i is checked again.
		 */
		public void adjustSlots() {
			for (int i = 0; i< slots.size()-1; i++) {
				Slot slot1 = slots.get(i);
				Slot slot2 = slots.get(i + 1);
				if (slot1.left + slot1.width > slot2.left) {
					// slot1 overlaps a subsequent slot
					int newLeft = slot1.left + slot1.width;
					if (newLeft - slot2.left > slot2.width) {
						// remove subsequent slot entirely if negative width would result
						Logg.v(TAG, "adjustSlots: remove slot#" + (i + 1));
						slots.remove(i + 1);
						i--;
						continue;
					} else {
						Logg.v(TAG, "adjustSlot " + (i + 1) + ": reduce width by " + (newLeft -
								slot2.left));
						slot2.width -= (
								newLeft - slot2.left);
						slot2.left = newLeft;
						Logg.v(TAG, "           newLeft=" + slot2.left + ", newWidth: " + slot2
								.width);
					}
				}

			}
			int _left = left;
			int width = getAllocatedWidth();
			// The row's left only ever moves left, to whatever value would centre its total width.
			if ((getWidth()-width)/2 < left) {
				Logg.v(TAG, "slot left is about to change");
				left = (getWidth()-width)/2;
			}
			int left1 = left;
			// Slots are then packed side by side from left, and each occupied slot's view is moved
			// to match.
			for (int i = 0; i< slots.size(); i++) {
				Slot slot = slots.get(i);

				slot.adjust(left1, top);

				left1 += slot.width;
			}
			// slide all items over to line up with new left
			if (_left != left) {
				// A slide for the shift is queued only if nothing is queued in the current thread
				// yet; otherwise the views jump to their new place.
				if (animateThread.animatedCollections.size()==0) {
					int deltaX = _left - left;
					AnimatedCollection animColl = new AnimatedCollection();
					for (int i = 0; i< slots.size(); i++) {
						Slot slot = slots.get(i);
						if (slot.cardView!=null) {
							Logg.v(TAG, "adding adjust left animation: " + _left + " to " +
									this.left);
							CardContainerView ccv = boardView.createBoardCardContainerView
									(slot.cardView);
							// The copy starts deltaX px to the right of the new position, where
							// the view sat before the row moved left.
							Animated anim = new Animated(ccv, slot.left+deltaX, slot.top, slot
									.left,
									slot.top,
									500/animationSpeed);
							AnimatedView.this.addView(ccv);
							slot.cardView.setVisibility(INVISIBLE);
							animColl.addPostAnimateVisible(slot.cardView);
							animColl.addPostAnimateRemoval(ccv);
							animColl.addAnimated(anim);
						}
					}
					animateThread.addAnimatedCollection(animColl);
				}
			}
		}
		public int getAllocatedWidth() {
			int total = 0;
			for (int i=0; i< slots.size(); i++) {
				Slot slot = slots.get(i);
				total += slot.width;
			}
			return total;
		}
		/**
		 * Search used when no placement cards apply, so only empty slots count as free.
		 */
		public Slot findEmptySlot(int width) {
			return findEmptySlot(width, new ArrayList<Card>());
		}
		/**
		 * Returns a slot that is empty, or whose view holds a placement card, and is wide enough,
		 * or that canFit says can grow. Otherwise it appends a slot when there is room past the
		 * last one. Returns null when the row is full.
		 */
		public Slot findEmptySlot(int width, ArrayList<Card> placementCards) {
        Logg.v(TAG, "findEmptySlot row=" + rowNum + " forWidth=" + width + '\n' + slotsToString());
			for (int i=0; i<slots.size(); i++) {
				Slot slot = slots.get(i);
				// only merge slots to find one of the correct width if cardViews are empty or they match
				// board card selection
				if (slot.cardView==null || slot.cardView.containsAnyCardIn(placementCards)) {
					if (slot.width>=width) {
						return slot;
					} else if (canFit(i, width, placementCards)) {
						// slot i together with the following free slots can accommodate width
                        return slot;
                    } else if (slots.size()-1 > i) {
						/*
						merge the next free slot into slot i if together they are wide enough,
						then check slot i again
						 */
						Slot slot2 = slots.get(i + 1);
						if ((slot2.cardView==null || slot2.cardView.containsAnyCardIn(placementCards))) {
							if (slot.width + slot2.width>= width) {
								slots.remove(i+1);
								slot.width += slot2.width;
								i--;
							}
						}
					}
				}
			}
		    // A row with no slots always gets its first one.
		    if (slots.size()==0) {
				// first slot being added to row
                Logg.v(TAG, "add first slot to row");
                return addSlot();
            }
			Slot slot = slots.get(slots.size()-1);
			// Room is measured from the last slot's right edge, less the row's left offset,
			// against the view width.
			if (getWidth()-left - (slot.left + slot.width - 1) > width) {
                Logg.v(TAG, "add slot#" + (slots.size() + 1) + " to row");
        		return addSlot();
    		}

			return null;
		}

		/**
		 * Adds up slot i and the free or matching slots right after it. If a taken slot comes
		 * first, the row can't grow past it. Example: widths 150 + 100 meet a need of 240; 150
		 * alone with no slot after it fits if the view has 240 px past slot i's left.
		 */
		private boolean canFit(int i, int width, ArrayList<Card> placementCards) {
			Slot slot1 = slots.get(i);
			int width1 = slot1.width;
			Slot blockingSlot = null;
			for (int j=i+1; j< slots.size(); j++) {
				Slot slot2 = slots.get(j);
				if (slot2.cardView==null || slot2.cardView.containsAnyCardIn(placementCards)) {
					width1 += slot2.width;
				} else {
					blockingSlot = slot2;
					break;
				}
			}
			if (width1>=width) {
				Logg.v(TAG, "canFit: row=" + rowNum + ",\n" + slotsToString());
				return true;
			}
			if (blockingSlot != null) {
				return false;
			}
    	return (getWidth()-slot1.left) >= width;
		}

    /**
     * Debug text, one line per slot: left, width, view width and view left, with 0 for an empty
     * slot; any error just cuts the text short.
     */
    private String slotsToString() {
        StringBuffer buf = new StringBuffer();
        try {
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = slots.get(i);
                String ccvw, ccvl;
                if (slot.cardView != null) {
                    ccvw = String.valueOf(slot.cardView.getScaledWidth());
                    ccvl = String.valueOf(slot.cardView.getLeft());
                } else {
                    ccvw = "0";
                    ccvl = "0";
                }
                buf.append("   slot" + i + ": " + slot.left + "," + slot.width + "," + ccvw +
                        "," + ccvl + "\n");
            }
        } catch (Exception e) {
        }
        return buf.toString();
    }
	}
	/**
	 * A board position with its own left, top and width, tied to a row; an empty slot has a null
	 * cardView.
	 */
	private class Slot {
		private int left;
		private int top;
		private int width = slotW;
		private CardContainerView cardView;
		private Row row;
		public Slot(Row row) {
			this.row = row;
		}
		public CardContainerView getCardContainerView() {
			return cardView;
		}
		/**
		 * Puts cardView in this slot, widening the slot if needed, adds it to the layout at the
		 * slot's position, and queues slides of the old views into that position on the shared
		 * animateThread. Returns true when the slot was widened.
		 */
		public boolean setCardContainerView(CardContainerView cardView, ArrayList<CardContainerView>
				oldCardViews) {
			boolean adjustSlotsNeeded = false;
			this.cardView = cardView;
			if (cardView == null) {
				return false;
			}
			int w2 = cardView.getScaledWidth();
			if (w2 > width) {
				width = cardView.getScaledWidth();
				Logg.v(TAG, "slot width: " + w2 + ", view width: " + width);
				adjustSlotsNeeded = true;
			}
			adjust(left, top);

			cardView.setShowing(true);
			// Added to AnimatedView itself rather than a row container, so it is positioned only
			// by the margins set in adjust.
			AnimatedView.this.addView(cardView);

			// Relies on addCardContainerView having just set a fresh thread; placements made
			// outside that method queue nothing.
			AnimateThread animateThread = AnimatedView.this.animateThread;
			AnimatedCollection animCollection;
			if (oldCardViews!=null && oldCardViews.size()>0) {
				/*
				animate 'intermediate' cards to slide to their destination
				 */
				if (oldCardViews.size()==1) {
				    CardContainerView old = oldCardViews.get(0);
					LayoutParams oldParams = (LayoutParams) old.getLayoutParams();

					LayoutParams params2 = (LayoutParams) cardView.getLayoutParams();

					Animated anim = new Animated(old, oldParams.leftMargin, oldParams.topMargin,
							params2.leftMargin, params2.topMargin, 800 / animationSpeed);
					animCollection = new AnimatedCollection();
					animCollection.addAnimated(anim);
					animCollection.addPostAnimateRemoval(old);
					animCollection.addPostAnimateVisible(cardView);
					animateThread.addAnimatedCollection(animCollection);
				} else {
					LayoutParams params2 = (LayoutParams) cardView.getLayoutParams();

					animCollection = new AnimatedCollection();
          animCollection.addPostAnimateVisible(cardView);
					for (CardContainerView ccv : oldCardViews) {
				    LayoutParams oldParams = (LayoutParams) ccv.getLayoutParams();
				    Animated anim = new Animated(ccv, oldParams.leftMargin, oldParams.topMargin,
                params2.leftMargin, params2.topMargin, 800 / animationSpeed);
            animCollection.addAnimated(anim);
            animCollection.addPostAnimateRemoval(ccv);
	        }
	        animateThread.addAnimatedCollection(animCollection);
				}
			}

			return adjustSlotsNeeded;
		}
		/**
		 * Moves the slot and, if occupied, gives its view a layout of its own scaled width by
		 * slotH with these margins.
		 */
		public void adjust(int left, int top) {
			this.left = left;
			this.top = top;
			if (cardView!=null) {
				LayoutParams params = new LayoutParams(cardView.getScaledWidth(), slotH);
				params.setMargins(left, top, 0, 0);
				cardView.setLayoutParams(params);
			}
		}
	}

	/**
	 * Shows the actions open to the player's current selection. Capture is offered if the model
	 * finds one, trail only when it doesn't, and up to two build ranks follow. Each build button
	 * stores its rank in its tag.
	 */
	private void updateButtonBar() {
		clearButtonBar();

		buttonBar.bringToFront();

		Card playerCard = model.getPlayerCardSelected();
		if (playerCard==null) {
			Logg.v(TAG, "updateButtonBar::no hand card selected");
			return;
		}
		if (model.containsCapture(model.getPlayerCardSelected(), model.getSelectedCards())) {
			captureButton.setVisibility(VISIBLE);
		} else {
			if (model.canTrail(model.getHandCardSelected())) {
				trailButton.setVisibility(VISIBLE);
			}
		}

		// The first two ranks from the model go on buildButton and buildButton2; click handlers
		// read the rank back from the tag.
		int[] ranks = model.getBuildRanksUsingSelectedCards();
		if (ranks.length>0) {
			buildButton.setTag(ranks[0]);
			buildButton.setText("Build " + rankNames[ranks[0]] + "'s");
			buildButton.setVisibility(VISIBLE);
		}
		if (ranks.length>1) {
			buildButton2.setTag(ranks[1]);
			buildButton2.setText("Build " + rankNames[ranks[1]] + "'s");
			buildButton2.setVisibility(VISIBLE);

		}
	}

	/**
	 * Hides all four actions and re-enables them, so a button disabled on its last tap works again
	 * when next shown.
	 */
	private void clearButtonBar() {
		trailButton.setVisibility(GONE);
		captureButton.setVisibility(GONE);
		buildButton.setVisibility(GONE);
		buildButton2.setVisibility(GONE);
		trailButton.setEnabled(true);
		captureButton.setEnabled(true);
		buildButton.setEnabled(true);
		buildButton2.setEnabled(true);
	}

	/**
	 * Wires the four action buttons. Each checks the selection, hides the bar, disables the tapped
	 * button and stops the think timer before asking the host activity to act.
	 */
	private void initButtonBar() {
		buttonBar = (LinearLayout)((Activity)getContext()).findViewById(R.id.button_bar);

		trailButton = (Button)findViewById(R.id.trail_button);
		trailButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
			Card hcs = model.getPlayerCardSelected();
			if (hcs==null) {
				// no hand card selected, nothing to trail
				return;
				}

				// Hidden and disabled until clearButtonBar re-enables it, which happens when the
				// next bar is built.
				clearButtonBar();
				trailButton.setEnabled(false);

				endThinkTimer(model.getHand(Player.PLAYER).size());

				getParentActivity().trailCard(Player.PLAYER, hcs);
			}});

		captureButton = (Button)findViewById(R.id.capture_button);
		captureButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
			ArrayList<Card> selectedBoardCards = model.getSelectedCards();
				if (selectedBoardCards==null || selectedBoardCards.size()==0) {
					return;
				}
				final Card hcs = model.getPlayerCardSelected();
				if (hcs==null) {
					// prevents attempting to capture with 'null' card from hand
					return;
				}

				clearButtonBar();
				captureButton.setEnabled(false);

				// The board selection may have changed since the bar was drawn; if the capture is
				// no longer valid, the bar is rebuilt and nothing is played.
				if (!model.containsCapture(
						model.getPlayerCardSelected(), model.getSelectedCards())) {
					Logg.e(TAG, "AnimatedView::simultaneous board card selection and capture " +
							"button click");
					updateButtonBar();
					return;
				}
				endThinkTimer(model.getHand(Player.PLAYER).size());
				getParentActivity().capture(Player.PLAYER, hcs, selectedBoardCards);
			}});

		buildButton = (Button)findViewById(R.id.build_button);
		buildButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try {
					final ArrayList<Card> boardCardsSelected = model.getSelectedCards();
					if (boardCardsSelected==null || boardCardsSelected.size()==0) {
						return;
					}
					final Card hcs = model.getPlayerCardSelected();
					if (hcs==null) {
						return;
					}

					clearButtonBar();
					buildButton.setEnabled(false);

					endThinkTimer(model.getHand(Player.PLAYER).size());

					// equalRank is true only if every selected board card has the target rank.
					// Example: target 8 with two 8s selected gives true, while a 3 and a 5 give
					// false.
					int targetRank = (Integer)buildButton.getTag();
					boolean equalRank = true;
					for (Card c : model.getSelectedCards()) {
						if (c.getRank()!=targetRank) {
							equalRank = false;
							break;
						}
					}
					// At least one build rank must still exist for the current selection;
					// otherwise the bar is rebuilt and nothing is played.
					final int[] buildRanks = model.getBuildRanksUsingSelectedCards();
					if (buildRanks.length<1) {
						Logg.e(TAG, "Simultaneous click of Build button and board card selected");
						updateButtonBar();
						return;
					}
					getParentActivity()
							.build(Player.PLAYER, hcs, (Integer)buildButton.getTag(),
									boardCardsSelected, equalRank);
				} catch (Exception e) {
					Logg.e(TAG, "Error in onClick of Build Button: " + e.getMessage());
					((Activity)getParentActivity()).finish();
				}
			}});

		buildButton2 = (Button)findViewById(R.id.build_button2);
		buildButton2.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try {
					final ArrayList<Card> boardCardsSelected = model.getSelectedCards();
					if (boardCardsSelected==null || boardCardsSelected.size()==0) {
						return;
					}
					final Card hcs = model.getPlayerCardSelected();
					if (hcs==null) {
						return;
					}

					clearButtonBar();
					buildButton2.setEnabled(false);

					endThinkTimer(model.getHand(Player.PLAYER).size());

					int targetRank = (Integer)buildButton2.getTag();
					boolean equalRank = true;
					for (Card c : model.getSelectedCards()) {
						if (c.getRank()!=targetRank) {
							equalRank = false;
							break;
						}
					}
					final int[] buildRanks = model.getBuildRanksUsingSelectedCards();
					// buildButton2 needs a second build rank to still exist for the current
					// selection.
					if (buildRanks.length<2) {
						Logg.e(TAG, "Simultaneous click of Build2 button and board card selected");
						updateButtonBar();
						return;
					}
					getParentActivity()
							.build(Player.PLAYER, hcs, (Integer)buildButton2.getTag(),
									boardCardsSelected, equalRank);
				} catch (Exception e) {
					Logg.e(TAG, "Error in onClick of Build Button2: " + e.getMessage());
					((Activity)getParentActivity()).finish();
				}
			}});

	}

	/**
	 * Contract the host Activity must meet; this view reaches it by casting getContext(). It
	 * supplies the model and the game actions, and it runs turns, deals and the back-press gate.
	 */
	public interface ParentActivity {
		CassinoModel getCassinoModel();
		void saveModel();
		Class getGameOverIntentClass();
		void deal();
		void takeTurn(Player turn);
		boolean getSweepSetting();
		void trailCard(Player player, Card hcs);
		void capture(Player player, Card hcs, ArrayList<Card> selectedBoardCards);
		void build(Player player, Card hcs, int targetRank,
		           final ArrayList<Card> boardCardsSelected,
		           boolean equalRank);
		void changeTurn();
		void loadAdmob();
		void updateInGameScore();
        boolean getBackPressAllowed();
        void setBackPressAllowed(boolean backPressAllowed);
		Activity getActivity();
	}

	public Button getTrailButton() {
		return trailButton;
	}

	public Button getCaptureButton() {
		return captureButton;
	}

	public Button getBuildButton() {
		return buildButton;
	}
	public Button getBuildButton2() {
		return buildButton2;
	}

	/**
	 * Forwards to BoardView, which exists only after the first deal has built it.
	 */
	public ArrayList<CardContainerView> getBoardCardContainerViews(
			ArrayList<Card> boardCards) {
		return boardView.getCardContainerViews(boardCards);
	}
}
