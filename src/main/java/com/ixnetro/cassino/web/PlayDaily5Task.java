/*
 * Submits a daily play for a given date and passes the server's raw reply string to a callback. It
 * is unparsed, unlike the parsed object from the daily fetch. The account is sent only when set,
 * while the date from strs[1] is always sent. Any exception gives null, which the callback
 * receives unless the task was cancelled.
 */
package com.ixnetro.cassino.web;

import android.os.AsyncTask;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;

import java.util.HashMap;

public class PlayDaily5Task extends AsyncTask<String, Integer, String>
{
	private boolean cancelled=false;
	private CallbackListener callbackListener;

    public static interface CallbackListener 
    {
        public void callback(String playDaily5Json);
    }

	public PlayDaily5Task( CallbackListener callbackListener) 
	{
		this.callbackListener=callbackListener;
	}

	@Override
	protected String doInBackground(String... strs) 
	{
		// Stays null on failure, and null is what the callback then receives.
		String json=null;
		
		try 
		{
			String rootUrl=strs[0];
			String date=strs[1];
			
			SendRequest sendRequest=new SendRequest(30001);

			HashMap<String, String> params=new HashMap<String, String>();		
			if (MainActivity.acct!=null)
			{
				params.put("account",MainActivity.acct);
			}
			params.put("date",date);

			json=sendRequest.sendRequest(rootUrl + "/playDaily5.php",params);
			Logg.i("cassino","playDaily5Json len: " + json.length());
			Logg.v("cassino","playDaily5Json: " + json);
			return json;
		}
		catch (Exception e)
		 {
			Logg.e("cassino","Error getting getDaily5Json: " + e.getMessage());
        }
		return null;
	}

	protected void onPostExecute(String json)
	{ 
		if (!cancelled)
        	callbackListener.callback(json);
	}

	@Override
	protected void onCancelled()
	{
		cancelled=true;
	}
}
