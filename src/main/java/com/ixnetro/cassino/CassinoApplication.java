/*
 * Registers itself in a static field for getInstance and, at construction, replaces the
 * process-wide default uncaught exception handler. The handler logs every uncaught exception.
 * Unless the stack trace mentions the Google Mobile Ads package, it also persists AppState,
 * records the error through AppState.logCassinoError and passes the exception to the handler that
 * was installed before. getAppVersion reads the version code from the package manager and caches
 * it.
 */
package com.ixnetro.cassino;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CassinoApplication extends Application {
	private int appVersion = -1;

	private Thread.UncaughtExceptionHandler ueh;
	private static CassinoApplication application;

	public CassinoApplication() {
		super();

		application = this;
			
		// setup handler for uncaught exception
		ueh = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				final String stackTrace = Logg.getStackTrace(e);
				Logg.e("cassino","UncaughtExceptionHandler exception: "+e.getMessage()+"\n"+stackTrace);
				
				String adStr="com.google.android.gms.ads";
				// Exceptions whose trace contains the ads package are only logged, and the
				// previous handler is not called for them.
				if (!stackTrace.contains(adStr)) {
					try {
						AppState.getState().storeProperties();
						StringWriter writer = new StringWriter();
						PrintWriter printWriter = new PrintWriter(writer);
						e.printStackTrace(printWriter);
						AppState.logCassinoError("UncaughtException:"+e.getMessage(),writer.toString(),null,null);
					} catch(Exception e2) {
						Logg.e("cassino","CassinoApplication::uncaughtException: Can't store AppState");
					}
					ueh.uncaughtException(t,e);
				}
			}
		});
	}
	
	public static CassinoApplication getInstance() {
		return application;
	}

	/**
	 * The version is cached only when positive. A failed lookup returns -1, and the lookup is
	 * retried on the next call.
	 */
	public int getAppVersion() {
		if (appVersion > 0) {
			return appVersion;
		}
		int version = -1;
		try {
			PackageInfo pi = getPackageInfo();
			version = pi.versionCode;
			Logg.i("cassino","PackageInfo app version: "+version);
		} catch(Exception e) {	
			Logg.e("cassino", "CassinoApplication::getAppVersion exception: "+e.getMessage());
		}
		if (version <= 0) {
			Logg.e("cassino", "PackageInfo version=:"+version+", use BuildConfig.VERSION_CODE");
		}
		Logg.i("cassino","CassinoApplication.APP_VERSION: "+version);

		appVersion = version;
		return version;
	}

	/**
	 * Logs a missing package, then rethrows so getAppVersion falls back to -1.
	 */
	private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException pnf) {
			Logg.e("cassino", "CassinoApplication::getPackageInfo exception: "+pnf.getMessage());
			throw pnf;
		}
		return pi;
	}


}
