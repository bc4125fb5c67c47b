/*
 * Queries the Android MediaStore on an RxJava io thread and fills a caller-supplied list with
 * gallery items, month sections and optional ad entries, then reports back on the main thread.
 * Callers set up the loader through chained setters (target list, item class, media type, ad mode)
 * and then call loadMedia for media rows or loadBuckets for one row per folder. loadMedia stops
 * each call at a fixed row budget and keeps its cursor open, so one INIT call followed by CONTINUE
 * calls pages through the results while hasMore reports whether rows remain. Section numbering,
 * the section-key map and the ad counters are instance state carried across those calls. The
 * shared mLoading flag drops any load requested while another one is still running.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.garreza.selfie.cameras20.s20camera.camera.s20.R;
import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumAdItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.AlbumHeaderItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.gallery.GalleryImageItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.adapter.MediaItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.EffectInfo;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.LabelItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.util.AppUtil;
import com.jpbrothers.base.util.log.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * mDataList를 미디어 데이터를 불러오면서 갱신한다.
 * mSectionList 헤더를 init 연월단위로 미디어 데이터를 불러오면서 갱신한다.
 */
public class GalleryLoader {
    /**
     * Callbacks for loadMedia. onDataAvailable is invoked from the background thread inside the
     * row loop, while onComplete is invoked on the main thread after the load succeeds or fails,
     * so a listener that touches views in onDataAvailable has to switch threads itself.
     */
    public interface LoadListener {
        void onDataAvailable();
        void onComplete();
    }

    /**
     * Callback for loadBuckets, invoked on the main thread after both success and failure.
     */
    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Picks the content URI, projection and filter in both loaders. IMAGE_AND_VIDEO goes through
     * the generic Files table, whose projection has no bucket-name column, so bucket names are
     * then taken from the file path.
     */
    public enum MediaType {
        IMAGES,VIDEOS,IMAGE_AND_VIDEO
    }

    /**
     * AD를 노출하는 타입(원하는 타입으로 추가)
     */
    public enum AdMode {
        /**
         * insertAd handles only ADD_WITH_UNIT, ADD_WITH_ARRAY_UNIT and ADD_WITH_LINE. addItem
         * handles the three header and section modes, and only for GalleryImageItem lists.
         * ADD_WITH_CELL, the default, matches no branch in either method, so it inserts no ads.
         */
        ADD_WITH_UNIT, // 유닛값 간격마다
        ADD_WITH_ARRAY_UNIT,
        ADD_WITH_LINE, // 미디어 3Cell 개수 기준
        ADD_WITH_CELL,
        ADD_WITH_LINE_FRONT_OF_HEADER,
        ADD_WITH_LINE_END_OF_SECTION, // 마지막 라인 아래 추가
        ADD_WITH_LINE_BEHIND_OF_HEADER; // 헤더 바로 뒤에 배치
        /**
         * Linear scan over the constants; an ordinal outside the range falls back to
         * ADD_WITH_UNIT. For example, fromOrdinal(3) gives ADD_WITH_CELL and fromOrdinal(9) gives
         * ADD_WITH_UNIT.
         */
        public static AdMode fromOrdinal(int ordinal){
            AdMode [] values = values();
            for(AdMode value : values){
                if(value.ordinal()==ordinal){
                    return value;
                }
            }
            return ADD_WITH_UNIT;
        }
    }

    /**
     * 미디어 로드 시 방식
     */
    public enum LoadMode {
        /**
         * INIT runs a new query and, because mClearOnLoad is true, empties the lists and the
         * section map. CONTINUE reads on from the cursor an earlier call left open and keeps all
         * section state.
         */
        INIT,CONTINUE
    }

    /**
     * Stays open between loadMedia calls so CONTINUE can resume where the previous call stopped.
     * onNext closes it and sets it to null once it is exhausted.
     */
    private Cursor mCursor = null;
    private Context mContext = null;

    private LoadListener mLoadListener = null;
    private CompleteListener mCompleteListener = null;

    /**
     * Held while a loader's row loop appends to mDataList and updates the section and ad counters.
     */
    private final Object lock = new Object();

    /**
     * Compared with each GalleryImageItem's date in addItem.
     */
    private long mMaxDate = Long.MAX_VALUE;
    private boolean mClearOnLoad = true;
    private boolean mHeaderEnabled = true;
    /**
     * When positive, it is appended to the sort clause as LIMIT; the default of -1 leaves the
     * query unbounded.
     */
    private int mLimit = -1;

