package com.melbebex.www.jcprintersdk;

import android.content.pm.PackageManager;
import android.os.Build;

import com.dothantech.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests of the engine.
 */
public class PermissionHelper {
    public static final int REQUEST_CODE = 0x5A01;

    /**
     * Asks activity for the permissions it does not hold yet; onGranted runs at once when it
     * holds them all. reasons (one per permission, entries may be null) are not shown by this
     * request.
     */
    public static void request(BaseActivity activity, String[] permissions, String[] reasons, Runnable onGranted) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }
}
