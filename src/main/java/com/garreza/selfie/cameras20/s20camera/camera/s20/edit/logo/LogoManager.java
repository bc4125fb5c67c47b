/*
 * Process-wide singleton that builds the date stamp drawables for the logo selector and stores the
 * chosen stamp in SharedPreferences. The constructor loads the saved stamp index into
 * CameraConfig, builds a fixed list of date formats, and creates a same-sized stamp list that
 * applyShotDate fills. The date for the stamps comes from the EXIF date that readShotDate stored,
 * or the current time when that is missing or unparseable, so call readShotDate before
 * applyShotDate or refreshStamps. savePrefs writes the selected index back. loadSaveInfo reads a
 * tag flag from an image's EXIF user comment into SaveInfo.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.edit.logo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Build;
import android.text.format.DateFormat;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.jpbrothers.base.ui.TextStampBuilder;
import com.jpbrothers.base.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the date stamp logos and their saved settings.
 */
public class LogoManager {

    /**
     * Created at most once, inside the synchronized block in getInstance.
     */
    private static LogoManager instance;
    private static final Object lock = new Object();

    /**
     * Preference key under which persistHistory stores the history as a JSON array string.
     */
    private static final String signDataKey = "sign_data";

    private SharedPreferences prefs;
    /**
     * One editor is reused for every write. Each write ends with apply().
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * One slot per date format, with the same index as dateFormats. A slot is null until
     * fillStamps builds it. LogoAdapter holds this same list object.
     */
    private ArrayList<TextStampBuilder.Stamp> stamps;
    /**
     * Raw EXIF DateTime string, or null when there is no file, the tag is absent or reading
     * failed.
     */
    private String shotDate;
    private TextStampBuilder stampBuilder;
    private ArrayList<SimpleDateFormat> dateFormats;

    private SaveInfo saveInfo;

    private ArrayList<HistoryItem> history;

    private String cachedPath = null;

