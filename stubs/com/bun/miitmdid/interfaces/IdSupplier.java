// Stand-in for MSA's OAID SDK (com.bun.miitmdid, 1.0.22 layout): the id supplier FYOAIDHelper reads.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
