// Stand-in for the TDS common library's com.tds.common.net.ResponseBean: the {"success":..,"data":..} answer shape.
package com.tds.common.net;

public class ResponseBean<T> {
    public boolean success;
    public T data;
}
