// Stand-in for the TDS common library's bridge annotation com.tds.common.bridge.annotation.BridgeParam
// (the JSON name of a bridge method parameter; arrayClz is the element type of an array parameter).
package com.tds.common.bridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BridgeParam {
    String value();

    Class<?> arrayClz() default Object.class;
}
