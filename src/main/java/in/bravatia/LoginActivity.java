/*
 * Runs the login screen: the username and password are sent to an auth endpoint, and a returned
 * session id triggers a second request that validates the username and yields the user id. The
 * result then either goes straight back to the caller, or NewDeviceActivity is started for device
 * registration and its OK result is relayed back. The fields session, serverDeviceId and user_id
 * are filled in that order (authenticateUser, then validateUser) and read later in
 * onActivityResult. A separate phone dialog sends an eight-character phone number to a token
 * endpoint that answers through SMS.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Ints;
import com.greysonparrelli.permiso.Permiso;

import in.bravatia.models.ServerResponse;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.WebTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the leak warning for the anonymous WebTask subclasses below, which as inner classes
 * keep a reference to this activity.
 */
@SuppressLint("StaticFieldLeak")
public class LoginActivity extends Activity {
    private EditText username;
    private EditText password;
    private Button button;
    private ProgressBar progressBar;
    /**
     * Request code passed to startActivityForResult for NewDeviceActivity and matched again in
     * onActivityResult.
     */
    public static final int DEVICE_REGISTRATION = 2;

    /**
     * Set from the auth response's "session_id" and forwarded as the "Session_id" extra in every
     * result or registration intent.
     */
    private String session;
    private String user_id;
    private JSONObject json;
    private String deviceId;
    private String imei;

    private View login;
    private View splash;

    /**
     * Filled from the auth response's "device_id" before validateUser runs, so it is set whenever
     * a result is built.
     */
    private String serverDeviceId = "";

    /**
     * Chooses the branch in validateUser: true returns the result at once, false sends the user
     * through device registration.
     */
    private boolean deviceAttached = false;

    /**
     * Holds the phone number only after isValidPhone accepted it; sendPhoneForWeb reads it from
     * here.
     */
    private String phoneToken = "";

