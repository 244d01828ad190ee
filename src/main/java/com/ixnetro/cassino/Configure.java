/*
 * Holds server-supplied settings in a singleton built in the background: ad unit ids, test flags,
 * the head-to-head timeout, the server id, store prices and ad switches. getInstance starts
 * setSingleton when no instance exists, or when the current one has serverId 0 but
 * MainActivity.usernameData now has a positive server id. setSingleton posts to configure.php on a
 * new thread and publishes the instance only after the JSON is parsed. Until then getInstance
 * returns the previous instance or null, and init waits about 2.5 seconds before logging failure.
 */
package com.ixnetro.cassino;

import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.web.SendRequest;
import com.ixnetro.cassino.web.TestConnectivity;

import java.util.HashMap;

import org.json.JSONObject;

public class Configure {
	public static final String BUY_10_COINS = "cassino.coins_10.1";
	public static final String BUY_25_COINS = "cassino.coins_25.1";
	public static final String BUY_50_COINS = "cassino.coins_50.1";
	public static final String NO_ADS_SKU_3 = "cassino.remove_ads.3";

	private static Configure singleton;
	private static final Object lockObj = new Object();
	/**
	 * Stops a second fetch from starting while one runs. It is cleared when the fetch finishes or
	 * when there is no connectivity.
	 */
	public static volatile boolean settingSingleton;

	public String admobUnitId1;
	public String admobUnitId2;
	public String admobUnitId3;
	public boolean useAdMob2=false;
	public boolean testing1=false;
	public boolean testing2=false;
	public int hthTimeout=90000;
	public int serverId=0;
	public String removeAdsDisplayPrice = "";
	public String removeAdsSKU = "";
	public String coins10DisplayPrice = "";
	public String coins25DisplayPrice = "";
	public String coins50DisplayPrice = "";
	public boolean admobActive = true;
	public boolean hthUseHttp=false;
	
	private Configure() {		
	}


	/**
	 * Blocks the calling thread for 2500 ms when no instance exists yet, then reports whether the
	 * fetch has published one.
	 */
	public static void init() {
		Logg.i("cassino","Configure::init()");
		Configure.getInstance();
		if (singleton == null) {
			try {
				synchronized (lockObj) {
					Logg.i("cassino", "Waiting for setSingleton to finish");
					Thread.currentThread().sleep(2500);
				}
			} catch (InterruptedException e) {
				Logg.i("cassino","Error while waiting for setSingleton to finish");
			}
			if (singleton == null) {
				Logg.e("cassino","Configure could not be initialized");
			}
		}
	}
	
	public static Configure getInstance() {
		if (singleton != null) {
			UsernameData usernameData = MainActivity.usernameData;
			if (singleton.serverId == 0 && usernameData != null && usernameData.serverId > 0) {
				setSingleton();
			}
		} else {
			setSingleton();
		}
		return singleton;
	}
	
