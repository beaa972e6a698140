/*
 * Lets the main activity start only once CAMERA is held. startMainActivityWithCheck starts it at
 * once when the permission is granted, or else requests it with code 1.
 * onRequestPermissionsResult, given the activity's result callback, starts it on a grant. It shows
 * a snackbar when the denial leaves no rationale to show.
 */
package net.zenritra.barcode.ui;

import android.os.Build;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RequestPermissionActivityPermissionsDispatcher {
   private static final String[] PERMISSION_STARTMAINACTIVITY = new String[]{"android.permission.CAMERA"};

   static void startMainActivityWithCheck(RequestPermissionActivity target) {
      if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTMAINACTIVITY)) {
         target.startMainActivity();
      } else {
         ActivityCompat.requestPermissions(target, PERMISSION_STARTMAINACTIVITY, 1);
      }

   }

   static void onRequestPermissionsResult(RequestPermissionActivity target, int requestCode, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // For apps targeting below Marshmallow, a missing permission just ends handling silently.
         if(target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTMAINACTIVITY)) {
            return;
         }

         if(PermissionUtils.verifyPermissions(grantResults)) {
            target.startMainActivity();
         } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTMAINACTIVITY)) {
            target.showSnackbar();
         }
      default:
      }
   }
}
