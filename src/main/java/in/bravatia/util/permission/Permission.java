/*
 * Wraps Android runtime-permission checks and requests for camera, external-storage writing, fine
 * location, phone state and accounts. Check methods ask the stored context whether a permission is
 * granted. Request methods either request directly or first show a Spanish rationale dialog whose
 * confirm button makes the request. Every request goes through the stored MainActivity with one of
 * the REQUEST_ codes, so the system reports the outcome to that activity's permission callback.
 * Both fields are set only by the two-argument constructor, so it must be used before any check or
 * request method runs.
 */
package in.bravatia.util.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import in.bravatia.MainActivity;

/**
 * Although this is an activity with its own result callback, the requests below name mainActivity
 * rather than this instance as the requesting activity.
 */
public class Permission extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback
{

    // Permission request codes.
    public static final int REQUEST_ALL  = 100;
    /**
     * Distinct codes let a result callback tell which request came back; REQUEST_ALL (100) marks
     * the combined request.
     */
    public static final int REQUEST_CAMERA  = 0;
    public static final int REQUEST_MEMORY  = 1;
    public static final int REQUEST_LOCATION  = 3;
    public static final int REQUEST_PHONE  = 4;
    public static final int REQUEST_CONTACT  = 5;


    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "LOCALIZADOR";

    /**
     * Used only by the check methods to query the grant state.
     */
    private Context context;
    /**
     * Hosts the rationale dialogs and is the activity every request is made through.
     */
    private MainActivity mainActivity;