	/**
	 * Synchronized so that checking and setting settingSingleton happen as one step across
	 * callers. It returns at once, and the instance appears later on the worker thread.
	 */
	private static synchronized void setSingleton() {
		if (settingSingleton) {
			Logg.i("cassino","Configure::setSingleton already setting singleton");
			return;
		}
		settingSingleton = true;
		Logg.i("cassino","Configure::setSingleton");
		final Configure instance = new Configure();
		
		final Thread gameRequestThread = new Thread(new Runnable() {	
			@Override
			public void run() {		
				Logg.i("cassino","Configure::setSingleton run()");
			
				// Without connectivity, the current singleton is left unchanged and the flag is
				// cleared so a later getInstance can retry.
				if (!TestConnectivity.isConnected()) {
					Logg.e("cassino","Configure: TestConnectivity error.");
					settingSingleton = false;
					return;
				}	
				HashMap<String,String> params = new HashMap<String,String>();
				long serverId = 0l;
				UsernameData usernameData = MainActivity.usernameData;
				if (usernameData != null) {						
					// Stays 0 when username data is not yet available.
					serverId = usernameData.serverId;
					Logg.i("cassino","Configure::run() serverId="+serverId);
				} else {
					Logg.e("cassino","Configure::getInstance MainActivity.usernameData is not set yet");
				}
				try {
					params.put("server_id", String.valueOf(serverId));
					params.put("app_version", String.valueOf(AppState.APP_VERSION));
					params.put("android_version",String.valueOf(AppState.ANDROID_VERSION));
					SendRequest sendRequest = new SendRequest(10001);
					String rootUrl = CassinoApplication.getInstance().getResources().getString(R.string.rootUrl);
					String json = sendRequest.sendRequest(rootUrl+"/configure.php", params);
					Logg.i("cassino","Configure::setSingleton::run json="+json);
					JSONObject jobj = new JSONObject(json);
					if (jobj.has("admobUnitId1")) {
						instance.admobUnitId1 = jobj.getString("admobUnitId1");
					}
					if (jobj.has("admobUnitId2")) {
						instance.admobUnitId2 = jobj.getString("admobUnitId2");
					}
					if (jobj.has("admobUnitId3")) {
						instance.admobUnitId3 = jobj.getString("admobUnitId3");
					}
					// useAdMob2 turns on whenever the key is present, whatever its value. testing1
					// and testing2 need the value 1.
					if (jobj.has("useAdMob2")) {
						instance.useAdMob2 = true;
					}
					if (jobj.has("testing1")) {
						Logg.i("cassino","Configure testing1 = true");
						int t1 = jobj.getInt("testing1");
						instance.testing1 = t1 == 1;
					}
					if (jobj.has("hthTimeout")) {
						instance.hthTimeout = jobj.getInt("hthTimeout");
						Logg.i("cassino","Configure hthTimeout: "+instance.hthTimeout);
					}
					if (jobj.has("testing2")) {
						Logg.i("cassino","Configure testing2 = true");
						int t2 = jobj.getInt("testing2");
						instance.testing2 = t2 == 1;
					}
					if (jobj.has("10_coins_display_price")) {
						instance.coins10DisplayPrice = jobj.getString("10_coins_display_price");
					}
					if (jobj.has("25_coins_display_price")) {
						instance.coins25DisplayPrice = jobj.getString("25_coins_display_price");
					}
					if (jobj.has("50_coins_display_price")) {
						instance.coins50DisplayPrice = jobj.getString("50_coins_display_price");
					}
					if (jobj.has("remove_ads_display_price")) {
						instance.removeAdsDisplayPrice = jobj.getString("remove_ads_display_price");
					}
					if (jobj.has("remove_ads_sku")) {
						instance.removeAdsSKU = jobj.getString("remove_ads_sku");
					}
					if (jobj.has("server_id")) {
						instance.serverId = jobj.getInt("server_id");
						Logg.i("cassino","server_id:"+serverId);
					}
					if (jobj.has("admob_active")) {
						instance.admobActive = jobj.getInt("admob_active") != 0;
					}
					if (jobj.has("hthUseHttp")) {
						instance.hthUseHttp = jobj.getInt("hthUseHttp") != 0;
					}
					// Keys missing from the response keep the defaults of a fresh instance, not
					// the values of the previous one.
					singleton = instance;
				} catch(Exception e) {
					Logg.e("cassino","Configure::SendRequest error: "+e.getMessage());
					// Any network or JSON failure also discards the previously published instance,
					// so the next getInstance starts a new fetch.
					singleton = null;
				} finally {
					settingSingleton = false;
				}
			}
		});
		gameRequestThread.start(); 
	}
	
	/**
	 * The next getInstance call fetches again. A fetch already running is not stopped and may
	 * still publish its result.
	 */
	public static void reset() {
		Logg.i("cassino","Configure::reset()");
		singleton = null;
	}
}
