package com.taptap.forum.proxy;

/**
 * A proxy over an object known only by reflection; getOriginObject returns that object.
 */
public interface IOriginProxy {

    Object getOriginObject();

}
