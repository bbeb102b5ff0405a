// Stand-in for MSA's OAID SDK (com.bun.miitmdid, 1.0.22 layout): the listener FYOAIDHelper proxies.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