    private MediaType mMediaType = MediaType.IMAGES;
    private String mTodayLabel = "";
    /**
     * Caller-owned list that is filled in place. It mixes items of mItemClass with AlbumAdItem
     * entries, which is why adds go through raw ArrayList casts.
     */
    private ArrayList<?> mDataList;
    private ArrayList<AlbumHeaderItem> mSectionList;
    /**
     * Holds the Class passed to setItemClass. addItem and loadBuckets compare it by identity with
     * MediaItem, GalleryImageItem, EffectInfo or LabelItem; any other class adds no entries.
     */
    private Object mItemClass = null;
    /**
     * Next section number to hand out. It starts at 1, so after each new section it is always one
     * past the number just assigned.
     */
    private int mSectionIndex = 1;
    /**
     * Maps each section key to its section number, so later rows with the same key reuse that
     * number instead of opening a new section.
     */
    private Map<String, Integer> mMediaItemMap = new HashMap<>();
    private int mIndex = 0;
    private boolean mWithAd = false;
    private AdMode mAdMode = AdMode.ADD_WITH_CELL;
    /**
     * List sizes at which ADD_WITH_ARRAY_UNIT arms an ad.
     */
    private int[] mAdUnit = {10,15,100,200, 500};
    /**
     * Period for ADD_WITH_UNIT (measured in list size) and for ADD_WITH_LINE (measured in
     * mAdUnitCounter).
     */
    private int mAdUnitSize = 30;
    private AlbumAdItem.AdFailedListener mAdListener;
    /**
     * Rows since the current section began or since the last ad. An armed ad is placed only when
     * this is a multiple of 3.
     */
    private int mAdLineCounter = 0;
    /**
     * Raised once per three rows within a section and read by ADD_WITH_LINE; resetAdState starts
     * it at 1.
     */
    private int mAdUnitCounter = 0;
    /**
     * Set when a mode's threshold is met, and it stays set until an ad is actually placed at the
     * next line boundary.
     */
    private boolean mAdCellCounter = false;
    private AlbumHeaderItem.OnSelectAllListener mListener;
    private boolean mLoadAllow = true;
    private String mBucketName = null;
    /**
     * Parent-folder filter for the mixed-media query; -1 selects by media type instead.
     */
    private int mParentId = -1;
    private LoadMode mLoadMode = LoadMode.INIT;
    /**
     * Shared by loadMedia and loadBuckets. It is set before the work starts and cleared in onNext
     * or onError, so a call to either method made in between returns without loading.
     */
    private boolean mLoading = false;
    /**
     * Number of GalleryImageItems newer than mMaxDate in the current load. It is reset when each
     * loadMedia call subscribes.
     */
    private int mAdCount = 0;

    public GalleryLoader(Context context) {
        initialize(context);
    }

    /**
     * 요소 초기화
     * @param context
     */
    private void initialize(Context context) {
        // The context serves the ContentResolver queries and the header items. The today label is
        // resolved once here and then passed to every AlbumHeaderItem.
        mContext = context;
        mTodayLabel = mContext.getResources().getString(R.string.gallery_today);

        Logger.e("testtt2 "+AdMode.ADD_WITH_ARRAY_UNIT.ordinal()+" "+AdMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal());
    }

    /**
     * 섹션 헤더 표시 여부를 설정한다.
     *
     * @param enable true:헤더 표시
     * @return 빌더
     */
    public GalleryLoader setHeaderEnabled(boolean enable) {
        mHeaderEnabled = enable;
        return this;
    }

    /**
     * 광고 아이템에 전달할 리스너를 설정한다.
     * @param listener 광고 리스너
     * @return 자신의 인스턴스를 반환하는 빌더
     */
    public GalleryLoader setAdListener(AlbumAdItem.AdFailedListener listener){
        mAdListener = listener;
        return this;
    }

    /**
     * Must be set before loading, or the background check throws NullPointerException and the load
     * ends through onError.
     */
    public GalleryLoader setDataList(ArrayList<?> dataList) {
        mDataList = dataList;
        return this;
    }

    /**
     * GalleryImageItem loads add every new header to this list, so that item class needs it set;
     * the INIT clear skips it when null.
     */
    public GalleryLoader setSectionList(ArrayList<AlbumHeaderItem> sectionList) {
        mSectionList = sectionList;
        return this;
    }

    public GalleryLoader setItemListener(AlbumHeaderItem.OnSelectAllListener listener){
        mListener = listener;
        return this;
    }

