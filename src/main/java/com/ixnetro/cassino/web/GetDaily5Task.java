/*
 * Fetches the daily puzzle data for a given date and delivers it parsed as a JSONObject. The
 * account is added only when one is set, while the date from strs[1] is always sent. Any network
 * or parse failure yields null, so the callback must handle a null object.
 */
package com.ixnetro.cassino.web;

import android.os.AsyncTask;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class GetDaily5Task extends AsyncTask<String, Integer, JSONObject>
{
	private boolean cancelled=false;
	private CallbackListener callbackListener;

    public static interface CallbackListener 
    {
        public void callback( JSONObject jsonObj);
    }

	public GetDaily5Task( CallbackListener callbackListener) 
	{
		this.callbackListener=callbackListener;
	}

	@Override
	protected JSONObject doInBackground(String... strs) 
	{
		// Declared outside the try so the catch block can log the raw text that failed to parse.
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

			json=sendRequest.sendRequest(rootUrl + "/getDaily5.php",params);
			Logg.i("cassino","getDaily5Json len: " + json.length());
			Logg.v("cassino","getDaily5Json: " + json);
			// Throws on malformed text, which lands in the catch and ends in a null result.
			return new JSONObject(json);
		}
		catch (Exception e)
		 {
			Logg.e("cassino","Error getting getDaily5Json: json='" + json + "'" + e.getMessage());
        }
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
