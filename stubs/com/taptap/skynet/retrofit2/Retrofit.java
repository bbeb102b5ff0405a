// Stand-in for retrofit2.Retrofit as repackaged in com.taptap.skynet: create() makes a service interface whose
// methods (annotated @GET/@POST, parameters @Query/@Body) return Calls running through the OkHttpClient, with
// bodies converted by the added Converter.Factory.
package com.taptap.skynet.retrofit2;

import android.os.Handler;
import android.os.Looper;

import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.http.Body;
import com.taptap.skynet.retrofit2.http.GET;
import com.taptap.skynet.retrofit2.http.POST;
import com.taptap.skynet.retrofit2.http.Query;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Retrofit {
    private final String baseUrl;
    private final OkHttpClient client;
    private final List<Converter.Factory> converterFactories;

    private Retrofit(Builder builder) {
        // This stub adds a missing trailing slash, while Retrofit's baseUrl() throws
        // IllegalArgumentException unless the URL ends in '/'.
        baseUrl = builder.baseUrl.endsWith("/") ? builder.baseUrl : builder.baseUrl + "/";
        client = builder.client == null ? new OkHttpClient() : builder.client;
        converterFactories = new ArrayList<>(builder.converterFactories);
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    return new ServiceCall<>(method, args);
                });
    }

    private final class ServiceCall<T> implements Call<T> {
        private final Method method;
        private final Object[] args;

        ServiceCall(Method method, Object[] args) {
            this.method = method;
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        private Request buildRequest() throws IOException {
            GET get = method.getAnnotation(GET.class);
            POST post = method.getAnnotation(POST.class);
            String path = get != null ? get.value() : post.value();
            // A leading '/' is dropped, so the path joins the base URL's path, while Retrofit
            // resolves such a path from the host root.
            StringBuilder url = new StringBuilder(baseUrl).append(path.startsWith("/") ? path.substring(1) : path);
            RequestBody body = null;
            Annotation[][] annotations = method.getParameterAnnotations();
            Type[] types = method.getGenericParameterTypes();
            for (int i = 0; i < args.length; i++) {
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Query && args[i] != null) {
                        // Values pass through String.valueOf and URLEncoder (space as '+'), while
                        // Retrofit percent-encodes them and adds one pair per element of an
                        // Iterable or array.
                        url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(((Query) annotation).value(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(args[i]), "UTF-8"));
                    } else if (annotation instanceof Body) {
                        for (Converter.Factory factory : converterFactories) {
                            Converter<Object, RequestBody> converter = (Converter<Object, RequestBody>)
                                    factory.requestBodyConverter(types[i], annotations[i], method.getAnnotations(), Retrofit.this);
                            if (converter != null) {
                                body = converter.convert(args[i]);
                                break;
                            }
                        }
                    }
                }
            }
            Request.Builder builder = new Request.Builder().url(url.toString());
            return get != null ? builder.get().build() : builder.post(body).build();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Response<T> execute() throws IOException {
            com.taptap.skynet.okhttp3.Response raw = client.newCall(buildRequest()).execute();
            if (!raw.isSuccessful()) {
                return Response.error(raw.code(), raw.body());
            }
            // Even 204 and 205 answers go through a converter, while Retrofit returns them with a
            // null body; a missing converter fails here at execute, while Retrofit fails when the
            // method is first invoked.
            Type type = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
            for (Converter.Factory factory : converterFactories) {
                Converter<ResponseBody, ?> converter = factory.responseBodyConverter(type, method.getAnnotations(), Retrofit.this);
                if (converter != null) {
                    return Response.success(raw.code(), raw.message(), (T) converter.convert(raw.body()));
                }
            }
            throw new IllegalStateException("no converter for " + type);
        }

        @Override
        public void enqueue(final Callback<T> callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    final Response<T> response = execute();
                    main.post(() -> callback.onResponse(ServiceCall.this, response));
                } catch (final Exception e) {
                    main.post(() -> callback.onFailure(ServiceCall.this, e));
                }
            }, "retrofit-call").start();
        }
    }

    public static final class Builder {
        private String baseUrl;
        private OkHttpClient client;
        private final List<Converter.Factory> converterFactories = new ArrayList<>();

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder addConverterFactory(Converter.Factory factory) {
            converterFactories.add(factory);
            return this;
        }

        public Retrofit build() {
            if (baseUrl == null) {
                throw new IllegalStateException("Base URL required.");
            }
            return new Retrofit(this);
        }
    }
}
