/*
 * Drives the app's launch sequence and then hosts its main screen. onCreate registers connectivity
 * and location-provider receivers and asks for runtime permissions. Once they are answered, a
 * welcome marker file decides between the welcome screen and startup. Startup checks Play services
 * and a locally stored user, asks the server whether this device has an owner, validates the
 * session, and finally swaps the splash layout for the home layout. Login and welcome results come
 * back through onActivityResult, which re-enters the same chain. After that, changeUI swaps
 * fragments in one container, and currentUI and currentFragment record what is shown so key
 * presses and broadcasts can be routed to it.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.primitives.Ints;
import com.greysonparrelli.permiso.Permiso;

import in.bravatia.db.CheckIn;
import in.bravatia.db.DBHelper;
import in.bravatia.db.model.CheckInModel;
import in.bravatia.db.model.FormModel;
import in.bravatia.db.model.ImageModel;
import in.bravatia.db.model.UserInfoModel;
import in.bravatia.models.ServerResponse;
import in.bravatia.models.Welcome;
import in.bravatia.ui.ErrorDialogFragment;
import in.bravatia.ui.KipoLegacySlidingMenu;
import in.bravatia.ui.KipoSlidingMenu;
import in.bravatia.util.InternalFileReader;
import in.bravatia.util.InternalFileWriter;
import in.bravatia.util.LocalizadorUpdate;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.SyncAsyncTask;
import in.bravatia.util.WebTask;
import in.bravatia.util.permission.Permission;
import in.bravatia.util.permission.PermissionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session fields session_id, username and user_id are filled either from the local user table
 * or from the login result, and saveData persists them.
 */
@SuppressLint("StaticFieldLeak")
public class MainActivity extends FragmentActivity implements CheckInHistoryFragment.OnListFragmentInteractionListener {


  /**
   * Keys in the Session shared preferences file; several of the same strings also serve as intent
   * extra names exchanged with the login activity.
   */
  public static final String PREFS = "Session";
  public static final String USERNAME = "Username";
  public static final String USER_ID = "User_id";
  public static final String DEVICE_ID = "Device_id";
  public static final String IMEI_ID = "Imei_id";
  public static final String GLOBAL_DEVICE_ID = "Global_device_id";
  public static final String SERVER_DEVICE_ID = "server_device_id";
  public static final String SESSION_ID = "Session_id";
  /**
   * checkSession prefixes ROOT_URL to the session validation path, and checkDevice prefixes
   * BASE_URL to the device-owner lookup path.
   */
  public static final String ROOT_URL = "https://ws1.service.example/";
  public static final String ROOT_URL_V2 = "https://ws2.service.example/";
  public static final String BASE_URL_SETTING = "https://ws2.service.example/api/devices/";
  public static final String BASE_URL = "https://ws1.service.example/api/json/";

  public static final String BATTERY_CHANGE = "BATTERY_CHANGE";
  public static final String SPEED_CHANGE = "SPEED_CHANGE";
  public static final String ALTITUDE_CHANGE = "ALTITUDE_CHANGE";
  public static final String ACCURACY_CHANGE = "ACCURACY_CHANGE";
  public static final String LONGITUDE_CHANGE = "LONGITUDE_CHANGE";
  public static final String LATITUDE_CHANGE = "LATITUDE_CHANGE";

  /**
   * Action of the local broadcast that LocationChangeListener receives while the activity is
   * resumed.
   */
  public static final String LOCATION_CHANGE = "LOCATION_CHANGE_EXTRA";
  public static final int LOCATION_CHANGE_OK = 0;
  public static final int LOCATION_CHANGE_ERROR = 1;

  //WELCOME Screen
  public static final String WELCOME = "WELCOME";
  /**
   * Request code for the welcome activity; WELCOME above names the internal file whose stored
   * Welcome object marks the welcome screen as already seen.
   */
  public static final int WELCOME_SCREEN = 1;

  //SESSION
  public static final int SESSION = 0;

  public static final String URL_CHECK_VERSION_APP = "http://cdn01.assets.example/app/changelog.json?v=23022017";
  public static final String URL_GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=in.kipo";
  public static final String UTF8 = "utf-8";
  public static final String NO_LOCATION_FOUND_ACTION = "in.bravatia.nolocationfound";
  public static final double defaultLat = 14.599319;
  public static final double defaultLong = -90.508844;