    public GalleryLoader setMaxDate(long maxDate){
        mMaxDate = maxDate;
        return this;
    }

    public GalleryLoader setMediaType(MediaType type) {
        mMediaType = type;
        return this;
    }

    public GalleryLoader setLoadMode(LoadMode mode){
        mLoadMode = mode;
        return this;
    }

    public GalleryLoader setItemClass(Class classType) {
        mItemClass = classType;
        return this;
    }

    /**
     * Ads are produced only when isWithAd is true; adMode decides where they go.
     */
    public GalleryLoader setAdConfig(boolean isWithAd, AdMode adMode){
        mWithAd = isWithAd;
        mAdMode = adMode;
        return this;
    }

    public GalleryLoader setLoadListener(LoadListener loadListener){
        mLoadListener = loadListener;
        return this;
    }

    public GalleryLoader setCompleteListener(CompleteListener completeListener){
        mCompleteListener = completeListener;
        return this;
    }

    /**
     * Restricts IMAGES and VIDEOS queries to one bucket. Null or empty means all buckets, and the
     * mixed-media query ignores it.
     */
    public GalleryLoader setBucketName(String bucketName){
        mBucketName = bucketName;
        return this;
    }

    /**
     * 미디어 아이템을 가져온다.
     */
    public void loadMedia() {
        // A call made while a load is running is dropped, not queued.
        if(mLoading){
            return;
        }

        Logger.e(mLoadMode+" "+mMediaType);
        mLoading = true;

        // The work in subscribe runs on an io thread and the Observer receives the results on the
        // main thread. Any exception thrown here, including the precondition checks below, arrives
        // in onError.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {

                if (mDataList == null) {
                    throw new NullPointerException("mDataList is null");
                } else if (mItemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                } else if(mLoadMode == LoadMode.CONTINUE && mCursor == null){
                    throw new NullPointerException("CONTINUE Mode,but mCursor is null");
                }

                // Only INIT builds and runs a query; CONTINUE goes straight to the row loop with
                // the cursor left by the last call.
                if(mLoadMode == LoadMode.INIT) {
                    Uri uri;
                    String[] projection;
                    String where = null;
                    String orderBy = "";

                    if (mMediaType == MediaType.IMAGES) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.TITLE,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_MODIFIED,
                                MediaStore.Images.Media.SIZE,
                        };

                        // The bucket name is embedded as an SQL string literal with single quotes
                        // doubled, so a bucket named It's becomes 'It''s'.
                        if(mBucketName != null && !mBucketName.isEmpty()) {
                            where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + mBucketName.replace("'", "''") + "'";
                        }

                        // Newest first, by date taken, then date modified, then date added.
                        orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media.DATE_ADDED+" DESC";

                    } else if(mMediaType == MediaType.VIDEOS) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_MODIFIED,
                        };

                        if(mBucketName != null && !mBucketName.isEmpty()) {
                            where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = '" + mBucketName.replace("'", "''") + "'";
                        }

                        orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media.DATE_MODIFIED + " DESC, " + MediaStore.Video.Media.DATE_ADDED+" DESC";

                    } else {
                        // Mixed mode reads the Files table with MEDIA_TYPE in the projection, so
                        // each row can be classified as image or video later.
                        uri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{ MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.MEDIA_TYPE,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DATE_MODIFIED
                        };

                        // With mParentId at its default of -1, the else branch selects rows that
                        // are images or videos.
                        if(mParentId > -1) {
                            where = " AND " + MediaStore.Files.FileColumns.PARENT + " = " + mParentId;
                        } else {
                            where = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                    + " OR "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        }

                        orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC, "+MediaStore.Files.FileColumns.DATE_ADDED+" DESC";
                    }

                    // With mLimit at 50, the clause would end in "DATE_ADDED DESC LIMIT 50".
                    if(mLimit > 0) {
                        orderBy += " LIMIT "+mLimit;
                    }

                    mCursor = mContext.getContentResolver().query(uri, projection, where, null, orderBy);

                    // Clearing happens on the background thread after the query. Section numbering
                    // restarts at 1 and the map is emptied, so month keys from an earlier load
                    // cannot reuse old numbers.
                    if (mClearOnLoad) {
                        mDataList.clear();

                        if (mSectionList != null)
                            mSectionList.clear();

                        mMediaItemMap.clear();
                        mSectionIndex = 1;
                    }

                    Logger.e("cursor load " + mCursor.getCount());
                }

                // getColumnIndex returns -1 for a column the projection lacks, and each -1 below
                // falls back to a default. The Files projection has no TITLE or SIZE, so name
                // stays "" and the size check is skipped for it.
                int bucketNameCol = mCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int sourceCol = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int dateTakenCol = mCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                int idCol = mCursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int nameCol = mCursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                int mediaTypeCol = mCursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int sizeCol = mCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                // 목록 사용
                synchronized (lock) {
                    // Runs on every call, so ad spacing restarts with each page.
                    resetAdState();

                    int count = 0;
                    while (mCursor.moveToNext()) {
                        String data = "";
                        if(sourceCol != -1)
                            data = mCursor.getString(sourceCol);

                        String bucket = "";
                        // Only the mixed projection lacks a bucket column; there the parent
                        // directory name is used, so /storage/emulated/0/DCIM/Camera/a.jpg gives
                        // Camera.
                        if (bucketNameCol == -1 && data != null) {
                            String[] tmp = data.split("/");
                            bucket = tmp[tmp.length - 2];
                        } else {
                            bucket = mCursor.getString(bucketNameCol);
                            if (bucket == null)
                                bucket = "";
                        }

                        // Rows whose bucket name contains any of these percent-encoded sequences
                        // are skipped before they are counted.
                        if(bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        }

                        // Any path ending in "gif" is skipped.
                        if (data != null && data.endsWith("gif")) {
                            Logger.e("!!!! pass gif");
                            continue;
                        }

                        // Zero-size rows are skipped; only the IMAGES projection carries SIZE.
                        if(sizeCol != -1 && mCursor.getInt(sizeCol) == 0){
                            Logger.e("!!!! pass size 0");
                            continue;
                        }

                        // count rises before the video metadata check, so a video skipped further
                        // down still uses one slot of the per-call budget.
                        count++;

                        // onDataAvailable fires once per INIT load, on the first row that passes the
                        // filters. If no row passes, it never fires.
                        if(count == 1 && mLoadMode == LoadMode.INIT && mLoadListener != null) {
                            mLoadListener.onDataAvailable();
                        }

                        // Each call keeps at most 99 rows. The loop stops when the 100th accepted
                        // row is reached, and that row is not added. The cursor steps back onto it
                        // so a CONTINUE call resumes with that row.
                        if (count == 100) { mCursor.moveToPrevious(); break; }

                        // The value comes from DATE_MODIFIED. The string returned by
                        // AppUtil.paserTimeToYM is the section key, and rows with equal keys share
                        // a section; without a date column every row gets the key "".
                        long dateTaken = 0;
                        String title = "";

                        if (dateTakenCol != -1) {
                            dateTaken = mCursor.getLong(dateTakenCol);
                            title = AppUtil.paserTimeToYM(dateTaken);
                        }

                        int id = -1;
                        if(idCol != -1)
                            id = mCursor.getInt(idCol);

                        String name = "";
                        if(nameCol != -1)
                            name = mCursor.getString(nameCol);

                        // A mediaDuration of -1 marks a non-video row; addItem copies the video
                        // fields only when it is above -1.
                        long mediaDuration = -1;
                        int mediaWidth = 0, mediaHeight = 0, rotation = 0;
                        boolean isVideo = false;

                        // In mixed mode MEDIA_TYPE decides; VIDEOS mode treats every row as video;
                        // IMAGES mode treats none as video.
                        if(mediaTypeCol != -1){
                            isVideo = mCursor.getInt(mediaTypeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        } else if(mMediaType == MediaType.VIDEOS){
                            isVideo = true;
                        }

                        if (isVideo) {
                            // 메타데이터를 읽을 수 없는 영상은 건너뛴다
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(data);
                                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String orientation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                                // A missing duration makes parseLong throw NumberFormatException,
                                // which the RuntimeException catch turns into a skip. Milliseconds
                                // become rounded seconds: 1499 gives 1 and 1500 gives 2. A
                                // duration of 0 or less also skips the row.
                                mediaDuration = Long.parseLong(duration);
                                if(mediaDuration > 0) {
                                    mediaDuration = Math.round(mediaDuration/1000f);
                                    if (width != null)
                                        mediaWidth = Integer.parseInt(width);

                                    if (height != null)
                                        mediaHeight = Integer.parseInt(height);

                                    if (orientation != null)
                                        rotation = Integer.parseInt(orientation);

                                    Logger.e("query video : "+mediaWidth+" "+mediaHeight+" "+orientation+" "+mediaDuration);
                                } else {
                                    Logger.e("query video abnormal pass!");
                                    continue;
                                }
                            }catch (RuntimeException ex){
                                continue;
                            } finally {
                                try {
                                    mmr.release();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // The new-section flag is computed from the map before this row's key is
                        // stored, and it restarts the ad line counter for the first row of a
                        // section.
                        boolean isSectionDupleExist = mMediaItemMap.containsKey(title);
                        updateAdCounter(!isSectionDupleExist);

                        if (!isSectionDupleExist) {
                            // For the first row keyed "A", "A" maps to 1 and mSectionIndex becomes
                            // 2. A later "A" row is a duplicate and also receives mSectionIndex -
                            // 1 = 1, although addItem then reads its position from the map.
                            mMediaItemMap.put(title, mSectionIndex);
                            mSectionIndex++;
                        }

                        addItem(data, dateTaken, title, id, name, bucket, isSectionDupleExist, mSectionIndex - 1, mediaDuration, mediaWidth, mediaHeight, rotation);
                        // insertAd returns count + 1 when it adds an ad, so ads share the per-call
                        // budget with media rows.
                        count = insertAd(count, title);
                    }
                }

                // One placeholder value signals success; onNext does the cursor bookkeeping on the
                // main thread.
                e.onNext(new Object());
                e.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
                // RxJava calls onSubscribe before the background work is scheduled, so on INIT the
                // previous load's cursor is closed before the new query replaces it. CONTINUE
                // keeps the cursor it needs.
                if (mLoadMode == LoadMode.INIT && mCursor != null)
                    mCursor.close();

                mAdCount = 0;
            }

            @Override
            public void onNext(Object value) {
                Logger.e("Result : "+((CameraConfig.filterNames!=null)?CameraConfig.filterNames.size():"LoadComplete!!"));

                if(mLoadMode == LoadMode.INIT) {
                    // count rises only on accepted rows, so a cursor with fewer than 100 rows
                    // cannot reach the break and has been read to the end. Closing it and setting
                    // it to null makes hasMore return false.
                    if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() < 100) {
                        mCursor.close();
                        mCursor = null;
                    }
                } else {
                    // After a CONTINUE call, the cursor is released once it sits on its last row
                    // or past the end, since no rows remain for another call.
                    if(mCursor != null && !mCursor.isClosed()) {
                        if(mCursor.isLast()) {
                            mCursor.close();
                            mCursor = null;
                        }

                        if(mCursor != null && mCursor.isAfterLast()) {
                            mCursor.close();
                            mCursor = null;
                        }
                    }
                }

                // mLoading is still true while onComplete runs, so a loadMedia call made from
                // inside the callback returns without loading.
                if(mLoadListener != null) {
                    mLoadListener.onComplete();
                }

                mLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("Error : "+e.getLocalizedMessage());
                // The load ends either way, so the screen does not wait for it.
                mLoading = false;
                if(mLoadListener != null) {
                    mLoadListener.onComplete();
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * 폴더 목록을 불러온다.
     */
    public void loadBuckets() {
        // Uses the same mLoading flag as loadMedia, so a bucket load and a media load never run at
        // the same time.
        if(mLoading){
            return;
        }

        mLoading = true;

        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                if (mDataList == null) {
                    throw new NullPointerException("mDataList is null");
                } else if (mItemClass == null) {
                    throw new NullPointerException("mArrayClass is null");
                }

                Uri uri;
                String[] projection;
                String where = null;
                String orderBy = "";

                if (mMediaType == MediaType.IMAGES) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    // Column 2 is the count expression; the loop reads it by index because it has
                    // no named column.
                    projection = new String[]{
                            "DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA,
                            "count(" + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + ")"
                    };

                    where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    // The selection carries a GROUP BY between its parentheses, so each returned
                    // row stands for one bucket and the count gives that bucket's number of items.
                    orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_MODIFIED + " DESC, " + MediaStore.Images.Media.DATE_ADDED+" DESC";

                } else if(mMediaType == MediaType.VIDEOS) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{
                            "DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATA,
                            "count(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ")"
                    };

                    where = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                    orderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC, " + MediaStore.Video.Media.DATE_MODIFIED + " DESC, " + MediaStore.Video.Media.DATE_ADDED+" DESC";

                } else {
                    uri = MediaStore.Files.getContentUri("external");
                    // Mixed mode groups by parent folder id instead of bucket name, and the bucket
                    // name is then taken from the path.
                    projection = new String[]{ "DISTINCT " + MediaStore.Files.FileColumns.PARENT,
                            MediaStore.Files.FileColumns.DATA,
                            "count(" +MediaStore.Files.FileColumns.PARENT + ")"
                    };

                    where = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                    + " OR "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                                    + " AND "
                                    + MediaStore.Files.FileColumns.PARENT + " IS NOT NULL) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;

                    orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED+" DESC, "+MediaStore.Files.FileColumns.DATE_ADDED+" DESC";
                }

                // Unlike loadMedia's cursor, this one is local and is closed in finally whether
                // the loop ends normally or throws.
                Cursor c = mContext.getContentResolver().query(uri, projection, where, null, orderBy);
                try {

                if (mClearOnLoad) {
                    mDataList.clear();

                    if (mSectionList != null)
                        mSectionList.clear();
                }

                Logger.e("cursor load " + c.getCount());

                // bucketNameCol is -1 in mixed mode and parentCol is -1 in the image and video
                // modes, so parent stays -1 there.
                int bucketNameCol = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int sourceCol = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                int parentCol = c.getColumnIndex(MediaStore.Files.FileColumns.PARENT);

                // 목록 사용
                synchronized (lock) {
                    int count = 0, totalCount = 0;
                    while (c.moveToNext()) {
                        String data = c.getString(sourceCol);

                        String bucket;
                        if (bucketNameCol == -1) {
                            String[] tmp = data.split("/");
                            bucket = tmp[tmp.length - 2];
                        } else {
                            bucket = c.getString(bucketNameCol);
                        }

                        if(bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        }

                        int parent = -1;
                        if (parentCol != -1)
                            parent = c.getInt(parentCol);

                        int counts = 0;
                        if (!c.isNull(2)) {
                            counts = c.getInt(2);
                        }

                        // Only LabelItem lists receive entries; with any other item class the rows
                        // are read and only logged.
                        if (mItemClass == LabelItem.class) {
                            // The first accepted row also creates the leading "All Photos" entry,
                            // with order -1 and that row's path as its title.
                            if (count == 0) {
                                LabelItem first = new LabelItem();
                                first.order = -1;
                                first.setSubtitle(ALL_PHOTOS_LABEL);
                                first.setTitle(data);
                                ((ArrayList) mDataList).add(first);

                                count++;
                            }

                            // totalCount is summed before the gif check, so buckets skipped below
                            // still add to the all-photos total.
                            totalCount += counts;
                            count++;

                            // Buckets with a single item whose sample path ends in "gif" get no
                            // entry.
                            if (counts == 1 && data != null && data.endsWith("gif")) {
                                Logger.e("!!!! pass gif");
                                continue;
                            }

                            // order holds the parent folder id (-1 outside mixed mode), subtitle
                            // the bucket name, title the grouped row's sample path and code the
                            // item count.
                            LabelItem item = new LabelItem();
                            item.order = parent;
                            item.setSubtitle(bucket);
                            item.setTitle(data);
                            item.setCode(counts);

                            ((ArrayList) mDataList).add(item);
                        }
                        Logger.e(mDataList.size()+" / "+data +" "+bucket);
                    }

                    // The leading entry gets the sum of every bucket count. For example, Camera
                    // with 40 and Screenshots with 10 give an All Photos code of 50; with no other
                    // entry the total is not written.
                    if (mItemClass == LabelItem.class && mDataList.size() > 1) {
                        ((LabelItem) mDataList.get(0)).setCode(totalCount);
                    }
                }

                } finally {
                    if (c != null)
                        c.close();
                }

                e.onNext(new Object());
                e.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object value) {
                        if (mCompleteListener != null) {
                            mCompleteListener.onComplete();
                        }

                        mLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("Error : "+e.getLocalizedMessage());
                        mLoading = false;
                        if (mCompleteListener != null) {
                            mCompleteListener.onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * True only while loadMedia's cursor is open and positioned before its last row. After onNext
     * sets a finished cursor to null, this returns false.
     */
    public boolean hasMore() {
        if(mCursor != null) {
            if (mCursor.isLast())
                return false;

            return !mCursor.isAfterLast();
        }

        return false;
    }

    /**
     * Counts rows in uri whose DATE_MODIFIED is greater than date, using the column's own unit. It
     * returns 0 for a null context or uri, an empty or null result, or any exception.
     */
    public static int countSince(Context context, Uri uri, long date) {
        if(context == null || uri == null) return 0;

        try {
            int count = 0;
            String[] projection = {"count(*)"};
            String where = MediaStore.Images.Media.DATE_MODIFIED+ " > "+date;
            Cursor c = context.getContentResolver().query(uri, projection, where, null, null);

            // count(*) yields a single row, and column 0 holds the number.
            if(c!=null && c.getCount() > 0){
                c.moveToFirst();
                count = c.getInt(0);
                c.close();

                Logger.e("uri "+uri.toString()+" count : "+count);
                return count;
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * DB 결과를 반영한 값을 기반으로 아이템을 생성 후 목록에 추가한다.
     */
    private void addItem(String data, long dateTaken, String sessionTitle, int mediaId, String fileName, String bucketName, boolean sectionDuple, int sectionIndex, long mediaDuration, int mediaWidth, int mediaHeight, int mediaRotation) {
        // Builds one entry of the configured item class and appends it to mDataList. Section
        // headers and header-related ads are created only for the first row of a section, which is
        // when sectionDuple is false.
        if (mItemClass == MediaItem.class) {
            // For MediaItem lists the header is attached to the first item of its section and is
            // not added to mSectionList.
            MediaItem item = new MediaItem<>(mediaId, null);
            item.path = data;
            item.dateModified = String.valueOf(dateTaken);
            item.setDateKey(sessionTitle);
            item.type = mediaId;
            item.name = bucketName;

            if (!sectionDuple) {
                AlbumHeaderItem sectionItem = new AlbumHeaderItem(sectionIndex, mContext);
                sectionItem.setCustomTitle(mTodayLabel);
                sectionItem.setTitle(sessionTitle);

                item.setPosition(sectionIndex);
                item.setHeader(sectionItem);
            } else {
                // Duplicate rows take the section number already stored for their key.
                item.setPosition(mMediaItemMap.get(sessionTitle));
            }

            ((ArrayList) mDataList).add(item);
        } else if(mItemClass == GalleryImageItem.class) {
            GalleryImageItem item = new GalleryImageItem(mediaId, null);
            item.path = data;
            // dateAdded receives the DATE_MODIFIED value read by loadMedia, as a decimal string.
            item.dateAdded = String.valueOf(dateTaken);
            item.setDateKey(sessionTitle);
            item.albumId = mediaId;
            item.title = fileName;
            item.bucketName = bucketName;

            try {
                // dateAdded holds the date as a decimal string and is parsed back here. Items
                // newer than mMaxDate are marked selected and counted in mAdCount. The default of
                // Long.MAX_VALUE marks none, and a value of 0 or less disables the check.
                if (mMaxDate > 0 && Long.parseLong(item.dateAdded) > mMaxDate) {
                    ArrayList<String> filterNames = CameraConfig.filterNames;
                    item.selected = true;
                    mAdCount++;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
            }

            // video options
            if(mediaDuration > -1) {
                item.durationSeconds = mediaDuration;
                item.videoWidth = mediaWidth;
                item.videoHeight = mediaHeight;
                item.orientation = mediaRotation;
            }

            if (!sectionDuple) {
                if(mWithAd) {
                    AlbumAdItem ad;

                    // 헤더 배너 앞 Add_with line
                    if(mAdMode == AdMode.ADD_WITH_LINE_FRONT_OF_HEADER && (sectionIndex-1) % CameraConfig.maxItemCount == 0) {
                        ad = new AlbumAdItem(mediaId + 1, R.layout.layout_ad);
                        ad.setAdListener(mAdListener);
                        ad.setSpanValue(sectionIndex);
                        ad.setLabel(sessionTitle);

                        ((ArrayList) mDataList).add(ad);
                    } else if(mAdMode == AdMode.ADD_WITH_LINE_END_OF_SECTION && sectionIndex > 1 && (sectionIndex+1) % CameraConfig.maxItemCount == 0) {
                        ad = new AlbumAdItem(mediaId + 1, R.layout.layout_ad);
                        ad.setAdListener(mAdListener);
                        ad.setSpanValue(sectionIndex);
                        ad.setLabel(sessionTitle);

                        ((ArrayList) mDataList).add(ad);
                    }
                }

                // Every new section's header is added to mSectionList, whichever ad mode applies.
                AlbumHeaderItem sectionItem = new AlbumHeaderItem(sectionIndex, mContext);
                sectionItem.setShowSelectAll(mHeaderEnabled);
                sectionItem.setCustomTitle(mTodayLabel);
                sectionItem.setTitle(sessionTitle);
                sectionItem.setSelectAllListener(mListener);

                mSectionList.add(sectionItem);
                // In this mode the ad carries the header through setDataSource and the item gets
                // none; in every other case the first item of the section holds the header.
                if(mWithAd && (mAdMode == AdMode.ADD_WITH_LINE_BEHIND_OF_HEADER && (sectionIndex-1) % CameraConfig.maxItemCount == 0)) {
                    AlbumAdItem ad = new AlbumAdItem(mediaId + 1, R.layout.layout_ad);
                    ad.setAdListener(mAdListener);
                    ad.setSpanValue(sectionIndex);
                    ad.setLabel(sessionTitle);
                    ad.setDataSource(sectionItem);

                    ((ArrayList) mDataList).add(ad);
                } else {
                    item.setHeader(sectionItem);
                }

                item.setPosition(sectionIndex);
            } else {
                item.setPosition(mMediaItemMap.get(sessionTitle));
            }

            ((ArrayList) mDataList).add(item);
        } else if(mItemClass == EffectInfo.class){
            // EffectInfo lists get no sections or ads; the date is stored as a string in
            // originSource.
            EffectInfo item = new EffectInfo();
            item.fileId = mediaId;
            item.source = data;
            item.originSource = String.valueOf(dateTaken);

            ((ArrayList) mDataList).add(item);
        }
    }
    /**
     * Called at the start of each loadMedia row loop; it does nothing when ads are off.
     */
    private void resetAdState(){
        if(mWithAd){
            mAdUnitCounter = 1;
            mAdLineCounter = 0;
            mAdCellCounter = false;
        }
    }
    /**
     * Example: the first row of a section sets the line counter to 1, and the next two rows take
     * it to 2 and then 3; at 3 mAdUnitCounter goes up by one.
     */
    private void updateAdCounter(boolean newSession){
        if(mWithAd) {
            if (newSession){
                mAdLineCounter = 1;
            } else {
                mAdLineCounter++;
                if(mAdLineCounter % 3 == 0){
                    mAdUnitCounter++;
                }
            }
        }
    }
    /**
     * Arms an ad according to the mode and places it once the line counter is a multiple of 3. It
     * returns countAd plus one when an ad is added, which loadMedia stores back into its row
     * count.
     */
    private int insertAd(int countAd, String sessionTitle){
        int battedCount = countAd;
        // cell 하나 계속 추가됨, 광고!
        if(mWithAd){
            if(!mAdCellCounter) {
                if (mAdMode == AdMode.ADD_WITH_UNIT) {
                    // adUnitSize 마다 line을 타게 하고, 3개 라인마다 셀 추가한다.
                    if(mDataList.size() % mAdUnitSize == 0){
                        mAdCellCounter = true;
                    }
                } else if(mAdMode == AdMode.ADD_WITH_ARRAY_UNIT){
                    // Arms only when the list size exactly equals one of the mAdUnit values.
                    for(int unit : mAdUnit){
                        if(unit == mDataList.size()){
                            mAdCellCounter = true;
                            break;
                        }
                    }
                } else if(mAdMode == AdMode.ADD_WITH_LINE) {
                    // With mAdUnitSize 30 and the counter starting at 1, 29 raises (one per three
                    // rows) are needed before it arms; the counter then restarts at 1.
                    if(mAdUnitCounter % mAdUnitSize == 0){
                        mAdCellCounter = true;
                        mAdUnitCounter = 1;
                    }
                }
            }

            // An armed ad waits for a line boundary. If it is armed while the counter is 2, it is
            // placed after the next row brings the counter to 3, and then the counter restarts at
            // 0.
            if(mAdCellCounter && (mAdLineCounter % 3) == 0) {
                AlbumAdItem ad = new AlbumAdItem(countAd+1, R.layout.layout_ad);
                ad.setAdListener(mAdListener);
                // The ad is tied to the section of the row just added.
                ad.setSpanValue(mSectionIndex-1);
                ad.setLabel(sessionTitle);

                ((ArrayList) mDataList).add(ad);

                battedCount++;
                mAdLineCounter = 0;
                mAdCellCounter = false;
            }
        }

        return battedCount;
    }

    /**
     * Drops the listener and context and closes any open cursor. Later loads need the context,
     * which is set only by the constructor.
     */
    public void release() {
        mLoadListener = null;
        mContext = null;

        if(mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Used as the subtitle of the leading entry that loadBuckets adds to LabelItem lists.
     */
    public static String ALL_PHOTOS_LABEL = "All Photos";
}
