/*
 * Shows a permission dialog fragment on an activity and registers the caller's listener with
 * PermissionBus under the given request code. If a request with that code is already pending, the
 * listener is only added to it and no second dialog is shown. Any dialog text or button label
 * passed as null is replaced by the matching built-in default string. If activity, permissions or
 * request code is null, or the activity is finishing or destroyed, the method returns without
 * subscribing, so the listener never hears back.
 */
package ir.tapsell.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

@SuppressLint("NewApi")
public class PermissionHelper {

    private static final String default_dialog_positive = "باشه";
    private static final String default_dialog_negative = "بیخیال";
    private static final String default_dialog_text = "جهت نمایش تبلیغات باید دسترسی به شناسه و اطلاعات گوشی شما فعال باشد";
    private static final String default_dialog_dont_show_again = "جهت نمایش تبلیغات باید دسترسی به شناسه و اطلاعات گوشی شما فعال باشد. برای فعال‌سازی باید به بخش تنظیمات اپلیکیشن در گوشی خود بروید.";
    private static final String default_dialog_settings = "برو به تنظیمات";

    public static void RequestPermissions(
            Activity activity,
            String[] permissions, Integer request_code, String dialog_text,
            String dialog_positive_button, String dialog_negative_button, String dialog_do_not_show_again_title, String dialog_settings_button,
            PermissionListener listener
    ) {
        if (activity != null && permissions != null && request_code != null) {
            // Activity.isDestroyed needs API level 17, and the class-level NewApi suppression
            // keeps lint quiet about it; adding a fragment to a dying activity is skipped here.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (!PermissionBus.getInstance().isRequestingPermissions(request_code)) {
                    // The listener is registered before the dialog is added, so it is already
                    // subscribed when the dialog reports a result for this request code.
                    PermissionBus.getInstance().subscribe(request_code, listener);
                    FragmentManager fm = activity.getFragmentManager();
                    PermissionDialog permissionDialog = PermissionDialog.getInstance(
                            permissions,
                            request_code,
                            dialog_text != null ? dialog_text : default_dialog_text,
                            dialog_positive_button != null ? dialog_positive_button : default_dialog_positive,
                            dialog_negative_button != null ? dialog_negative_button : default_dialog_negative,
                            dialog_do_not_show_again_title != null ? dialog_do_not_show_again_title : default_dialog_dont_show_again,
                            dialog_settings_button != null ? dialog_settings_button : default_dialog_settings);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(permissionDialog, "TapsellPermissionFragment");
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state, where commit would throw IllegalStateException; the dialog may then
                    // be lost if that state is restored.
                    ft.commitAllowingStateLoss();
                    return;
                } else {
                    // A pending request with the same code gets this listener too, so one dialog
                    // result can reach several listeners.
                    PermissionBus.getInstance().subscribe(request_code, listener);
                }
            }
        }
    }


}
