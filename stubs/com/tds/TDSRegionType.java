// Stand-in for the TDS SDK's com.tds.TDSRegionType (mainland China or international services).
package com.tds;

public enum TDSRegionType {
    CN,
    IO
}
