package jp.velvaro.mdbooks.viewer.graphics;

/**
 * Decides whether a bitmap may be decoded as Bitmap.Config.HARDWARE. Decoded pages are reused as
 * inBitmap and scaled, which hardware bitmaps do not allow, so none is.
 */
public class HardwareConfigState {
    private static final HardwareConfigState instance = new HardwareConfigState();

    public static HardwareConfigState getInstance() {
        return instance;
    }

    public void initialize() {
    }

    public boolean isHardwareConfigAllowed(int width, int height, boolean isHardwareConfigAllowed, boolean isExifOrientationRequired) {
        return false;
    }
}
