/*
 * Checks, at most once per 30-minute window, whether the app's Play Store listing shows a version
 * other than the one written here, and asks the user to update if so. checkForAppUpdate calls
 * isTimeToCheck, which also stores the check time. An AsyncTask then scrapes the listing page with
 * Jsoup in the background. On the main thread it sets MainFragment.isUpdated and, when the
 * versions differ, shows the dialog and the update banner. In that case the context must be an
 * Activity, because it is cast to look up the banner view.
 */
package in.bravatia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import in.bravatia.MainFragment;
import in.bravatia.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LocalizadorUpdate {
    private static final String APP_UPDATE = "app_update";
    /**
     * Preference key holding the time of the last check, in milliseconds since the epoch.
     */
    private static final String DATE_OF_LAST_CHECK = "date_firstlaunch";
    private Context context;
    private static final int MILLISECONDS_UNTIL_CHECK = 1800000;//60000 = 1  minuto 1800000 = 30 minutos

	public LocalizadorUpdate(Context context) {
		this.context = context;
	}

    public void checkForAppUpdate() {

        if (isTimeToCheck()) {
            checkUpdateAvailable();
        }
    }

    private void checkUpdateAvailable() {

        AsyncTask<Void, Void, Boolean> updateAvailableAsync = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Api request to marketplace
                try {
                    // Fetches this package's listing page in English, with a 30-second timeout.
                    Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en")
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();
                    if (document != null) {
                        // If no element matches, first returns null and ownText throws. The catch
                        // below then turns that into the up-to-date result.
                        Element element = document.select("div[itemprop=softwareVersion]").first();
                        String version = element.ownText();

                        // Up to date only if the marketplace lists this exact version
                        return version.equals("2.18.3");

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                // A failure or a null document counts as up to date, so no prompt appears.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean upToDate) {
                    if (upToDate) {
                        MainFragment.isUpdated =true;
                    }else{
                        showUpdateAppDialog();
                        MainFragment.isUpdated =false;
                        // The banner is optional; when the activity has no such view, only the
                        // dialog is shown.
                        View updateMessage = ((Activity) context).findViewById(R.id.tv_main_fragment_update);
                        if (updateMessage != null) {
                            updateMessage.setVisibility(View.VISIBLE);
                        }
                    }
            }
        };
        updateAvailableAsync.execute();
    }

    private boolean isTimeToCheck() {
        SharedPreferences preferences = context.getSharedPreferences(APP_UPDATE, Context.MODE_PRIVATE);
        // Zero means no check has been recorded yet, so the first call always goes ahead.
        Long dateOfLastCheck = preferences.getLong(DATE_OF_LAST_CHECK, 0);
        // With a last check at 1000000, the window runs to 2800000. A call at 2000000 returns
        // false, and a call at 2800000 returns true and stores the new time.
        if(dateOfLastCheck!=0 && System.currentTimeMillis() < dateOfLastCheck + MILLISECONDS_UNTIL_CHECK)
        {
            return false;
        }
        // The time is stored before the fetch starts, so a failed fetch still waits a full window
        // before the next attempt.
        preferences.edit().putLong(DATE_OF_LAST_CHECK, System.currentTimeMillis()).apply();
        return true;
    }

    private void showUpdateAppDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("Actualiza")
                .setMessage("Hay una version mas reciente de la aplicacion. ¿Deseas descargar esta nueva versión?")
                .setCancelable(true)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGooglePlayIntent();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Recordarme luego", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Opens the store page for the fixed id in the URL, using whichever app handles the link.
     */
    public void startGooglePlayIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=in.kipo"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("Localizador Tigo")
                    .setMessage("Tu dispositivo no cuenta con un navegador web.")
                    .setCancelable(false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }
}