  /**
   * Process-wide cache for getDeviceId; once it holds a non-empty value, that value is returned
   * without querying the telephony service again.
   */
  public static String DEVICEIDSTR;


  /**
   * Server-assigned device id taken from the login result and persisted by saveData; starts empty.
   */
  private String serverDeviceId = "";

  /**
   * Id of the fragment on screen; it starts at 0, which equals FRAGMENT_MAIN and matches the
   * MainFragment that renderLayout adds first.
   */
  private int currentUI;
  public static final int FRAGMENT_MAIN = 0;
  public static final int FRAGMENT_PLACES = 1;
  public static final int FRAGMENT_CHECK_IN_HISTORY = 2;
  public static final int FRAGMENT_CONFIG = 3;
  public static final int FRAGMENT_ABOUT = 4;
  /**
   * A child activity returning RESULT_EXIT makes onActivityResult finish this activity before any
   * request code is looked at.
   */
  public static final int RESULT_EXIT = 99;
  public static final int REQUEST_PLACES = 11;
  public static final int REQUEST_CONFIG = 12;
  public static final int REQUEST_ABOUT = 13;
  public static final int REQUEST_HOME = 14;

  FrameLayout layout_Main;

  private ImageView addPlace;
  private ImageView title_icon;
  private TextView activity_title;

  private String session_id;
  private String username;
  private String user_id;


  private LocationProviderChangeListener locationProviderListener;
  private LocationChangeListener locationChangeListener = new LocationChangeListener();


  /**
   * Static handle to the running instance, assigned in onCreate before permissions are requested.
   */
  public static MainActivity mainActivityPermission;


  private NetworkConnectionChangeListener networkListener;

  /**
   * Fragment instance matching currentUI; receivers and onKeyDown cast it to the type implied by
   * currentUI, so both must change together.
   */
  Object currentFragment;

  /**
   * renderLayout creates exactly one of these, depending on the device; when the legacy menu is
   * chosen, menu stays null and menu toggles are skipped.
   */
  KipoSlidingMenu menu;
  KipoLegacySlidingMenu legacyMenu;


