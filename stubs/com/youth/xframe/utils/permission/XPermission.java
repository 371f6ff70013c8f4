// Stand-in for XFrame's XPermission: asks Android for the missing permissions and reports the outcome.
package com.youth.xframe.utils.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

public class XPermission {
    private static int code;
    private static OnPermissionListener listener;

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener l) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (missing.isEmpty()) {
            l.onPermissionGranted();
            return;
        }
        code = requestCode;
        listener = l;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (listener == null || requestCode != code) return;
        OnPermissionListener l = listener;
        listener = null;
        for (int r : grantResults)
            if (r != PackageManager.PERMISSION_GRANTED) {
                l.onPermissionDenied();
                return;
            }
        if (grantResults.length > 0) l.onPermissionGranted();
        else l.onPermissionDenied();
    }

    public static void showTipsDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前应用缺少必要权限，请在\"设置\"-\"权限\"中打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", (d, w) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()))))
                .show();
    }
}
