// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with. The
// stand-in services need no set-up, so an Api carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
