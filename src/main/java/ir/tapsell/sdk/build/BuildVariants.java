/*
 * Fixed flags naming the platform this build targets: only the Cordova check returns true and
 * every other check returns false. Callers that branch on these flags therefore always take the
 * Cordova path.
 */
package ir.tapsell.sdk.build;

public class BuildVariants {

    public static boolean isUnityBuild()
    {
        return false;
    }

    public static boolean isAndroidBuild()
    {
        return false;
    }

    public static boolean isGameMakerBuild()
    {
        return false;
    }

    public static boolean isCordovaBuild()
    {
        return true;
    }

    public static boolean isB4ABuild()
    {
        return false;
    }

    public static boolean isAdobeAirBuild()
    {
        return false;
    }

    public static boolean isReactNativeBuild()
    {
        return false;
    }

    public static boolean isXamarinBuild()
    {
        return false;
    }

    public static boolean isUnrealEngineBuild()
    {
        return false;
    }
}
