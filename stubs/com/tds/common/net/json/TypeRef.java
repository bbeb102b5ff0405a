// Stand-in for the TDS common library's com.tds.common.net.json.TypeRef: an anonymous subclass carries the type an
// answer is read into.
package com.tds.common.net.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeRef<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
