/*
 * Stand-in for the native audio engine and OpenGL renderer behind JNIUtils (library
 * "flutteropengl"). Those are a sound device and a GL renderer, not rebuilt here: this plain C
 * keeps the state the calls set and answers from it. Nothing is decoded, played or drawn.
 * - Period and buffer are the defaults until initAudio sets them; ResetBufferAndPeriod restores
 *   the defaults.
 * - PlayFile loads the file and plays it from 0. Every loaded file is LENGTH_MS long (a fixed
 *   length; no file is read). Positions are clamped to [0, length].
 * - CPU usage is CPU_PLAYING while playing, else 0.
 * - Renderers live in a small table; the handle given is the slot number + 1 (0: table full).
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_sylania_flutteropengl_JNIUtils_##name
#define DEF_PERIOD 192
#define DEF_BUFFER 2
#define LENGTH_MS 180000
#define CPU_PLAYING 1.5
#define MAX_FX 16
#define MAX_RENDERERS 8

static int freq, audioMode, period = DEF_PERIOD, buffer = DEF_BUFFER;
static char file[1024];
static int loaded, playing, reverse, positionMs, scratching;
static int skipStartSilence, playPauseFadeMs, startEndFadeMs, crossFadeMs;
static double pow_;

static struct { char name[64]; int enable, priority; double params[31]; } fx[MAX_FX];
static int fxCount;

static struct { int used, width, height, drawingFunction; char shader[4096]; double params[15]; } renderers[MAX_RENDERERS];

static int lengthMs(void) { return loaded ? LENGTH_MS : 0; }

static void seekMs(int ms) {
  positionMs = ms < 0 ? 0 : ms > lengthMs() ? lengthMs() : ms;
}

/* Copies a Java string into buf (empty for null). */
static void copyString(JNIEnv *env, jstring s, char *buf, size_t size) {
  buf[0] = 0;
  if (s == NULL) return;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  strncpy(buf, c, size - 1);
  buf[size - 1] = 0;
  (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL FN(nativeSetPow)(JNIEnv *env, jclass c, jdouble p) { pow_ = p; }

JNIEXPORT void JNICALL FN(nativeAudioEngineInit)(JNIEnv *env, jclass c, jint f, jint devPeriod, jint devBuffer, jint mode) {
  freq = f; period = devPeriod; buffer = devBuffer; audioMode = mode;
}
JNIEXPORT jint JNICALL FN(nativeAudioEngineGetDefPeriod)(JNIEnv *env, jclass c) { return DEF_PERIOD; }
JNIEXPORT jint JNICALL FN(nativeAudioEngineGetPeriod)(JNIEnv *env, jclass c) { return period; }
JNIEXPORT jint JNICALL FN(nativeAudioEngineGetBuffer)(JNIEnv *env, jclass c) { return buffer; }
JNIEXPORT jint JNICALL FN(nativeAudioEngineGetDefBuffer)(JNIEnv *env, jclass c) { return DEF_BUFFER; }
JNIEXPORT void JNICALL FN(nativeAudioEngineResetBufferAndPeriod)(JNIEnv *env, jclass c) {
  period = DEF_PERIOD; buffer = DEF_BUFFER;
}
JNIEXPORT jdouble JNICALL FN(nativeAudioEngineGetCpuUsage)(JNIEnv *env, jclass c) { return playing ? CPU_PLAYING : 0.0; }

JNIEXPORT void JNICALL FN(nativeAudioEnginePlayFile)(JNIEnv *env, jclass c, jstring path) {
  copyString(env, path, file, sizeof file);
  loaded = 1; positionMs = 0; playing = 1;
}
/* Plays only with a file loaded. */
JNIEXPORT void JNICALL FN(nativeAudioEnginePlay)(JNIEnv *env, jclass c, jint fadeMs) { playing = loaded; }
JNIEXPORT void JNICALL FN(nativeAudioEnginePause)(JNIEnv *env, jclass c, jint fadeMs) { playing = 0; }
JNIEXPORT jboolean JNICALL FN(nativeAudioEngineIsPlaying)(JNIEnv *env, jclass c) { return playing ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void JNICALL FN(nativeAudioEngineReverseSwitch)(JNIEnv *env, jclass c) { reverse = !reverse; }
JNIEXPORT jboolean JNICALL FN(nativeAudioEngineIsReverseEnabled)(JNIEnv *env, jclass c) { return reverse ? JNI_TRUE : JNI_FALSE; }
/* perc is a fraction of the length (0..1). */
JNIEXPORT void JNICALL FN(nativeAudioEngineSeekPerc)(JNIEnv *env, jclass c, jdouble perc) { seekMs((int) (perc * lengthMs())); }
JNIEXPORT void JNICALL FN(nativeAudioEngineSeekPosMs)(JNIEnv *env, jclass c, jint ms) { seekMs(ms); }
JNIEXPORT jint JNICALL FN(nativeAudioGetLengthMs)(JNIEnv *env, jclass c) { return lengthMs(); }
JNIEXPORT jint JNICALL FN(nativeAudioGetPositionMs)(JNIEnv *env, jclass c) { return positionMs; }

/* Stores the effect's switch, priority and parameters under its name (new names while room). */
JNIEXPORT void JNICALL FN(nativeAudioEffect)(JNIEnv *env, jclass c, jstring name, jint enable, jint priority,
    jdouble p1, jdouble p2, jdouble p3, jdouble p4, jdouble p5, jdouble p6, jdouble p7, jdouble p8,
    jdouble p9, jdouble p10, jdouble p11, jdouble p12, jdouble p13, jdouble p14, jdouble p15, jdouble p16,
    jdouble p17, jdouble p18, jdouble p19, jdouble p20, jdouble p21, jdouble p22, jdouble p23, jdouble p24,
    jdouble p25, jdouble p26, jdouble p27, jdouble p28, jdouble p29, jdouble p30, jdouble p31) {
  char n[64];
  int i;
  copyString(env, name, n, sizeof n);
  for (i = 0; i < fxCount && strcmp(fx[i].name, n) != 0; i++) {}
  if (i == MAX_FX) return;
  if (i == fxCount) { fxCount++; strcpy(fx[i].name, n); }
  fx[i].enable = enable; fx[i].priority = priority;
  double p[31] = {p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15, p16,
                  p17, p18, p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29, p30, p31};
  memcpy(fx[i].params, p, sizeof p);
}
JNIEXPORT void JNICALL FN(nativeAudioEngineParameters)(JNIEnv *env, jclass c, jboolean skip, jint playPause, jint startEnd, jint crossFade) {
  skipStartSilence = skip; playPauseFadeMs = playPause; startEndFadeMs = startEnd; crossFadeMs = crossFade;
}

/* Scratching moves the position to where the tick says; end leaves it there. */
JNIEXPORT void JNICALL FN(nativeAudioScratchStart)(JNIEnv *env, jclass c) { scratching = 1; }
JNIEXPORT void JNICALL FN(nativeAudioScratchTick)(JNIEnv *env, jclass c, jint slidingMs, jdouble tick, jdouble currPosSec) {
  if (scratching) seekMs((int) (currPosSec * 1000));
}
JNIEXPORT void JNICALL FN(nativeAudioScratchPause)(JNIEnv *env, jclass c, jint slidingMs) {}
JNIEXPORT void JNICALL FN(nativeAudioScratchEnd)(JNIEnv *env, jclass c, jint slidingMs) { scratching = 0; }

JNIEXPORT void JNICALL FN(nativeTMP)(JNIEnv *env, jclass c) {}

/* Sets a renderer's shader and its 15 parameters. */
static void setShader(JNIEnv *env, int i, jint drawingFunction, jstring shader, jdoubleArray params) {
  renderers[i].drawingFunction = drawingFunction;
  copyString(env, shader, renderers[i].shader, sizeof renderers[i].shader);
  if (params != NULL) (*env)->GetDoubleArrayRegion(env, params, 0, 15, renderers[i].params);
}

JNIEXPORT jlong JNICALL FN(nativeRendererStart)(JNIEnv *env, jclass c, jobject surface, jint width, jint height,
    jint drawingFunction, jstring shader, jdoubleArray params) {
  for (int i = 0; i < MAX_RENDERERS; i++) {
    if (renderers[i].used) continue;
    renderers[i].used = 1; renderers[i].width = width; renderers[i].height = height;
    setShader(env, i, drawingFunction, shader, params);
    return i + 1;
  }
  return 0;
}
JNIEXPORT void JNICALL FN(nativeRendererSetShader)(JNIEnv *env, jclass c, jlong handle, jint drawingFunction,
    jstring shader, jdoubleArray params) {
  if (handle >= 1 && handle <= MAX_RENDERERS && renderers[handle - 1].used) setShader(env, (int) handle - 1, drawingFunction, shader, params);
}
JNIEXPORT void JNICALL FN(nativeRendererStop)(JNIEnv *env, jclass c, jlong handle) {
  if (handle >= 1 && handle <= MAX_RENDERERS) renderers[handle - 1].used = 0;
}
