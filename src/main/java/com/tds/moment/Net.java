/*
 * Wraps HttpURLConnection in blocking GET and POST helpers, a retry loop around them, and
 * asynchronous entry points that parse the reply as JSON. A public get or post hands its work to
 * Async's pool and runs the retry wrapper, which calls a blocking helper up to three times. It
 * then posts either the parsed JSONObject or a NetworkException to the callback on the UI thread.
 * The quiet variants go through Async's queue and only log failures. All state is in constants, so
 * no setup call is needed first.
 */
package com.tds.moment;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class Net {

    /**
     * Both timeouts are in milliseconds, so each attempt can block about 3 s while connecting and
     * 3 s on each read before an IOException ends it.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;

    /**
     * Counts total attempts, not extra ones: a request that keeps failing is tried three times
     * with a one-second sleep between tries, so 2 s of sleeping before the last error is rethrown.
     */
    private static final int MAX_RETRY_TIMES = 3;

    private static final String TAG = "Net";

    /**
     * Each method is invoked on the UI thread, from notifyResult or notifyError.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(NetworkException error);
    }

    /**
     * The fixed SDK prefix is followed by the platform's http.agent property; if that property is
     * unset, string concatenation appends the text null.
     */
    private static String getUA() {
        return "TapMomentAndroid/1.0.0.a " + System.getProperty("http.agent");
    }

    /**
     * Opens the connection but does not connect it; setting the method and reading the response
     * code are left to the caller, and that read triggers the actual request.
     */
    public static HttpURLConnection createHttpURLConnection(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("User-Agent", getUA());
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Caller headers go on before User-Agent, and addRequestProperty appends rather than replaces,
     * so a User-Agent in the map is sent alongside the generated one. A null map skips this step.
     */
    public static HttpURLConnection createHttpURLConnection(String urlStr, Map<String, String> headers) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (String k: headers.keySet()) {
                connection.addRequestProperty(k, headers.get(k));
            }
        }
        connection.addRequestProperty("User-Agent", getUA());
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Any failure, including a reply that is not valid JSON, reaches onError as a new
     * NetworkException whose code stays 0; the HTTP status from getSync, if there is one, is only
     * on its cause.
     */
    public static void get(final String urlStr, final Map<String, String> head, final Callback<JSONObject> callback) {
        Async.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = getSyncWithRetry(urlStr, head);
                    JSONObject jsonObject = new JSONObject(result);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "Async get:" + urlStr + " Error:" + e.getMessage());
                    notifyError(callback, new NetworkException(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * Same flow as the header-taking get, but on a connection without extra headers.
     */
    public static void get(final String urlStr, final Callback<JSONObject> callback) {
        Async.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = getSyncWithRetry(urlStr);
                    JSONObject jsonObject = new JSONObject(result);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "Async get:" + urlStr + " Error:" + e.getMessage());
                    notifyError(callback, new NetworkException(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * The body is sent unchanged with a JSON content type, and it is logged in full if every
     * attempt fails.
     */
    public static void post(final String urlStr, final String body, final Callback<JSONObject> callback) {
        Async.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = postSyncWithRetry(urlStr, body);
                    JSONObject jsonObject = new JSONObject(result);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "Async post:" + urlStr + " Body: " + body + " Error:" + e.getMessage());
                    // Code 0 is passed explicitly here, matching the default that the get variants
                    // leave in place.
                    notifyError(callback, new NetworkException(0, e.getMessage(), e));
                }
            }
        });
    }

    /**
     * The response body is discarded and errors are only logged after all retries, so the caller
     * gets no signal either way.
     */
    public static void getQuiet(final String urlStr) {
        Async.runOnQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    getSyncWithRetry(urlStr);
                } catch (Exception e) {
                    Log.e(TAG, "Quiet get:" + urlStr + " Error:" + e.getMessage());
                }
            }
        });
    }

    /**
     * POST counterpart of getQuiet, with the same discard-and-log handling.
     */
    public static void postQuiet(final String urlStr, final String body) {
        Async.runOnQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    postSyncWithRetry(urlStr, body);
                } catch (Exception e) {
                    Log.e(TAG, "Quiet post:" + urlStr + " Body: " + body + " Error:" + e.getMessage());
                }
            }
        });
    }

    /**
     * An HTTP error status also lands in the catch, because getSync throws NetworkException for
     * it, so 4xx and 5xx answers are retried like network failures. The last exception is rethrown
     * unchanged, and an interrupt during the sleep ends the loop with InterruptedException.
     */
    private static String getSyncWithRetry(String urlStr) throws IOException, NetworkException, InterruptedException {
        int retry = 0;
        while (true) {
            retry += 1;
            try {
                return getSync(urlStr);
            } catch (Exception e) {
                Log.e(TAG, "Get:" + urlStr + " Retry:" + retry + " Error:" + e.getMessage());
                if (retry == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Header-taking twin of the loop above, with the same retry rules.
     */
    private static String getSyncWithRetry(String urlStr, Map<String, String> headers) throws IOException, NetworkException, InterruptedException {
        int retry = 0;
        while (true) {
            retry += 1;
            try {
                return getSync(urlStr, headers);
            } catch (Exception e) {
                Log.e(TAG, "Get:" + urlStr + " Retry:" + retry + " Error:" + e.getMessage());
                if (retry == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Retries the whole POST, so a request that reached the server but failed while its reply was
     * read can be sent again.
     */
    private static String postSyncWithRetry(String urlStr, String body) throws IOException, NetworkException, InterruptedException {
        int retry = 0;
        while (true) {
            retry += 1;
            try {
                return postSync(urlStr, body);
            } catch (Exception e) {
                Log.e(TAG, "Post:" + urlStr + " Retry:" + retry + " Error:" + e.getMessage());
                if (retry == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /*Send a get request synchronized*/
    private static String getSync(String urlStr) throws IOException, NetworkException {
        HttpURLConnection connection = createHttpURLConnection(urlStr);
        connection.setRequestMethod("GET");
        // Only status codes 200 to 399 count as success; otherwise the error body becomes the
        // NetworkException message and the status becomes its code, e.g. a 404 gives code 404.
        int code = connection.getResponseCode();

        //error
        if (code < 200 || code >= 400) {
            InputStream is = connection.getErrorStream();
            String errBody = Streams.read(is);
            throw new NetworkException(code, errBody);
        }

        //success
        InputStream is = connection.getInputStream();
        // Streams.read decodes the body with the platform default charset.
        return Streams.read(is);
    }

    /*Send a get request synchronized*/
    private static String getSync(String urlStr, Map<String, String> headers) throws IOException, NetworkException {
        // Same as the plain getSync except that the passed headers go on the connection.
        HttpURLConnection connection = createHttpURLConnection(urlStr, headers);
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();

        //error
        if (code < 200 || code >= 400) {
            InputStream is = connection.getErrorStream();
            String errBody = Streams.read(is);
            throw new NetworkException(code, errBody);
        }

        //success
        InputStream is = connection.getInputStream();
        return Streams.read(is);
    }

    /*Send a post request synchronous*/
    private static String postSync(String urlStr, String body) throws IOException, NetworkException {

        // Declared outside the try so the finally block can close the output stream even when
        // writing or reading fails.
        HttpURLConnection connection = null;
        OutputStream os = null;
        try {
            connection = createHttpURLConnection(urlStr);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, which fails on a connection not
            // enabled for output.
            connection.setDoOutput(true);
            os = connection.getOutputStream();
            //write body content
            if (body != null) {
                // A null body sends an empty POST; getBytes uses the platform default charset.
                os.write(body.getBytes());
                os.flush();
            }

            // Reading the status completes the upload and waits for the reply, subject to
            // READ_TIMEOUT.
            int code = connection.getResponseCode();
            //error
            if (code < 200 || code >= 400) {
                InputStream es = connection.getErrorStream();
                String errBody = Streams.read(es);
                throw new NetworkException(code, errBody);
            }

            InputStream is = connection.getInputStream();
            return Streams.read(is);
        } finally {
            // Only the output stream is closed here; Streams.read closes the response streams.
            Utils.closeQuietly(os);
        }
    }

    //Notify the result to callback
    private static void notifyResult(final Callback<JSONObject> callback, final JSONObject result) {
        // Switches to the UI thread so onSuccess can touch views; callback must be non-null
        // because it is dereferenced there.
        Async.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    //Notify the error to callback
    private static void notifyError(final Callback callback, final NetworkException error) {
        // Takes a raw Callback so it can serve any result type; the error is delivered on the UI
        // thread.
        Async.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

}
