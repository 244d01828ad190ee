/*
 * Loads the player's statistics from stats3.php and returns them parsed as a JSONObject, or null
 * on any failure. Before parsing, a reply that contains "infinity" in any letter case is cut down
 * to an excerpt and reported to the server log. Exceptions are reported the same way and logged
 * locally.
 */
package com.ixnetro.cassino.web;

import android.os.AsyncTask;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class GetStatsTask extends AsyncTask<String, Integer, JSONObject>
{
	private boolean cancelled=false;
	private CallbackListener callbackListener;

    public static interface CallbackListener 
    {
        public void callback( JSONObject jsonObj);
    }

	public GetStatsTask( CallbackListener callbackListener) 
	{
		this.callbackListener=callbackListener;
	}

	@Override
	protected JSONObject doInBackground(String... strs) 
	{
		
		try 
		{
			String rootUrl=strs[0];
			SendRequest sendRequest=new SendRequest(60000);

			HashMap<String, String> params=new HashMap<String, String>();
			if (MainActivity.acct!=null)
				params.put("account",MainActivity.acct);
			
			String json=sendRequest.sendRequest(rootUrl + "/stats3.php", params);
			Logg.i("cassino","stats len: " + json.length());
			Logg.v("cassino","stats: " + json);
			// Reporting does not stop the parse below; if the text is not valid JSON, the catch
			// reports it a second time.
			if(json.toLowerCase().contains("infinity"))
			{
				// log bad response to the server
				int i=json.toLowerCase().indexOf("infinity");
				// The excerpt runs from 800 characters before the match to 200 after. For a
				// 1000-character reply with the match at 900: j = 1100, which is over the length,
				// so j = 998; i = 100; the excerpt is 100..998.
				int j=i+200;
				if (json.length() < j)
					j=json.length()-2;
				i-=800;  // adjust to send earlier in the response
				if (i<0) i=0;
				String excerpt=json.substring(i,j);
				SendRequest.logSendRequestError(rootUrl + "/stats3.php", excerpt);
			}
			return new JSONObject(json);
		}
		catch (Exception e)
		 {
			SendRequest.logSendRequestError(strs[0] + "/stats3.php", e.getMessage());
			Logg.e("cassino","Error getting stats: " + e.getMessage());
        }
		// Null is returned for every failure, including the parse error.
		return null;
	}

	protected void onPostExecute(JSONObject jsonObj)
	{ 
		if (!cancelled)
        	callbackListener.callback(jsonObj);
	}

	@Override
	protected void onCancelled()
	{
		cancelled=true;
	}
}
