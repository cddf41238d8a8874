// Stand-in for Google Play services' Api: names an API a GoogleApiClient can add.
package com.google.android.gms.common.api;

public final class Api<O> {
    final String mName;

    public Api(String name) {
        mName = name;
    }
}
