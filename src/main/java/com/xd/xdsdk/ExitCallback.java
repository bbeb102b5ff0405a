package com.xd.xdsdk;

/**
 * The player's answer to the exit confirmation of XDCore.exit.
 */
public interface ExitCallback {
    void onConfirm();

    /**
     * Called when the player declines the exit confirmation.
     */
    void onCancle();
}
