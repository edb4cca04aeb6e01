/*
 * Drives the sign-in path end to end against the server stub: MainActivity is started with the
 * welcome already seen, it opens LoginActivity, a successful login opens NewDeviceActivity, and
 * each finished screen's result is handed back to its caller by hand, because Robolectric does not
 * pass results between activities by itself. The main field keeps the first activity so the last
 * result can go back to it. Other tests open NewDeviceActivity directly with the extras it reads,
 * to check name validation, a repeated registration and a picture upload. Waits go through
 * Host.until, which runs the main looper until a condition holds.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import in.bravatia.db.model.UserInfoModel;
import stubs.TrackingServer;

/** Logging in, asking for the token by SMS, registering the device. */
public class LoginTest extends AppTest {

    /**
     * The MainActivity that opened the login screen; the registration test hands the login's
     * result back to it.
     */
    private MainActivity main;

    private LoginActivity loginScreen() throws Exception {
        // Permissions are granted up front so that MainActivity does not stop at a permission
        // request before it starts the login screen.
        Host.grantAll();
        main = Host.start();
        return Host.follow(main, LoginActivity.class);
    }

    private void logIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.user_input)).setText(username);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        // The click starts the login request; callers then wait for a toast or for a started
        // activity rather than asserting at once.
        login.findViewById(R.id.login_button).performClick();
    }

    private static void toastSays(String text) {
        // Polls only the newest toast, so an earlier toast with the same text cannot satisfy a
        // later check.
        Host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rightCredentialsRegisterTheDeviceAndOpenHome() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, "ana", "T0k3n-ana");
        // Peeks without consuming, so Host.follow can still take the same intent off the queue
        // next.
        Host.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        NewDeviceActivity device = Host.follow(login, NewDeviceActivity.class);
        ((EditText) device.findViewById(R.id.device_name_input)).setText("Teléfono de Ana");
        device.findViewById(R.id.device_button).performClick();
        Host.until(device::isFinishing);
        // Results go back one level at a time: the device screen's result makes the login finish,
        // then the login's result makes MainActivity show the home map.
        Host.deliverResult(login, device);
        assertTrue(login.isFinishing());
        Host.deliverResult(main, login);
        Host.until(() -> main.findViewById(R.id.map_home) != null);

        SharedPreferences prefs = main.getSharedPreferences(MainActivity.PREFS, 0);
        // The stored session must be one the server really issued, not just any non-empty string.
        assertTrue(server.sessions.containsKey(prefs.getString(MainActivity.SESSION_ID, "")));
        assertEquals("41", prefs.getString(MainActivity.USER_ID, ""));
        assertEquals("7001", prefs.getString(MainActivity.SERVER_DEVICE_ID, ""));
        assertEquals("ana", prefs.getString(MainActivity.USERNAME, ""));
        assertEquals(MainActivity.getDeviceId(main), prefs.getString(MainActivity.GLOBAL_DEVICE_ID, ""));
        // Exactly one user row is expected after a single login, so a repeated insert would fail
        // here.
        assertEquals(1, UserInfoModel.count(UserInfoModel.class));
        TrackingServer.User ana = server.user("ana");
        assertEquals("Teléfono de Ana", ana.deviceName);
        assertEquals(MainActivity.getDeviceId(main), ana.boundGlobalId);
    }

    @Test
    public void cancelledRegistrationKeepsTheLoginOpen() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, "ana", "T0k3n-ana");
        Host.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        NewDeviceActivity device = Host.follow(login, NewDeviceActivity.class);
        // Back from the device screen counts as a cancel, and the login must stay open so the user
        // can try again.
        device.onBackPressed();
        Host.deliverResult(login, device);
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginErrorsAreToldApart() throws Exception {
        LoginActivity login = loginScreen();
        logIn(login, "ana", "wrong");
        toastSays("Contraseña incorrecta");

        // Binding ana's slot to another phone makes the right password fail with the in-use
        // message instead of succeeding.
        server.user("ana").boundGlobalId = "another-phone";
        logIn(login, "ana", "T0k3n-ana");
        toastSays("Este token ya se encuentra en uso en otro dispositivo. El administrador de la cuenta puede liberarlo.");

        // With the stub's failing path set to the root, the request fails and the no-connection
        // toast is expected instead of a login error.
        server.failingPath = "/";
        logIn(login, "ana", "T0k3n-ana");
        toastSays("No hay conexión a internet. Intenta de nuevo.");
        // None of the three failures may have opened the device screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    private void askToken(LoginActivity login, String phone) {
        login.findViewById(R.id.tv_login_remember_token).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tokenIsAskedByEightDigitPhone() throws Exception {
        LoginActivity login = loginScreen();
        // Seven digits are rejected on the phone, before any request reaches the server, as the
        // empty smsRequests list below confirms.
        askToken(login, "5550123");
        toastSays("Teléfono inválido. Por favor ingresa un número correcto.");
        assertTrue(server.smsRequests.isEmpty());
        askToken(login, "55501234");
        toastSays("Solicitud enviada. Revise su aplicación de mensajes de texto.");
        assertEquals("55501234", server.smsRequests.get(0));
    }

    private NewDeviceActivity deviceScreen() throws Exception {
        Host.grantAll();
        // Builds the device screen directly with a real session for ana and ana's ids 41 and 7001,
        // skipping the login; Imei_id is left empty.
        Intent intent = new Intent(Host.app(), NewDeviceActivity.class)
                .putExtra("Session_id", Host.session(server, "ana")).putExtra("Username", "ana")
                .putExtra("User_id", "41").putExtra("Imei_id", "").putExtra("server_device_id", "7001")
                .putExtra("Global_device_id", MainActivity.getDeviceId(Host.app()));
        return Robolectric.buildActivity(NewDeviceActivity.class, intent).setup().get();
    }

    @Test
    public void deviceNeedsANameAndIsRegisteredOnce() throws Exception {
        NewDeviceActivity device = deviceScreen();
        EditText name = device.findViewById(R.id.device_name_input);
        device.findViewById(R.id.device_button).performClick();
        // The error is set on the input field itself, and no request is made while the name is
        // empty.
        assertEquals("Device name must not be empty", name.getError().toString());

        name.setText("Ana");
        device.findViewById(R.id.device_button).performClick();
        Host.until(device::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());

        // A second registration of the same phone with the same name must also succeed, not be
        // refused as a duplicate.
        NewDeviceActivity again = deviceScreen();
        ((EditText) again.findViewById(R.id.device_name_input)).setText("Ana");
        again.findViewById(R.id.device_button).performClick();
        Host.until(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The last registration must carry the app's player id to the server, and that id must not
        // be null.
        assertEquals(((KipoApplication) Host.app()).getPlayerID(), server.user("ana").playerId);
        assertNotNull(server.user("ana").playerId);
    }

    @Test
    public void pickedPictureIsUploaded() throws Exception {
        NewDeviceActivity device = deviceScreen();
        device.findViewById(R.id.add_device_picture_button).performClick();
        Intent pick = shadowOf(device).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        File picture = new File(device.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Stands in for the gallery's reply: a 40 by 30 JPEG in the cache directory, passed back
        // as a file Uri.
        shadowOf(device).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) device.findViewById(R.id.device_name_input)).setText("Ana");

        // A copy of the sessions is kept so that clearing them makes the upload fail once and
        // putting them back lets the retry pass.
        Map<String, String[]> sessions = new HashMap<>(server.sessions);
        server.sessions.clear();
        device.findViewById(R.id.device_button).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("There was an error registering your device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a failed registration the screen stays open so the same picture and name can be
        // sent again.
        assertFalse(device.isFinishing());

        server.sessions.putAll(sessions);
        device.findViewById(R.id.device_button).performClick();
        Host.until(device::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
        // The server must receive the whole file, byte for byte the picture's length.
        assertEquals(picture.length(), server.user("ana").pictureBytes);
        assertEquals("Ana", server.user("ana").deviceName);
    }
}
