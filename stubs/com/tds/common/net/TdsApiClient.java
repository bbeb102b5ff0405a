// Stand-in for the TDS common library's com.tds.common.net.TdsApiClient: GET/POST as Observables. Params go into the
// query; a relative URL is put after the base URL; a POST body is form-encoded when the Content-Type says
// x-www-form-urlencoded and sent as JSON otherwise; a status of 400 or more ends in a ServerException. Typed answers
// are read by the TypeRef's type: String, JSONObject, ResponseBean<X> ("success", "data"), or a class with a
// JSONObject constructor.
package com.tds.common.net;

import com.tds.common.net.exception.ServerException;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TdsApiClient {

    private final String baseUrl;
    private final TdsHttp.Client client;

    TdsApiClient(String baseUrl, TdsHttp.Client client) {
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.client = client;
    }

    public Observable<String> getAsync(String url, Map<String, String> params, Map<String, String> headers) {
        return request("GET", url, params, headers, null);
    }

    public Observable<String> postAsync(String url, Map<String, String> params, Map<String, String> headers, JSONObject body) {
        return request("POST", url, params, headers, body);
    }

    public <T> Observable<T> getAsync(final TypeRef<T> typeRef, String url, Map<String, String> params, Map<String, String> headers) {
        final Observable<String> source = getAsync(url, params, headers);
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(final Subscriber<? super T> subscriber) {
                source.subscribe(body -> {
                    T result;
                    try {
                        result = (T) read(typeRef.getType(), new JSONObject(body));
                    } catch (Exception e) {
                        subscriber.onError(e);
                        return;
                    }
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }, subscriber::onError);
            }
        });
    }

    private Observable<String> request(final String method, final String url, final Map<String, String> params,
                                       final Map<String, String> headers, final JSONObject body) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    Map<String, String> sendHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
                    byte[] bytes = null;
                    if (body != null) {
                        String type = sendHeaders.get("Content-Type");
                        if (type != null && type.contains("x-www-form-urlencoded")) {
                            Map<String, String> form = new HashMap<>();
                            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                                String key = it.next();
                                form.put(key, body.optString(key));
                            }
                            bytes = encode(form).getBytes("UTF-8");
                        } else {
                            if (type == null) {
                                sendHeaders.put("Content-Type", "application/json");
                            }
                            bytes = body.toString().getBytes("UTF-8");
                        }
                    } else if ("POST".equals(method)) {
                        bytes = new byte[0];
                    }
                    TdsHttp.Response response = client.execute(method, fullUrl(url, params), sendHeaders, bytes);
                    if (response.code >= 400) {
                        subscriber.onError(new ServerException(response.code, response.message, response.body));
                        return;
                    }
                    subscriber.onNext(response.body);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    private String fullUrl(String url, Map<String, String> params) throws UnsupportedEncodingException {
        String full = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url;
        if (params == null || params.isEmpty()) {
            return full;
        }
        return full + (full.contains("?") ? "&" : "?") + encode(params);
    }

    private static String encode(Map<String, String> values) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static Object read(Type type, Object json) throws Exception {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw.isInstance(json)) {
            return json;
        }
        if (raw == ResponseBean.class) {
            JSONObject object = (JSONObject) json;
            ResponseBean<Object> bean = new ResponseBean<>();
            bean.success = object.optBoolean("success");
            Type dataType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            bean.data = read(dataType, object.opt("data"));
            return bean;
        }
        return raw.getConstructor(JSONObject.class).newInstance(json);
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(baseUrl, client == null ? new TdsHttp.Client.Builder().build() : client);
        }
    }
}
