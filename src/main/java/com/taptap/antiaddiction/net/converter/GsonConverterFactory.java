/*
 * Plugs Gson into Retrofit. Response bodies are parsed into the type the API method declares, and
 * request bodies are serialized to JSON and sent as UTF-8 JSON. Parse errors are rethrown as
 * IOException, so Retrofit reports them like network failures, through onFailure or the exception
 * thrown by execute.
 */
package com.taptap.antiaddiction.net.converter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.ResponseBody;
import com.taptap.skynet.retrofit2.Converter;
import com.taptap.skynet.retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converts JSON bodies to and from objects with Gson.
 */
public final class GsonConverterFactory extends Converter.Factory {
  private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
  private final Gson gson;

  private GsonConverterFactory(Gson gson) {
    this.gson = gson;
  }

  public static GsonConverterFactory create() {
    return create(new Gson());
  }

  public static GsonConverterFactory create(Gson gson) {
    return new GsonConverterFactory(gson);
  }

  /**
   * Builds one converter per declared response type, capturing that type for every body it later
   * parses.
   */
  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
    return new Converter<ResponseBody, Object>() {
      @Override
      public Object convert(ResponseBody value) throws IOException {
        try {
          // value.string() reads the whole body into memory; the declared Type is passed whole, so
          // generic parameters are kept when Gson picks its adapter.
          return gson.fromJson(value.string(), TypeToken.get(type).getType());
        } catch (JsonParseException e) {
          throw new IOException(e);
        }
      }
    };
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(final Type type, Annotation[] parameterAnnotations,
                                                        Annotation[] methodAnnotations, Retrofit retrofit) {
    return new Converter<Object, RequestBody>() {
      @Override
      public RequestBody convert(Object value) {
        // Uses the declared parameter type, not the runtime class of value, to choose how Gson
        // writes the body.
        return RequestBody.create(MEDIA_TYPE, gson.toJson(value, type));
      }
    };
  }
}
