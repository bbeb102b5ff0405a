/*
 * Implements the bridge-exposed core service by logging each call under the class name and
 * forwarding it to TdsInitializer. The two init overloads build a TdsConfig from the activity's
 * application context and the client ID, and the second also picks a region. The enable calls pass
 * the activity straight through.
 */
package com.tds.wrapper;

import android.app.Activity;

import com.tds.TDSRegionType;
import com.tds.TdsConfig;
import com.tds.TdsInitializer;
import com.tds.common.log.Logger;

public class TDSCoreServiceImpl implements TDSCoreService {

    private final static String TAG = TDSCoreServiceImpl.class.getSimpleName();

    private final Logger logger = Logger.getCommonLogger();

    @Override
    public void init(Activity activity, String clientID) {
        logger.i(TAG, "init");

        TdsInitializer.init(
                new TdsConfig.Builder()
                        .appContext(activity.getApplicationContext())
                        .clientId(clientID)
                        .build()
        );
    }

    @Override
    public void init(Activity activity, String clientID, boolean isCN) {
        logger.i(TAG, "init");

        // A true isCN selects TDSRegionType.CN and false selects TDSRegionType.IO, whereas the
        // one-argument overload sets no region and leaves the builder's default.
        TdsInitializer.init(
                new TdsConfig.Builder()
                        .appContext(activity.getApplicationContext())
                        .clientId(clientID)
                        .regionType(isCN ? TDSRegionType.CN : TDSRegionType.IO)
                        .build()
        );
    }

    @Override
    public void enableMoment(Activity activity) {
        logger.i(TAG, "enableMoment");

        TdsInitializer.enableMoment(activity);
    }

    @Override
    public void enableTapDB(Activity activity, String gameVersion, String gameChannel) {
        logger.i(TAG, "enableTapDB");

        TdsInitializer.enableTapDB(activity, gameVersion, gameChannel);
    }
}
