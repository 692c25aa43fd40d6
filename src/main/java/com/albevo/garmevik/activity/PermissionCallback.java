/*
 * Outcomes of a Bluetooth permission request, delivered by BluetoothPermissions.
 */
package com.albevo.garmevik.activity;

interface PermissionCallback {

    void onGranted();
    void onDenied(String message);
    void onRetry();

}
