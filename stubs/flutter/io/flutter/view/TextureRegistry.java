// Stand-in for Flutter's TextureRegistry (not served by any registry here): hands out
// SurfaceTextures under increasing ids.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();
    }
}
