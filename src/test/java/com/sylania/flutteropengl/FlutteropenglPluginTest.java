/*
 * Drives the com.sylania/flutteropengl channel of MainActivity's engine: audio engine setup and
 * defaults, playback control, effects and scratch calls, the now-playing and visible lists,
 * next-song choice for each looping mode and for shuffle, texture calls, and events sent to Dart.
 * Each test builds a fresh activity in start. call sends key-value arguments and returns the raw
 * reply, while value also asserts that a non-error reply came. queue sets shuffle off and looping
 * 0 before loading a three-song list and choosing the current song, and the tests that read
 * current or next IDs rely on that order.
 */
package com.sylania.flutteropengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;

import com.sylania.selenium.Args;
import com.sylania.selenium.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlutteropenglPluginTest {
  /**
   * The method channel; events go out on this name plus ".events".
   */
  private static final String CHANNEL = "com.sylania/flutteropengl";
  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  /** Calls the method with the arguments given as key, value, key, value... */
  private DartExecutor.Reply call(String method, Object... keyValues) {
    return dart.invokeMethod(CHANNEL, method, Args.of(keyValues));
  }

  private Object value(String method, Object... keyValues) {
    DartExecutor.Reply r = call(method, keyValues);
    // The method name is the assertion message, so a failure names the call.
    assertTrue(method, r.replied && !r.isError);
    return r.value;
  }

  /** Song maps as Dart sends them, one per ID; the file is /music/ID.mp3. */
  private static List<Map<String, Object>> songs(String... ids) {
    List<Map<String, Object>> l = new ArrayList<>();
    for (String id : ids) {
      Map<String, Object> m = new HashMap<>();
      m.put("ID", id);
      m.put("songFileName", "/music/" + id + ".mp3");
      m.put("album", "Album");
      m.put("title", "Title " + id);
      m.put("artist", "Artist");
      m.put("isAlreadyListened", false);
      m.put("duration", "180000");
      l.add(m);
    }
    return l;
  }

  /** A queue of songs a, b, c with shuffle off, looping the list, current song given. */
  private void queue(int currSongID) {
    call("setShuffle", "shuffle", false);
    call("setLooping", "looping", 0);
    call("setNowPlayingList", "songsList", songs("a", "b", "c"));
    call("setCurrSongID", "currSongID", currSongID);
  }

  private Object listened(int position) {
    // Reads the flag by list position from the plugin's current now-playing list.
    return ((List<Map<?, ?>>) value("getNowPlayingList")).get(position).get("isAlreadyListened");
  }

  @Test
  public void engineTakesPeriodAndBufferUntilReset() {
    // The requested period 96 and buffer 4 are used, while the defaults 192 and 2 stay apart and
    // are restored by the reset.
    call("initAudio", "freq", 48000, "devPeriod", 96, "devBuffer", 4, "audioMode", 0);
    assertEquals(96, value("getPeriod"));
    assertEquals(4, value("getBuffer"));
    assertEquals(192, value("getDefPeriod"));
    assertEquals(2, value("getDefBuffer"));

    assertEquals(true, value("nativeAudioEngineResetBufferAndPeriod"));
    assertEquals(192, value("getPeriod"));
    assertEquals(2, value("getBuffer"));
  }

  @Test
  public void playsPausesSeeksAndReversesAFile() {
    call("playFile", "fileName", "/music/a.mp3");
    assertEquals(true, value("isPlaying"));
    // The CPU usage is asserted exactly: 1.5 while playing and 0.0 once paused.
    assertEquals(1.5, value("getCpuUsage"));
    assertEquals(180000, value("getLenghtMs"));
    assertEquals(0, value("getPositionMs"));

    call("pause", "fadeMs", 100);
    assertEquals(false, value("isPlaying"));
    assertEquals(0.0, value("getCpuUsage"));
    call("play", "fadeMs", 100);
    assertEquals(true, value("isPlaying"));

    call("seekPositionMs", "seekPositionMs", 1000);
    assertEquals(1000, value("getPositionMs"));
    call("seekPerc", "seekPerc", 0.5);
    // Half of the 180000 ms length is 90000.
    assertEquals(90000, value("getPositionMs"));

    // The starting state is read first, so the check holds whichever way reverse starts.
    boolean reverse = (Boolean) value("isReverseEnable");
    assertEquals(true, value("reverseSwitch"));
    assertEquals(!reverse, value("isReverseEnable"));
  }

  @Test
  public void effectsParametersScratchAndTmpReplyTrue() {
    call("playFile", "fileName", "/music/a.mp3");
    // Every reply is collected first and each must hold true.
    DartExecutor.Reply[] replies = {
        call("setFX", "FXName", "echo", "enable", true, "priority", 1, "param1", 0.5, "param2", 0.25),
        call("audioEngineParameters", "skipStartSilence", true, "playPauseFadeMs", 100, "startEndFadeMs", 50, "crossFadeMs", 2000),
        call("scratchStart"),
        call("scratchTick", "slidingMs", 10, "tick", 0.1, "currPosSec", 2.0),
        call("scratchPause", "slidingMs", 10),
        call("scratchEnd", "slidingMs", 10),
        call("TMP")};
    for (DartExecutor.Reply r : replies) assertEquals(true, r.value);
    // The tick reached the engine: it moved the position.
    assertEquals(2000, value("getPositionMs"));
  }

  @Test
  public void nowPlayingListIsReplacedOrAppendedAndVisibleListKept() {
    // An empty list is answered with an error.
    assertTrue(call("setNowPlayingList", "songsList", new ArrayList<>()).isError);

    call("setNowPlayingList", "songsList", songs("a", "b"), "append", false);
    call("setNowPlayingList", "songsList", songs("c"), "append", true);
    assertEquals(songs("a", "b", "c"), value("getNowPlayingList"));
    // Without an append argument, the list is replaced.
    call("setNowPlayingList", "songsList", songs("d"));
    assertEquals(songs("d"), value("getNowPlayingList"));

    call("setVisibleList", "songsList", songs("v", "w"));
    assertEquals(songs("v", "w"), value("getVisibleList"));
  }

  @Test
  public void nextSongFollowsEachLoopingMode() {
    queue(2);
    assertEquals(2, value("getCurrSongID"));
    // At the last song: loopList wraps, loopSong repeats, stopAtSongEnd and stopAtListEnd stop.
    int[] atEnd = {0, 2, -1, -1};
    for (int mode = 0; mode < 4; mode++) {
      call("setLooping", "looping", mode);
      assertEquals(atEnd[mode], value("getNextSongID"));
    }
    // In mid-list, even the last mode set (3) moves on to 2.
    call("setCurrSongID", "currSongID", 1);
    assertEquals(2, value("getNextSongID"));
  }

  @Test
  public void shufflePicksSongsNotYetListenedThenResetsAll() {
    queue(0);
    // Songs 0 and 2 have both been current, so 1 is the only song not yet listened and every draw
    // picks it.
    call("setCurrSongID", "currSongID", 2);
    call("setShuffle", "shuffle", true);
    for (int i = 0; i < 5; i++) assertEquals(1, value("getNextSongID"));

    call("setCurrSongID", "currSongID", 1);
    // All three have now been listened, so the pick resets every flag to false and may be any
    // index from 0 to 2.
    int next = (Integer) value("getNextSongID");
    assertTrue(next >= 0 && next < 3);
    for (int i = 0; i < 3; i++) assertEquals(false, listened(i));
  }

  @Test
  public void playsNextPreviousAndBySongPosition() {
    queue(2);
    // Paused first, so the true below shows that playNext itself starts playback; from the last
    // song it wraps to 0.
    call("pause", "fadeMs", 0);
    call("playNext");
    assertEquals(0, value("getCurrSongID"));
    assertEquals(true, value("isPlaying"));
    call("playPrevious");
    assertEquals(2, value("getCurrSongID"));

    call("seekPositionMs", "seekPositionMs", 1000);
    call("pause", "fadeMs", 0);
    // Playing by list position starts from 0 ms, despite the earlier seek, and marks that song
    // listened.
    call("playFileID", "id", 1);
    assertEquals(true, value("isPlaying"));
    assertEquals(0, value("getPositionMs"));
    assertEquals(true, listened(1));

    call("pause", "fadeMs", 0);
    // Position 3 is past the three-song list, so nothing starts.
    call("playFileID", "id", 3);
    assertEquals(false, value("isPlaying"));
  }

  @Test
  public void texturesAreCreatedShadedAndStopped() {
    // The first texture's ID comes back as the Long 0.
    Object id = value("createNDK", "width", 320.0, "height", 240.0, "drawingFunction", 1, "customShader", "", "funcParam1", 0.5);
    assertEquals(0L, id);
    Object[] shader = {"textureId", 0, "drawingFunction", 2, "customShader", "void main() {}", "funcParam1", 1.0};
    assertEquals(0L, value("setShaderNDK", shader));
    assertEquals(true, value("stopNDK", "textureId", 0));
    // Once the texture is stopped, shading it again is an error.
    assertTrue(call("setShaderNDK", shader).isError);
    assertEquals(true, value("setPow", "param", 2.0));
  }

  @Test
  public void eventReachesDartWhileTheAppTaskRuns() {
    List<Object> events = new ArrayList<>();
    // Collects success events and error codes sent on the events channel.
    dart.listen(CHANNEL + ".events", new EventChannel.EventSink() {
      @Override public void success(Object event) { events.add(event); }
      @Override public void error(String errorCode, String errorMessage, Object errorDetails) { events.add(errorCode); }
      @Override public void endOfStream() {}
    });
    // A running task whose base activity is the app's own, which this test pairs with events
    // reaching Dart.
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.baseActivity = activity.getComponentName();
    shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(task));

    assertEquals(true, value("callDartMethod", "message", "play", "intParam", 3));
    // The event is only seen after the main looper runs its posted tasks.
    shadowOf(Looper.getMainLooper()).idle();
    // intParam 3 is passed through as param alongside the event code.
    assertEquals(List.of(Map.of("PlaybackEvent", 4, "param", 3)), events);
  }

  @Test
  public void withNoTaskSkipToNextPlaysNativelyAndTellsTheAudioService() {
    // No task is set here, so skipToNext is handled natively: it moves from 0 to 1 and starts
    // playback.
    queue(0);
    call("pause", "fadeMs", 0);
    assertEquals(true, value("callDartMethod", "message", "skipToNext", "intParam", -1));
    assertEquals(1, value("getCurrSongID"));
    assertEquals(true, value("isPlaying"));

    // The started service intent carries the new song's ID and file path, here those of b.
    Intent service = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals("com.ryanheise.audioservice.AudioService", service.getComponent().getClassName());
    assertEquals("b", service.getStringExtra("ID"));
    assertEquals("/music/b.mp3", service.getStringExtra("filePath"));

    // Stopping at song end with no current song, or past a replaced shorter list: nothing is sent.
    call("setLooping", "looping", 2);
    call("setCurrSongID", "currSongID", -1);
    assertEquals(true, value("callDartMethod", "message", "skipToNext", "intParam", -1));
    call("setCurrSongID", "currSongID", 2);
    call("setNowPlayingList", "songsList", songs("d"));
    assertEquals(true, value("callDartMethod", "message", "skipToNext", "intParam", -1));
    // Neither of the two calls started a service.
    assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
  }
}
