// Stand-in for okhttp3.Call as repackaged in com.taptap.skynet: one request ready to run through the client.
package com.taptap.skynet.okhttp3;

import java.io.IOException;

public interface Call {
    Response execute() throws IOException;
}
