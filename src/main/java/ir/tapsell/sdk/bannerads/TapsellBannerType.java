package ir.tapsell.sdk.bannerads;

import ir.tapsell.sdk.NoProguard;

/**
 * Banner sizes in dp, each with the number the plugin passes for it.
 */
public enum TapsellBannerType implements NoProguard {
    BANNER_320x50(1, 320, 50),
    BANNER_320x100(2, 320, 100),
    BANNER_250x250(3, 250, 250),
    BANNER_300x250(4, 300, 250);

    private final int value;
    private final int width;
    private final int height;

    TapsellBannerType(int value, int width, int height) {
        this.value = value;
        this.width = width;
        this.height = height;
    }

    public int getValue() {
        return value;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Null for a number that names no size.
     */
    public static TapsellBannerType fromValue(int value) {
        for (TapsellBannerType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
