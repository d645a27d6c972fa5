/*
 * Runs one permission request inside a dialog fragment and reports the outcome through
 * PermissionBus under the caller's request code. getInstance stores the permissions, code and
 * texts in fields; onSaveInstanceState writes them to the bundle and the create callbacks read
 * them back. onCreateDialog checks current grants. Already-granted and pre-API-23 results are
 * reported at once, a rationale case returns an explanation dialog whose buttons onStart rewires,
 * and otherwise the system request starts directly. The system answer arrives in
 * onRequestPermissionsResult under a fixed internal code, and every path that reports to the bus
 * also dismisses the fragment.
 */
package ir.tapsell.sdk.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ir.tapsell.sdk.TapsellSharedPreferences;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PermissionDialog extends DialogFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; changing one side
     * alone loses that value after recreation.
     */
    public static final String PERMISSIONS_LIST = "PERMISSIONS";
    public static final String PERMISSIONS_REQUEST_CODE = "REQUEST_CODE";
    public static final String PERMISSIONS_DIALOG_TITLE = "DIALOG_TITLE";
    public static final String PERMISSIONS_DIALOG_POSITIVE = "DIALOG_POSITIVE";
    public static final String PERMISSIONS_DIALOG_NEGATIVE = "DIALOG_NEGATIVE";
    public static final String PERMISSIONS_DIALOG_SETTINGS = "DIALOG_SETTINGS";
    public static final String PERMISSIONS_DIALOG_DONTSHOWAGAIN_TITLE = "DIALOG_DONTSHOWAGAIN";

    /**
     * The caller's code, used only as the PermissionBus key. It is separate from the code passed
     * to the platform.
     */
    private Integer request_code = null;
    /**
     * Passed to every requestPermissions call. onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int permissionsRequestCode = 123;
    private String dontShowAgainTitle = null;
    private String settingsButton = null;
    private String negativeButton = null;
    private String positiveButton = null;
    private String dialogTitle = null;
    private String[] requestedPermissions = null;

    /**
     * Sets the fields directly instead of through an arguments bundle. After the fragment is
     * recreated, they come back only through the saved instance state.
     */
    public static PermissionDialog getInstance(String[] permissions, final Integer request_code, String dialogTitle, String dialogPositiveButton, String dialogNegativeButton, String dialogDoNotShowAgainTitle, String dialogSettingsButton)
    {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.requestedPermissions = permissions;
        permissionDialog.request_code = request_code;
        permissionDialog.positiveButton = dialogPositiveButton;
        permissionDialog.negativeButton = dialogNegativeButton;
        permissionDialog.dialogTitle = dialogTitle;
        permissionDialog.dontShowAgainTitle = dialogDoNotShowAgainTitle;
        permissionDialog.settingsButton = dialogSettingsButton;
        return permissionDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Each value is written only when set, so a later restore leaves the field at its
            // default instead of storing null.
            if (request_code != null) outState.putInt(PERMISSIONS_REQUEST_CODE, request_code);
            if (negativeButton != null) outState.putString(PERMISSIONS_DIALOG_NEGATIVE, negativeButton);
            if (positiveButton != null) outState.putString(PERMISSIONS_DIALOG_POSITIVE, positiveButton);
            if (dialogTitle != null) outState.putString(PERMISSIONS_DIALOG_TITLE, dialogTitle);
            if (settingsButton != null) outState.putString(PERMISSIONS_DIALOG_SETTINGS, settingsButton);
            if (dontShowAgainTitle != null) outState.putString(PERMISSIONS_DIALOG_DONTSHOWAGAIN_TITLE, dontShowAgainTitle);
            if (requestedPermissions != null) outState.putStringArray(PERMISSIONS_LIST, requestedPermissions);
        }
    }

    /**
     * Called by onCreate, onCreateView and onActivityCreated; restoring several times gives the
     * same result. Only keys present in the bundle overwrite fields, and a null bundle changes
     * nothing.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(PERMISSIONS_REQUEST_CODE)) request_code = savedInstanceState.getInt(PERMISSIONS_REQUEST_CODE);
            if (savedInstanceState.containsKey(PERMISSIONS_DIALOG_TITLE)) dialogTitle = savedInstanceState.getString(PERMISSIONS_DIALOG_TITLE);
            if (savedInstanceState.containsKey(PERMISSIONS_DIALOG_POSITIVE)) positiveButton = savedInstanceState.getString(PERMISSIONS_DIALOG_POSITIVE);
            if (savedInstanceState.containsKey(PERMISSIONS_DIALOG_NEGATIVE)) negativeButton = savedInstanceState.getString(PERMISSIONS_DIALOG_NEGATIVE);
            if (savedInstanceState.containsKey(PERMISSIONS_DIALOG_DONTSHOWAGAIN_TITLE)) dontShowAgainTitle = savedInstanceState.getString(PERMISSIONS_DIALOG_DONTSHOWAGAIN_TITLE);
            if (savedInstanceState.containsKey(PERMISSIONS_DIALOG_SETTINGS)) settingsButton = savedInstanceState.getString(PERMISSIONS_DIALOG_SETTINGS);
            if (savedInstanceState.containsKey(PERMISSIONS_LIST)) requestedPermissions = savedInstanceState.getStringArray(PERMISSIONS_LIST);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        onRestoreInstanceState(savedInstanceState);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The grant counts only when every result is PERMISSION_GRANTED. For example, results
        // GRANTED and DENIED lead to the denied path. An empty or null result array, as after an
        // interrupted request, is also treated as denied.
        if(requestCode == permissionsRequestCode)
        {
            if(grantResults != null && grantResults.length > 0)
            {
                boolean returnValue = true;
                for(int grantResult: grantResults)
                {
                    if(grantResult != PackageManager.PERMISSION_GRANTED)
                        returnValue = false;
                }
                if(returnValue)
                    onPermissionsGranted(permissions);
                else
                    onPermissionsDenied(permissions);
            }
            else
                onPermissionsDenied(permissions);
        }
    }

    /**
     * Reports success to listeners under the caller's code, then closes the fragment.
     */
    private void onPermissionsGranted(String[] permissions)
    {
        PermissionBus.getInstance().notifyOnPermissionsGranted(request_code);
        dismiss();
    }

    private void onPermissionsDenied(String[] permissions)
    {
        // From API 23 on, permissions are requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A denial gets the settings prompt only when the stored auto-handle setting equals 2;
            // every other value reports the denial straight away.
            if (TapsellSharedPreferences.getInstance().getAutoHandlePermissions(getContext()) == 2) {
                boolean show_rationale = false;
                // Once any permission asks for a rationale, the flag stays true. For example,
                // answers false, true, false end as true. Only when every permission answers false
                // is the settings prompt shown.
                for (String permission : permissions) {
                    if (show_rationale || shouldShowRequestPermissionRationale(permission))
                        show_rationale = true;
                    else
                        show_rationale = false;
                }
                if (show_rationale == false) { // Don't ask again has been checked
                    // The positive choice opens this app's system details screen and dismisses
                    // without notifying the bus, so listeners for the code stay subscribed. The
                    // negative choice reports the denial.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    dismiss();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    PermissionBus.getInstance().notifyOnPermissionsDenied(request_code);
                                    dismiss();
                                    break;
                            }
                        }
                    };
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The prompt uses the don't-show-again text as its message and the settings
                    // text as its positive label.
                    builder.setMessage(dontShowAgainTitle)
                            .setPositiveButton(settingsButton, clickListener)
                            .setNegativeButton(negativeButton, clickListener)
                            .create()
                            .show();
                } else { // Don't ask again has not been checked
                    PermissionBus.getInstance().notifyOnPermissionsDenied(request_code);
                    dismiss();
                }
            } else {
                PermissionBus.getInstance().notifyOnPermissionsDenied(request_code);
                dismiss();
            }
        } else {
            // Before API 23 there is no rationale or settings step, so the denial is reported at
            // once.
            PermissionBus.getInstance().notifyOnPermissionsDenied(request_code);
            dismiss();
        }
    }

    /**
     * Used when no permissions were supplied; listeners receive onInvalidPermissions instead of a
     * grant or denial.
     */
    private void onInvalidPermissions()
    {
        PermissionBus.getInstance().notifyOnInvalidPermissions(request_code);
        dismiss();
    }

    /**
     * Returns the rationale AlertDialog in only one case. Every other path ends with the default
     * dialog from super, after the outcome may already have been reported and the fragment
     * dismissed.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if(requestedPermissions != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // We are using runtime permissions

                // Checks every permission. One missing grant clears allPermissionsGranted, and any
                // permission wanting a rationale sets showRationale.
                boolean allPermissionsGranted = true;
                boolean showRationale = false;
                for (String permission : PermissionDialog.this.requestedPermissions) {
                    int resultPermissions = getActivity().checkSelfPermission(permission);
                    if (resultPermissions != PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted = false;
                    if (shouldShowRequestPermissionRationale(permission))
                        showRationale = true;
                }

                if (allPermissionsGranted) {
                    // Nothing to request, so success is reported right away.
                    onPermissionsGranted(PermissionDialog.this.requestedPermissions);
                } else {
                    if (showRationale) {
                        // onStart replaces these button actions with view click listeners, so this
                        // listener does not handle clicks on the shown dialog.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            requestPermissions(PermissionDialog.this.requestedPermissions, permissionsRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        onPermissionsDenied(PermissionDialog.this.requestedPermissions);
                                        break;
                                }
                            }
                        };
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(dialogTitle)
                                .setPositiveButton(positiveButton, clickListener)
                                .setNegativeButton(negativeButton, clickListener);

                        return builder.create();
                    } else {
                        // No explanation is needed, so the system prompt opens directly and its
                        // answer comes back in onRequestPermissionsResult.
                        requestPermissions(PermissionDialog.this.requestedPermissions, permissionsRequestCode);
                    }
                }
            } else {
                // Below API 23, permissions are granted at install time, so
                // checkCallingOrSelfPermission settles the outcome without prompting.
                boolean allPermissionsGranted = true;
                for (String permission : PermissionDialog.this.requestedPermissions)
                {
                    int resultPermissions = getActivity().checkCallingOrSelfPermission(permission);
                    if (resultPermissions != PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted = false;
                }
                if(allPermissionsGranted)
                    onPermissionsGranted(PermissionDialog.this.requestedPermissions);
                else
                    onPermissionsDenied(PermissionDialog.this.requestedPermissions);
                dismiss();
            }
        } else {
            // A null permission array cannot be requested, so it is reported as invalid.
            onInvalidPermissions();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // Only the rationale path produces an AlertDialog; the default dialog from super skips
        // this rewiring.
        if (dialog != null && dialog instanceof AlertDialog) {

            // Setting the button's own click listener overrides the DialogInterface listener and
            // stops AlertDialog from closing itself on click. The rationale stays up until an
            // outcome handler calls dismiss.
            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // requestPermissions exists only from API 23, hence the version guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(PermissionDialog.this.requestedPermissions, permissionsRequestCode);
                }
            });

            Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the negative button through the same denial handling as a refused
                    // system prompt, including the possible settings prompt.
                    onPermissionsDenied(PermissionDialog.this.requestedPermissions);
                }
            });
        }
    }
}