    /**
     * Each array holds exactly one permission; checkAllPermissions reads element 0 of each, so
     * emptying one would throw ArrayIndexOutOfBoundsException.
     */
    public static String[] PERMISSIONS_CAMERA = { Manifest.permission.CAMERA };
    public static String[] PERMISSIONS_MEMORY = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static String[] PERMISSIONS_LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION };
    public static String[] PERMISSIONS_PHONE = { Manifest.permission.READ_PHONE_STATE};
    public static String[] PERMISSIONS_CONTACT = {Manifest.permission.GET_ACCOUNTS };

    /**
     * Set to true by checkAllPermissions; nothing shown resets it.
     */
    private boolean checkAll = false;

    /**
     * Leaves context and mainActivity null; calling a check or request method on an instance built
     * this way fails with a null context or activity.
     */
    public Permission() {
    }

    /**
     * The activity and context are stored as given, without null checks.
     */
    public Permission( MainActivity activity, Context context)
    {
        this.context = context;
        this.mainActivity = activity;
    }

    /**
     * Asks for all five permissions in one system request, without checking current grants and
     * without any rationale dialog.
     */
    public void checkAllPermissions() {

        this.checkAll = true;
        // The result arrays follow this order: camera at 0, memory at 1, location at 2, phone at
        // 3, contacts at 4.
        String[] allPermissions = {
                PERMISSIONS_CAMERA[0],
                PERMISSIONS_MEMORY[0],
                PERMISSIONS_LOCATION[0],
                PERMISSIONS_PHONE[0],
                PERMISSIONS_CONTACT[0]
        };
        ActivityCompat.requestPermissions(this.mainActivity, allPermissions, REQUEST_ALL);
    }

    public boolean checkCameraPermission()
    {

            // Queries the stored context, not mainActivity, so the two may differ if the caller
            // passes different objects.
            int permissionCamera = ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.CAMERA);

            // Check if the camera permission has been granted
        return permissionCamera == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the Camera permission.
     * If the permission has been denied previously, a dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public void requestCameraPermission()
    {
            Log.i(TAG,
                    "CAMERA permission has NOT been granted. Requesting permission.");


            // True when the user has denied this permission before but has not chosen to stop
            // being asked; only then is the dialog shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this.mainActivity,
                    android.Manifest.permission.CAMERA)) {
                Log.i(TAG,
                        "Displaying camera permission rationale to provide additional context.");
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
                // Choosing "Cancelar" (null listener) just closes the dialog, so no request is
                // made and no result callback follows.
                builder.setMessage("El permiso de la c\u00e1mara es necesario para el uso de la aplicaci\u00f3n. \u00bfDeseas habilitar este permiso?")
                        .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Permission.this reaches the outer instance's field from inside
                                // the anonymous listener.
                                ActivityCompat.requestPermissions(Permission.this.mainActivity, PERMISSIONS_CAMERA, REQUEST_CAMERA);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .create()
                        .show();
            } else {

                // Camera permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this.mainActivity, PERMISSIONS_CAMERA,
                        REQUEST_CAMERA);
            }
    }

    /**
     * ActivityCompat inherits checkSelfPermission from ContextCompat, so this does the same check
     * as the camera method.
     */
    public boolean checkMemoryPermission()
    {
         // Check if the memory permission has been granted
        return  ActivityCompat.checkSelfPermission(context, (android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Follows the same steps as requestCameraPermission, with WRITE_EXTERNAL_STORAGE and
     * REQUEST_MEMORY.
     */
    public void requestMemoryPermission()
    {
        Log.i(TAG,
                "MEMORY permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(this.mainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG,
                    "Displaying memory permission rationale to provide additional context.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
            builder.setMessage("El permiso para escribir en la memoria es necesario para el uso de la aplicaci\u00f3n. \u00bfDeseas habilitar este permiso?")
                    .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(Permission.this.mainActivity, PERMISSIONS_MEMORY, REQUEST_MEMORY);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create()
                    .show();
        } else {

            // Memory permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this.mainActivity, PERMISSIONS_MEMORY,
                    REQUEST_MEMORY);
        }

    }
    
    /**
     * Grant state of READ_PHONE_STATE, read through the stored context.
     */
    public boolean checkPhonePermission()
    {
        // Check if the phone permission has been granted
	    return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Same flow as the camera request, using READ_PHONE_STATE and REQUEST_PHONE.
     */
    public void requestPhonePermission()
    {
        Log.i(TAG,
                "phone permission has NOT been granted. Requesting permission.");

        if (ActivityCompat.shouldShowRequestPermissionRationale(this.mainActivity,
                Manifest.permission.READ_PHONE_STATE)) {
            Log.i(TAG,
                    "Displaying phone permission rationale to provide additional context.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
            builder.setMessage("El permiso de estado del tel\u00e9fono es necesario para el uso de la aplicaci\u00f3n. \u00bfDeseas habilitar este permiso?")
                    .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(Permission.this.mainActivity, PERMISSIONS_PHONE, REQUEST_PHONE);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create()
                    .show();
        } else {

            // Phone permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this.mainActivity, PERMISSIONS_PHONE,
                    REQUEST_PHONE);
        }

    }


    /**
     * Only ACCESS_FINE_LOCATION is checked; coarse location is not considered.
     */
    public boolean checkLocationPermission()
    {
        // Check if the location permission has been granted
        return ContextCompat.checkSelfPermission(this.context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Same rationale-or-direct flow as the others, with REQUEST_LOCATION (3).
     */
    public void requestLocationPermission()
    {
        
        Log.i(TAG, "Location permission has NOT been granted. Requesting permission.");

        // For example if the user has previously denied the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG,
                    "Displaying location permission rationale to provide additional context.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
            builder.setMessage("El permiso para localizaci\u00f3n es necesario para el uso de la aplicaci\u00f3n. \u00bfDeseas habilitar este permiso?")
                    .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(Permission.this.mainActivity, PERMISSIONS_LOCATION, REQUEST_LOCATION);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .create()
                    .show();
        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this.mainActivity, PERMISSIONS_LOCATION,
                    REQUEST_LOCATION);
        }
    }

    
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
    	// Every result is logged at error level with its request code, whatever the code is.
    	Log.e(TAG, "requestCode " + requestCode);
    	Log.e(TAG, "SI LE LLEGA");
        // Results for any code other than REQUEST_ALL are only logged.
        if (requestCode == REQUEST_ALL) {

            // The first grant result is read only when the results array has exactly one entry.
            if (grantResults.length == 1) {
                
                // Holds PERMISSION_GRANTED or PERMISSION_DENIED for the first permission in the
                // request.
                int camera_permission = grantResults[0];

            }
        }

    }

}
