/*
 * Declares the Java entry points of the native library "flutteropengl": the static initialiser
 * loads the library once, when the class is first initialised, and every other member except the
 * empty loader hook is a native method. The audio calls take no handle. Renderers are addressed
 * differently: nativeRendererStart returns a long handle, and nativeRendererSetShader and
 * nativeRendererStop take it back to name that renderer. OpenGLNDKController holds such a handle
 * for each texture it renders.
 */
package com.sylania.flutteropengl;

import android.view.Surface;

/**
 * The native audio engine and texture renderer, in the library "flutteropengl".
 */
public class JNIUtils {
  static {
    // A library that cannot be found makes this throw UnsatisfiedLinkError, and the class then
    // fails to initialise, so none of the native methods below can be called.
    System.loadLibrary("flutteropengl");
  }

  /**
   * Does nothing itself: calling it makes the static initialiser load the library.
   */
  public static void justInitToLoadLibrary() {
  }

  public static native void nativeSetPow(double pow);

  public static native void nativeAudioEngineInit(int freq, int devPeriod, int devBuffer, int audioMode);
  public static native int nativeAudioEngineGetDefPeriod();
  public static native int nativeAudioEngineGetPeriod();
  public static native int nativeAudioEngineGetBuffer();
  public static native int nativeAudioEngineGetDefBuffer();
  public static native void nativeAudioEngineResetBufferAndPeriod();
  public static native double nativeAudioEngineGetCpuUsage();

  public static native void nativeAudioEnginePlayFile(String filePath);
  public static native void nativeAudioEnginePlay(int fadeMs);
  public static native void nativeAudioEnginePause(int fadeMs);
  public static native boolean nativeAudioEngineIsPlaying();
  public static native void nativeAudioEngineReverseSwitch();
  public static native boolean nativeAudioEngineIsReverseEnabled();
  public static native void nativeAudioEngineSeekPerc(double perc);
  public static native void nativeAudioEngineSeekPosMs(int positionMs);
  public static native int nativeAudioGetLengthMs();
  public static native int nativeAudioGetPositionMs();

  /**
   * The signature fixes 31 double parameters after the name, the int enable and the priority, so
   * every call has to supply all 31 values.
   */
  public static native void nativeAudioEffect(String fxName, int enable, int priority,
                                              double param1, double param2, double param3, double param4, double param5,
                                              double param6, double param7, double param8, double param9, double param10,
                                              double param11, double param12, double param13, double param14, double param15,
                                              double param16, double param17, double param18, double param19, double param20,
                                              double param21, double param22, double param23, double param24, double param25,
                                              double param26, double param27, double param28, double param29, double param30,
                                              double param31);
  public static native void nativeAudioEngineParameters(boolean skipStartSilence, int playPauseFadeMs, int startEndFadeMs, int crossFadeMs);

  public static native void nativeAudioScratchStart();
  public static native void nativeAudioScratchTick(int slidingMs, double tick, double currPosSec);
  public static native void nativeAudioScratchPause(int slidingMs);
  public static native void nativeAudioScratchEnd(int slidingMs);

  public static native void nativeTMP();

  /**
   * Starts a renderer drawing into the surface; the handle names it in the calls below.
   */
  public static native long nativeRendererStart(Surface surface, int width, int height, int drawingFunction, String customShader, double[] funcParams);
  /**
   * Changes the drawing function, shader and parameters of the running renderer the handle names;
   * the Surface and size given at start stay as they were.
   */
  public static native void nativeRendererSetShader(long handle, int drawingFunction, String customShader, double[] funcParams);
  /**
   * OpenGLNDKController.stop calls this before it releases the Surface the renderer draws into.
   */
  public static native void nativeRendererStop(long handle);
}
