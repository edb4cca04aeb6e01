package in.bravatia.util.permission;

import android.content.pm.PackageManager;
import android.os.Build;


/**
 * Contains utility methods around Permission checks.
 */
public abstract class PermissionUtil {

    /**
     * Returns true only if the array is non-empty and every entry is PERMISSION_GRANTED.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if( grantResults.length < 1 ){
            // An interrupted request can deliver an empty array, which counts as not granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the Activity or Fragment has to check for permissions.
     * False otherwise.
     */
    public static boolean hasToCheckPermissions(){
        // Runtime permissions start at API 23 (M), and older versions grant them at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }



}
