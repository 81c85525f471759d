/*
 * Owns one native renderer and the Surface it draws into. The constructor sizes the
 * SurfaceTexture, wraps it in a Surface and starts the renderer. setShader swaps what is drawn,
 * and stop ends the renderer. The handle from nativeRendererStart names this renderer in each
 * later native call, so stop has to be the last call.
 */
package com.sylania.flutteropengl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Java side of one native texture renderer: it draws with the given shader into the Surface over a
 * Flutter texture.
 */
public class OpenGLNDKController {
  private final Surface surface;
  /**
   * Set once from nativeRendererStart; setShader and stop pass it back so the native side knows
   * which renderer they mean.
   */
  private final long handle;

  public OpenGLNDKController(SurfaceTexture surfaceTexture, int drawingFunction, String customShader,
                             double funcParam1, double funcParam2, double funcParam3, double funcParam4, double funcParam5,
                             double funcParam6, double funcParam7, double funcParam8, double funcParam9, double funcParam10,
                             double funcParam11, double funcParam12, double funcParam13, double funcParam14, double funcParam15,
                             int width, int height) {
    // Done before the Surface is made, so the texture's buffers are width by height rather than
    // its default size.
    surfaceTexture.setDefaultBufferSize(width, height);
    surface = new Surface(surfaceTexture);
    // The fifteen separate parameters are packed in order into one array, the form the native call
    // takes; setShader packs them the same way.
    handle = JNIUtils.nativeRendererStart(surface, width, height, drawingFunction, customShader,
        new double[]{funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8,
            funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15});
  }

  public void setShader(int drawingFunction, String customShader,
                        double funcParam1, double funcParam2, double funcParam3, double funcParam4, double funcParam5,
                        double funcParam6, double funcParam7, double funcParam8, double funcParam9, double funcParam10,
                        double funcParam11, double funcParam12, double funcParam13, double funcParam14, double funcParam15) {
    JNIUtils.nativeRendererSetShader(handle, drawingFunction, customShader,
        new double[]{funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8,
            funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15});
  }

  /**
   * Ends the renderer, then releases the Surface it drew into.
   */
  public void stop() {
    JNIUtils.nativeRendererStop(handle);
    // Released only after the native renderer has stopped, so the renderer is not still drawing
    // into the Surface when it goes.
    surface.release();
  }
}