    TextView faq;
    TextView link;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_login );

        this.username = ( EditText ) findViewById( R.id.user_input );
        this.password = ( EditText ) findViewById( R.id.password_input );
        this.button = ( Button ) findViewById( R.id.login_button );
        this.progressBar = ( ProgressBar ) findViewById( R.id.login_progress );

        login = findViewById( R.id.login_login_layout );
        splash = findViewById( R.id.login_splash );

        // Both come from the launching intent; deviceId is sent as the "key" auth parameter, and
        // both are passed on to NewDeviceActivity.
        this.deviceId = this.getIntent().getStringExtra( "Global_device_id" );
        this.imei = this.getIntent().getStringExtra( "Imei_id" );
        
        faq = (TextView) findViewById(R.id.textViewFAQ);
        
        faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    Uri uriUrl = Uri.parse("http://www.app-service.example/faq");
			    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			    startActivity(launchBrowser);
			}
		});

        link = (TextView) findViewById(R.id.textViewLink);
        
        link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    Uri uriUrl = Uri.parse("http://www.app-service.example/");
			    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			    startActivity(launchBrowser);
			}
		});
        
        
        this.button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                authenticateUser();
            }
        } );

        TextView tv = ( TextView ) findViewById(R.id.tv_login_remember_token);
        tv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                showPhoneDialog();
            }
        } );

        // Starts with no device attached and the login form shown, splash hidden.
        this.deviceAttached = false;
        enableLoginInputs();
    }

    private void showPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ingresa tu número de teléfono");
        final EditText input = new EditText( this );
        input.setInputType( InputType.TYPE_CLASS_PHONE );
        builder.setView(input);

        builder.setPositiveButton( "Enviar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int i ) {
                // The dialog closes whether or not the number passes validation; an invalid number
                // only produces a toast.
                checkAndWaitForSMS( input.getText().toString() );
                dialog.cancel();
            }
        } );
        builder.setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
            }
        } );

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // If any requested permission was denied, the app's settings page is opened, but the
        // results are still routed to Permiso afterwards.
        if ( Ints.contains( grantResults, PackageManager.PERMISSION_DENIED ) ) {
            //Open The Application Settings Page
            Intent intent = new Intent();
            intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
            intent.setData( Uri.fromParts( "package", getPackageName(), null ) );
            startActivity( intent );
        }

        // Route the results to the Permiso api
        Permiso.getInstance().onRequestPermissionResult( requestCode, permissions, grantResults );
    }

    private void checkAndWaitForSMS( String phone ) {
        if ( isValidPhone( phone ) ) {
            phoneToken = phone;
            sendPhoneForWeb();
        } else {
            Toast.makeText( this, "Teléfono inválido. Por favor ingresa un número correcto.", Toast.LENGTH_SHORT ).show();
        }
    }

    private void sendPhoneForWeb() {

        WebTask webTask = new WebTask( this ) {

            @Override
            protected void onPostExecute( ServerResponse serverResponse ) {

                // A null or empty body is the generic failure case; with a body, only the status
                // code picks which toast appears (200 means the request was sent).
                String body = serverResponse.getBody();
                if ( body != null && !body.equals( "" ) ) {
                    if ( serverResponse.getResponseCode() != 200 ) {
                        Toast.makeText( LoginActivity.this, "Es probable que el token ya se encuentre liberado. Revisa tu configuración.", Toast.LENGTH_SHORT ).show();
                    } else {
                        Toast.makeText( LoginActivity.this, "Solicitud enviada. Revise su aplicación de mensajes de texto.", Toast.LENGTH_SHORT ).show();
                    }
                } else {
                    Toast.makeText( LoginActivity.this, "Hubo un error al procesar tu solicitud, intenta más tarde.", Toast.LENGTH_SHORT ).show();
                }

            }

        };

        // The phone number is URL-encoded; the "freedom=no" parameter is always the same.
        String url = "http://ws2.app-service.example/api/auth/token?phone=" + Uri.encode( this.phoneToken ) + "&freedom=no";

        webTask.execute( url );

    }

    private boolean isValidPhone( String phone ) {
        // Only the length is checked: "12345678" passes, while "1234567" and "123456789" fail.
        boolean isEightDigitsLong = phone.length() == 8;
        return isEightDigitsLong;
    }

    private void enableLoginInputs() {

        this.username.setEnabled( true );
        this.password.setEnabled( true );

        login.setVisibility( View.VISIBLE );
        splash.setVisibility( View.GONE );

    }

    private void authenticateUser() {

        // Uses the application context and the long timeout; the UI updates in the callbacks go
        // through the activity's own fields.
        WebTask webTask = new WebTask( getApplicationContext(), NetworkTools.LONG_TIMEOUT, true ) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Hiding the button while the request runs keeps it from being pressed again until
                // onPostExecute restores it.
                button.setVisibility( View.GONE );
                progressBar.setVisibility( View.VISIBLE );
            }

            @Override
            protected void onPostExecute( ServerResponse serverResponse ) {

                // Restored first, so every branch below leaves the button usable again.
                button.setVisibility( View.VISIBLE );
                progressBar.setVisibility( View.GONE );

                if ( serverResponse.getBody() != null && !serverResponse.getBody().equals( "" ) ) {

                    // Stored in the shared json field; validateUser's callback overwrites it
                    // later.
                    json = NetworkTools.getJSONObject( serverResponse.getBody() );

                    // An "error" key is checked before "session_id", so a response carrying both
                    // is treated as an error.
                    if ( json != null && !json.isNull( "error" ) ) {

                        try {
                            // The error value is itself parsed as JSON text; if it can't be parsed
                            // or has no "message", the toast reports a wrong password.
                            JSONObject error = NetworkTools.getJSONObject( json.getString( "error" ) );

                            if ( error == null || !error.has( "message" ) ) {
                                //no message, clave incorrecta .. cualquier otro caso
                                Toast.makeText( getApplicationContext(), "Contraseña incorrecta", Toast.LENGTH_LONG ).show();
                                return;
                            }

                            if ( error.getString( "message" ).equals( "device_token_already_used" ) ) {
                                Toast.makeText( getApplicationContext(), "Este token ya se encuentra en uso en otro dispositivo. El administrador de la cuenta puede liberarlo.", Toast.LENGTH_LONG ).show();
                            } else {
                                Toast.makeText( LoginActivity.this, "Hubo un error al procesar tu solicitud, intenta más tarde.", Toast.LENGTH_SHORT ).show();
                            }

                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }

                    }
                    else if ( json != null && !json.isNull( "session_id" ) ) {

                        try {

                            // Both keys are required; a missing "device_id" throws, falls into the
                            // catch and shows the error dialog instead of calling validateUser.
                            session = json.getString( "session_id" );
                            serverDeviceId = json.getString( "device_id" );

                            validateUser();

                        } catch ( Exception e ) {
                            onErrorConnection( true );
                        }

                    }
                    else {
                        onErrorConnection( true );
                    }
                } else {

                    // An empty or null body is reported as no connectivity, and the form is reset.
                    deviceAttached = false;
                    enableLoginInputs();

                    Toast.makeText( getApplicationContext(), "No hay conexión a internet. Intenta de nuevo.", Toast.LENGTH_LONG ).show();
                }
            }
        };

        // The username is trimmed and encoded, the password is encoded but not trimmed, and
        // deviceId is appended as is.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append( "https://ws1.app-service.example/api/json/user/auth?" );
        stringBuilder.append( "username=" );
        stringBuilder.append( Uri.encode( username.getText().toString().trim() ) );
        stringBuilder.append( "&password=" );
        stringBuilder.append( Uri.encode( password.getText().toString() ) );
        stringBuilder.append( "&key=" );
        stringBuilder.append( deviceId );
        stringBuilder.append( "&source=ANDROID" );

        webTask.execute( stringBuilder.toString() );

    }

    private void validateUser() {

        WebTask webTask = new WebTask( getApplicationContext(), NetworkTools.LONG_TIMEOUT, true ) {
            @Override
            protected void onPostExecute( ServerResponse serverResponse ) {
                // No body check here; if the body does not parse, json is null and nothing
                // happens, so the screen stays as it is.
                json = NetworkTools.getJSONObject( serverResponse.getBody() );

                if ( json != null ) {
                    try {
                        // A missing "user_id" throws JSONException and leads to the error dialog.
                        user_id = json.getString( "user_id" );

                        if ( deviceAttached ) {
                            Intent intent = new Intent();
                            intent.putExtra( "Session_id", session );
                            intent.putExtra( "Username", username.getText().toString().trim() );
                            intent.putExtra( "User_id", user_id );
                            intent.putExtra( "server_device_id", serverDeviceId );
                            setResult( Activity.RESULT_OK, intent );
                            finish();
                        } else {
                            Intent new_intent = new Intent( LoginActivity.this, NewDeviceActivity.class );
                            new_intent.putExtra( "Session_id", session );
                            new_intent.putExtra( "Username", username.getText().toString().trim() );
                            new_intent.putExtra( "User_id", user_id );
                            new_intent.putExtra( "Imei_id", imei );
                            new_intent.putExtra( "Global_device_id", deviceId );
                            new_intent.putExtra( "server_device_id", serverDeviceId );
                            // The outcome returns through onActivityResult with
                            // DEVICE_REGISTRATION.
                            startActivityForResult( new_intent, LoginActivity.DEVICE_REGISTRATION );
                        }

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        onErrorConnection( true );
                    }
                }
            }
        };

        String wsUrl = "http://ws1.app-service.example/api/json/user/validateUsername?username=" + Uri.encode( username.getText().toString().trim() );

        webTask.execute( wsUrl );

    }

    @Override
    public void onStart() {
        super.onStart();

        KipoApplication.trackScreenView( this );

    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Only an OK result from registration completes the login; any other result leaves this
        // screen open.
        if ( requestCode == LoginActivity.DEVICE_REGISTRATION && resultCode == Activity.RESULT_OK ) {
            //New device
            Intent intent = new Intent();
            intent.putExtra( "Session_id", session );
            intent.putExtra( "Username", username.getText().toString().trim() );
            intent.putExtra( "User_id", user_id );
            intent.putExtra( "server_device_id", serverDeviceId );
            setResult( Activity.RESULT_OK, intent );
            finish();
        }
    }

    //Error de conexion - 2 botones "salir" y "reintentar"
    private void onErrorConnection( boolean terminate_operation ) {

        // "Salir" always finishes the activity; the flag only decides what the positive button
        // does.
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setTitle( "Error" )
                .setMessage( "Error en la conexión" )
                .setNegativeButton( "Salir", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        finish();
                    }
                } );

        // With true, OK just dismisses the dialog; with false, "Reintentar" runs authenticateUser
        // again.
        if ( terminate_operation ) {
            builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // nothing
                }
            } );
        } else {
            builder.setPositiveButton( "Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int id ) {
                    authenticateUser();
                }
            } );
        }

        builder.show();

    }

}
