/*
 * Wraps the platform account service to list the device's Google-type accounts, find one by name
 * and test whether accounts can be read at all. getAccountForName builds on getAllAccounts, so a
 * missing permission gives an empty array and then null rather than an exception.
 */
package com.ixnetro.cassino;

import android.accounts.Account;

import java.util.ArrayList;

public class AccountManager
{
	public static Account[] getAllAccounts()
	{
	    final android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(CassinoApplication.getInstance().getApplicationContext());
	    android.accounts.Account[] allAcctsArr = null;
	    
	    try 
	    {
	    	allAcctsArr = accountManager.getAccountsByType("com.google");	    	 
	    }
	    catch (SecurityException e)
	    {
	    	//  Without permission to read accounts, a SecurityException is thrown
	    	Logg.e("cassino","SecurityException in getAllAccounts: " + e.getMessage());
	    	return new Account[0]; 		
		}
	    
	    //  Only accounts of type "com.google" or "com.amazon.pim.account.google" are kept
	    
	    ArrayList<Account> gmailArr = new ArrayList<Account>();
	    for (int i=0; i<allAcctsArr.length; i++)
	    {
	    	if ("com.google".equals(allAcctsArr[i].type) || "com.amazon.pim.account.google".equals(allAcctsArr[i].type) )
	    		gmailArr.add(allAcctsArr[i]);
	    }

	    return gmailArr.toArray(new Account[gmailArr.size()]);
	}	
	
	public static Account getAccountForName(String name)
	{
		Account[] allAccounts = getAllAccounts();
		
		for (int i=0; i<allAccounts.length; i++)
		{
			// The match is exact and case-sensitive, and the first match wins; a null name matches
			// nothing, so null is returned.
			if(allAccounts[i].name.equals(name))
				return allAccounts[i];
		}
		
		return null;
	}
	
	/**
	 * Checks whether the AccountManager may be used.
	 * 
	 * Without permission, reading the accounts throws a SecurityException.
	 */
	public static boolean canAccessAccounts()
	{
		final android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(CassinoApplication.getInstance().getApplicationContext());
		
		try
		{
			// The returned accounts are ignored, because the call only matters for whether it
			// throws.
			accountManager.getAccounts();
			return true;
		}
		catch( SecurityException se)
		{
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
