/*
 * Shows the forms assigned to the stored session, lets the user filter them by name prefix, and
 * passes a filled form back to whatever started this screen. On each resume and on each
 * pull-to-refresh, retrieveAvailableForms builds a GET URL from session values read once in
 * onCreate and runs a WebTask. Its completion handler parses the reply into Form objects and hands
 * them to renderFormList, which installs a new adapter, row click handler and search watcher.
 * Tapping a row starts FormActivity with a new FillForm, and onActivityResult relays an OK result
 * carrying that extra as this screen's own result, then finishes.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import in.bravatia.models.FillForm;
import in.bravatia.models.Form;
import in.bravatia.models.ServerResponse;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.WebTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormListActivity extends Activity {

    /**
     * Request code for FormActivity; onActivityResult does not compare it, so any OK result
     * carrying the form extra is relayed.
     */
    private static final int REQUEST_FORM = 1;
    /**
     * Set when a row is tapped, then replaced by the instance FormActivity returns.
     */
    FillForm formToSend;
    PullToRefreshListView formView;
    View formListCancel, progressBarContainer, formListContainer;
    EditText searchInput;
    TextWatcher searchWatcher;
    /**
     * Read from the "Session" preferences in onCreate; a missing key becomes an empty string,
     * which is still URL-encoded into the query.
     */
    private String session_id, device_id, username, global_device_id, serverDeviceId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_form_list);

        SharedPreferences settings = getSharedPreferences("Session", MODE_PRIVATE);
        session_id = settings.getString("Session_id", "");
        device_id = settings.getString("Device_id", "");
        serverDeviceId = settings.getString("server_device_id", "");
        // From here on device_id holds the server_device_id preference rather than Device_id, and
        // that value goes into each FillForm.
        device_id = serverDeviceId;
        global_device_id = settings.getString("Global_device_id", "");
        username = settings.getString("Username", "");

        progressBarContainer = findViewById(R.id.progress_bar_container);
        formListContainer = findViewById(R.id.form_list_container);

        formListCancel = findViewById(R.id.formList_cancel);
        formListCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        if (formView == null) {
            this.formView = (PullToRefreshListView) findViewById(R.id.form_list);
        }

        // A pull reruns the whole fetch; the new reply rebuilds the adapter from scratch.
        this.formView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                retrieveAvailableForms();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from FormActivity without a filled form, so the
        // list is refetched each time.
        retrieveAvailableForms();
    }

    /**
     * Fetches the list asynchronously; nothing is shown until onPostExecute runs on the UI thread.
     * The UnsupportedEncodingException branch is not reached in practice, because UTF-8 is a
     * charset every Java platform must support.
     */
    private void retrieveAvailableForms() {

        try {

            String[] url_loc = new String[1];
            url_loc[0] = "https://ws1.tracker.example" + "/api/json/form/get" + "?&" +
                    "sess_session_id=" + URLEncoder.encode(session_id, "utf-8") + "&" +
                    "sess_key=" + URLEncoder.encode(global_device_id, "utf-8") + "&" +
                    "sess_username=" + URLEncoder.encode(username, "utf-8");

            WebTask loadForms = new WebTask(getApplicationContext(), NetworkTools.LONG_TIMEOUT) {

                @Override
                protected void onPostExecute(ServerResponse result) {

                    // Done before parsing, so the list container becomes visible even when the
                    // reply is empty or an error.
                    progressBarContainer.setVisibility(View.GONE);
                    formListContainer.setVisibility(View.VISIBLE);

                    // The body is tried both as an object (the error reply) and as an array (the
                    // list); the checks below treat a null from either as that shape being absent.
                    JSONObject json = NetworkTools.getJSONObject(result.getBody());
                    JSONArray jsonList = NetworkTools.getJSONArray(result.getBody());

                    // Neither shape parsed: the toast tells the user no forms are assigned to this
                    // phone and that forms are created in the web application.
                    if (json == null && jsonList == null) {
                        Toast.makeText(getApplicationContext(), "No tienes formularios asignados en este tel\u00e9fono. Para crear un formulario, deber\u00e1s crearlo desde la aplicaci\u00f3n web.", Toast.LENGTH_SHORT).show();
                        formView.onRefreshComplete();
                        return;
                    }

                    ArrayList<Form> formList = null;

                    try {

                        // An object with a non-null "error" key wins over any array; otherwise
                        // only an array leads to rendering.
                        if (json != null && !json.isNull("error")) {
                            Toast.makeText(getApplicationContext(), "Nos hemos topado con un error al buscar tu listado de formularios, intenta de nuevo. ", Toast.LENGTH_SHORT).show();
                            formView.onRefreshComplete();
                        } else {

                            if (jsonList != null) {

                                formList = new ArrayList<>();
                                Form newForm = null;
                                JSONObject formJson = null;

                                // Each key is optional. For [{"id":3,"name":"Ventas"}] one Form is
                                // built with id 3 and name "Ventas", and its description is left
                                // at whatever Form sets by default.
                                for (int i = 0, size = jsonList.length(); i < size; i++) {

                                    formJson = jsonList.getJSONObject(i);

                                    if (formJson != null) {

                                        newForm = new Form();

                                        if (formJson.has("id")) {
                                            newForm.setId(formJson.getInt("id"));
                                        }

                                        if (formJson.has("name")) {
                                            newForm.setName(formJson.getString("name"));
                                        }

                                        if (formJson.has("description")) {
                                            newForm.setDescription(formJson.getString("description"));
                                        }

                                        formList.add(newForm);
                                    }

                                }

                                // An empty array still reaches here and renders an empty list.
                                renderFormList(formList);

                            }

                        }

                        Log.d(getClass().getName(), "Places retreived: " + json);

                    } catch (JSONException e) {
                        // Raised by getJSONObject when an element is not an object, or by getInt
                        // or getString when a value cannot be converted; the forms parsed so far
                        // are discarded and the previous list stays on screen.
                        Log.d(getClass().getName(), "Error retreiving places");
                        formView.onRefreshComplete();
                    }


                }
            };

            loadForms.execute(url_loc);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All three conditions are needed; a cancel, or an OK without the extra, leaves this
        // screen open.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXTRA_FORM_FILL")) {

            // FormActivity's filled copy replaces the one built when the row was tapped.
            formToSend = (FillForm) data.getSerializableExtra("EXTRA_FORM_FILL");

            // return the filled form to the caller.

            Intent dataBack = new Intent();
            dataBack.putExtra("EXTRA_FORM_FILL", formToSend);
            setResult(Activity.RESULT_OK, dataBack);

            finish();

        }

    }

    private void renderFormList(ArrayList<Form> availableForms) {

        // A new adapter on each fetch, so any earlier filter state is dropped with the old one.
        final FormListAdapter adapter = new FormListAdapter(FormListActivity.this, availableForms);
        this.formView.setAdapter(adapter);

        this.formView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The tag is the Form that getView bound to this row, so the tap matches the row
                // shown even while a filter is active.
                Form selectedForm = (Form) view.getTag();

                // Pairs the chosen form id with the device id taken from server_device_id.
                formToSend = new FillForm(selectedForm.getId(), device_id);

                Intent fillForm = new Intent(getApplicationContext(), FormActivity.class);
                fillForm.putExtra("EXTRA_FORM_ID", selectedForm.getId());
                fillForm.putExtra("EXTRA_FORM_NAME", selectedForm.getName());
                fillForm.putExtra("EXTRA_FORM_FILL", formToSend);

                startActivityForResult(fillForm, REQUEST_FORM);
            }
        });

        // Stops the pull-to-refresh indicator once the new adapter is in place.
        formView.onRefreshComplete();

        searchInput = (EditText) findViewById(R.id.editSearchForms);
        // the watcher of the previous adapter goes, so typing filters the shown list only
        searchInput.removeTextChangedListener(searchWatcher);
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchInput.addTextChangedListener(searchWatcher);

    }


    /**
     * Holds two lists: forms, the full set that never changes, and fitems, the subset currently
     * shown. getView, getCount and getItem all read fitems, so the list handed to the superclass
     * is not what decides which rows appear.
     */
    private class FormListAdapter extends ArrayAdapter<Form> {

        private Activity context;
        private ArrayList<Form> forms;
        private ArrayList<Form> fitems;
        private Filter filter;

        public FormListAdapter(Activity context, ArrayList<Form> forms) {
            super(context,
                    R.layout.form_list_row_layout,
                    forms
            );
            // Copies, so filtering never alters the caller's list or the superclass's list.
            this.forms = new ArrayList<>(forms);
            this.fitems = new ArrayList<>(forms);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position indexes the filtered list, which can be shorter than forms.
            Form currentForm = fitems.get(position);

            // Reuses a recycled row when the ListView offers one and inflates only when it does
            // not.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_list_row_layout, parent, false);
            }

            convertView.setTag(currentForm);

            ((TextView) convertView.findViewById(R.id.form_name)).setText(currentForm.getName());
            ((TextView) convertView.findViewById(R.id.form_description)).setText(currentForm.getDescription());

            return convertView;
        }

        @Override
        public int getCount() {
            return fitems.size();
        }

        @Override
        public Form getItem(int position) {
            return fitems.get(position);
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused for every later keystroke.
            if (filter == null)
                filter = new FormFilter();

            return filter;
        }

        /**
         * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
         * thread, so fitems is only reassigned on the UI thread.
         */
        private class FormFilter extends Filter {
            @Override
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence filterSeq) {
                FilterResults results = new FilterResults();
                // Matching is a case-insensitive prefix test on the name: "ven" keeps "Ventas" but
                // not "Eventos". Lowercasing uses the default locale.
                String filterText = filterSeq == null ? null : filterSeq.toString().toLowerCase();
                // Null or empty text restores the full list.
                if (filterText != null && filterText.length() != 0) {
                    ArrayList<Form> temp = new ArrayList<>();
                    ArrayList<Form> filter = new ArrayList<>();

                    // Works on a snapshot of forms, so the loop below reads a list no other code
                    // holds.
                    synchronized (this) {
                        temp.addAll(forms);
                    }

                    for (Form form : temp) {
                        if (form.getName().toLowerCase().startsWith(filterText))
                            filter.add(form);
                    }

                    results.values = filter;
                    results.count = filter.size();

                } else {
                    // a new list: the shown one is only swapped on the UI thread, in publishResults
                    results.values = new ArrayList<>(forms);
                    results.count = forms.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence filterSeq, FilterResults results) {
                fitems = (ArrayList<Form>) results.values;
                // Zero matches invalidate the data set; any other count just refreshes the rows.
                if (results.count > 0) notifyDataSetChanged();
                else notifyDataSetInvalidated();
            }
        }
    }
}
