/*
 * Fills an about screen: two text views open fixed web pages in a browser through ACTION_VIEW
 * intents, a schedule line shows the tracking time window saved in the "Session" preferences, and
 * a version line appends a fixed version string to a resource label. The host activity is captured
 * in onAttach and told on each onResume that this screen is current. Views are inflated in
 * onCreateView and wired in onActivityCreated, so the inflated view must exist before the wiring
 * runs. On detach, the support Fragment's private child fragment manager field is set to null by
 * reflection.
 */
package in.bravatia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bravatia.util.DateTools;

import java.lang.reflect.Field;

public class AboutFragment extends Fragment {
    MainActivity mainActivity;
    private View view;
    String versionStr;
    TextView info;
    TextView link;
    TextView schedule;
    TextView version;
    TextView versionCheck;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a MainActivity; onResume and the
        // version label both rely on this field.
        this.mainActivity = (MainActivity)context;
    }

    @Override
    public void onResume(){
        super.onResume();
        this.mainActivity.onFragmentChange(MainActivity.FRAGMENT_ABOUT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        versionStr = "2.18.3";

        info = (TextView) view.findViewById(R.id.textViewInfo);
        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("http://help.example/faq");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        link = (TextView) view.findViewById(R.id.textViewLink);
        link.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("http://help.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        schedule = (TextView) view.findViewById(R.id.textViewSchedule);
        // The text already in the layout serves as a prefix, so the window times are appended to
        // it rather than replacing it.
        String letter = schedule.getText().toString();
        SharedPreferences prefs = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // This local string shadows the schedule field, which is why the result is written through
        // this.schedule.
        String schedule = "";
        // Only the from key is checked; if the to key is missing, an empty string is passed to the
        // formatter for the end time.
        if(prefs.contains(KipoService.TRACKING_SETTING_DATETIME_FROM)){
            String fromTime = (prefs.getString(KipoService.TRACKING_SETTING_DATETIME_FROM, ""));
            String toTime = (prefs.getString(KipoService.TRACKING_SETTING_DATETIME_TO, ""));
            fromTime = DateTools.getFormattedTime(fromTime);
            toTime = DateTools.getFormattedTime(toTime);
            schedule = letter + fromTime + " - " + toTime;
        }else{
            schedule = letter + "No disponible";
        }
        this.schedule.setText(schedule);

        //version text
        StringBuilder builder = new StringBuilder();
        builder.append(mainActivity.getResources().getString(R.string.about_version));
        version = (TextView) view.findViewById(R.id.textViewVersion);

        // With an empty version string the view keeps whatever text the layout gives it, and the
        // label built above is dropped.
        if (versionStr != null && !versionStr.isEmpty()) {
            version.setText(builder.append("  ").append(versionStr));
        }

        versionCheck = (TextView) view.findViewById(R.id.textViewVersionCheck);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Any failure to find or write the field is rethrown as a RuntimeException, so a
            // change to the support library's internals surfaces as a crash at detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
