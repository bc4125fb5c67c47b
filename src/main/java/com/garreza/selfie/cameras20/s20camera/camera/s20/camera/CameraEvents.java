/*
 * Defines the message objects that parts of the camera screen pass to one another. Each nested
 * static class is one kind of notification: its class names the notification and its fields hold
 * that notification's values. Classes with a payload take their values in a constructor and expose
 * them through getters. None has a setter, so fields keep the values given at construction. The
 * empty classes carry meaning by their type alone. Several types carry camera values defined
 * elsewhere, such as FlashMode, CaptureStage, CameraListener and FaceData.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.CandyFilter;
import com.garreza.selfie.cameras20.s20camera.camera.s20.filter.FilterItem;
import com.garreza.selfie.cameras20.s20camera.camera.s20.model.FaceData;
import com.jpbrothers.android.engine.filter.EngineFilter;
import com.jpbrothers.android.engine.filter.FilterGroup;

import java.util.ArrayList;

public class CameraEvents {

    /**
     * Carries a CapturedImage reference as the preview state itself, so a receiver gets that
     * object rather than a flag or an index describing it.
     */
    public static class PreviewStateEvent
    {
        private final CapturedImage state;

        public PreviewStateEvent(CapturedImage state) {
            this.state = state;
        }

        public CapturedImage getState() {
            return state;
        }
    }

    public static class GridVisibility
    {
        private final boolean visible;

        public GridVisibility(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * Only the press flag is kept; the constructor is package-private, so only classes in this
     * package can create a TouchState, while any receiver can read isPressed.
     */
    public static class TouchState
    {
        private final boolean pressed;

        TouchState(boolean pressed) {
            this.pressed = pressed;
        }

        public boolean isPressed() {
            return pressed;
        }
    }

    /**
     * Holds the bitmap by reference: nothing here copies or recycles it, so whoever created it
     * keeps control of its lifetime.
     */
    public static class ThumbnailReady
    {
        private final Bitmap thumbnail;

        public ThumbnailReady(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /**
     * Has no fields; posting an instance is itself the request, and any two instances are
     * interchangeable.
     */
    public static class FocusRequest { }

    public static class ZoomLevel
    {
        /**
         * Declared without private, so code in this package can read level directly as well as
         * through getLevel.
         */
        final int level;

        public ZoomLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Groups what a capture needs in one object: a quality value, whether the output is mirrored,
     * and a CameraListener value of the kind getPreviewRatio maps to full, 4:3 or 1:1.
     */
    public static class CaptureRequest
    {
        private final int quality;
        private final boolean mirrored;
        private final CameraListener config;

        public CaptureRequest(int quality, boolean mirrored, CameraListener config) {
            this.quality = quality;
            this.mirrored = mirrored;
            this.config = config;
        }

        public CameraListener getConfig() {
            return config;
        }

        public int getQuality() {
            return quality;
        }

        public boolean isMirrored() {
            return mirrored;
        }
    }

    public static class RecordingState
    {
        private final boolean recording;

        public RecordingState(boolean recording) {
            this.recording = recording;
        }

        public boolean isRecording() {
            return recording;
        }
    }

    public static class MuteState
    {
        private final boolean muted;

        public MuteState(boolean muted) {
            this.muted = muted;
        }

        public boolean isMuted() {
            return muted;
        }
    }

    /**
     * label and selected are not final, but with no setters they still keep their constructor
     * values.
     */
    public static class LabelState
    {
        private String label;
        private boolean selected;

        public LabelState(String label, boolean selected) {
            this.label = label;
            this.selected = selected;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Has only the implicit constructor and nothing assigns enabled, so isEnabled returns false
     * for every instance.
     */
    public static class ToggleState
    {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Tags the new size with a CaptureStage of RESET, FIRST, BETWEEN or LAST, so one event type
     * serves every stage and a receiver branches on getStage.
     */
    public static class SizeChange
    {
        private final CaptureStage stage;
        private final int width;
        private final int height;

        public SizeChange(CaptureStage stage, int width, int height) {
            this.stage = stage;
            this.width = width;
            this.height = height;
        }

        public CaptureStage getStage() {
            return stage;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class SeekPosition
    {
        private final int position;

        public SeekPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class SelectionIndex
    {
        private final int index;

        public SelectionIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class ProgressValue
    {
        private final int value;

        public ProgressValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class ShutterSound
    {
        private final boolean enabled;

        public ShutterSound(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Pairs a FlashMode with an enabled flag, so the mode and whether flash applies arrive in one
     * event.
     */
    public static class FlashChange
    {
        private final FlashMode flashMode;
        private final boolean enabled;

        public FlashChange(FlashMode flashMode, boolean enabled) {
            this.flashMode = flashMode;
            this.enabled = enabled;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class ModeChange
    {
        private final boolean animated;
        private final FlashMode flashMode;
        private final boolean flipped;

        /**
         * Parameters run flashMode, animated, flipped, while the fields are declared with animated
         * first; callers passing the two booleans must keep animated before flipped.
         */
        public ModeChange(FlashMode flashMode, boolean animated, boolean flipped) {
            this.animated = animated;
            this.flashMode = flashMode;
            this.flipped = flipped;
        }

        public boolean isAnimated() {
            return animated;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }
    }

    /**
     * Bundles the EngineFilter with the FilterItem chosen for it, plus a quality value and a flip
     * flag; the fields are not final, but nothing reassigns them after construction.
     */
    public static class FilterChange
    {
        private EngineFilter engine;
        private FilterItem filter;
        private int quality;
        private boolean flipped;

        public FilterChange(EngineFilter engine, FilterItem filter, int quality, boolean flipped) {
            this.engine = engine;
            this.filter = filter;
            this.quality = quality;
            this.flipped = flipped;
        }

        public EngineFilter getEngine() {
            return engine;
        }

        public FilterItem getFilter() {
            return filter;
        }

        public int getQuality() {
            return quality;
        }

        public boolean isFlipped() {
            return flipped;
        }
    }

    public static class PreviewSize
    {
        private final int width;
        private final int height;

        public PreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Keeps a request code, a result code and an Intent together, so a receiver can match
     * getRequestCode and check getResultCode before reading getData, which is stored as given,
     * null included.
     */
    public static class ActivityResult
    {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * The lists are stored by reference, not copied, so changes the sender makes afterwards show
     * through getNames and getPaths.
     */
    public static class FileListResult {

        private final int selectedIndex;
        private final ArrayList<String> names;
        private final ArrayList<String> paths;
        private final boolean sorted;

        /**
         * Nothing checks that names and paths have equal sizes or that selectedIndex falls inside
         * them; receivers that index the lists rely on the sender for that.
         */
        public FileListResult(int selectedIndex, ArrayList<String> names,
                              ArrayList<String> paths, boolean sorted) {
            this.selectedIndex = selectedIndex;
            this.names = names;
            this.paths = paths;
            this.sorted = sorted;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public ArrayList<String> getNames()
        {
            return names;
        }

        public ArrayList<String> getPaths()
        {
            return paths;
        }

        public boolean isSorted()
        {
            return sorted;
        }
    }
    public static class ItemCount
    {
        private final int count;

        public ItemCount(int count)
        {
            this.count = count;
        }

        public int getCount()
        {
            return count;
        }
    }

    /**
     * Lets an android.os.Message travel as an event; the holder keeps the same Message object, not
     * a copy of its fields.
     */
    public static class MessageHolder
    {
        private Message message;

        public MessageHolder(Message message)
        {
            this.message = message;
        }

        public Message getMessage()
        {
            return message;
        }
    }

    /**
     * The two constructors fill different fields: the Uri pair form sets sourceUri and leaves
     * shared false, while the flag form leaves sourceUri null.
     */
    public static class ShareRequest {
        private boolean shared = false;
        private Uri fileUri;
        private Uri sourceUri;

        public ShareRequest(Uri fileUri, Uri sourceUri) {
            this.fileUri = fileUri;
            this.sourceUri = sourceUri;
        }

        public ShareRequest(Uri fileUri, boolean shared) {
            this.fileUri = fileUri;
            this.shared = shared;
        }

        public boolean isShared() {
            return shared;
        }

        public Uri getFileUri() {
            return fileUri;
        }
    }

    public static class TimerTick
    {
        private final int count;
        private final boolean repeating;

        public TimerTick(int count, boolean repeating) {
            this.count = count;
            this.repeating = repeating;
        }

        public boolean isRepeating() {
            return repeating;
        }
    }

    public static class ExposureChange
    {
        private final int exposure;

        public ExposureChange(int exposure) {
            this.exposure = exposure;
        }
    }

    public static class PointerState
    {
        private int action;
        private int x;
        private int y;

        /**
         * Stores an action code and integer x and y; like TouchState, only code in this package
         * can construct it.
         */
        PointerState(int action, int x, int y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    public static class Orientation
    {
        private int degrees;

        public Orientation(int degrees) {
            this.degrees = degrees;
        }

        public int getDegrees() {
            return degrees;
        }
    }

    public static class AspectRatio
    {
        private double ratio;

        public AspectRatio(double ratio) {
            this.ratio = ratio;
        }

        public double getRatio() {
            return ratio;
        }
    }

    public static class ExposureLock
    {
        private final boolean locked;

        public ExposureLock(boolean locked) {
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /**
     * getFilter returns a CameraMode value, paired with a flag saying whether it is active; only
     * code in this package can construct it.
     */
    public static class FilterState
    {
        private final CameraMode filter;
        private final boolean active;

        FilterState(CameraMode filter, boolean active) {
            this.filter = filter;
            this.active = active;
        }

        public CameraMode getFilter() {
            return filter;
        }

        public boolean isActive() {
            return active;
        }
    }

    public static class FocusIndex
    {
        private int index;

        public FocusIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Pairs a CameraListener value with a FaceData preset; only code in this package can construct
     * it.
     */
    public static class PairHolder
    {
        private CameraListener camera;
        private FaceData effect;

        PairHolder(CameraListener camera, FaceData effect) {
            this.camera = camera;
            this.effect = effect;
        }

        public CameraListener getCamera() {
            return camera;
        }

        public FaceData getEffect() {
            return effect;
        }
    }

    /**
     * Wraps an EngineFilter by reference, so the receiver works on the same engine instance the
     * sender holds.
     */
    public static class EngineHolder
    {
        private EngineFilter engine;

        public EngineHolder(EngineFilter engine) {
            this.engine = engine;
        }

        public EngineFilter getEngine() {
            return engine;
        }
    }

    public static class FlashVisibility
    {
        private final boolean visible;

        /**
         * Package-private constructor, so only code in this package can create this event.
         */
        FlashVisibility(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * This class and the empty ones after it carry no data; a receiver tells them apart by class
     * alone.
     */
    public static class CancelEvent
    {

    }

    public static class DismissEvent
    {

    }

    public static class HideEvent
    {

    }

    public static class ResumeEvent
    {

    }

    public static class ReadyEvent
    {

    }

    public static class StartEvent
    {

    }

    public static class PauseEvent
    {

    }

    public static class SaveEvent
    {

    }

    public static class FocusEvent
    {

    }

    public static class ShutterEvent
    {

    }

    /**
     * Package-private, unlike the public ShutterEvent, so only code in this package can name or
     * create it; ResultEvent and ScreenEvent below are declared the same way.
     */
    static class ShutterEvent2
    {

    }

    public static class RecordStartEvent
    {

    }

    public static class RecordStopEvent
    {

    }

    static class ResultEvent
    {

    }

    static class ScreenEvent
    {

    }
    /**
     * A filter was built and applied to the preview; fromUser is false for a preview of the
     * filter list.
     */
    public static class FilterApplied
    {
        private final FilterGroup filter;
        private final CandyFilter candyFilter;
        private final int position;
        private final boolean fromUser;

        public FilterApplied(FilterGroup filter, CandyFilter candyFilter, int position, boolean fromUser) {
            this.filter = filter;
            this.candyFilter = candyFilter;
            this.position = position;
            this.fromUser = fromUser;
        }

        public FilterGroup getFilter() {
            return filter;
        }

        public CandyFilter getCandyFilter() {
            return candyFilter;
        }

        public int getPosition() {
            return position;
        }

        public boolean isFromUser() {
            return fromUser;
        }
    }

    public static class BrightnessVisibility
    {
        private final boolean visible;

        public BrightnessVisibility(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * The error flag travels separately from the message, so the same message field can be sent
     * with error set or not.
     */
    public static class ErrorEvent
    {
        private final String message;
        private final boolean error;

        public ErrorEvent(String message, boolean error) {
            this.message = message;
            this.error = error;
        }

        public String getMessage() {
            return message;
        }

        public boolean isError() {
            return error;
        }
    }

    /**
     * Carries the camera helper's code for the opened camera: its largest zoom step, 0 when it
     * cannot zoom. The camera UI sizes its pinch zoom by it.
     */
    public static class ErrorCode
    {
        private final int code;

        public ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Besides the current mode, reports whether the camera offers flash modes and whether the
     * flash control is hidden, so a receiver can set the mode and the control's visibility from
     * one event.
     */
    public static class FlashState
    {
        private final FlashMode flashMode;
        private final boolean hasFlashModes;
        private final boolean hideFlash;

        public FlashState(FlashMode flashMode, boolean hasFlashModes, boolean hideFlash) {
            this.flashMode = flashMode;
            this.hasFlashModes = hasFlashModes;
            this.hideFlash = hideFlash;
        }

        public FlashMode getFlashMode() {
            return flashMode;
        }

        public boolean hasFlashModes() {
            return hasFlashModes;
        }

        public boolean isHideFlash() {
            return hideFlash;
        }
    }

    /**
     * isFront tells the camera that was left, not the one switched to.
     */
    public static class CameraSwitched
    {
        /**
         * ratio holds a CameraListener value, the same type CaptureRequest carries and
         * getPreviewRatio turns into a preview ratio.
         */
        private final int cameraId;
        private final boolean isFront;
        private final CameraListener ratio;

        public CameraSwitched(int cameraId, boolean isFront, CameraListener ratio) {
            this.cameraId = cameraId;
            this.isFront = isFront;
            this.ratio = ratio;
        }

        public int getCameraId() {
            return cameraId;
        }

        public boolean isFront() {
            return isFront;
        }

        public CameraListener getRatio() {
            return ratio;
        }
    }

    public static class StickerPanelEvent
    {
        private final boolean open;

        public StickerPanelEvent(boolean open) {
            this.open = open;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /**
     * The visibility value is kept as the int it was given, so combined flag bits pass through
     * unchanged.
     */
    public static class SystemUiVisibility
    {
        private final int visibility;

        public SystemUiVisibility(int visibility) {
            this.visibility = visibility;
        }

        public int getVisibility() {
            return visibility;
        }
    }

    public static class ShowResultEvent
    {
        private final boolean showResult;

        public ShowResultEvent(boolean showResult) {
            this.showResult = showResult;
        }

        public boolean isShowResult() {
            return showResult;
        }
    }

    /**
     * The collage preset (FaceData) in use changed; null for none.
     */
    public static class FaceDataChanged
    {
        private final FaceData faceData;

        public FaceDataChanged(FaceData faceData) {
            this.faceData = faceData;
        }

        public FaceData getFaceData() {
            return faceData;
        }
    }

    /**
     * BeautyChanged and the empty classes after it are signals with no payload, like the empty
     * classes above.
     */
    public static class BeautyChanged
    {

    }

    public static class LandingClosedEvent
    {

    }

    public static class GalleryOpenEvent
    {

    }

    public static class SimilarFlag
    {

    }

    public static class TouchDownEvent
    {

    }

    public static class CaptureFinishedEvent
    {

    }

    public static class FirstRunEvent
    {

    }

    public static class BackToPreviewEvent
    {

    }
}
