/*
 * Downloads the shared decks and shared matches for dealers 1 and 2 that are not yet stored
 * locally, then saves each one in AppState. The constructor captures connectivity, the app state,
 * the root URL and the four stored values on the creating thread, and run works only from those
 * snapshots. run quits early without a connection, an account or an app state. For each slot it
 * calls getSharedDeck or getSharedMatch, which return null on failure, and stores the slot only
 * when a value comes back.
 */
package com.ixnetro.cassino.web;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.model.Util;

import java.util.HashMap;

public class GetDecksThread extends Thread
{
	// downloads the shared decks and matches that are not stored yet
	
	private AppState appState;
	private String rootUrl;
	/**
	 * Checked once at construction, so a connection that drops later is not noticed until a
	 * request fails.
	 */
	private boolean isConnected=false;
	private String sh1;
	private String sh2;
	private String sm1;
	private String sm2;

	public GetDecksThread()
	{
		isConnected=TestConnectivity.isConnected();
		appState=AppState.getState();
		rootUrl=CassinoApplication.getInstance().getResources().getString(R.string.rootUrl);
		if (appState!=null)
		{
			sh1=appState.getSharedDeck(1);
			sh2=appState.getSharedDeck(2);
			sm1=appState.getSharedMatch(1);
			sm2=appState.getSharedMatch(2);
		}
	}

	public void run()
	{
		try
		{
			if (!isConnected)
			{
				return;
			}
			if (MainActivity.acct==null)
			{
				return;
			}
			if (appState==null)
				return;

			// A slot counts as missing when null or empty; an empty reply stored here is therefore
			// fetched again on the next run.
			if (sh1==null || sh1.length()==0)
			{
				sh1=getSharedDeck(1);
				if (sh1!=null)
				{
					appState.setSharedDeck(1,sh1);
					// Stored after each slot rather than once at the end, so slots already fetched
					// survive a later exception.
					appState.storeProperties();
				}
			}
			if (sh2==null || sh2.length()==0)
			{
				sh2=getSharedDeck(2);
				if (sh2!=null)
				{
					appState.setSharedDeck(2,sh2);
					appState.storeProperties();
				}
			}
			if (sm1==null || sm1.length()==0)
			{
				sm1=getSharedMatch(1);
				if (sm1!=null)
				{
					appState.setSharedMatch(1,sm1);
					appState.storeProperties();
				}
			}
			if (sm2==null || sm2.length()==0)
			{
				sm2=getSharedMatch(2);
				if (sm2!=null)
				{
					appState.setSharedMatch(2,sm2);
					appState.storeProperties();
				}
			}
		}
		catch (Exception e)

		{
			Logg.e("cassino","GetDecksThread exception: " + e.getMessage());
		}
	}


	private String getSharedDeck(int dealer)
	{
		try
		{
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("account",MainActivity.acct);
			params.put("dealer",String.valueOf(dealer));
			// The deck request carries the current date; the match request below does not.
			params.put("date",Util.getFormattedNow());
			SendRequest sendRequest=new SendRequest(20001);
			return sendRequest.sendRequest(rootUrl + "/sharedDeck.php", params);
		}
		catch (Exception e)
		{
			Logg.e("cassino","Error getting shared deck for dealer="+dealer+": " + e.getMessage());
		}
		// Null tells run to leave the slot unset so it is retried later.
		return null;
	}


	private String getSharedMatch(int dealer)
	{
		try
		{
			HashMap<String, String> params=new HashMap<String, String>();
			params.put("account",MainActivity.acct);
			params.put("dealer",String.valueOf(dealer));
			SendRequest sendRequest=new SendRequest(5001);
			return sendRequest.sendRequest(rootUrl + "/sharedMatch.php", params);
		}
		catch (Exception e)
		{
			Logg.e("cassino","Error getting shared match for dealer="+dealer+": " + e.getMessage());
		}
		return null;
	}
}
