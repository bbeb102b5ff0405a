// Stand-in for the TDS SDK's com.tds.TdsConfig: application context, client id and region (CN unless set).
package com.tds;

import android.content.Context;

public class TdsConfig {
    private final Context appContext;
    private final String clientId;
    private final TDSRegionType regionType;

    TdsConfig(Builder builder) {
        appContext = builder.appContext;
        clientId = builder.clientId;
        regionType = builder.regionType;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getClientId() {
        return clientId;
    }

    public TDSRegionType getRegionType() {
        return regionType;
    }

    public static class Builder {
        private Context appContext;
        private String clientId;
        private TDSRegionType regionType = TDSRegionType.CN;

        public Builder appContext(Context appContext) {
            this.appContext = appContext;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder regionType(TDSRegionType regionType) {
            this.regionType = regionType;
            return this;
        }

        public TdsConfig build() {
            return new TdsConfig(this);
        }
    }
}