    /**
     * A saved index of -1 means no date stamp was chosen. Any saved index >= 0 also sets
     * CameraConfig.isSaveInProgress, and that stamp is built, so a picture taken before the
     * selector is opened still gets it.
     */
    private LogoManager(Context context) {
        prefs = context.getSharedPreferences(CameraConfig.prefName,
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        stampBuilder = new TextStampBuilder(context);

        CameraConfig.lastSelectedIndex = prefs.getInt("isTimestampIndex", -1);
        if (CameraConfig.lastSelectedIndex > -1) {
            CameraConfig.isSaveInProgress = true;
        }
        stamps = new ArrayList<>();
        // Must run before applyShotDate: resetStamps sizes the stamp list from dateFormats, and
        // without that, fillStamps would call set on an empty list. shotDate is still null at this
        // point, so the current time is used.
        initFormats(context);
        saveInfo = new SaveInfo();
        applyShotDate(CameraConfig.lastSelectedIndex, false);
    }

    public static LogoManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is stored because the instance lives for the whole
                // process.
                instance = new LogoManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Refills the list with one null per format. With the 11 formats built by initFormats, that
     * gives 11 nulls, so every later set(i) call is in range.
     */
    private void resetStamps() {
        if (dateFormats == null || stamps == null) {
            return;
        }
        stamps.clear();
        for (int i = 0; i < dateFormats.size(); i++) {
            stamps.add(null);
        }
    }

    public void save() {
        persistHistory();
    }

    /**
     * Always builds exactly 11 formats in a fixed order. The saved isTimestampIndex points into
     * this order, so inserting or reordering formats changes what stored indexes show.
     */
    private void initFormats(Context context) {
        if (dateFormats == null) {
            dateFormats = new ArrayList<>();
        }
        dateFormats.clear();

        Locale us = Locale.US;

        Locale bestLocale = null;
        if (context != null) {
            // API 24 and later expose a locale list, whose first entry is used. Older versions use
            // the single locale field.
            if (Build.VERSION.SDK_INT >= 24) {
                bestLocale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                bestLocale = context.getResources().getConfiguration().locale;
            }
        }

        // Timestamp for format font
        if (bestLocale != null && Build.VERSION.SDK_INT >= 18) {
            // getBestDateTimePattern needs API 18. The pattern follows the device locale, but the
            // formatter uses Locale.US, so month and day names come out in English.
            dateFormats.add(new SimpleDateFormat(getBestPattern(bestLocale, "yyyy MM dd"), us));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy MM dd", us));
        }

        if (bestLocale != null && Build.VERSION.SDK_INT >= 18) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(bestLocale, "yy/MM/dd"), us));
        } else {
            dateFormats.add(new SimpleDateFormat("yy/MM/dd", us));
        }

        dateFormats.add(new SimpleDateFormat("MMM d ‘yy", us));
        dateFormats.add(new SimpleDateFormat("EEE, MMM d", us));
        dateFormats.add(new SimpleDateFormat("EEE, d\nMMM yyyy", us));

        if (bestLocale != null && Build.VERSION.SDK_INT >= 18) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(bestLocale, "hh:mm aaa"), us));
        } else {
            dateFormats.add(new SimpleDateFormat("hh:mm aaa", us));
        }

        if (bestLocale != null && Build.VERSION.SDK_INT >= 18) {
            // Only the date part is localized. The newline and "hh:mm" are appended as they are.
            dateFormats.add(new SimpleDateFormat(getBestPattern(bestLocale, "yy-MM-dd") + "\nhh:mm", us));
        } else {
            dateFormats.add(new SimpleDateFormat("yy-MM-dd\nhh:mm", us));
        }

        dateFormats.add(new SimpleDateFormat("MMM d ‘yy\nhh:mm aaa", us));

        if (bestLocale != null && Build.VERSION.SDK_INT >= 18) {
            dateFormats.add(new SimpleDateFormat(getBestPattern(bestLocale, "yyyy.MM.dd") + "\nHH:mm z", us));
        } else {
            dateFormats.add(new SimpleDateFormat("yyyy.MM.dd\nHH:mm z", us));
        }

        // In SimpleDateFormat, 'o''clock' is quoted text with an escaped quote, giving the literal
        // o'clock.
        dateFormats.add(new SimpleDateFormat("EEE, MMM d\nh 'o''clock' a", us));
        dateFormats.add(new SimpleDateFormat("h 'o''clock' a,\nzzzz", us));
    }

    @TargetApi(18)
    private String getBestPattern(Locale locale, String skelton) {
        return DateFormat.getBestDateTimePattern(locale, skelton);
    }

    // File 로 부터 날짜를 읽어 낸다.
    public void readShotDate(String filePath) {
        // Clearing shotDate makes the next applyShotDate use the current time.
        if (filePath == null) {
            shotDate = null;
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // getAttribute returns null when the tag is absent, which also leads to the current
            // time being used.
            shotDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception ex) {
            shotDate = null;
            ex.printStackTrace();
        }
    }

    /**
     * Resets every slot to null, then builds stamps from one date. That date comes from shotDate,
     * tried first in dash-separated form and then in colon-separated form, or is the current time
     * if both fail. With needRefresh true, every stamp is built. Otherwise only the stamp at index
     * is built, and -1 builds none.
     */
    public void applyShotDate(int index, boolean needRefresh) {
        if (stamps == null) {
            return;
        }
        resetStamps();

        if (shotDate != null) {
            Date date;
            try {
                // Uses the default locale. Only the digits in the pattern matter for parsing.
                SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = exifFormat.parse(shotDate);
                fillStamps(date, index, needRefresh);
            } catch (Exception e) {
                Logger.e("Failed parse method1 " + e.getLocalizedMessage());
                try {
                    SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    date = exifFormat.parse(shotDate);
                    fillStamps(date, index, needRefresh);
                } catch (Exception ex) {
                    Logger.e("Failed parse method2. Use default " + ex.getLocalizedMessage());
                    date = new Date();
                    fillStamps(date, index, needRefresh);
                }
            }
        } else {
            Logger.e("ShotDate is null. Use default");
            Date date = new Date();
            fillStamps(date, index, needRefresh);
        }
    }

    /**
     * Passes needRefresh true, so the index argument is ignored and all 11 stamps are rebuilt.
     */
    public void refreshStamps() {
        applyShotDate(0, true);
    }

    /**
     * Relies on resetStamps having sized the stamp list. A non-negative index must be below the
     * format count of 11, or get and set throw.
     */
    private void fillStamps(Date date, int index, boolean needRefresh) {
        if (needRefresh) {
            for (int i = 0; i < dateFormats.size(); i++) {
                TextStampBuilder.Stamp stamp = stampBuilder.createStamp(
                        dateFormats.get(i).format(date),
                        TextStampBuilder.Type.DATE, 0.3f);
                stamps.set(i, stamp);
            }
        } else if (index > -1) {
            TextStampBuilder.Stamp stamp = stampBuilder.createStamp(
                    dateFormats.get(index).format(date),
                    TextStampBuilder.Type.DATE, 0.3f);
            stamps.set(index, stamp);
        }
    }

    /**
     * Returns the live list, not a copy, so later rebuilds are visible to holders such as
     * LogoAdapter.
     */
    public ArrayList<TextStampBuilder.Stamp> getStamps() {
        return stamps;
    }

    /**
     * isTimestamp (and CameraConfig.isSaveInProgress, which the capture reads) is true only when
     * the saved index is 0 or more. apply() writes in the background.
     */
    public void savePrefs() {
        CameraConfig.isSaveInProgress = CameraConfig.lastSelectedIndex > -1;
        if (prefsEditor != null) {
            if (CameraConfig.lastSelectedIndex > -1) {
                prefsEditor.putBoolean("isTimestamp", true);
            } else {
                prefsEditor.putBoolean("isTimestamp", false);
            }
            prefsEditor.putInt("isTimestampIndex", CameraConfig.lastSelectedIndex);
            // Set to true on every call, whatever the index.
            prefsEditor.putBoolean("isWaterMarkChange", true);
            prefsEditor.apply();
        }
    }

    /**
     * Writes each history entry as an object holding only "name". The catch block covers JSON
     * errors, so a failure is logged and leaves the stored value unchanged.
     */
    private void persistHistory() {
        // 사인 정보 저장
        if (history == null) {
            return;
        }
        try {
            JSONArray dataArr = new JSONArray();
            for (int i = 0; i < history.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("name", history.get(i).name);
                dataArr.put(obj);
            }
            if (prefsEditor != null) {
                prefsEditor.putString(signDataKey, dataArr.toString());
                prefsEditor.apply();
            }
        } catch (Exception e) {
            Logger.d("LogoManager", "History Save Failed : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Reads lastFilePath if set, otherwise editImageUri's path (the album page being edited). The
     * image counts as tagged when its EXIF UserComment contains "L" anywhere. The listener is
     * called only when no exception was thrown.
     */
    public void loadSaveInfo(OnLoadListener listener) {
        try {
            ExifInterface exifInfo;
            if (CameraConfig.lastFilePath != null) {
                exifInfo = new ExifInterface(CameraConfig.lastFilePath);
            } else {
                // Throws if editImageUri is null. The catch below then swallows the exception, and
                // the listener is not called.
                exifInfo = new ExifInterface(CameraConfig.editImageUri.getPath());
            }

            if (saveInfo != null) {
                // Resets both the date and the tag before the new flag is set.
                clearSaveInfo();

                String userComment = exifInfo.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (userComment != null) {
                    boolean tagged = userComment.contains("L");
                    saveInfo.setTagged(tagged);
                } else {
                    saveInfo.setTagged(false);
                }
            }

            if (listener != null) {
                listener.onLoaded();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the flag from the last loadSaveInfo, or false after a clear or when no SaveInfo
     * exists.
     */
    public boolean isTagged() {
        if (saveInfo != null) {
            return saveInfo.isTagged();
        }
        return false;
    }

    public SaveInfo getSaveInfo() {
        return saveInfo;
    }

    public void clearSaveInfo() {
        saveInfo.clear();
    }

    /**
     * Equality compares names only. The argument's name is dereferenced, so it must not be null.
     */
    private class HistoryItem {
        private String name;

        @Override
        public boolean equals(Object o) {
            return o instanceof HistoryItem
                    && ((HistoryItem) o).name.equals(name);
        }
    }

    /**
     * Mutable holder for the tag flag and an optional date stamp. clear() returns both fields to
     * their defaults.
     */
    public static class SaveInfo {
        private TextStampBuilder.Stamp date;
        private boolean tagged;

        public void setDate(TextStampBuilder.Stamp _date) {
            this.date = _date;
        }

        public void setTagged(boolean _tagged) {
            this.tagged = _tagged;
        }

        public TextStampBuilder.Stamp getDate() {
            return date;
        }

        public boolean isTagged() {
            return tagged;
        }

        public void clear() {
            date = null;
            tagged = false;
        }

        @Override
        public String toString() {
            return "LogoSaveInfo date : " + date + ", isTag : " + tagged;
        }
    }

    /**
     * Called by loadSaveInfo after the tag flag is set, and only when nothing threw.
     */
    public interface OnLoadListener {
        void onLoaded();
    }
}
