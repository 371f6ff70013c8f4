// Stand-in for Tencent's ad SDK native ADSize.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1, AUTO_HEIGHT = -2;

    /**
     * Width and height are dropped here.
     */
    public ADSize(int width, int height) {
    }
}
