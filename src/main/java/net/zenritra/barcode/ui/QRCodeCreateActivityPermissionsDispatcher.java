/*
 * Gates the contact picker behind READ_CONTACTS. startPickContactWithCheck opens the picker at
 * once when the permission is granted, or else requests it with code 0.
 * onRequestPermissionsResult, passed the activity's result callback, opens the picker on a grant.
 * It calls the never-ask-again handler when the denial leaves no rationale to show.
 */
package net.zenritra.barcode.ui;

import android.os.Build;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class QRCodeCreateActivityPermissionsDispatcher {
   private static final String[] PERMISSION_STARTPICKCONTACT = new String[]{"android.permission.READ_CONTACTS"};

   static void startPickContactWithCheck(QRCodeCreateActivity target) {
      if(PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTPICKCONTACT)) {
         target.startPickContact();
      } else {
         ActivityCompat.requestPermissions(target, PERMISSION_STARTPICKCONTACT, 0);
      }

   }

   static void onRequestPermissionsResult(QRCodeCreateActivity target, int requestCode, int[] grantResults) {
      switch(requestCode) {
      case 0:
         // For apps targeting below Marshmallow, a missing permission just ends handling, calling
         // neither activity method.
         if(target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTPICKCONTACT)) {
            return;
         }

         if(PermissionUtils.verifyPermissions(grantResults)) {
            target.startPickContact();
         } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTPICKCONTACT)) {
            target.onNeverAskAgainContactPermission();
         }
      default:
      }
   }
}
