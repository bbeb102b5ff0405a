/*
 * Receives a save result: the success flag, and the saved file or null on failure.
 */
package com.tds.moment.image;

import java.io.File;

public interface SaveImageCallback {
    void callback(boolean success, File file);
}
