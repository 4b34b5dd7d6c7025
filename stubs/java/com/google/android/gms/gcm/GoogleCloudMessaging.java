// Stand-in for Google Play services' GoogleCloudMessaging: the app only declares a field of this
// type, so the stand-in has no members.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
