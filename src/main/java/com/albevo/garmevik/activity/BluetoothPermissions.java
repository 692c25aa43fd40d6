/*
 * Requests the Bluetooth runtime permissions and turns the system's answer into an outcome for a
 * caller-supplied PermissionCallback. requestPermissions stores the callback in a static field and
 * asks under request code 9001. On Android 12 and later it asks for scan, connect and fine
 * location; on earlier versions it asks for the two location permissions. The hosting activity
 * must pass its permission result to handlePermissionResult. That method calls onGranted, or
 * onDenied with a retry prompt, or shows a settings message when the system will no longer prompt.
 */
package com.albevo.garmevik.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.albevo.garmevik.R;

import java.util.ArrayList;

class BluetoothPermissions {
    /**
     * Set only by requestPermissions and read by the result and dialog handlers, so a request must
     * come first; each new request replaces the previous callback.
     */
    private static PermissionCallback callback;

    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Asked for on Android 12 (API 31) and later; fine location is still requested alongside scan
     * and connect.
     */
    private static final String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Only results carrying the 9001 code used by requestPermissions are handled. permissions and
     * grantResults are parallel arrays, so index i in each names the same permission.
     */
    static void handlePermissionResult(Activity activity, Context context, int requestCode, String[] permissions, int[] grantResults){

        if (requestCode == 9001) {
            ArrayList<String> rejectedPermissions = new ArrayList<>();
            boolean validate = true;
            // An empty result array, which the platform delivers when the request is interrupted,
            // is treated as a denial rather than a grant.
            if(grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        validate = false;
                        rejectedPermissions.add(permissions[i]);
                    }
                }
            } else {
                validate = false;
            }

            if(validate) {
                callback.onGranted();
                System.out.println("Check Settings");
            }
            else {
                StringBuilder retryDialogString = new StringBuilder();
                // Any rejected location permission selects the location wording. Rejecting only
                // BLUETOOTH_CONNECT, for example, gives the general Bluetooth wording.
                if (rejectedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) || rejectedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    retryDialogString.append("Because Bluetooth scanning can reveal your location, permission must be granted for location services to use this app.\nWould you like to grant these permissions now?");
                }
                else {
                    retryDialogString.append("Bluetooth permissions are required by the app to find and connect to your devices.\n" +
                            "Would you like to grant these permissions now?");
                }
                // if at least one permission was denied
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After a denial, shouldShowRequestPermissionRationale is false once the user
                    // has opted out of further prompts. If no rejected permission still allows a
                    // prompt, the user is sent to settings instead.
                    boolean showRationale = false;
                    for (String indexPermission : rejectedPermissions) {
                        if (activity.shouldShowRequestPermissionRationale(indexPermission)) {
                            showRationale = true;
                        }
                    }
                    if(!showRationale) {
                        StringBuilder permissionDialogString = new StringBuilder();
                        permissionDialogString.append("The app lacks the permissions to find and connect to Bluetooth devices. You will need to allow the following permissions in your settings to continue.\n\n");

                        // The indexOf checks stop a label from repeating, so rejecting both fine
                        // and coarse location lists Location once.
                        for (String indexPermission : rejectedPermissions) {
                            if (indexPermission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) || indexPermission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                if (permissionDialogString.indexOf("Location") == -1) {
                                    permissionDialogString.append("Location\n");
                                }
                            } else {
                                if (permissionDialogString.indexOf("Nearby Devices") == -1) {
                                    permissionDialogString.append("Nearby Devices.\n");
                                }
                            }
                        }
                        showMessageDialog(context, permissionDialogString.toString());
                        // Returning here skips onDenied, so the callback hears nothing in the
                        // settings case.
                        return;
                    }
                }

                // Reached when some rejected permission can still be prompted for, or below
                // Android 6, where no rationale check runs.
                callback.onDenied(retryDialogString.toString());

            }
        }
    }

    public static void requestPermissions(Activity activity, PermissionCallback permissionCallback){
        callback = permissionCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, bluetoothPermissions, 9001);
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, 9001);
        }
    }
    /**
     * Yes hands control back through onRetry, and No only closes the dialog. Touches outside do
     * not close it.
     */
    static void showRetryDialog(String message, Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alertDialog);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onRetry();

                        System.out.println("check permissions again");

                    }
                });

        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog retryDialog = alertDialog.create();
        retryDialog.setCanceledOnTouchOutside(false);
        retryDialog.show();
    }

    /**
     * The standard_alert layout must contain the message view and the OK button. Unlike the retry
     * dialog, touching outside closes this one.
     */
    static void showMessageDialog(Context context, String message) {

        androidx.appcompat.app.AlertDialog.Builder messageDialog = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

        View dialogView = View.inflate(context, R.layout.standard_alert, null);

        TextView tvMessage = dialogView.findViewById(R.id.tv_standard_alert_message);
        tvMessage.setText(message);

        Button okButton = dialogView.findViewById(R.id.btn_standard_alert_ok);


        messageDialog.setView(dialogView);

        androidx.appcompat.app.AlertDialog materialAlertDialog = messageDialog.create();
        materialAlertDialog.setCanceledOnTouchOutside(true);

        // The listener is attached after create because it needs the created dialog instance to
        // dismiss.
        okButton.setOnClickListener(v -> dismissDialog(materialAlertDialog, v));



        materialAlertDialog.show();
    }
    private static void dismissDialog(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
    }


}