  /**
   * Builds a UUID from the ANDROID_ID hash and the telephony device id hash. The first int is
   * sign-extended into the high 64 bits. The second is shifted into the upper half of the low 64
   * bits, so the last eight hex digits are always zero. For example, an unavailable telephony id
   * becomes "", whose hash is 0, so the last two groups read 0000-000000000000. A negative
   * ANDROID_ID hash makes the first group ffffffff. Without phone permission the method returns ""
   * and leaves the cache unset, so a later call tries again.
   */
  @SuppressLint("HardwareIds")
  public static String getDeviceId(Context context) {
    if (DEVICEIDSTR == null || DEVICEIDSTR.equals("")) {
      try {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = tm.getDeviceId() == null ? "" : tm.getDeviceId();

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String s = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode()) << 32).toString();
        Log.d("Device ID", s);
        DEVICEIDSTR = s;
        return s;
      } catch (SecurityException ex) {
        ex.printStackTrace();
        return "";
      }
    } else {
      Log.d("Device ID", DEVICEIDSTR);
      return DEVICEIDSTR;
    }
  }


  /**
   * The system receivers registered here stay active until onDestroy removes them.
   * askForPermissions runs last and starts the startup chain; the splash layout stays until
   * startHomeApp replaces it.
   */
  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash_screen);

    networkListener = new NetworkConnectionChangeListener();
    IntentFilter connectivityIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    registerReceiver(networkListener, connectivityIntent);

    locationProviderListener = new LocationProviderChangeListener();
    IntentFilter providerIntent = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    registerReceiver(locationProviderListener, providerIntent);

    mainActivityPermission = this;
    askForPermissions();


  }

  /**
   * The welcome screen counts as seen only if the WELCOME file opens and holds a Welcome object. A
   * missing file, other content or any exception leaves showWelcome true. The finally block closes
   * the reader whenever it was opened. When the welcome activity is shown, its result continues
   * startup in onActivityResult instead of appStartup.
   */
  private void checkWelcome() {
    boolean showWelcome = true;
    InternalFileReader reader = null;
    try {
      reader = new InternalFileReader(WELCOME, getApplicationContext());
      reader.open();
      if (reader.isOpen() && reader.read() instanceof Welcome) {
        showWelcome = false;
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null && reader.isOpen()) {
        reader.close();
      }

    }

    if (showWelcome) {
      startActivityForResult(new Intent(this, WelcomeActivity.class), WELCOME_SCREEN);
    } else {
      appStartup();
    }

  }

  /**
   * Requests the first permission of each group in one Permiso call. Whatever the user grants or
   * denies, the result callback moves on to checkWelcome, so startup does not depend on a full
   * grant. When no runtime check is needed, it goes straight to checkWelcome.
   */
  private void askForPermissions() {
    if (PermissionUtil.hasToCheckPermissions()) {
      Permiso.getInstance().setActivity(this);
      Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
        @Override
        public void onPermissionResult(Permiso.ResultSet resultSet) {
          checkWelcome();
        }

        @Override
        public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
          Log.e("LOCALIZADOR", "hace falta algun permiso");
          callback.onRationaleProvided();
        }
      }, Permission.PERMISSIONS_CAMERA[0], Permission.PERMISSIONS_LOCATION[0], Permission.PERMISSIONS_MEMORY[0], Permission.PERMISSIONS_PHONE[0], Permission.PERMISSIONS_CONTACT[0]);
    } else {
      checkWelcome();
    }
  }

  /**
   * If any permission came back denied, offers a dialog whose positive button opens this app's
   * system settings page; cancelling just dismisses it. In every case the result is then forwarded
   * to Permiso, which needs it to deliver its callback.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (Ints.contains(grantResults, PackageManager.PERMISSION_DENIED)) {

      AlertDialog dialog = new AlertDialog.Builder(this)
          .setMessage("Es necesario que para el buen funcionamiento de la aplicación habilites todos los permisos. ¿Deseas habilitarlos?")
          .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              intent.setData(Uri.fromParts("package", getPackageName(), null));
              startActivity(intent);
            }
          })
          .setNegativeButton("Cancelar", null)
          .create();
      dialog.show();
    }
    Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
  }

  /**
   * When Play services are unavailable, startup stops after the error dialog is queued. A stored
   * user with a session goes on to the server device check; otherwise the login screen opens.
   */
  private void appStartup() {
    if (checkGooglePlayServices()) {

      if (checkLocalLogIn()) {
        checkDevice();
      } else {
        startLoginActivity();
      }
    }
  }

  /**
   * Returns true only for SUCCESS. Otherwise it posts the library's error dialog to the UI thread,
   * wrapped in a non-cancelable fragment, and returns false. If the library offers no dialog for
   * the code, nothing is shown.
   */
  private boolean checkGooglePlayServices() {
    // Check that Google Play services is available
    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // If Google Play services is available

    if (ConnectionResult.SUCCESS == resultCode) {
      return true;
    } else {
      runOnUiThread(new Runnable() {
        public void run() {
          Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, MainActivity.this, 0);
          if (dialog != null) {
            //This dialog will be a possible fix
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();
            errorFragment.setDialog(dialog);
            errorFragment.setCancelable(false);
            errorFragment.show(getSupportFragmentManager(), "Kipo");
          }
        }
      });

    }
    // Google Play services was not available.
    return false;

  }

  /**
   * Undoes the two registerReceiver calls made in onCreate.
   */
  @Override
  protected void onDestroy() {
    if (networkListener != null) {
      unregisterReceiver(networkListener);
    }
    if (locationProviderListener != null) {
      unregisterReceiver(locationProviderListener);
    }
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Send a screen view.
    KipoApplication.trackScreenView(this);
  }

  /**
   * On the places screen, Back is handed to PlacesFragment, whose return value decides whether the
   * event is consumed; on other screens Back behaves as usual. The menu key toggles the sliding
   * menu and is consumed even when menu is null because the legacy menu is in use.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (currentUI == FRAGMENT_MAIN) {
          return super.onKeyDown(keyCode, event);
        } else if (currentUI == FRAGMENT_PLACES) {
          return ((PlacesFragment) currentFragment).onPlacesKeyDown(keyCode, event);
        } else {
          return super.onKeyDown(keyCode, event);
        }
      case KeyEvent.KEYCODE_MENU:
        if (menu != null) {
          menu.toggleMenu();
        }

        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * With no focused view, getCurrentFocus returns null; the exception that follows is caught and
   * printed, so the call then does nothing.
   */
  public void hideKeyBoard() {
    InputMethodManager inputManager = (InputMethodManager) this.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
    try {
      inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Reads the session id and username from shared preferences rather than from the fields, and an
   * empty value in either sends the user to login. Otherwise it asks the server to validate the
   * session, passing the device id as sess_key. An unparseable reply opens the connection error
   * dialog. A result other than valid_session, or a missing result field, leads to login. Only
   * valid_session starts the home screen.
   */
  private void checkSession() {
    SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    session_id = sp.getString(SESSION_ID, "");
    username = sp.getString(USERNAME, "");
    if (session_id.equals("")) {
      startLoginActivity();
    } else if (username.equals("")) {
      startLoginActivity();
    } else {
      try {
        String url = ROOT_URL + "api/json/user/validateSession?sess_username=" + URLEncoder.encode(username, UTF8) +
            "&sess_key=" + URLEncoder.encode(MainActivity.getDeviceId(getApplicationContext()), UTF8) +
            "&sess_session_id=" + URLEncoder.encode(session_id, UTF8);


        (new WebTask(getApplicationContext(), NetworkTools.LONG_TIMEOUT) {
          protected void onPostExecute(ServerResponse response) {
            JSONObject json = NetworkTools.getJSONObject(response.getBody());
            if (json == null) {
              onErrorConnection();
            } else {
              try {
                if (!json.getString("result").equals("valid_session")) {
                  startLoginActivity();
                } else {
                  startHomeApp();
                }
              } catch (JSONException e) {
                startLoginActivity();
              }
            }
          }
        }).execute(url);

      } catch (UnsupportedEncodingException e) {
        Log.e("Encoding error", "This should never happen");
      }
    }
  }


  /**
   * The main layout is set before renderLayout because renderLayout looks up views such as
   * content_frame in it. After that come the background service, a sync if none is running, and
   * the app update check.
   */
  private void startHomeApp() {

    setContentView(R.layout.activity_main);
    renderLayout();
    startService();
    checkForSync();
    new LocalizadorUpdate(this).checkForAppUpdate();
  }

  /**
   * Devices whose Build.PRODUCT contains one of the listed strings get the legacy sliding menu;
   * all others get the standard one. The content frame's foreground starts fully transparent, so
   * nothing is dimmed, and tablets are locked to landscape. The first MainFragment is added with
   * commitAllowingStateLoss, which does not throw if the activity state was already saved, as can
   * happen when this runs from a network callback.
   */
  private void renderLayout() {
    Log.d("build", Build.PRODUCT);

    if (Build.PRODUCT.contains("AX540") || Build.PRODUCT.contains("MediaPad") || Build.PRODUCT.contains("U9510E") || Build.PRODUCT.contains("GT-S7560")) {
      legacyMenu = new KipoLegacySlidingMenu(this);
      legacyMenu.setup();
    } else {
      menu = new KipoSlidingMenu(this);
      menu.setup();
    }


    addPlace = (ImageView) findViewById(R.id.add_button);
    layout_Main = (FrameLayout) findViewById(R.id.content_frame);

    layout_Main.getForeground().setAlpha(0);

    title_icon = (ImageView) findViewById(R.id.activity_icon);
    activity_title = (TextView) findViewById(R.id.activity_title);

    if (this.isTablet()) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    MainFragment fragment = new MainFragment();
    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
    currentFragment = fragment;
  }

  /**
   * Registers the three receivers with the local broadcast manager while the activity is in the
   * foreground. These are separate from the system registrations made in onCreate, and
   * LocationChangeListener is reachable only through this local one.
   */
  @Override
  public void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(this).registerReceiver(networkListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    LocalBroadcastManager.getInstance(this).registerReceiver(locationProviderListener, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    LocalBroadcastManager.getInstance(this).registerReceiver(locationChangeListener, new IntentFilter(LOCATION_CHANGE));
  }

  /**
   * Removes exactly the three local registrations made in onResume, so each resume and pause pair
   * stays balanced.
   */
  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(networkListener);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(locationProviderListener);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(locationChangeListener);
    super.onPause();
  }


  /**
   * Looks the view up on first use, so callers get it even before renderLayout has stored it; the
   * result is null if the current layout has no add_button.
   */
  public ImageView getAddPlaceView() {
    if (addPlace == null) {

      addPlace = (ImageView) findViewById(R.id.add_button);
    }

    return addPlace;

  }


  /**
   * Drawable alpha runs from 0 to 255, so 120 puts the foreground over the content at about 47
   * percent opacity, and brightenDisplay sets it back to 0. Both require renderLayout to have set
   * layout_Main.
   */
  public void dimDisplay() {
    layout_Main.getForeground().setAlpha(120);
  }

  public void brightenDisplay() {
    layout_Main.getForeground().setAlpha(0);
  }

  /**
   * Shows either the icon or the text title, never both at once.
   */
  private void toggleTitle(boolean showIcon) {
    if (showIcon) {
      title_icon.setVisibility(View.VISIBLE);
      activity_title.setVisibility(View.GONE);
    } else {
      title_icon.setVisibility(View.GONE);
      activity_title.setVisibility(View.VISIBLE);
    }
  }

  public boolean isTablet() {
    return getResources().getBoolean(R.bool.isTablet);
  }

  /**
   * Choosing the screen already shown does not rebuild it; instead it toggles and re-enables the
   * sliding menu, which does nothing when the legacy menu is in use. Otherwise the new fragment
   * replaces the container's content with slide animations, only the main screen shows the title
   * icon, and the keyboard is hidden. currentUI is assigned after the commit. An id outside the
   * five cases commits an empty transaction but still becomes currentUI.
   */
  public void changeUI(int _currentUI) {
    if (currentUI == _currentUI) {
      if (menu != null) {
        menu.toggleMenu();
        menu.setEnabled(true);
      }
    } else {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Animation
      transaction.setCustomAnimations(R.anim.slidein, R.anim.slideout);

      switch (_currentUI) {
        case FRAGMENT_MAIN:
        {
          MainFragment fragment = new MainFragment();
          transaction.replace(R.id.fragment_container, fragment);
          currentFragment = fragment;
          toggleTitle(true);
        }
        break;
        case FRAGMENT_PLACES:
        {
          PlacesFragment fragment = new PlacesFragment();
          transaction.replace(R.id.fragment_container, fragment);
          currentFragment = fragment;
          toggleTitle(false);
          activity_title.setText(getString(R.string.menu_places_label));
        }
        break;
        case FRAGMENT_CHECK_IN_HISTORY:
        {
          CheckInHistoryFragment fragment = CheckInHistoryFragment.newInstance(1);
          transaction.replace(R.id.fragment_container, fragment);
          currentFragment = fragment;
          toggleTitle(false);
          activity_title.setText(getString(R.string.menu_check_in_history_label));
        }
        break;
        case FRAGMENT_CONFIG:
        {
          ConfigFragment fragment = new ConfigFragment();
          transaction.replace(R.id.fragment_container, fragment);
          currentFragment = fragment;
          toggleTitle(false);
          activity_title.setText(getString(R.string.menu_config_label));
        }
        break;
        case FRAGMENT_ABOUT:
        {
          AboutFragment fragment = new AboutFragment();
          transaction.replace(R.id.fragment_container, fragment);
          currentFragment = fragment;
          toggleTitle(false);
          activity_title.setText(getString(R.string.menu_info_label));
        }
        break;
      }

      transaction.commit();
      hideKeyBoard();
      currentUI = _currentUI;
    }
  }

  /**
   * Wipes the local user table and every session preference before opening login, so no earlier
   * credentials remain. The global device id and the IMEI go along as extras, and the IMEI is null
   * without phone permission. The result comes back to onActivityResult under SESSION.
   */
  private void startLoginActivity() {
    UserInfoModel.deleteAll(UserInfoModel.class);
    SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.clear();
    editor.apply();
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra(GLOBAL_DEVICE_ID, getDeviceId(getApplicationContext()));
    intent.putExtra(IMEI_ID, getImei());
    startActivityForResult(intent, SESSION);
  }

  /**
   * Calls the platform startService with KipoService; while the service is running, another call
   * does not create a second instance.
   */
  private void startService() {
    Log.d("Message", "Trying to start service...");
    Intent i = new Intent(this, KipoService.class);
    startService(i);
  }

  /**
   * A successful login must return both a session id and a username, while the user id and server
   * device id are taken as given. The new values are saved and then validated through
   * checkSession; any other login outcome finishes the activity.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_EXIT) {
      finish();
      return;
    }

    switch (requestCode) {
      case SESSION: {
        if (resultCode == Activity.RESULT_OK && data.getStringExtra(SESSION_ID) != null && data.getStringExtra(USERNAME) != null) {
          session_id = data.getStringExtra(SESSION_ID);
          username = data.getStringExtra(USERNAME);
          user_id = data.getStringExtra(USER_ID);
          serverDeviceId = data.getStringExtra(SERVER_DEVICE_ID);
          saveData();

          checkSession();

        } else {
          finish();
        }
        break;
      }
      // The marker is written whatever result code came back, so the welcome screen is not shown
      // again. If the file cannot be opened, startup stops here and the splash layout remains.
      // This path skips the Play services check that appStartup makes.
      case WELCOME_SCREEN: {
        InternalFileWriter writer;
        try {
          writer = new InternalFileWriter(WELCOME, getApplicationContext());
          writer.open();
        } catch (Exception e) {
          break;
        }
        writer.write(new Welcome(true));
        writer.close();

        if (checkLocalLogIn()) {
          checkDevice();
        } else {
          startLoginActivity();
        }


      }
      break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  /**
   * Asks the server who owns this global device id. When a local user exists, the server device id
   * from the first user row is added as device_id. That local check also refreshes the session
   * fields as a side effect, and the reply body goes to checkDeviceAttached.
   */
  private void checkDevice() {
    WebTask webTask = new WebTask(getApplicationContext(), NetworkTools.LONG_TIMEOUT, true) {

      @Override
      protected void onPostExecute(ServerResponse response) {

        checkDeviceAttached(response.getBody());

      }
    };


    String url = "device/getOwnerByGlobalDeviceId?global_device_id=" + getDeviceId(getApplicationContext()) + "&platform=ANDROID";
    if (checkLocalLogIn()) {

      List<UserInfoModel> listDatasource = UserInfoModel.listAll(UserInfoModel.class);
      UserInfoModel element = listDatasource.get(0);
      String serverDeviceId = element.serverDeviceId;


      url = "device/getOwnerByGlobalDeviceId?global_device_id=" + getDeviceId(getApplicationContext()) + "&device_id=" + serverDeviceId + "&platform=ANDROID";
    }
    webTask.execute(BASE_URL + url);

  }

  /**
   * A null or empty body counts as no answer: with a local user the home screen opens without
   * server validation, otherwise login opens. A body with no error and a non-null user moves on to
   * checkSession, while an error or a missing user leads to login. Malformed JSON shows a toast
   * and the connection error dialog.
   */
  private void checkDeviceAttached(String body) {
    JSONObject json;
    try {
      if (body == null || body.equals("")) {
        if (!checkLocalLogIn())
          startLoginActivity();
        else
          startHomeApp();
        return;

      } else {
        Log.d("Check device attached", body);
        json = new JSONObject(body);

        if (json.isNull("error")) {
          if (!json.isNull("user")) {
            checkSession();
          } else {
            startLoginActivity();
          }
        } else {
          startLoginActivity();
        }


      }
    } catch (JSONException e) {
      Toast.makeText(getApplicationContext(), "Error in connection", Toast.LENGTH_LONG).show();
      onErrorConnection();
    }
  }

  /**
   * Only the first row of the user table is looked at, and it counts as logged in only if its
   * session string is non-empty. On success the session, user id and username are copied into the
   * fields.
   */
  private boolean checkLocalLogIn() {
    List<UserInfoModel> userList = UserInfoModel.listAll(UserInfoModel.class);
    if (userList.size() > 0) {
      UserInfoModel userInfoModel = userList.get(0);
      if (!userInfoModel.session.equals("")) {
        session_id = userInfoModel.session;
        user_id = userInfoModel.userId;
        username = userInfoModel.username;
        return true;
      }
    }

    return false;

  }

  /**
   * Deletes all stored check-ins, forms and images first, so a fresh login starts with no earlier
   * local records. The session values go both to shared preferences and to a new user row through
   * DBHelper, which checkLocalLogIn later reads back.
   */
  private void saveData() {
    CheckInModel.deleteAll(CheckInModel.class);
    FormModel.deleteAll(FormModel.class);
    ImageModel.deleteAll(ImageModel.class);
    SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(SESSION_ID, session_id);
    editor.putString(USER_ID, user_id);
    editor.putString(USERNAME, username);
    editor.putString(GLOBAL_DEVICE_ID, getDeviceId(getApplicationContext()));
    editor.putString(SERVER_DEVICE_ID, serverDeviceId);
    editor.apply();
    UserInfoModel userInfo = new UserInfoModel(user_id, username, session_id, getDeviceId(getApplication()), new Date(), serverDeviceId);
    DBHelper helper = new DBHelper();
    helper.createUserInfo(userInfo);
  }

  /**
   * Returns null when the phone permission is missing; the telephony service itself may also
   * report no id.
   */
  @SuppressLint("HardwareIds")
  private String getImei() {
    TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
    try {
      return telephonyManager.getDeviceId();
    } catch (SecurityException e) {
      // the phone permission was denied
      return null;
    }
  }

  /**
   * Marks the main fragment as disconnected if it is shown, then offers Exit, which finishes the
   * activity, or Retry, which restarts from checkSession whichever step failed.
   */
  private void onErrorConnection() {
    if (currentUI == FRAGMENT_MAIN && currentFragment != null) {
      ((MainFragment) currentFragment).showDisconnected();
    }
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage("There was a connection error")
        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            finish();
          }
        })
        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            checkSession();
          }
        })
        .create();
    dialog.show();


  }


  @Override
  public void onStop() {
    super.onStop();
  }


  /**
   * Forwards LOCATION_CHANGE broadcasts to MainFragment only while the main screen is shown, and
   * other screens ignore them. Exceptions from the fragment are caught and printed, so one bad
   * update does not end the receiver call with an error.
   */
  private class LocationChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        if (currentFragment != null) {
          switch (currentUI) {
            case FRAGMENT_MAIN:
              ((MainFragment) currentFragment).onLocationChange(intent);
              break;
            case FRAGMENT_PLACES:
              break;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * When location providers change, asks the main fragment, if it is shown, to recheck
   * connectivity; it hears both the system broadcast from onCreate and local broadcasts while
   * resumed.
   */
  private class LocationProviderChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (currentUI == FRAGMENT_MAIN && currentFragment != null) {
        ((MainFragment) currentFragment).checkConnectivity();
      }
    }
  }

  /**
   * On a connectivity change, asks the main fragment, if it is shown, to recheck connectivity,
   * under the same registrations as the provider listener.
   */
  private class NetworkConnectionChangeListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (currentUI == FRAGMENT_MAIN && currentFragment != null) {
        ((MainFragment) currentFragment).checkConnectivity();
      }
    }
  }

  /**
   * A new sync is started only when SyncAsyncTask.isSync is false. The task clears the flag on
   * completion, whatever the outcome, so a later call can sync again.
   */
  private void checkForSync() {
    SyncAsyncTask syncAsyncTask = new SyncAsyncTask() {
      @Override
      protected void onPostExecute(Boolean synced) {
        SyncAsyncTask.isSync = false;
      }
    };
    if (!SyncAsyncTask.isSync) {
      syncAsyncTask.execute(this);
    }
  }

  /**
   * Called by the check-in history list when an entry is chosen; it opens that check-in in a map
   * dialog.
   */
  @Override
  public void onListFragmentInteraction(CheckIn checkIn) {
    Log.d("CHECK_IN_LIST", "Interaction: " + checkIn.getPlaceName());
    showCheckInMapFragment(checkIn);
  }

  /**
   * The dialog is shown under a tag, so the fragment manager can find it later by that name.
   */
  private void showCheckInMapFragment(CheckIn checkIn) {
    // Create and show the dialog.
    FragmentManager fm = getSupportFragmentManager();

    CheckInMapDialogFragment frgmntCheckInMap = CheckInMapDialogFragment.newInstance(checkIn);
    frgmntCheckInMap.show(fm, "fragment_check_in_map");
  }

  public void onFragmentChange(int _id) {

  }
}
