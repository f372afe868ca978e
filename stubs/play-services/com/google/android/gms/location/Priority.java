/* Stand-in for Google Play services (see README): the real client only talks to the Play services app, absent here. */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
