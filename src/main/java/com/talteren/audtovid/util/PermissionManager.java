/*
 * Wraps the support library's runtime permission calls. isAllowedPermissions reports whether every
 * listed permission is already granted, requestPermissions shows the system prompt, and
 * checkPermissionGrantResult reads the answer that arrives in the activity's result callback.
 */
package com.talteren.audtovid.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for runtime permissions.
 */
public class PermissionManager {

    public static boolean isAllowedPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted. An empty array returns true
            // because the loop never runs.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Returns at once. The answer arrives later in the activity's onRequestPermissionsResult
        // with the same requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True only when every result is granted; an empty array (a cancelled request) is not.
     */
    public static boolean checkPermissionGrantResult(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
