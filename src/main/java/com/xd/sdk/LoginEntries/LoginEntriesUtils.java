package com.xd.sdk.LoginEntries;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out which login buttons show and in which order.
 */
public class LoginEntriesUtils {

    public static class Config {
        public boolean hideTapTap;
        public boolean hideWX;
        public boolean hideQQ;
        public boolean hideApple;
        public boolean hideGuester;
        /** Names as XDCore.setLoginEntries takes them ("WX_LOGIN", ...); null keeps the default order. */
        public String[] loginEntriesSequence;
        /** Names left out whatever the other settings say. */
        public String[] withoutEntries;
    }

    /**
     * The entries named in loginEntriesSequence come first in that order, then the others in
     * Entry's order; hidden and excluded entries are dropped. The XD account (ZENLELIX) has no
     * name and no hide flag, so it is always there.
     */
    public static Entry[] resolveLoginEntriesSequence(Config config) {
        List<Entry> entries = new ArrayList<>();
        if (config.loginEntriesSequence != null) {
            for (String name : config.loginEntriesSequence) {
                Entry entry = entryOf(name);
                if (entry != null && !entries.contains(entry)) {
                    entries.add(entry);
                }
            }
        }
        for (Entry entry : Entry.values()) {
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
        List<Entry> shown = new ArrayList<>();
        for (Entry entry : entries) {
            if (!isHidden(entry, config)) {
                shown.add(entry);
            }
        }
        return shown.toArray(new Entry[0]);
    }

    private static Entry entryOf(String name) {
        if ("WX_LOGIN".equals(name)) {
            return Entry.WECHAT;
        } else if ("QQ_LOGIN".equals(name)) {
            return Entry.QQ;
        } else if ("TAPTAP_LOGIN".equals(name)) {
            return Entry.TAPTAP;
        } else if ("APPLE_LOGIN".equals(name)) {
            return Entry.APPLE;
        } else if ("GUEST_LOGIN".equals(name)) {
            return Entry.GUEST;
        }
        return null;
    }

    private static boolean isHidden(Entry entry, Config config) {
        if (config.withoutEntries != null) {
            for (String name : config.withoutEntries) {
                if (entryOf(name) == entry) {
                    return true;
                }
            }
        }
        switch (entry) {
            case WECHAT:
                return config.hideWX;
            case QQ:
                return config.hideQQ;
            case TAPTAP:
                return config.hideTapTap;
            case APPLE:
                return config.hideApple;
            case GUEST:
                return config.hideGuester;
            default:
                return false;
        }
    }
}
