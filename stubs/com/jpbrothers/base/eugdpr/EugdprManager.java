// Stand-in for the maker's base library (not available): decides whether the EU consent screen is needed.
package com.jpbrothers.base.eugdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Consent is required for users in the EU/EEA (and the UK) who have not agreed yet. The country is
 * the SIM's, else the network's, else the locale's. The agreement is kept in the app's private
 * preferences. The whole check is off until EUGDPRHelper.init has run.
 */
public final class EugdprManager {

    private static final String PREFS = "jp_eugdpr";
    private static final String KEY_CONSENT = "consent_given";

    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    private static boolean enabled = false;

    private EugdprManager() {
    }

    static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isConsentRequired(Context context) {
        return isEuUser(context) && !hasConsent(context);
    }

    static boolean hasConsent(Context context) {
        return prefs(context).getBoolean(KEY_CONSENT, false);
    }

    static void setConsent(Context context, boolean given) {
        prefs(context).edit().putBoolean(KEY_CONSENT, given).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isEuUser(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (country == null || country.isEmpty()) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception ignored) {
        }
        if (country == null || country.isEmpty()) {
            Locale locale = context.getResources().getConfiguration().locale;
            country = locale != null ? locale.getCountry() : "";
        }
        return EU_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
