/*
 * Posts form-encoded parameters to a URL with HttpURLConnection and returns the response body as
 * one string with the line breaks dropped. sendRequest records the call in AppState and may switch
 * the scheme from https to http. It then writes the encoded body, reads the reply and checks the
 * status code. Failures become RuntimeExceptions and, when logError is set, are also reported
 * through logSendRequestError. That method posts its report with a second SendRequest whose
 * logError is cleared, so a failing report never starts another report.
 */
package com.ixnetro.cassino.web;

import android.os.Build;

import com.ixnetro.cassino.AppState;
import com.ixnetro.cassino.CassinoApplication;
import com.ixnetro.cassino.Configure;
import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.MainActivity;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.model.UsernameData;
import com.ixnetro.cassino.sql.UsernameDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class SendRequest {
    /**
     * When false, failures are not reported to the server and some local log lines are skipped,
     * but exceptions are still thrown.
     */
    private boolean logError;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private int timeout;

    /**
     * Static switch shared by every instance; when true, any https URL is sent as http.
     */
    public static boolean useHttp = false;

    public SendRequest() {
        this(60000);
    }

    public SendRequest(int timeout) {
        this(timeout, true);
    }

    public SendRequest(int timeout, boolean logError) {
        this.logError = logError;
        this.timeout = timeout;

        // small timeouts that are multiples of 10 are raised to the 60 second default
        if (this.timeout < 60000 && timeout % 10 == 0) {
            // Example: 5000 is below 60000 and divisible by 10, so it becomes 60000, while 3001 is
            // not divisible by 10 and stays 3001.
            this.timeout = 60000;
        }
    }

    /**
     * Throws RuntimeException for a status of 400 or above and for any exception. A 301 or 302
     * does not throw and returns whatever body was read. Null params sends a POST with no body.
     */
    public String sendRequest(String url, Map<String, String> params) {
        String responseMessage = "";
        AppState appState = AppState.getState();
        if (appState != null) {
            // Stored before anything can fail, so AppState holds this call even when it throws.
            appState.setLastSendRequest(url, params);
        }
        StringBuilder outResult = new StringBuilder();

        if (params != null && params.containsKey("hth_request_id")) {
            Logg.i("cassino", "url: "+url);
        }
        String urlHttp = url;
        if (useHttp && urlHttp.startsWith("https")) {
            urlHttp = "http" + urlHttp.substring(5);
        }
        Configure c = Configure.getInstance();
        if (c != null && c.hthUseHttp && urlHttp.startsWith("https")) {
            // The Configure-driven switch applies only to URLs containing one of these markers;
            // other https URLs stay unchanged.
            if (urlHttp.contains("/hth_send_") ||
                    urlHttp.contains("/hth_recv_") ||
                    urlHttp.contains("hth_turn_create") ||
                    urlHttp.contains("hth_wait_validation") ||
                    urlHttp.contains("hth_restart")) {
                urlHttp = "http" + urlHttp.substring(5);
            }
        }

        HttpURLConnection conn = null;
        int code = 0;
        try {
            URL obj = new URL(urlHttp);
            conn = (HttpURLConnection) obj.openConnection();

            // add request header
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout );
            conn.setRequestMethod("POST");

            conn.setInstanceFollowRedirects(true);
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Content-Encoding", "UTF-8");
            conn.setRequestProperty("Connection", "close");

            conn.setDoInput(true);

            //Send request
            if (params != null) {

                StringBuilder reqData = new StringBuilder();
                // Pairs follow the Map's iteration order, which a HashMap does not fix.
                Iterator it = params.keySet().iterator();
                int cnt = 0;
                while(it.hasNext()) {
                    String key = (String) it.next();
                    // cnt++ > 0 puts "&" before every pair except the first.
                    if (cnt++ > 0) {
                        reqData.append("&");
                    }
                    String value = params.get(key);

                    if (key.equals("account") && urlHttp.contains("Daily5") && value != null) {
                        if (value.equals("owner@mail.example") || value.toLowerCase().equals("tester1@mail.example")
                                || value.toLowerCase().equals("tester2@mail.example")) {
                            Logg.i("cassino", "SendRequest parms: url: "+ urlHttp + ", acct: "+ value);
                        }
                    }
                    // A null value makes URLEncoder.encode throw, and that exception ends up in
                    // the Throwable handler below.
                    reqData.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
                byte[] data = reqData.toString().getBytes("UTF-8");

                Logg.v("cassino", "SendRequest data: '"+reqData.toString()+"' len: "+reqData.length());

                // The length is the count of UTF-8 bytes, not characters, so multi-byte characters
                // still match the declared Content-Length.
                conn.setFixedLengthStreamingMode(data.length);

                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();

                os.close();
            }
            Logg.v("cassino", "SendRequest finished sending parms");
            try {
                // getInputStream throws for error statuses; the catch swallows that, leaves
                // outResult empty and lets the status check below decide.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String s;
                // readLine strips line terminators, so the returned string holds no newlines.
                while ((s = reader.readLine()) != null) {
                    outResult.append(s);
                    if (s.length() > 0) {
                        Logg.i("cassino", "line: " + s);
                    }
                }
                reader.close();
            } catch (Exception e) {
                //ignore read errors, the response code is checked below
            }

            code = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();

            String tmpUrl;
            try {
                // After followed redirects this can differ from urlHttp, so messages show the
                // address that actually answered.
                tmpUrl = conn.getURL().toExternalForm();
            } catch (Throwable t) {
                Logg.e("cassino", "Exception converting url to external form: "+urlHttp);
                tmpUrl = urlHttp;
            }

            // A 301 or 302 seen here is one the connection did not follow. It is only logged and
            // reported, and the method still returns the body read so far.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                Logg.e("cassino", "Bad 301/302 response code: " + conn.getResponseCode() + " url: " + tmpUrl);
                if (logError) {
                    logSendRequestError(urlHttp, "Bad 301/302 Response Code: " + conn.getResponseCode() + " url: " + tmpUrl);
                }
            } else if (conn.getResponseCode() >= 400) {
                Logg.e("cassino", "response: " + outResult.toString());
                Logg.e("cassino", "response code: " + conn.getResponseCode());
                // Caught by the Throwable handler below, which reports it and rethrows it wrapped
                // with the code and message.
                throw new RuntimeException("Bad Response Code: " + conn.getResponseCode() + " url: " + tmpUrl);
            }
        } catch (SocketTimeoutException e) {
            if (logError) {
                Logg.e("cassino", "SocketTimeoutException:" + code + ", " + e.getMessage() + "\n" + Logg.getStackTrace(e));
                logSendRequestError(urlHttp, "SocketTimeoutException, output so far: '" + outResult.toString() + "'");
            }
            // Covers a timeout while connecting or reading; the text read so far is included in
            // the report.
            throw new RuntimeException("SocketTimeoutException: " + e.getMessage());
        } catch (org.apache.http.conn.ConnectTimeoutException e) {
            if (logError) {
                Logg.e("cassino", "ConnectTimeoutException:" + code + ", " + e.getMessage() + "\n" + Logg.getStackTrace(e));
                logSendRequestError(urlHttp, "ConnectionTimeoutException:" + code + ", " + e.getMessage() + ", output so far: '" + outResult.toString() + "'");
            }
            throw new RuntimeException("ConnectTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            if (logError) {
                Logg.e("cassino", "IOException:" + code + ", " + e.getMessage() + "\n" + Logg.getStackTrace(e));
            }
            // Only certificate-path failures are reported, with device and version details added;
            // other IOExceptions are logged and rethrown.
            if (logError && e.getMessage() != null && e.getMessage().contains("CertPathValidatorException")) {
                logSendRequestError(urlHttp, Build.MANUFACTURER + " " + Build.MODEL + ", " + AppState.ANDROID_VERSION + ", " + AppState.APP_VERSION + ", IOException: " + e.getMessage());
            }
            throw new RuntimeException("IOException: " + e.getMessage());
        } catch (Throwable t) {
            // Logged even when logError is false; only the server report depends on the flag.
            Logg.e("cassino", "Exception: " + urlHttp+":"+code + ", "+t.getMessage()+"\n"+Logg.getStackTrace(t));
            if (logError) {
                logSendRequestError(urlHttp, t.getClass().getName() + ": " + t.getMessage() + ", output so far:'" + outResult.toString() + "'");
            }
            throw new RuntimeException("SendRequest Exception: Response code:" + code + ", Response msg: " + responseMessage + ", " + t.getMessage() + ", output so far: '" + outResult.toString() + "'");
        } finally {
            // Runs on success and on failure; errors from disconnect are ignored so they cannot
            // replace the real result or exception.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e2) {
                    //ignore
                }
            }
        }
        return outResult.toString();
    }


    /**
     * Never throws: a missing connection, a database error or a failed post each end in a log line
     * only.
     */
    public static void logSendRequestError(String url, String errMessage) {
        Logg.e("cassino", "logSendRequestError: url: "+url+", msg: "+errMessage);
        // Without a connection the report could not be posted, so it is only logged locally.
        if (!TestConnectivity.isConnected()) {
            Logg.e("cassino", "Can't logSendRequestError for url:"+url+", msg:"+errMessage);
            return;
        }
        if (url.startsWith("https")) {
            // Changes the scheme of the reported URL value only, not the endpoint the report goes
            // to.
            url = "http" + url.substring(5);
        }
        try {
            try {
                // Prefixes the stored username when one exists; if the lookup fails, the message
                // is sent without it.
                UsernameDataSource u = new UsernameDataSource(CassinoApplication.getInstance());
                u.open();
                UsernameData data = u.getUsernameData();
                u.close();
                if (data != null) {
                    errMessage = data.username + " " + errMessage;
                }
            } catch (Exception e) {
                //ignore
            }
            if (errMessage == null) {
                errMessage = "null errMessage";
            }
            // 3001 is not a multiple of 10, so the constructor keeps it and a report gives up
            // after about three seconds per connect or read.
            SendRequest s = new SendRequest(3001);
            // Without this, a failed report would call logSendRequestError again from inside
            // sendRequest.
            s.logError = false;

            String rootUrl = CassinoApplication.getInstance().getApplicationContext().getResources().getString(R.string.rootUrlHttp);
            String fullUrl = rootUrl + "/logSendRequestError.php";
            HashMap<String, String> parms = new HashMap<>();
            parms.put("msg", errMessage);
            parms.put("url", url);

            parms.put("app_version", String.valueOf(AppState.APP_VERSION));
            parms.put("android_version", String.valueOf(AppState.ANDROID_VERSION));

            // The account is sent only when it is non-empty.
            if (MainActivity.acct != null && MainActivity.acct.length() > 0) {
                parms.put("account", MainActivity.acct);
            }

            // The response is discarded; any exception thrown here falls into the catch below.
            s.sendRequest(fullUrl, parms);
        } catch (Exception e) {
            //ignore, don't report
            Logg.e("cassino", "logSendRequestError exception: " + e.getMessage());
        }
    }

}
