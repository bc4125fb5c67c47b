// Stand-in for Google Mobile Ads mediation (not available): key class for AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
