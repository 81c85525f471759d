/*
 * Bridges a Flutter method channel to a native audio engine and to OpenGL renderers drawn into
 * Flutter textures, and keeps a static now-playing list that drives track changes. onMethodCall
 * turns each call name into an integer id through a local constant table. A second switch then
 * reads typed arguments with the get* helpers, calls JNIUtils or the playlist helpers, and answers
 * once through the Result. Playback events travel the other way through callDartMethod. When the
 * app's task is running they are posted to the main thread as maps on the event channel; otherwise
 * they are handled here by stepping the playlist, driving the engine and sending the current
 * song's metadata to an audio service by intent. The playlist, current index, looping and shuffle
 * state, context and event sink are static, shared by the instance callbacks and the static entry
 * points.
 */
package com.sylania.flutteropengl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Registered as the channel's handler in onAttachedToEngine. Instance state covers only the
 * texture registry, the shared surface texture entry and the renderers, while playlist and channel
 * state is static.
 */
public class FlutteropenglPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

  enum PlaybackState { none, stopped, paused, playing, buffering, connecting }
  /**
   * Only ordinals cross to Dart, under the key PlaybackEvent, so the order of these constants is
   * the wire format: needNextSong is 1, play is 4, playID is 7 and endOfSaveCurrentRangeCallback
   * is 14. Inserting or reordering a constant shifts every later value the Dart side decodes.
   */
  enum PlaybackEvent { none, needNextSong, skipToNext, skipToPrevious, play, pause, stop, playID, circularBufferRecordingStarted, circularBufferRecordingStopped, endOfRecordDSPCallback, encodeRecordingStopped, endOfRecordToConvertCallback, endOfPlayCurrentRangeCallback, endOfSaveCurrentRangeCallback}

  /**
   * Both are set to none in onAttachedToEngine.
   */
  private static PlaybackState state;
  private static PlaybackEvent event;
  private static final boolean DEBUG_OPENGL_PLUGIN = false;
  private static final String TAG = FlutteropenglPlugin.class.getSimpleName();
  /**
   * Kept apart from nowPlayingSongs: it is only stored by setVisibleList and returned by
   * getVisibleList, and no playback step indexes into it.
   */
  private static List<NowPlaying> visibleSongs;
  /**
   * Positions in this list are the song ids used by currSongID, playID, getNextID and the playID
   * event; entries are shared objects whose isAlreadyListened flag changes as songs play.
   */
  private static List<NowPlaying> nowPlayingSongs;
  /**
   * -1 means no current song. It is an index into nowPlayingSongs, not the NowPlaying.ID string,
   * and setters do not range-check it, so readers compare it against the list size.
   */
  private static int currSongID = -1;
  /**
   * setLooping indexes values() with the raw integer from Dart, so 0 is loopList, 1 loopSong, 2
   * stopAtSongEnd and 3 stopAtListEnd; the declaration order is part of the protocol.
   */
  enum LoopingState    { loopList, loopSong, stopAtSongEnd, stopAtListEnd}
  private static LoopingState currLooping = LoopingState.loopList;
  /**
   * When true, getNextID picks randomly among unlistened songs and ignores currLooping.
   */
  private static boolean currShuffle = false;

  /**
   * One playlist entry as received from Dart; every field but the flag is a string taken from the
   * map as is and sent back out by the list getters and sendSetMediaToAudioService.
   */
  private static class NowPlaying {
    String ID;
    String songFileName;
    String album;
    String title;
    String artist;
    String duration;

    /**
     * Set by playID and setCurrSongID. Shuffle only picks songs with it false, and clears it on
     * every entry once none is left.
     */
    boolean isAlreadyListened;

    NowPlaying(String ID, String songFileName, String album, String title, String artist, boolean isAlreadyListened, String duration) {
      this.ID = ID;
      this.songFileName = songFileName;
      this.album = album;
      this.title = title;
      this.artist = artist;
      this.isAlreadyListened = isAlreadyListened;
      this.duration = duration;
    }

  }

  private TextureRegistry textures;
  /**
   * Renderers keyed by the texture entry id that createNDK returns to Dart; setShaderNDK and
   * stopNDK look them up by the textureId Dart sends back.
   */
  private final LongSparseArray<OpenGLNDKController> rendersNDK = new LongSparseArray<>();

  private static Activity mActivity;
  private static Context mContext;
  private static MethodChannel channel;
  private static EventChannel eventChannel;
  private static EventChannel.EventSink eventSink;
  /**
   * Holds the most recently constructed instance.
   */
  private static FlutteropenglPlugin _instance;

  public FlutteropenglPlugin() {
    _instance = this;
  }

  /**
   * Delivers a named playback event. When isRunning finds the app's task, the event is posted to
   * the main looper and sent to Dart over the event channel; otherwise the same names are acted on
   * natively, so track changes, play and pause keep working without Dart. Unknown names do nothing
   * on either path, and stop ends the process on both.
   */
  public static void callDartMethod(final String message, final int intParam) {
    boolean isActivityFound = false;
    // Without a context isRunning cannot be asked, so the native branch below is taken.
    if (mContext != null && mContext.getApplicationContext() != null) {
      isActivityFound = FlutteropenglPlugin.isRunning(mContext);
    }

    Log.i(TAG, "JAVA callDartMethod()   message: " + message + "  isActivityFound: " + isActivityFound);
    if (isActivityFound) {
      // With the task running but no Dart listener, the event is dropped here and the native
      // branch is not used either.
      if (eventSink == null) return;

      // An EventSink must be used on the platform main thread, so the send is posted to the main
      // looper rather than made on the calling thread.
      Looper mainLooper = mContext.getApplicationContext().getMainLooper();
      new Handler(mainLooper).post(new Runnable() {
        @Override
        public void run() {
          // Dart may have stopped listening since the post.
          if (eventSink == null) return;
          // Each map carries the event's ordinal under PlaybackEvent and an int under param. Only
          // circularBufferRecordingStopped, play, pause and playID forward intParam; the rest send
          // -1. For example, playID with intParam 3 sends {PlaybackEvent: 7, param: 3}.
          switch (message) {
            case "endOfPlayCurrentRangeCallback":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.endOfPlayCurrentRangeCallback.ordinal());
                put("param", -1);
              }});
              break;

            case "endOfSaveCurrentRangeCallback":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.endOfSaveCurrentRangeCallback.ordinal());
                put("param", -1);
              }});
              break;

            case "endOfRecordToConvertCallback":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.endOfRecordToConvertCallback.ordinal());
                put("param", -1);
              }});
              break;

            case "encodeRecordingStopped":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.encodeRecordingStopped.ordinal());
                put("param", -1);
              }});
              break;

            case "circularBufferRecordingStarted":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.circularBufferRecordingStarted.ordinal());
                put("param", -1);
              }});
              break;

            case "circularBufferRecordingStopped":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.circularBufferRecordingStopped.ordinal());
                put("param", intParam);
              }});
              break;

            case "endOfRecordDSPCallback":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.endOfRecordDSPCallback.ordinal());
                put("param", -1);
              }});
              break;

            case "skipToNext":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.skipToNext.ordinal());
                put("param", -1);
              }});
              break;
            case "needNextSong":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.needNextSong.ordinal());
                put("param", -1);
              }});
              break;
            case "skipToPrevious":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.skipToPrevious.ordinal());
                put("param", -1);
              }});
              break;
            case "play":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.play.ordinal());
                put("param", intParam);
              }});
              break;
            case "pause":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.pause.ordinal());
                put("param", intParam);
              }});
              break;

            case "playID":
              eventSink.success(new HashMap<String, Integer>() {{
                put("PlaybackEvent", PlaybackEvent.playID.ordinal());
                put("param", intParam);
              }});
              break;

            // stop sends nothing to Dart. It kills the process from the main thread, and
            // System.exit runs only if killProcess has not already ended it.
            case "stop":
              android.os.Process.killProcess(android.os.Process.myPid());
              System.exit(0);
              break;
            default:
              break;
          }
        }
      });

    } else {
      // Native handling when the app's task is not found: the playlist is stepped, the engine is
      // driven directly and the audio service is told about the new current song.
      switch (message) {
        case "skipToNext":
        case "needNextSong":
          // skipToNext and needNextSong share one path. With 4 songs, loopList, no shuffle and
          // currSongID 3, playNext wraps to song 0 and plays it, and the service gets song 0's
          // metadata.
          FlutteropenglPlugin.playNext();
          sendSetMediaToAudioService();
          break;

        case "skipToPrevious":
          FlutteropenglPlugin.playPrevious();
          sendSetMediaToAudioService();
          break;

        case "play":
          // -1 is passed as the fade time, the same value onMethodCall's play and pause forward
          // when fadeMs is missing.
          JNIUtils.nativeAudioEnginePlay(-1);
          break;

        case "pause":
          JNIUtils.nativeAudioEnginePause(-1);
          break;

        case "stop":
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(0);
          break;

        case "playID":
          // intParam is stored before playID checks its range. Out of range, nothing plays and
          // sendSetMediaToAudioService sends nothing.
          currSongID = intParam;
          FlutteropenglPlugin.playID(intParam);
          sendSetMediaToAudioService();
          break;

        default:
          break;
      }

    }
  }

  /**
   * Tri-state: 1 for Boolean true, 0 for false, and -1 for null or any other type. Callers compare
   * against 1, so a missing flag counts as false.
   */
  private int getBoolean(Object value){
    return (value instanceof Boolean) ? (((Boolean) value).booleanValue() ? 1 : 0) : -1;
  }

  private static int getCurrSongID(){
    return currSongID;
  }

  /**
   * Only a boxed Double passes. A width sent as 320.0 becomes 320 after the int cast, while 320
   * sent as an Integer yields -1.0 and then -1.
   */
  private double getDouble(Object value){
    return (value instanceof Double) ? (double)value : -1.0d;
  }

  private float getFloat(Object value){
    return (value instanceof Float ) ? (float)value : -1.0f;
  }

  /**
   * Only Integer passes; a Long, which the standard codec produces for values beyond 32 bits,
   * yields -1.
   */
  private int getInt(Object value){
    return (value instanceof Integer ) ? (int) value : -1;
  }

  private long getLong(Object value){
    return (value instanceof Long ) ? (long) value : -1;
  }

  /**
   * Picks the index of the song after currSongID without changing currSongID. -1 means nothing
   * should play, as with no list, stopAtSongEnd, or stopAtListEnd past the last song. In shuffle
   * mode it can still change state, since an exhausted list gets every flag cleared.
   */
  private static int getNextID(){
    int r = -1;
    if(nowPlayingSongs == null || nowPlayingSongs.isEmpty() ){
      return r;
    }

    if(currShuffle){
      // Collect the songs not yet listened
      List<Integer> entries = new ArrayList<>();
      for (int i = 0; i < nowPlayingSongs.size(); i++) {
        if(!nowPlayingSongs.get(i).isAlreadyListened) entries.add(i);
      }

      // if all listened reset and give a new one
      if(entries.isEmpty()){
        for (int i = 0; i < nowPlayingSongs.size(); i++) {
          nowPlayingSongs.get(i).isAlreadyListened = false;
          entries.add(i);
        }
      }

      // nextInt(n) returns 0 to n-1, so the pick always lands inside entries. A new generator
      // seeded with the clock is made on each call.
      int currRand = new Random(System.currentTimeMillis()).nextInt(entries.size());

      if(currRand >= 0 && currRand < entries.size()) r = entries.get(currRand);

      return r;
    }

    // loopSong repeats currSongID as it is, which stays -1 when no song is current.
    if(currLooping == LoopingState.loopSong) return currSongID;
    // With 5 songs, currSongID 4 wraps to 0, and currSongID -1 gives 0.
    if(currLooping == LoopingState.loopList){
      r = currSongID+1;
      if(r >= nowPlayingSongs.size()) r=0;
      return r;
    }
    if(currLooping == LoopingState.stopAtSongEnd) return r;
    // With 5 songs, currSongID 3 gives 4 and currSongID 4 gives -1, ending playback.
    if(currLooping == LoopingState.stopAtListEnd){
      r = currSongID+1;
      if(r >= nowPlayingSongs.size()) r=-1;
      return r;
    }

    return r;
  }

  private String getString(Object value){
    return (value instanceof String ) ? value.toString() : "";
  }

  /**
   * True when any task returned by getRunningTasks has a base activity from this package, compared
   * ignoring case. callDartMethod uses it to choose between sending events to Dart and handling
   * them natively.
   */
  public static boolean isRunning(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
    for (ActivityManager.RunningTaskInfo info : tasks) {
      if (context.getPackageName().equalsIgnoreCase(info.baseActivity.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  private static void playFile(final String filePath){
    JNIUtils.nativeAudioEnginePlayFile(filePath);
  }

  /**
   * Plays by list position. Out-of-range ids, -1 included, and a missing list are ignored. The
   * flag is set before the engine gets the file, so shuffle skips this song afterwards; updating
   * currSongID is left to callers.
   */
  private static void playID(final int id){
    if(nowPlayingSongs == null) return;
    if(id < 0 || id >= nowPlayingSongs.size()) return;
    nowPlayingSongs.get(id).isAlreadyListened=true;
    playFile(nowPlayingSongs.get(id).songFileName);
  }

  /**
   * Advances through getNextID and makes the result current before playing it.
   */
  private static void playNext(){
    int nextSongID = getNextID();
    // At -1, playID returns at its range check, so nothing plays and currSongID keeps its last
    // value. That value is what sendSetMediaToAudioService resends after it.
    if(nextSongID == -1) {
      playID(nextSongID);
      return;
    }
    currSongID = nextSongID;
    playID(nextSongID);
  }

  /**
   * Steps back one position and wraps from the first song to the last: with 5 songs and currSongID
   * 0, the new id is 4. Does nothing while no now-playing list is set.
   */
  private static void playPrevious(){
    if(nowPlayingSongs == null) return;
    int id = currSongID-1;
    // currSongID -1 also lands here and becomes the last index.
    if(id < 0){
      id = nowPlayingSongs.size()-1;
    }
    currSongID = id;
    playID(id);
  }

  /**
   * Sends the current song's metadata to the audio service component named below. Nothing is sent
   * when currSongID is not a position in nowPlayingSongs, as when no song is current.
   */
  public static void sendSetMediaToAudioService(){
    if(nowPlayingSongs == null || currSongID < 0 || currSongID >= nowPlayingSongs.size()) return;
    // Every value is read from the list at currSongID and passed as a string extra, with
    // fromFlutterOpenglPlugin set to setMediaItem to mark the request.
    Intent serviceIntent = new Intent();
    serviceIntent.setComponent(new ComponentName("com.sylania.selenium", "com.ryanheise.audioservice.AudioService"));
    serviceIntent.putExtra("fromFlutterOpenglPlugin", "setMediaItem");
    serviceIntent.putExtra("ID", nowPlayingSongs.get(currSongID).ID);
    serviceIntent.putExtra("title", nowPlayingSongs.get(currSongID).title);
    serviceIntent.putExtra("album", nowPlayingSongs.get(currSongID).album);
    serviceIntent.putExtra("artist", nowPlayingSongs.get(currSongID).artist);
    serviceIntent.putExtra("filePath", nowPlayingSongs.get(currSongID).songFileName);
    serviceIntent.putExtra("duration", nowPlayingSongs.get(currSongID).duration);
    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The intent is built before this check, so with no context it is simply discarded.
    if(mContext == null) return;
    // From API 26, a service started from the background has to be started with
    // startForegroundService.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      mContext.getApplicationContext().startService(serviceIntent);
    } else {
      mContext.getApplicationContext().startForegroundService(serviceIntent);
    }
  }

  private static void setCurrSongID(int id){
    currSongID = id;
  }

  /**
   * Null or empty input leaves the current list untouched. Otherwise, append adds after the
   * existing entries and keeps their positions, while replace clears first. currSongID is not
   * reset, so after a replace it points at whatever song now sits at that index.
   */
  private static void setNowPlayingList(List<NowPlaying> nowPlaying, boolean append){
    if(nowPlaying == null || nowPlaying.size() == 0) return;

    if(nowPlayingSongs == null) nowPlayingSongs = new ArrayList<>();
    else if(!append) nowPlayingSongs.clear();

    nowPlayingSongs.addAll(nowPlaying);
  }

  /**
   * Always replaces the visible list; null or empty input keeps the previous one.
   */
  private static void setVisibleList(List<NowPlaying> nowPlaying){
    if(nowPlaying == null || nowPlaying.size() == 0) return;

    if(visibleSongs == null) visibleSongs = new ArrayList<>();
    else visibleSongs.clear();

    visibleSongs.addAll(nowPlaying);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The activity is kept only while attached; static code uses the application context, which
    // outlives it.
    mActivity = binding.getActivity();
    mContext = mActivity.getApplicationContext();
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    this.textures = binding.getTextureRegistry();

    // Channel names must match the Dart side exactly. The handler is this instance, while channel,
    // eventChannel and eventSink are static.
    channel = new MethodChannel(binding.getBinaryMessenger(), "com.sylania/flutteropengl");
    channel.setMethodCallHandler(this);
    mContext = binding.getApplicationContext();
    eventChannel = new EventChannel(binding.getBinaryMessenger(), "com.sylania/flutteropengl.events");
    // onListen and onCancel bracket the time Dart listens, and callDartMethod checks the sink for
    // null both before and after posting.
    eventChannel.setStreamHandler(
            new EventChannel.StreamHandler(){
              @Override
              public void onCancel(Object arguments){
                eventSink = null;
              }

              @Override
              public void onListen(Object arguments, EventChannel.EventSink sink) {
                Log.i(TAG, "eventChannel.setStreamHandler()   arguments: " + arguments);
                eventSink = sink;
              }
            }
    );

    state = PlaybackState.none;
    event =  PlaybackEvent.none;

    JNIUtils.justInitToLoadLibrary();
  }

  @Override
  public void onDetachedFromActivity() {
    // Only the activity is dropped; mContext keeps the application context, so static callbacks
    // still have a context.
    mActivity = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    mActivity = null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // mContext is set to the application context rather than cleared, so callDartMethod and
    // sendSetMediaToAudioService can still use it after the engine detaches.
    mContext = binding.getApplicationContext();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

    // Every case that reads arguments expects a map of named values. The get* helpers turn a
    // missing or wrongly typed value into -1, -1.0, an empty string or the tri-state -1 instead of
    // throwing.
    final Map<String, Object> arguments = (Map<String, Object>) call.arguments;

    // Local constant table so the second switch can use integer case labels. An id only has to be
    // unique and match its case below; it is never sent to Dart.
    class MethodID
    {
        static final int getExternalStorageDirectory    = 0;
        static final int getCacheDirectory              = 1;
        static final int setPow                         = 2;
        static final int createNDK                      = 3;
        static final int setShaderNDK                   = 4;
        final static int stopNDK                        = 5;
        static final int callDartMethod                 = 6;
        final static int initAudio                      = 7;
        final static int getDefPeriod                   = 8;
        final static int getPeriod                      = 9;
        final static int getBuffer                      = 10;
        static final int getDefBuffer                   = 11;
        static final int resetBufferAndPeriod           = 12;
        static final int getCpuUsage                    = 13;
        static final int setNowPlayingList              = 14;
        static final int setVisibleList                 = 15;
        static final int getVisibleList                 = 16;
        static final int getNowPlayingList              = 17;
        static final int setCurrSongID                  = 18;
        static final int setLooping                     = 19;
        static final int setShuffle                     = 20;
        static final int getCurrSongID                  = 21;
        static final int getNextSongID                  = 22;
        static final int playPrevious                   = 23;
        static final int playNext                       = 24;
        static final int playFileID                     = 25;
        static final int playFile                       = 26;
        static final int play                           = 27;
        static final int pause                          = 28;
        static final int isPlaying                      = 29;
        static final int reverseSwitch                  = 30;
        static final int isReverseEnable                = 31;
        static final int seekPerc                       = 32;
        static final int seekPositionMs                 = 33;
        static final int getLengthMs                    = 34;
        static final int getPositionMs                  = 35;
        static final int setFX                          = 36;
        static final int setParameters                  = 37;
        static final int startScratch                   = 38;
        static final int scratchTick                    = 39;
        static final int pauseScratch                   = 40;
        static final int endScratch                     = 41;
        static final int TMP                            = 42;
    }

    final int methodID;
    // Maps wire names to ids. Several names differ from the ids they select, e.g.
    // nativeAudioEngineResetBufferAndPeriod, audioEngineParameters, the scratch names and
    // getLenghtMs, which Dart must spell exactly that way. Any other name gets -1 and ends in
    // notImplemented.
    switch (call.method) {
      case "getExternalStorageDirectory":
          methodID = MethodID.getExternalStorageDirectory;
          break;
      case "getCacheDirectory":
          methodID = MethodID.getCacheDirectory;
          break;
      case "setPow":
          methodID = MethodID.setPow;
          break;
      case "createNDK":
          methodID = MethodID.createNDK;
          break;
      case "setShaderNDK":
          methodID = MethodID.setShaderNDK;
          break;
      case "stopNDK":
          methodID = MethodID.stopNDK;
          break;
      case "callDartMethod":
          methodID = MethodID.callDartMethod;
          break;
      case "initAudio":
          methodID = MethodID.initAudio;
          break;
      case "getDefPeriod":
          methodID = MethodID.getDefPeriod;
          break;
      case "getPeriod":
          methodID = MethodID.getPeriod;
          break;
      case "getBuffer":
          methodID = MethodID.getBuffer;
          break;
      case "getDefBuffer":
          methodID = MethodID.getDefBuffer;
          break;
      case "nativeAudioEngineResetBufferAndPeriod":
          methodID = MethodID.resetBufferAndPeriod;
          break;
      case "getCpuUsage":
          methodID = MethodID.getCpuUsage;
          break;
      case "setNowPlayingList":
          methodID = MethodID.setNowPlayingList;
          break;
      case "setVisibleList":
          methodID = MethodID.setVisibleList;
          break;
      case "getVisibleList":
          methodID = MethodID.getVisibleList;
          break;
      case "getNowPlayingList":
          methodID = MethodID.getNowPlayingList;
          break;
      case "setCurrSongID":
          methodID = MethodID.setCurrSongID;
          break;
      case "setLooping":
          methodID = MethodID.setLooping;
          break;
      case "setShuffle":
          methodID = MethodID.setShuffle;
          break;
      case "getCurrSongID":
          methodID = MethodID.getCurrSongID;
          break;
      case "getNextSongID":
          methodID = MethodID.getNextSongID;
          break;
      case "playPrevious":
          methodID = MethodID.playPrevious;
          break;
      case "playNext":
          methodID = MethodID.playNext;
          break;
      case "playFileID":
          methodID = MethodID.playFileID;
          break;
      case "playFile":
          methodID = MethodID.playFile;
          break;
      case "play":
          methodID = MethodID.play;
          break;
      case "pause":
          methodID = MethodID.pause;
          break;
      case "isPlaying":
          methodID = MethodID.isPlaying;
          break;
      case "reverseSwitch":
          methodID = MethodID.reverseSwitch;
          break;
      case "isReverseEnable":
          methodID = MethodID.isReverseEnable;
          break;
      case "seekPerc":
          methodID = MethodID.seekPerc;
          break;
      case "seekPositionMs":
          methodID = MethodID.seekPositionMs;
          break;
      case "getLenghtMs":
          methodID = MethodID.getLengthMs;
          break;
      case "getPositionMs":
          methodID = MethodID.getPositionMs;
          break;
      case "setFX":
          methodID = MethodID.setFX;
          break;
      case "audioEngineParameters":
          methodID = MethodID.setParameters;
          break;
      case "scratchStart":
          methodID = MethodID.startScratch;
          break;
      case "scratchTick":
          methodID = MethodID.scratchTick;
          break;
      case "scratchPause":
          methodID = MethodID.pauseScratch;
          break;
      case "scratchEnd":
          methodID = MethodID.endScratch;
          break;
      case "TMP":
          methodID = MethodID.TMP;
          break;
      default:
          methodID = -1;
          break;
    }

    // Declaring it final makes every case assign it once. Cases that answer early with an error or
    // a null success return instead of breaking, so success is never sent twice.
    final Object callResult;

    switch (methodID) {
      case MethodID.getExternalStorageDirectory:
        callResult = Environment.getExternalStorageDirectory().toString();
        break;
      case MethodID.getCacheDirectory:
        callResult = mContext.getCacheDir().toString();
        break;
      case MethodID.setPow:
        JNIUtils.nativeSetPow(getDouble(arguments.get("param")));
        callResult = true;
        break;
      case MethodID.createNDK: {
        // One SurfaceTexture entry is created on the first call and reused. Every later createNDK
        // renders into the same texture and returns the same id.
        if (entry == null) {
          entry = textures.createSurfaceTexture();
          surfaceTexture = entry.surfaceTexture();
        }
        // Sizes arrive as doubles and are truncated, so 300.7 gives 300. A missing or Integer
        // value gives -1, which is only logged.
        final int width = (int) getDouble(arguments.get("width"));
        final int height = (int) getDouble(arguments.get("height"));
        final int drawingFunction = getInt(arguments.get("drawingFunction"));
        final String customShader = getString(arguments.get("customShader"));
        final double funcParam1 = getDouble(arguments.get("funcParam1"));
        final double funcParam2 = getDouble(arguments.get("funcParam2"));
        final double funcParam3 = getDouble(arguments.get("funcParam3"));
        final double funcParam4 = getDouble(arguments.get("funcParam4"));
        final double funcParam5 = getDouble(arguments.get("funcParam5"));
        final double funcParam6 = getDouble(arguments.get("funcParam6"));
        final double funcParam7 = getDouble(arguments.get("funcParam7"));
        final double funcParam8 = getDouble(arguments.get("funcParam8"));
        final double funcParam9 = getDouble(arguments.get("funcParam9"));
        final double funcParam10 = getDouble(arguments.get("funcParam10"));
        final double funcParam11 = getDouble(arguments.get("funcParam11"));
        final double funcParam12 = getDouble(arguments.get("funcParam12"));
        final double funcParam13 = getDouble(arguments.get("funcParam13"));
        final double funcParam14 = getDouble(arguments.get("funcParam14"));
        final double funcParam15 = getDouble(arguments.get("funcParam15"));

        if (width == -1) {
          Log.i(TAG, "onMethodCall: width not passed corrected");
        }
        if (height == -1) {
          Log.i(TAG, "onMethodCall: height not passed corrected");
        }

        final OpenGLNDKController render = new OpenGLNDKController(surfaceTexture, drawingFunction, customShader, funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8, funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15, width, height);

        // put replaces any renderer already stored under this id, so a second createNDK drops the
        // first controller from the map without calling its stop.
        rendersNDK.put(entry.id(), render);
        callResult = entry.id();
        break;
      }
      case MethodID.setShaderNDK: {
        // Read through getInt, so the id must arrive as an Integer; a Long gives -1 and then fails
        // the lookup below.
        final long textureId = getInt(arguments.get("textureId"));
        final int drawingFunction = getInt(arguments.get("drawingFunction"));
        final String customShader = getString(arguments.get("customShader"));

        if (textureId == -1) {
          Log.i(TAG, "onMethodCall: textureId not passed corrected");
        }
        final double funcParam1 = getDouble(arguments.get("funcParam1"));
        final double funcParam2 = getDouble(arguments.get("funcParam2"));
        final double funcParam3 = getDouble(arguments.get("funcParam3"));
        final double funcParam4 = getDouble(arguments.get("funcParam4"));
        final double funcParam5 = getDouble(arguments.get("funcParam5"));
        final double funcParam6 = getDouble(arguments.get("funcParam6"));
        final double funcParam7 = getDouble(arguments.get("funcParam7"));
        final double funcParam8 = getDouble(arguments.get("funcParam8"));
        final double funcParam9 = getDouble(arguments.get("funcParam9"));
        final double funcParam10 = getDouble(arguments.get("funcParam10"));
        final double funcParam11 = getDouble(arguments.get("funcParam11"));
        final double funcParam12 = getDouble(arguments.get("funcParam12"));
        final double funcParam13 = getDouble(arguments.get("funcParam13"));
        final double funcParam14 = getDouble(arguments.get("funcParam14"));
        final double funcParam15 = getDouble(arguments.get("funcParam15"));
        // An id passes only if it is at least rendersNDK.size()-1 and maps to a renderer. With one
        // renderer, the first test rejects only negative ids, and the lookup rejects ids never
        // returned by createNDK.
        if (rendersNDK == null || textureId < rendersNDK.size() - 1 || rendersNDK.get(textureId) == null) {
          result.error("setShaderNDK error", "rendersNDK=null", null);
          return;
        }
        rendersNDK.get(textureId).setShader(drawingFunction, customShader, funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8, funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15);
        callResult = textureId;
        break;
      }
      case MethodID.stopNDK: {
        final long textureId = getInt(arguments.get("textureId"));

        if (textureId == -1) {
          Log.i(TAG, "onMethodCall: textureId not passed corrected");
        }

        if (rendersNDK.get(textureId) == null) {
          result.error("stopNDK error", "rendersNDK=null", null);
          return;
        }

        // stop runs before the entry is removed. The SurfaceTexture entry is not released, so the
        // next createNDK reuses its id.
        rendersNDK.get(textureId).stop();
        rendersNDK.delete(textureId);

        callResult = true;
        break;
      }
      case MethodID.callDartMethod: {
        final String message = getString(arguments.get("message"));
        final int intParam = getInt(arguments.get("intParam"));
        // Lets Dart raise the same events native code raises; while the task is running, the event
        // comes back to Dart on the event channel. stop ends the process at once on the native
        // path, and after this reply when posted.
        FlutteropenglPlugin.callDartMethod(message, intParam);
        callResult = true;
        break;
      }
      case MethodID.initAudio: {
        // Four ints: freq, devPeriod, devBuffer and audioMode. Any missing one reaches the engine
        // as -1.
        JNIUtils.nativeAudioEngineInit(getInt(arguments.get("freq")), getInt(arguments.get("devPeriod")), getInt(arguments.get("devBuffer")), getInt(arguments.get("audioMode")));
        callResult = true;
        break;
      }
      case MethodID.getDefPeriod: {
        JNIUtils.nativeAudioEngineGetDefPeriod();
        // The getter is called twice and the value of the second call is the reply; getPeriod
        // below does the same.
        callResult = JNIUtils.nativeAudioEngineGetDefPeriod();
        break;
      }
      case MethodID.getPeriod: {
        JNIUtils.nativeAudioEngineGetPeriod();
        callResult = JNIUtils.nativeAudioEngineGetPeriod();
        break;
      }
      case MethodID.getBuffer: {
        callResult = JNIUtils.nativeAudioEngineGetBuffer();
        break;
      }
      case MethodID.getDefBuffer: {
        callResult = JNIUtils.nativeAudioEngineGetDefBuffer();
        break;
      }
      case MethodID.resetBufferAndPeriod: {
        JNIUtils.nativeAudioEngineResetBufferAndPeriod();
        callResult = true;
        break;
      }
      case MethodID.getCpuUsage: {
        callResult = JNIUtils.nativeAudioEngineGetCpuUsage();
        break;
      }
      case MethodID.setNowPlayingList: {
        // Each element must be a map whose text fields are strings and whose isAlreadyListened is
        // a boolean. A missing isAlreadyListened throws on unboxing and no list is stored, since l
        // is only handed over after the loop.
        List<Object> songsList = (List<Object>) arguments.get("songsList");

        if( songsList == null || songsList.isEmpty()){
          result.error("Not valid playlist to set!", null, null);
          return;
        }

        // Only a boolean true appends; a missing value or false replaces the list.
        final boolean append = getBoolean(arguments.get("append")) == 1;

        List<NowPlaying> l = new ArrayList<>();
        for (Object m : songsList) {
          l.add(
                  new NowPlaying(
                      (String) ((Map<?, ?>) m).get("ID"),
                      (String) ((Map<?, ?>) m).get("songFileName"),
                      (String) ((Map<?, ?>) m).get("album"),
                      (String) ((Map<?, ?>) m).get("title"),
                      (String) ((Map<?, ?>) m).get("artist"),
                      (boolean) ((Map<?, ?>) m).get("isAlreadyListened"),
                      (String) ((Map<?, ?>) m).get("duration")
                  )
          );
        }
        setNowPlayingList(l, append);
        callResult = true;
        break;
      }
      case MethodID.setVisibleList: {
        List<Object> songsList = (List<Object>) arguments.get("songsList");

        if ( songsList == null || songsList.isEmpty() ) {
          result.error("Not valid playlist to set!", null, null);
          return;
        }

        List<NowPlaying> l = new ArrayList<>();
        for (Object m : songsList) {
          l.add(
              new NowPlaying(
                  (String) ((Map<?, ?>) m).get("ID"),
                  (String) ((Map<?, ?>) m).get("songFileName"),
                  (String) ((Map<?, ?>) m).get("album"),
                  (String) ((Map<?, ?>) m).get("title"),
                  (String) ((Map<?, ?>) m).get("artist"),
                  (boolean) ((Map<?, ?>) m).get("isAlreadyListened"),
                  (String) ((Map<?, ?>) m).get("duration")
              )
          );
        }
        setVisibleList(l);
        callResult = true;
        break;
      }
      case MethodID.getVisibleList: {
        // An empty or unset list answers null rather than an empty list.
        if(visibleSongs == null || visibleSongs.size() == 0 ) {
          result.success(null);
          return;
        }

        List<Map<String, Object>> l = new ArrayList<>();

        // New maps are built on every call, so Dart gets a snapshot with the flags as they are
        // now.
        for (NowPlaying f : visibleSongs) {
          Map<String, Object> m = new HashMap<>();
          m.put("ID", f.ID);
          m.put("songFileName", f.songFileName);
          m.put("album", f.album);
          m.put("title", f.title);
          m.put("artist", f.artist);
          m.put("isAlreadyListened", f.isAlreadyListened);
          m.put("duration", f.duration);

          l.add(m);
        }
        callResult = l;
        break;
      }
      case MethodID.getNowPlayingList: {
        if(nowPlayingSongs == null || nowPlayingSongs.size() == 0 ) {
          result.success(null);
          return;
        }

        List<Map<String, Object>> l = new ArrayList<>();

        // Same shape as getVisibleList, so isAlreadyListened shows what playID, setCurrSongID and
        // shuffle have set.
        for (NowPlaying f : nowPlayingSongs) {
          Map<String, Object> m = new HashMap<>();
          m.put("ID", f.ID);
          m.put("songFileName", f.songFileName);
          m.put("album", f.album);
          m.put("title", f.title);
          m.put("artist", f.artist);
          m.put("isAlreadyListened", f.isAlreadyListened);
          m.put("duration", f.duration);

          l.add(m);
        }
        callResult = l;
        break;
      }
      case MethodID.setCurrSongID:{
        // The id is stored as sent, even when out of range or -1 because it is missing. The flag
        // is set only for a valid position. nowPlayingSongs must already be set, since its size is
        // read.
        int id = getInt(arguments.get("currSongID"));
        setCurrSongID(id);
        if(id >= 0 && id < nowPlayingSongs.size()){
          nowPlayingSongs.get(id).isAlreadyListened = true;
        }
        callResult = true;
        break;
      }
      case MethodID.setLooping:{

        int l = getInt(arguments.get("looping"));
        // The raw int indexes values(). A missing value gives -1, which throws
        // ArrayIndexOutOfBoundsException, as does any value above 3.
        currLooping = LoopingState.values()[l];

        callResult = true;
        break;
      }
      case MethodID.setShuffle:{
        // Only true enables shuffle; a missing value disables it.
        currShuffle = getBoolean(arguments.get("shuffle")) == 1;
        callResult = true;
        break;
      }
      case MethodID.getCurrSongID:{
        callResult = getCurrSongID();
        break;
      }
      case MethodID.getNextSongID:{
        // Lets Dart look ahead without playing: currSongID is unchanged. In shuffle mode, though,
        // the pick is random on each call, and an exhausted list already has its flags cleared
        // here.
        callResult = getNextID();
        break;
      }
      case MethodID.playPrevious:{
        playPrevious();
        callResult = true;
        break;
      }
      case MethodID.playNext:{
        playNext();
        callResult = true;
        break;
      }
      case MethodID.playFileID:{
        // Plays by position without updating currSongID, so later next or previous steps count
        // from the old current song.
        playID(getInt(arguments.get("id")));
        callResult = true;
        break;
      }
      case MethodID.playFile:{
        playFile(getString(arguments.get("fileName")));
        callResult = true;
        break;
      }
      case MethodID.play: {
        // A missing fadeMs reaches the engine as -1, as in callDartMethod's native play and pause.
        JNIUtils.nativeAudioEnginePlay(getInt(arguments.get("fadeMs")));
        callResult = true;
        break;
      }
      case MethodID.pause: {
        JNIUtils.nativeAudioEnginePause(getInt(arguments.get("fadeMs")));
        callResult = true;
        break;
      }
      case MethodID.isPlaying: {
        callResult = JNIUtils.nativeAudioEngineIsPlaying();
        break;
      }
      case MethodID.reverseSwitch: {
        JNIUtils.nativeAudioEngineReverseSwitch();
        callResult = true;
        break;
      }
      case MethodID.isReverseEnable: {
        callResult = JNIUtils.nativeAudioEngineIsReverseEnabled();
        break;
      }
      case MethodID.seekPerc: {
        JNIUtils.nativeAudioEngineSeekPerc(getDouble(arguments.get("seekPerc")));
        callResult = true;
        break;
      }
      case MethodID.seekPositionMs: {
        JNIUtils.nativeAudioEngineSeekPosMs(getInt(arguments.get("seekPositionMs")));
        callResult = true;
        break;
      }
      case MethodID.getLengthMs: {
        callResult = JNIUtils.nativeAudioGetLengthMs();
        break;
      }
      case MethodID.getPositionMs: {
        callResult = JNIUtils.nativeAudioGetPositionMs();
        break;
      }
      case MethodID.setFX: {
        // Arguments are the name, enable as 1, 0 or -1, priority, then 31 doubles. A parameter not
        // sent arrives as -1.0, and so does one sent as an Integer.
        JNIUtils.nativeAudioEffect(

                getString(arguments.get("FXName")),
                getBoolean(arguments.get("enable")),
                getInt(arguments.get("priority")),

                getDouble(arguments.get("param1")),
                getDouble(arguments.get("param2")),
                getDouble(arguments.get("param3")),
                getDouble(arguments.get("param4")),
                getDouble(arguments.get("param5")),
                getDouble(arguments.get("param6")),
                getDouble(arguments.get("param7")),
                getDouble(arguments.get("param8")),
                getDouble(arguments.get("param9")),
                getDouble(arguments.get("param10")),
                getDouble(arguments.get("param11")),
                getDouble(arguments.get("param12")),
                getDouble(arguments.get("param13")),
                getDouble(arguments.get("param14")),
                getDouble(arguments.get("param15")),
                getDouble(arguments.get("param16")),
                getDouble(arguments.get("param17")),
                getDouble(arguments.get("param18")),
                getDouble(arguments.get("param19")),
                getDouble(arguments.get("param20")),
                getDouble(arguments.get("param21")),
                getDouble(arguments.get("param22")),
                getDouble(arguments.get("param23")),
                getDouble(arguments.get("param24")),
                getDouble(arguments.get("param25")),
                getDouble(arguments.get("param26")),
                getDouble(arguments.get("param27")),
                getDouble(arguments.get("param28")),
                getDouble(arguments.get("param29")),
                getDouble(arguments.get("param30")),
                getDouble(arguments.get("param31"))

        );
        callResult = true;
        break;
      }
      case MethodID.setParameters: {
        // skipStartSilence is true only for a boolean true. The three fade times are ints, -1 when
        // missing.
        JNIUtils.nativeAudioEngineParameters(
                (getBoolean(arguments.get("skipStartSilence")) == 1),
                getInt(arguments.get("playPauseFadeMs")),
                getInt(arguments.get("startEndFadeMs")),
                getInt(arguments.get("crossFadeMs"))
        );
        callResult = true;
        break;
      }
      case MethodID.startScratch:
        JNIUtils.nativeAudioScratchStart();
        callResult = true;
        break;

      case MethodID.scratchTick:
        // slidingMs must arrive as an Integer, and tick and currPosSec as doubles; otherwise the
        // engine gets -1 or -1.0.
        JNIUtils.nativeAudioScratchTick(getInt(arguments.get("slidingMs")), getDouble(arguments.get("tick")), getDouble(arguments.get("currPosSec")));
        callResult = true;
        break;

      case MethodID.pauseScratch:
        JNIUtils.nativeAudioScratchPause(getInt(arguments.get("slidingMs")));
        callResult = true;
        break;

      case MethodID.endScratch:
        JNIUtils.nativeAudioScratchEnd(getInt(arguments.get("slidingMs")));
        callResult = true;
        break;

      case MethodID.TMP:{
        JNIUtils.nativeTMP();
        callResult = true;
        break;
      }
      // Reached only for methodID -1, that is, a name the first switch does not know.
      default:
        result.notImplemented();
        return;
    }
    // Single success reply for every case that broke out of the switch.
    result.success(callResult);

  }

  /**
   * Created lazily by the first createNDK and shared by all later renderers. They are instance
   * fields, so a new plugin instance starts with a new entry.
   */
  TextureRegistry.SurfaceTextureEntry entry;
  SurfaceTexture surfaceTexture;

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Restores what onDetachedFromActivityForConfigChanges cleared, with mContext again set to the
    // application context.
    mActivity = binding.getActivity();
    mContext = mActivity.getApplicationContext();
  }
}
