// Stand-in for retrofit2.http.POST as repackaged in com.taptap.skynet: read by the Retrofit stand-in's create().
package com.taptap.skynet.retrofit2.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface POST {
    /**
     * Unlike Retrofit's POST, value has no empty default here.
     */
    String value();
}
