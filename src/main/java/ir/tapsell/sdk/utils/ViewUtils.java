/*
 * Helpers for Android views: one renders a view tree as indented text with each view's class and
 * id name, using depth-first recursion into one shared builder; the other tests whether a shown
 * view's on-screen rectangle can overlap the display, whose size is cached in static fields.
 */
package ir.tapsell.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewUtils {
    public static View getRootView(Activity context) {
        return context.getWindow().getDecorView().getRootView();
    }

    public static String getViewHierarchy(View view) {
        StringBuilder sb = new StringBuilder();
        getViewHierarchy(view, sb, 0);
        return sb.toString();
    }

    /**
     * Pre-order walk: a view's line precedes its children's, which get level plus one.
     */
    private static void getViewHierarchy(View view, StringBuilder sb, int level) {
        sb.append(getViewMessage(view, level));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                getViewHierarchy(((ViewGroup) view).getChildAt(i), sb, level + 1);
            }
        }
    }

    private static String getViewMessage(View view, int level) {
        // Each '\0' of the margin becomes two spaces of indentation
        char[] margin = new char[level];
        String m = new String(margin).replace("\0", "  ");
        String idName = "";
        try {
            // A view without resources gives no_resources, and an id of zero or less gives no_id;
            // an id with no resource entry throws and is reported as name_not_found.
            idName = view.getResources() != null ? view.getId() > 0 ?
                    view.getResources().getResourceName(view.getId()) : "no_id" : "no_resources";

            return m + "[" + view.getClass().getSimpleName() + "] " + idName + "\n";
        } catch (Resources.NotFoundException nfe) {
            return m + "[" + view.getClass().getSimpleName() + "] " + "name_not_found" + "\n";
        }

    }

    /**
     * Zero means not yet read, so a call with a non-null context fills both.
     */
    private static int screenW = 0;
    private static int screenH = 0;

    public static boolean onScreen(View v, Context context) {
        if (!v.isShown())
            return false;

        int[] loc = {-1, -1};
        v.getLocationOnScreen(loc);

        // Rejects views wholly left of or above the screen, e.g. x -120 plus width 100 ends at
        // -20.
        if (loc[0] + v.getWidth() < 0 || loc[1] + v.getHeight() < 0)
            return false;

        if (screenW == 0 || screenH == 0) {
            if (context == null)
                return false;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenW = size.x;
            screenH = size.y;
        }

        // Only the top-left corner is compared, so a view starting exactly at screenW still
        // counts.
        return loc[0] <= screenW && loc[1] <= screenH;
    }
}
