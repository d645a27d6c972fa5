/*
 * Holds how one ad showing should behave as four plain mutable fields with getters and setters. A
 * new instance keeps back enabled, turns off immersive mode, leaves rotation free and shows no
 * dialog. Being Serializable, it can be written out together with those four values.
 */
package ir.tapsell.sdk;

import java.io.Serializable;

/**
 * How the ad screen behaves while an ad is shown.
 */
public class TapsellShowOptions implements NoProguard, Serializable {
    /**
     * Values of rotationMode: the screen follows the device, or stays in one orientation.
     */
    public static final int ROTATION_UNLOCKED = 0;
    public static final int ROTATION_LOCKED_PORTRAIT = 1;
    public static final int ROTATION_LOCKED_LANDSCAPE = 2;

    private boolean backDisabled = false;
    private boolean immersiveMode = false;
    /**
     * Meant to hold one of the ROTATION_ values, but the setter checks nothing, so any other int
     * is stored and returned as given.
     */
    private int rotationMode = ROTATION_UNLOCKED;
    private boolean showDialog = false;

    public boolean isBackDisabled() {
        return backDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        this.backDisabled = backDisabled;
    }

    public boolean isImmersiveMode() {
        return immersiveMode;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public int getRotationMode() {
        return rotationMode;
    }

    public void setRotationMode(int rotationMode) {
        this.rotationMode = rotationMode;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
