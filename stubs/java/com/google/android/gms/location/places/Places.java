// Stand-in for Google Play services' Places: the place service's Api for a GoogleApiClient.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api();

    private Places() {
    }
}
