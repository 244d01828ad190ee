/*
 * Fetches the announcement text from the server in the background and hands it to a callback on
 * the main thread. doInBackground posts to announcement.php and returns the body, or the literal
 * "Error" on any exception. onPostExecute forwards that string unless onCancelled has set the flag
 * first.
 */
package com.ixnetro.cassino.web;

import android.os.AsyncTask;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;

import java.util.HashMap;

public class AnnounceTask extends AsyncTask<String, Integer, String>
{
	/**
	 * Set only by onCancelled; once true, the listener is never called.
	 */
	private boolean cancelled=false;
	private CallbackListener callbackListener;
      

    public static interface CallbackListener 
    {
        public void callback(String json);
    }

	public AnnounceTask( CallbackListener callbackListener) 
	{
		this.callbackListener=callbackListener;
	}

	@Override
	protected String doInBackground(String... strs) 
	{
		try 
		{
			String rootUrl=strs[0];

			SendRequest sendRequest=new SendRequest(10001);

			HashMap<String, String> params=new HashMap<String, String>();

			// The version fields are sent only together with the account, so an anonymous request
			// carries no parameters and strs[1] and strs[2] are never read.
			if (MainActivity.acct!=null)
			{
				params.put("account",MainActivity.acct);
				params.put("app_version",strs[1]);
				params.put("android_version",strs[2]);
			}
	
			String html=sendRequest.sendRequest(rootUrl + "/announcement.php", params);
			// A null body makes length() throw here, so the caller then gets "Error" rather than
			// null.
			Logg.i("cassino","html len: " + html.length());
			Logg.v("cassino","html: " + html);
			return html;
		}
		catch (Exception e)
		 {
			Logg.e("cassino","Error Announce Task: " + e.getMessage());
			return "Error";
        }
	}

	protected void onPostExecute(String html)
	{ 
		if (!cancelled)
        	callbackListener.callback(html);
	}

	@Override
	protected void onCancelled()
	{
		cancelled=true;
	}
}
