/*
 * Collects shared string keys, their values and one time span as public constants, with no
 * behaviour of its own.
 */
package com.renvolia.conference.base;

public class Constants {

    public static final String GENERAL_TITLE = "title";
    public static final String GENERAL_MESSAGE = "message";

    public static final String SESSION_RATING = "RatingSessionRating";
    public static final String RATING_SENT = "RatingSessionSent";
    public static final String RATING_OPEN = "RatingSessionOpen";

    public static final String CONFIG_STYLES = "styles";
    public static final String CONFIG_STYLES_STREAM_0 = "stream0";
    public static final String CONFIG_STYLES_STREAM_1 = "stream1";
    public static final String CONFIG_STYLES_STREAM_2 = "stream2";
    public static final String CONFIG_STYLES_STREAM_3 = "stream3";
    /**
     * Each style value is the digit that ends the matching stream key, so stream0 pairs with 0 and
     * stream3 with 3.
     */
    public static final String CONFIG_STYLES_VALUE_STREAM_0 = "0";
    public static final String CONFIG_STYLES_VALUE_STREAM_1 = "1";
    public static final String CONFIG_STYLES_VALUE_STREAM_2 = "2";
    public static final String CONFIG_STYLES_VALUE_STREAM_3 = "3";

    /**
     * 1000 ms × 60 × 5 gives 300000, which is five minutes in milliseconds.
     */
    public static final int FIVE_MINUTES = 1000 * 60 * 5;
}
