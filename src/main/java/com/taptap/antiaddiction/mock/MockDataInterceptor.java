/*
 * Short-circuits a network call chain: each request is answered on the spot with a JSON response
 * whose body is the string the generator returns for that chain.
 */
package com.taptap.antiaddiction.mock;

import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Answers every request locally with 200 and the body the generator gives, without reaching the server.
 */
public class MockDataInterceptor implements Interceptor {
  private final MockResponseGenerator generator;

  public interface MockResponseGenerator {
    String getLocalResponse(Interceptor.Chain chain);
  }

  public MockDataInterceptor(MockResponseGenerator generator) {
    this.generator = generator;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    // Never calls chain.proceed, so no later interceptor or network call runs; the generator's
    // string becomes the body as is.
    return new Response.Builder()
      .request(chain.request())
      .code(200)
      .message("OK")
      .body(ResponseBody.create(MediaType.parse("application/json"), generator.getLocalResponse(chain)))
      .build();
  }
}
