package com.brivania.core.volley.toolbox;

import android.support.annotation.GuardedBy;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/** A canned request for retrieving the response body at a given URL as a String. */
public class StringRequest extends Request<String> {

  /**
   * Guards mListener so that cancel() on one thread and deliverResponse() on another never race on
   * the field.
   */
  private final Object mLock = new Object();

  @GuardedBy("mLock")
  @Nullable
  private Listener<String> mListener;

  /**
   * Creates a new request with the given method.
   *
   * @param method the request {@link Method} to use
   * @param url URL to fetch the string at
   * @param listener Listener to receive the String response
   * @param errorListener Error listener, or null to ignore errors
   */
  public StringRequest(int method, String url, Listener<String> listener,
      @Nullable ErrorListener errorListener) {
    super(method, url, errorListener);
    mListener = listener;
  }

  /**
   * Creates a new GET request.
   *
   * @param url URL to fetch the string at
   * @param listener Listener to receive the String response
   * @param errorListener Error listener, or null to ignore errors
   */
  public StringRequest(String url, Listener<String> listener, @Nullable ErrorListener errorListener) {
    this(Method.GET, url, listener, errorListener);
  }

  @Override
  public void cancel() {
    super.cancel();
    synchronized (mLock) {
      // Dropping the listener after cancel means a response already in flight is silently
      // discarded rather than delivered.
      mListener = null;
    }
  }

  @Override
  protected void deliverResponse(String response) {
    // The listener is copied under the lock and invoked outside it, so user code never runs while
    // mLock is held.
    Listener<String> listener;
    synchronized (mLock) {
      listener = mListener;
    }
    if (listener != null) {
      listener.onResponse(response);
    }
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    String parsed;
    try {
      // Decodes with the charset named in the response headers; HttpHeaderParser decides the
      // fallback when none is given.
      parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    } catch (UnsupportedEncodingException e) {
      // If the named charset is unknown to the platform, the body is decoded with the platform
      // default charset instead of failing the request.
      parsed = new String(response.data);
    }
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }
}
