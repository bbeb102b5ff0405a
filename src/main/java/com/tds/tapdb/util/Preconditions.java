/*
 * Argument checks that either throw or return a boolean. The check methods return their argument
 * unchanged so they can wrap a value inline. They throw NullPointerException for null references
 * and IllegalArgumentException for failed conditions, empty text or text that is too long. The is
 * methods and check methods use the same strict less-than length limit.
 */
package com.tds.tapdb.util;

import android.text.TextUtils;

import java.util.Collection;

/**
 * The {@code Preconditions} perform simple static non-null check.
 */
public class Preconditions {

    /**
     * Ensures that an object reference is not null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Ensures that an object reference is not null and throw a customized {@link NullPointerException} if it is null.
     */
    public static <T> T checkNotNullMessage(T reference, Object errorMessage) {
        if ((reference == null)) {
            // String.valueOf means a null errorMessage still produces the message "null" instead
            // of failing.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static <T> Collection<T> checkNotEmptyCollection(Collection<T> collection, String colName) {
        // Null and empty collections fail with different exception types, and each message names
        // colName.
        if (collection == null) {
            throw new NullPointerException(colName + " must not be null");
        }
        if (collection.isEmpty()) {
            throw new IllegalArgumentException(colName + " is empty");
        }
        return collection;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgumentMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    /**
     * Returns true if the sequence is empty or shorter than {@code size}.
     */
    public static <T extends CharSequence> boolean isWithinLength(int size, T sequence) {
        // Empty or null counts as true; otherwise true only when the length is strictly less
        // than size, the same limit as checkMaxLength.
        if (TextUtils.isEmpty(sequence)) {
            return true;
        } else {
            return sequence.length() < size;
        }
    }

    public static <T extends CharSequence> T checkMaxLength(int maxLength, T sequence,
                                                            Object errorMessage) {
        // Null or empty text fails here first, with IllegalArgumentException and the message
        // "string is empty" rather than the caller's errorMessage.
        checkNotEmptyMessage(sequence, "string is empty");
        // The limit is exclusive: with maxLength 128, a 127-character text passes and a
        // 128-character one throws.
        if (sequence.length() >= maxLength) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return sequence;
    }

    public static <T extends CharSequence> T checkNotEmpty(T sequence) {
        if (TextUtils.isEmpty(sequence)) {
            throw new IllegalArgumentException();
        }
        return sequence;
    }

    public static <T extends CharSequence> T checkNotEmptyMessage(T sequence,
                                                                  Object errorMessage) {
        if (TextUtils.isEmpty(sequence)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return sequence;
    }

    public static <T extends CharSequence> T checkSmallText(T sequence, Object errorMessage) {
        // Allows at most 7 characters.
        return checkMaxLength(8, sequence, errorMessage);
    }

    public static <T extends CharSequence> T selectSequence(boolean flag, T falseSequence,
                                                            T trueSequence) {
        // The false value comes before the true value in the argument list.
        return (flag) ? trueSequence : falseSequence;
    }

    /**
     * Each limit is exclusive, so tag text may hold up to 63 characters, medium text up to 255 and
     * short text up to 127.
     */
    public static final int MAX_TAG_TEXT_LENGTH = 64;
    public static final int MAX_MEDIUM_TEXT_LENGTH = 256;
    public static final int MAX_SHORT_TEXT_LENGTH = 128;

    public static <T extends CharSequence> boolean isShortText(T text) {
        return isWithinLength(MAX_SHORT_TEXT_LENGTH, text);
    }

    public static <T extends CharSequence> T checkShortText(T text, Object errorMessage) {
        return checkMaxLength(MAX_SHORT_TEXT_LENGTH, text, errorMessage);
    }

    public static <T extends CharSequence> boolean isSmallText(T text) {
        // Uses the tag limit of 64, so up to 63 characters pass.
        return isWithinLength(MAX_TAG_TEXT_LENGTH, text);
    }

    public static <T extends CharSequence> T checkMediumText(T text, Object errorMessage) {
        return checkMaxLength(MAX_MEDIUM_TEXT_LENGTH, text, errorMessage);
    }

    public static <T extends CharSequence> boolean isMediumText(T text) {
        return isWithinLength(MAX_MEDIUM_TEXT_LENGTH, text);
    }

    public static <T extends CharSequence> T checkTagText(T text, Object errorMessage) {
        return checkMaxLength(MAX_TAG_TEXT_LENGTH, text, errorMessage);
    }

    public static <T extends CharSequence> boolean isTagText(T text) {
        return isWithinLength(MAX_TAG_TEXT_LENGTH, text);
    }
}
