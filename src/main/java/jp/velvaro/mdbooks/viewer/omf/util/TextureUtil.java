package jp.velvaro.mdbooks.viewer.omf.util;

/**
 * The largest bitmap side a view can draw: every OpenGL ES 2.0 device supports textures of 2048
 * pixels.
 */
public class TextureUtil {
    public static float maxTextureSize() {
        return 2048;
    }
}
