/*
 * Holds int constants, labelled string resource IDs, that are compile-time constants, so callers
 * copy the values in and must be recompiled if any value changes.
 */
package com.google.android.gms.ads.x;

/**
 * String resource IDs.
 */
public final class a_2
{
    /**
     * The seven offline_ values are consecutive, rising by one in alphabetical order of name.
     */
    public static final int offline_notification_text = 2131558449;
    public static final int offline_notification_title = 2131558450;
    public static final int offline_opt_in_confirm = 2131558451;
    public static final int offline_opt_in_confirmation = 2131558452;
    public static final int offline_opt_in_decline = 2131558453;
    public static final int offline_opt_in_message = 2131558454;
    public static final int offline_opt_in_title = 2131558455;

    /**
     * s1 jumps six past offline_opt_in_title (2131558455 to 2131558461), then s1 through s7 rise
     * by one each.
     */
    public static final int s1 = 2131558461;

    public static final int s2 = 2131558462;
    public static final int s3 = 2131558463;
    public static final int s4 = 2131558464;
    public static final int s5 = 2131558465;
    public static final int s6 = 2131558466;
    public static final int s7 = 2131558467;
}
