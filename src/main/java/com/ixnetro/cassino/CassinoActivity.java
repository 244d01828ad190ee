/*
 * Runs one Cassino game screen. onCreate reads flag files from the app's external files directory
 * to switch on computer play, then init picks the model in one of three ways: resume the model
 * saved in AppState, load one from a file named by a string resource, or build a new one. A new
 * model starts from a shared match deck, a one-off shared deck or a freshly shuffled deck. The
 * ParentActivity callbacks (takeTurn, trailCard, capture, build, deal, changeTurn) pass moves to
 * the model when one exists. AppState is the shared store: the model and match are written to it
 * on back press and after a deal that leaves the player to move, and its properties are persisted
 * on pause.
 */
package com.ixnetro.cassino;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixnetro.cassino.admob.AdMob;
import com.ixnetro.cassino.model.Card;
import com.ixnetro.cassino.model.CassinoMatch;
import com.ixnetro.cassino.model.CassinoModel;
import com.ixnetro.cassino.model.Daily5State;
import com.ixnetro.cassino.model.Deck;
import com.ixnetro.cassino.model.Player;
import com.ixnetro.cassino.model.Util;
import com.ixnetro.cassino.strategy.ComputerTurn;
import com.ixnetro.cassino.view.AnimatedView;
import com.ixnetro.cassino.view.CardImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CassinoActivity extends Activity implements AnimatedView.ParentActivity {
	private CassinoModel model;
	private boolean backPressAllowed=true;
	/**
	 * Set to true only in onCreate and never cleared in this class, so as a static it stays on for
	 * later instances in the same process.
	 */
	public static boolean COMPUTER_PLAYER;
	public static boolean COMPUTER_PLAYER_CONTINUOUS;
	private File sdDir;
	/**
	 * True from init until onStop.
	 */
	public static boolean active;
	/**
	 * Set once onCreate has finished init, and cleared on back press.
	 */
	public static boolean gameStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logg.i("cassino","CassinoActivity.onCreate");
		
		// Directory checked for the "auto" and "autoCont" flag files below.
		sdDir = getExternalFilesDir(null);
		AnimatedView.density = getDensity();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Computer play turns on if the "auto" file exists or if tutorial mode is active,
		// whichever applies.
		File autoFlg = new File(sdDir,"auto");
		if (autoFlg.exists() || AppState.getState().getTutorialMode()) {
			COMPUTER_PLAYER = true;
		}
		File autoContFlg = new File(sdDir,"autoCont");
		if (autoContFlg.exists()) {
			COMPUTER_PLAYER_CONTINUOUS = true;
		}

		// Must run before gameStarted is set, since it builds the model and sets the content view.
		init();

		gameStarted = true;
		AdMob.getInstance();
		AdMob.showAd = false;
	}
	
	/**
	 * Builds or restores the model, then sets the layout. Every path that does not throw ends at
	 * setContentView, and a new model gets its dealer and sweep settings before the layout
	 * appears.
	 */
	public void init() {
		active = true;
		
		Deck deck=null;
		// The Daily 5 date is compared as a yyyyMMdd string with the device's current date, so
		// state from any other day is dropped before a match can read it.
		String daily5 = AppState.getState().getDaily5();
		 if (daily5 != null && daily5.length() > 0) {
			 Daily5State daily5State = new Daily5State(daily5);
			 String dateStr = daily5State.getDate();
			 SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			 String todayStr = df.format(new Date());
			 if (!todayStr.equals(dateStr)) {
				 Logg.i("cassino","Daily 5 expired: " + dateStr);
				 AppState.getState().setDaily5(null);
			 }
		 }
			
		AppState appState = AppState.getState();
		
		CassinoMatch match=null;
		try {
			// Tutorial mode clears the saved model, match, both shared decks and Daily 5, and
			// persists that, so the reads below find no earlier game.
			if (appState.getTutorialMode()) {
				appState.setModel(null);
				appState.setMatch(null);
				appState.setSharedDeck(Player.PLAYER.getId(),null);
				appState.setSharedDeck(Player.OPPONENT.getId(),null);
				appState.setDaily5(null);
				appState.storeProperties();
			}
			model = appState.getModel();
			match = appState.getMatch();
		} catch(Exception e) {
			Logg.e("cassino","CassinoActivity::init() bad appState");
			AppState.initAppState();
			model=null;
			match = null;
		}
		String inputFile = getResources().getString(R.string.model);
		// A non-empty model resource that names an existing file overrides the saved model. A read
		// or parse error becomes a RuntimeException, which ends startup. The stored match is
		// replaced only when the file's model carries one.
		if (inputFile != null && inputFile.length() > 0 && new File(getExternalFilesDir(null), inputFile).exists()) {
			try {
				String serializedModel = Util.readLog(this, inputFile);
				model = CassinoModel.deserialize(serializedModel);
				CassinoMatch newMatch = model.getMatch();
				if (newMatch != null) {
					appState.setMatch(model.getMatch());
				}
			} catch (Exception e) {
				Logg.e("cassino", "Bad Read Log");
				throw new RuntimeException("Error in Util.readLog");
			}
		} else {
			// A saved model is resumed as it is, without resetting its dealer or sweep settings.
			if (model!=null) {
				Logg.v("cassino","Continuing game: "+model.serialize());
			} else {
				Player dealer = appState.getNextDealer();
				if (match!=null) {
					ArrayList<String> sharedMatchDecks=null;
					// Decks are fetched only for a match that has none yet. The fifth
					// bar-separated field of the first deck is a player id, and it overrides the
					// dealer chosen from AppState.
					if (match.getSharedMatch().size()==0) {
						sharedMatchDecks = getSharedMatch(dealer.getId());
						if (sharedMatchDecks != null && sharedMatchDecks.size() > 0) {
							Logg.i("cassino","sharedMatchDecks: "+sharedMatchDecks.size());
							match.setSharedMatch(sharedMatchDecks);
							String sharedMatch = sharedMatchDecks.get(0);
							String[] parts = splitOnBars(sharedMatch);
							dealer = Player.PLAYER.getId() == Integer.valueOf(parts[4]) ? Player.PLAYER : Player.OPPONENT;
						}
					}

					// gamesCt selects the next game's deck. For example, with 5 decks and gamesCt
					// 2, index 2 is used, and its fields 0, 2 and 3 give the match id, deck id and
					// cards. Once gamesCt reaches the deck count, a shuffled deck is used.
					if (match.getSharedMatch().size()>0 && match.getSharedMatch().size() > match.getGamesCt()) {
						String sharedDeck = match.getSharedMatch().get(match.getGamesCt());
						String[] parts = splitOnBars(sharedDeck);
						deck = new Deck();
						deck.setDeckId(Long.valueOf(parts[2]));
						deck.setCards(Deck.deserializeCards(parts[3]));
						match.setMatchId(Long.valueOf(parts[0]));
					} else {
						deck = new Deck();
						deck.shuffle();
					}

					model = new CassinoModel(deck);
					model.setMatch(match);
				} else {
					// Outside a match, a one-off shared deck is used if one is stored. A parse
					// failure is only logged and falls back to shuffling.
					try {
						deck = getSharedDeck(dealer);
					} catch (Exception e) {
						Logg.e("cassino","Exception getSharedDeck(): "+e.getMessage());
					}
					if (deck == null) {
						deck = new Deck();
						deck.shuffle();
					}
					model = new CassinoModel(deck);
				}
				model.setDealer(dealer);
				model.setPlayerUseSweeps(appState.getSweepSetting());
				model.setOppUseSweeps(appState.getSweepSetting());
			}
		}

		setContentView(R.layout.activity_anim);
	}

	/**
	 * Consumes the shared deck stored for this player, stored as deckId|cards. It is cleared
	 * before parsing, so a malformed value is not read again on the next start. Returns null if
	 * nothing is stored.
	 */
	private Deck getSharedDeck(Player player) {
		String sharedDeck = AppState.getState().getSharedDeck(player.getId());
		Deck deck=null;
		if (sharedDeck != null && sharedDeck.length() > 0) {
			Logg.i("cassino", "shared deck: "+sharedDeck);
			AppState.getState().setSharedDeck(player.getId(),null);
			deck = new Deck();
			String[] parts = splitOnBars(sharedDeck);
			deck.setDeckId(Long.valueOf(parts[0]));
			deck.setCards(Deck.deserializeCards(parts[1]));
		}
		return deck;
	}

	/**
	 * For example, "12|34" becomes ["12","34"]. Java's split drops trailing empty fields.
	 */
	private String[] splitOnBars(String data) {
		return data.replace("|", "X").split("X");
	}

	/**
	 * Daily 5 state takes priority and is left in place, so every game of it reads the same decks.
	 * A per-player shared match is cleared once read. Returns null when neither is present.
	 */
	private ArrayList<String> getSharedMatch(int playerId) {
		ArrayList<String> sharedMatchDecks=null;
		String daily5 = AppState.getState().getDaily5();
		if (daily5 != null) {
			sharedMatchDecks = buildSharedMatch(daily5);
		} else {
			String sharedMatchStr = AppState.getState().getSharedMatch(playerId);
			if (sharedMatchStr != null && sharedMatchStr.length() > 0) {
				AppState.getState().setSharedMatch(playerId, null);
				sharedMatchDecks = buildSharedMatch(sharedMatchStr);
			}
		}
		return sharedMatchDecks;
	}

	/**
	 * Expects {"match":[{"deck":...},...]}. If the parse fails before the array is found it
	 * returns null, and if it fails partway through the loop it returns the decks read so far.
	 */
	private ArrayList<String> buildSharedMatch(String sharedMatchStr) {
		ArrayList<String> sharedMatchDecks=null;
		try {
			JSONObject jb = new JSONObject(sharedMatchStr);
			JSONArray jArray = jb.getJSONArray("match");
			sharedMatchDecks = new ArrayList<String>();
			for (int i=0;i<jArray.length();i++) {
				JSONObject jsonObj = jArray.getJSONObject(i);
				String sharedMatch = jsonObj.getString("deck");
				sharedMatchDecks.add(sharedMatch);
			}
		} catch(JSONException e) {
			Logg.e("cassino","getSharedMatch JSONException: "+e.getMessage());
		}
		return sharedMatchDecks;
	}

	@Override
	public CassinoModel getCassinoModel() {
		return model;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logg.i("cassino","CassinoActivity::onStart()");

		View topView = findViewById(R.id.topView);
		// A long press writes the serialized model to Logg.txt and returns false, so the press is
		// not consumed.
		topView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Util.writeLog(CassinoActivity.this, model.serialize(),"Logg.txt");
				return false;
			}
		});
	}


	@Override
	public void onRestart() {
    	super.onRestart();
    	Logg.i("cassino","CassinoActivity::onRestart");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cassino, menu);
		return true;
	}

	/**
	 * Also writes the density to AnimatedView, so calling it alone is enough.
	 */
	private float getDensity() {
		float metricsDensity = getResources().getDisplayMetrics().density;
		AnimatedView.density = metricsDensity;
		return metricsDensity;
	}

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	Logg.i("cassino","CassinoActivity::onRestoreInstanceState");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Only AppState properties are persisted here. The model itself is handed to AppState by
    	// saveModel and onBackPressed.
    	AppState.getState().storeProperties();
    	Logg.i("cassino","CassinoActivity::onPause() id="+System.identityHashCode(this));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Logg.i("cassino","CassinoActivity::onResume()");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	Logg.i("cassino","CassinoActivity::onStop()");
    	active=false;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Logg.i("cassino","CassinoActivity::onDestroy()");
    	Logg.v("cassino","CassinoActivity::disposeView begin");
    	View rootView = findViewById(android.R.id.content);
    	disposeView(rootView);
    	Logg.v("cassino","CassinoActivity::disposeView end");
    }
    
    /**
     * Walks the view tree depth-first and calls dispose on each CardImageView found under the
     * content view.
     */
    private void disposeView(View view) {
	    if (view instanceof CardImageView) {
	        CardImageView imageView = (CardImageView) view;
	        imageView.dispose();
	    } else if (view instanceof ViewGroup) {
	        ViewGroup viewGroup = (ViewGroup) view;
	        for (int i = 0; i < viewGroup.getChildCount(); i++) {
	            disposeView(viewGroup.getChildAt(i));
	        }
	    }
	}

    @Override
	public boolean getBackPressAllowed() {
		return backPressAllowed;
	}
	
	@Override
	public void setBackPressAllowed(boolean flg) {
		backPressAllowed = flg;
	}
	
	@Override
	public void onBackPressed() {
		AppState appState = AppState.getState();
		Logg.i("cassino","onBackPressed");
		// Outside the tutorial, the model and match are saved before checking backPressAllowed, so
		// a refused back press still persists the game. In the tutorial, the sample game is
		// stopped and the model dropped instead.
		if (!appState.getTutorialMode()) {
			appState.setMatch(model.getMatch());
			appState.setModel(model);
			appState.storeProperties();

			if (!backPressAllowed) {
				Logg.e("cassino","back press not allowed");
				return;
			}
		} else {
			AnimatedView animatedView = (AnimatedView)findViewById(R.id.topView);
			if (animatedView != null) {
				animatedView.setSampleGameStopped();
			}
			model=null;
		}
		gameStarted = false;
		super.onBackPressed();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
	    
	@Override
	@SuppressWarnings("rawtypes")
	public Class getGameOverIntentClass() {
		return GameOverActivity.class;
	}
	
	@Override
	public void takeTurn(Player turn) {
		// Only opponent turns are played here, by ComputerTurn. A missing model closes the screen
		// rather than risk a null turn.
		if (turn.equals(Player.OPPONENT)) {
			if (model == null) {
				Logg.e("cassino", "CassinoActivity::takeTurn: model is null");
				this.finish();
				return;
			}
			ComputerTurn ct = new ComputerTurn(model);
			ct.takeTurn(turn);
		}
	}

	@Override
	public void trailCard(Player turn, Card card) {
		if (model != null) {
			model.trailCard(turn, card);
		}
	}

	@Override
	public void capture(Player turn, Card card, ArrayList<Card> cards) {
		if (model != null) {
			model.capture(turn, card, cards);
		}
		
	}

	@Override
	public void build(Player turn, Card card, int newValue, ArrayList<Card> buildCards, boolean build) {
		if (model != null) {
			model.build(turn, card, newValue, buildCards, build);
		}
	}

	@Override
	public void deal() {
		if (model != null) {
			model.deal();
			// The model is saved after a deal only when the player is to move.
			if (model.getTurn() == Player.PLAYER) {
				saveModel();
			}
		}
	}
	
	@Override
	public boolean getSweepSetting() {		
		return AppState.getState().getSweepSetting();
	}
	
	@Override
	public void updateInGameScore() {
		TextView textView = (TextView)findViewById(R.id.inGameScoreTextView);
		if (textView == null) {
			textView = (TextView)findViewById(R.id.inGameScoreTextView);
		}
		// Builds a line such as "Cards: 20-18, Spades: 4-3, BL-AAS, Match: 5-7". During Daily 5,
		// "Match" becomes "Game-N", where N is gamesCt+1.
		StringBuffer sb = new StringBuffer();
		sb.append("Cards: ").
		append(model.getPileSize(Player.PLAYER)).
		append("-").append(model.getPileSize(Player.OPPONENT)).
		append(", Spades: ").
		append(model.getPlayerSpades()).append("-").append(model.getOpponentSpades()).
		append(", ").append(getAcesCassinos(Player.PLAYER)).append("-").append(getAcesCassinos(Player.OPPONENT));
		CassinoMatch cassinoMatch = model.getMatch();
		if (cassinoMatch != null) {
			if (cassinoMatch.getDaily5Date() != null) {
				sb.append(", Game-" + (model.getMatch().getGamesCt() + 1)+ ": ");
			} else {
				sb.append(", Match: ");
			}
			sb.append(cassinoMatch.getPlayerScore()).append("-").append(cassinoMatch.getOpponentScore());
		}
		textView.setText(sb.toString());
	}

	@Override
	public void changeTurn() {
		if (model != null) {
			model.changeTurn();
		}
	}

	@Override
	public void loadAdmob() {
		AdMob.getInstance().loadAdmob();
	}

	@Override
	public void saveModel() {
		AppState appState = AppState.getState();
		// Tutorial games are never stored in AppState.
		if (!appState.getTutorialMode()) {
			appState.setModel(model);
		}
	}

	/**
	 * Writes B for big cassino, L for little cassino, one A per ace and one S per sweep, or * if
	 * none apply. For example, 2 aces and 1 sweep give "AAS".
	 */
	private String getAcesCassinos(Player player) {
		StringBuffer sb = new StringBuffer("");
		if (model.containsBigCassino(player)) {
			sb.append("B");
		}
		if (model.containsLittleCassino(player)) {
			sb.append("L");
		}
		int aces = model.getAces(player);
		if (aces>0) {
			sb.append("AAAA ".substring(0,aces));
		}
		int sweeps = model.getSweeps(player);
		for (int i=0;i<sweeps;i++) {
			sb.append("S");
		}
		if (sb.length() == 0) {
			sb.append("*");
		}
		return sb.toString();
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
