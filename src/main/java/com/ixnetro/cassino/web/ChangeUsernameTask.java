/*
 * Asks the server to rename a user and returns its reply text through a callback. The caller must
 * pass five strings in order: root URL, old name, new name, old hint and new hint. The server id
 * comes from shared state in MainActivity. On any failure the callback gets a fixed message
 * beginning "error:".
 */
package com.ixnetro.cassino.web;

import android.os.AsyncTask;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;

import java.util.HashMap;

public class ChangeUsernameTask extends AsyncTask<String, Integer, String>
{
	private boolean cancelled=false;
	private CallbackListener callbackListener;

    public static interface CallbackListener 
    {
        public void taskCallback(String response);
    }

	public ChangeUsernameTask( CallbackListener callbackListener) 
	{
		this.callbackListener=callbackListener;
	}

	@Override
	protected String doInBackground(String... strs) 
	{
		// Always overwritten by either the request result or the error text before it is returned.
		String response="";
		
		try 
		{
			String rootUrl=strs[0];
			String oldName=strs[1];
			String newName=strs[2];
			String oldHint=strs[3];
			String newHint=strs[4];
			
			SendRequest sendRequest=new SendRequest(10001);

			HashMap<String, String> params=new HashMap<String, String>();			
			params.put("old_username",oldName);
			params.put("new_username",newName);
			params.put("old_hint",oldHint);
			params.put("new_hint",newHint);
			// Read on the background thread; if usernameData is null the NullPointerException is
			// caught and reported as a server error.
			params.put("server_id",String.valueOf(MainActivity.usernameData.serverId));
			
			response=sendRequest.sendRequest(rootUrl + "/changeUsername.php",params);
		}
		catch (Exception e)
		 {
			Logg.e("cassino","Error ChangeUserNameTask: " + e.getMessage());
			// Callers can tell failure apart by this "error:" prefix, because the same parameter
			// is used for a successful reply.
			response="error: server error attempting to change name";
        }
		return response;
	}

	protected void onPostExecute(String response)
	{ 
		if (!cancelled)
        	callbackListener.taskCallback(response);
	}

	@Override
	protected void onCancelled()
	{
		cancelled=true;
	}
}
