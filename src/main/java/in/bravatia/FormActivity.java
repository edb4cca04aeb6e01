/*
 * Shows a form whose questions come from a web service, lets the user answer them, and hands the
 * answers back to the calling activity. onCreate reads the session values and the form id, then
 * retrieveCatalog disables posting and downloads the question list. Each visible question becomes
 * an Input (how to draw the row) and a FormField (the answer), added at the same position in two
 * lists. The adapter's rows write answers into the FormField at their own position and keep a copy
 * on the Input, so a row built again shows the earlier answer. Posting runs checkForm and returns
 * the FillForm with RESULT_OK; cancelling returns RESULT_CANCELED, and a failed download offers a
 * retry.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.quickreturnlistview.QuickReturnListView;

import in.bravatia.models.FillForm;
import in.bravatia.models.FormField;
import in.bravatia.models.Input;
import in.bravatia.models.InputValue;
import in.bravatia.models.ServerResponse;
import in.bravatia.util.FloatInputFilter;
import in.bravatia.util.IntegerInputFilter;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.WebTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends Activity {

	/**
	 * Intent keys used on the incoming intent and, for the filled form, on the result: an int form
	 * id, a display name, and a Serializable FillForm.
	 */
	public static final String EXTRA_FORM_ID = "EXTRA_FORM_ID";
	public static final String EXTRA_FORM_NAME = "EXTRA_FORM_NAME";
	public static final String EXTRA_FORM_FILL = "EXTRA_FORM_FILL";
	
	View progressBarContainer, formCancel, controlFooter, controlListContainer;
	Button formPost;
	private final static int STATE_ONSCREEN = 0;
	private final static int STATE_OFFSCREEN = 1;
	private final static int STATE_RETURNING = 2;
	QuickReturnListView controlView;
	private int mQuickReturnHeight;
	private int mState = STATE_ONSCREEN;
	private int mMinRawY = 0;
	private TranslateAnimation anim;
	private int mScrollY;
	
	private String session_id;
	private String device_id;
    private String serverDeviceId;
	private String global_device_id;
	private String username;
	private int form_id;
	
	FillForm formToSend;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_form);
		
		SharedPreferences settings = getSharedPreferences("Session", MODE_PRIVATE);
		session_id= settings.getString("Session_id", "");
		device_id= settings.getString("Device_id", "");
        serverDeviceId = settings.getString("server_device_id", "");
        // The device id stored under "Device_id" is replaced by the server-assigned one, and that
        // value goes into any new FillForm.
        device_id = serverDeviceId;
		global_device_id= settings.getString("Global_device_id", "");
		username = settings.getString("Username","");
		
		// Without a form id there is nothing to load, so the caller gets RESULT_CANCELED.
		if(getIntent().hasExtra(EXTRA_FORM_ID)){
			form_id=getIntent().getExtras().getInt(EXTRA_FORM_ID);
		}else{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		TextView form_name=(TextView)findViewById(R.id.form_name);
		if(getIntent().hasExtra(EXTRA_FORM_NAME)){
			form_name.setText(getIntent().getExtras().getString(EXTRA_FORM_NAME));
		}else{
			form_name.setVisibility(View.INVISIBLE);
		}
		
		// A FillForm passed in is kept as the object to fill, but its fields are cleared once the
		// question list arrives, so only its other contents carry over.
		if(getIntent().hasExtra(EXTRA_FORM_FILL)){
			try {
				formToSend=(FillForm)getIntent().getSerializableExtra(EXTRA_FORM_FILL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(formToSend==null){
			formToSend= new FillForm(form_id,device_id);
		}

		
		progressBarContainer = findViewById(R.id.progress_bar_container);
		controlListContainer = findViewById(R.id.control_container);
		
		formCancel=findViewById(R.id.form_cancel);
		formCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				
			}
		});
		controlFooter=findViewById(R.id.control_footer);
		
		if (controlView == null) {
			controlView = (QuickReturnListView) findViewById(R.id.control_list);
		}
		
		formPost=(Button) findViewById(R.id.form_post);
		// Posting is only possible after renderControlList has enabled the button, so the adapter
		// that checkForm casts is already set.
		formPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkForm()){
					Intent intentResult = new Intent();
					intentResult.putExtra(EXTRA_FORM_FILL, formToSend);
					setResult(Activity.RESULT_OK, intentResult);
					finish();
				}else{
					Toast.makeText(getApplicationContext(), "Verifica que hayas contestado todas las preguntas :)", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		retrieveCatalog();
	}
	
	/**
	 * Fields and adapter inputs are read by the same index, which holds because retrieveCatalog
	 * adds both only for visible questions and in the same order. The first pass fails on any
	 * mandatory question with no answer and changes nothing. Only when every check passes does the
	 * second pass fill each empty answer with a placeholder: "-" for text rows, "Sin selección"
	 * for the other view types.
	 */
	private boolean checkForm(){
		ArrayList<String> errors= new ArrayList<String>();
		errors.add("");
		
		ArrayList<FormField> fields=formToSend.getFields();
		InputListAdapter adapter= (InputListAdapter)controlView.getAdapter();
		ArrayList<Input> list = adapter.getInputList();
		
		for(int i=0;i<fields.size();i++){
			if(list.get(i).isMandatory()&& fields.get(i).getValues().isEmpty()){
				return false;
			}
		}
		
		for(int i=0;i<fields.size();i++){
			if(fields.get(i).getValues().isEmpty()){
				ArrayList<String> val= new ArrayList<String>();
				if(list.get(i).getViewType()!=Input.INPUT_VIEW_TYPE_TEXT){
					val.add("Sin selección");
				}else{
					val.add("-");
				}
				fields.get(i).setValues(val);
			}
		}
		return true;
	}
	
	private void retrieveCatalog(){
		// Stays disabled until renderControlList runs, so a form without loaded questions can't be
		// posted.
		formPost.setEnabled(false);
		WebTask mTask;
		
		String[] urls = null;
		try {

			String ws_url = "https://ws1.forms.example/api/json/form/getFields?&";
			// Each session value is URL-encoded; the form id is an int and needs no encoding.
			ws_url += "sess_session_id=" + URLEncoder.encode(session_id, "utf-8") + "&";
			ws_url += "sess_key=" + URLEncoder.encode(global_device_id, "utf-8") + "&";
			ws_url += "sess_username=" + URLEncoder.encode(username, "utf-8") + "&";
			ws_url += "id=" + form_id;

			urls = new String[] { ws_url };
			mTask = new WebTask(getApplicationContext(), NetworkTools.LONG_TIMEOUT) {
				@Override
				protected void onPostExecute(ServerResponse result) {
					progressBarContainer.setVisibility(View.GONE);
					controlListContainer.setVisibility(View.VISIBLE);
					JSONObject json_result = NetworkTools.getJSONObject(result.getBody());
					JSONArray json_array_result = NetworkTools.getJSONArray(result.getBody());
					if (json_result != null || json_array_result != null) {
						try {
							if (json_result == null
									|| json_result.isNull("error")) {
								if (json_array_result != null) {//Got Data
									// fields line up with inputs by position, so a form passed in
									// filled, or a retry, starts from none
									formToSend.getFields().clear();
									ArrayList<Input> inputs = new ArrayList<Input>();
									
									int size = json_array_result.length();
									for (int i = 0; i < size; i++) {
										JSONObject input_json = json_array_result
												.getJSONObject(i);
										// The FormField is built for every entry, but it and the
										// Input are kept only when "visible" is not the string
										// "0".
										Input in = new Input();
										FormField field = new FormField(
												input_json.getInt("id"));
										
										if (!input_json.get("visible").equals("0")) {
											in.setId(input_json.getInt("id"));
											if (input_json.has("order"))
												in.setOrder(input_json.getInt("order"));
											if (input_json.has("description"))
												in.setDescription(
														input_json.getString("description"));
											if (input_json.has("inputType"))
												in.setInput_type(
														input_json.getString("inputType"));
											if (input_json.has("dataType"))
												in.setData_type(
														input_json.getString("dataType"));
											//need to put it as a boolean
											if (input_json.has("mandatory")) {
												// Any value other than "0", such as "1" or "yes",
												// makes the question mandatory.
												in.setMandatory(!input_json
														.getString("mandatory")
														.equals("0"));
											}
											if (input_json.has("catalog")) {
												JSONArray catalog = NetworkTools
														.getJSONArray(input_json
																.getString("catalog"));
												if (in.getInput_type().equals("RATE")&& catalog.length()==4) {
													//a four-step RATE catalog gets a fifth step; the fourth label moves to the new last step
													JSONObject new_catalog= new JSONObject();
													// Example: catalog [a, b, c, d] becomes [a, b, c,
													// {value "4", label "4"}, {value "5", label of d}],
													// which gives five entries for the five-star bar.
													new_catalog.put("value","4");
													new_catalog.put("label","4");
													
													JSONObject old_catalog= catalog.getJSONObject(3);
													catalog.put(3,new_catalog);
													
													JSONObject add_catalog= new JSONObject();
													add_catalog.put("value","5");
													add_catalog.put("label",old_catalog.get("label"));
													catalog.put(add_catalog);
												}
												
												ArrayList<InputValue> cat_values = new ArrayList<InputValue>();
												for (int j = 0; j < catalog.length(); j++) {
													cat_values.add(new InputValue(
															catalog.getJSONObject(j).getString("value"),
															catalog.getJSONObject(j).getString("label")));
												}
												in.setValues(cat_values);
											}
											if (input_json.has("minValue")) {
												try {
													// A missing, empty or non-numeric bound such as
													// "abc" falls back to 0; a max of 0 later means no
													// length limit on text rows.
													in.setMin_val(Float.valueOf(input_json.getString("minValue")));
												} catch (Exception e) {
													e.printStackTrace();
													in.setMin_val(0);
												}
											}
											if (input_json.has("maxValue")) {
												try {
													in.setMax_val(Float.valueOf(input_json.getString("maxValue")));
												} catch (Exception e) {
													e.printStackTrace();
													in.setMax_val(0);
												}
											}
											inputs.add(in);

											// Field and Input are added together so their indexes
											// stay aligned for checkForm and getView.
											formToSend.addField(field);
											
										}
									}
									renderControlList(inputs);
									
								}
							} else {
								Toast.makeText(
										getApplicationContext(),
										"Error obteniendo formularios. Intente de nuevo.",
										Toast.LENGTH_SHORT).show();
							}

							Log.d(getClass().getName(), "Places retreived: "
									+ json_result);
						} catch (JSONException e) {
							Log.d(getClass().getName(),
									"Error retreiving places");
							// Any malformed entry stops the loop, and the partial lists are never
							// rendered; a retry starts over because the fields are cleared.
							askForRetry();
						}
					}else {
						askForRetry();
					}
				}
			};
			mTask.execute(urls);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so returning from the background counts as another view.
		KipoApplication.trackScreenView(this);
	}
	/**
	 * Draws one row per Input and binds the row to the FormField at the same index in formToSend.
	 */
	private class InputListAdapter extends BaseAdapter {

		private ArrayList<Input> inputs;
		private Activity context;
		View rowView;

		InputListAdapter(Activity context, ArrayList<Input> inputs) {
			// The adapter keeps its own list, so later changes to the caller's list don't change
			// what it shows.
			this.inputs = new ArrayList<Input>(inputs);
			this.context = context;
		}

		ArrayList<Input> getInputList(){
			return inputs;
		}
		
		
		@Override
		public int getViewTypeCount() {
			// Android requires getItemViewType to return a value from 0 to 3 for this count, so
			// every Input view type must stay within that range.
			return 4;
		}

		@Override
		public int getCount() {
			return inputs.size();
		}

		@Override
		public Input getItem(int position) {
			return inputs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The question's order number, not its position, serves as the row id.
			return inputs.get(position).getOrder();
		}

		@Override
		public int getItemViewType(int position) {
			return inputs.get(position).getViewType();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row is inflated each time instead of reusing convertView, so all visible state
			// is restored from the Input: typed text, spinner choice, checked boxes and rating.
			rowView = convertView;
			final Input row_input = inputs.get(position);
			final FormField field=formToSend.getFields().get(position);
			LayoutInflater inflater = context.getLayoutInflater();

			if(row_input.getInput_type().equals("INPUT")){//TEXT INPUT
				rowView = inflater.inflate(R.layout.form_control_text, parent, false);
				
				final EditText edit = (EditText)rowView.findViewById(R.id.text);
				
				edit.setEnabled(true);
				edit.setFocusableInTouchMode(true);
				
				ArrayList<InputFilter> filters= new ArrayList<InputFilter>();
				
				// The data type chooses the keyboard and the filter; any other type gets free text
				// with no numeric filter.
				if(row_input.getData_type().equals("INT")){
					filters.add(new IntegerInputFilter());	
					edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				}else if(row_input.getData_type().equals("FLOAT")){
					filters.add(new FloatInputFilter());
					edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
				
				// Example: min 2, max 50 limits typing to 50 characters and shows the hint "2 - 50
				// caracters"; a max of 0 adds no limit and no hint.
				if(row_input.getMax_val()>0){
					filters.add(new InputFilter.LengthFilter((int)row_input.getMax_val()));
					edit.setHint((int)row_input.getMin_val()+" - "+(int)row_input.getMax_val()+" caracters");
				}
				
				InputFilter[] filter=new InputFilter[filters.size()];
				filters.toArray(filter);
				
				edit.setFilters(filter);
				
				edit.addTextChangedListener( new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						try{
							String value=String.valueOf(s);
							row_input.setInsertedValue(value);
							
							if(value.isEmpty()){
								field.clearValues();
							}else if(field.getValues().size()>0){
								field.getValues().set(0, value);
							}else{
								field.addValue(value);
							}
						}catch(Exception ex){
							ex.printStackTrace();
							field.clearValues();
						}
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
					@Override
					public void afterTextChanged(Editable s) {	}
				});
				
				if (rowView != null) {
					// The watcher is attached first, so this restore also writes the saved text
					// back into the field.
					edit.setText(row_input.getInsertedValue());
				}
				
			}else if(row_input.getInput_type().equals("RADIO")){//SPINNER/COMBO
				rowView = inflater.inflate(R.layout.form_control_spinner, parent, false);
				Spinner spinner = (Spinner) rowView.findViewById(R.id.spinner);

				ArrayAdapter<InputValue> adapter = new ArrayAdapter<InputValue>(
						context, android.R.layout.simple_spinner_dropdown_item,
						row_input.getValues());
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,View selectedView, int selected, long id) {
						// The key of the chosen entry, not its label, becomes the single answer.
						if(field.getValues().size()>0){
							field.getValues().set(0, row_input.getValues().get(selected).getKey() );
						}else{
							field.addValue(row_input.getValues().get(selected).getKey());
						}
						row_input.clearValues();
						row_input.getValues().get(selected).setSelected(true);
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
						field.clearValues();
					}
				});
				if (rowView != null) {
					// Restores the choice saved on the Input when the row is rebuilt.
					spinner.setSelection(row_input.getSelectedValueIndex());// so we kept the place
				}
			}else if(row_input.getInput_type().equals("CHECKBOX")){//CHECK
				rowView = inflater.inflate(R.layout.form_control_checkbox, parent, false);

				setCheckRow(rowView, row_input, parent, field);
				
			}else if(row_input.getInput_type().equals("RATE")){//RATING
				rowView = inflater.inflate(R.layout.form_control_rating, parent, false);

				TextView label_init = (TextView)rowView.findViewById(R.id.label_init);
				TextView label_end = (TextView)rowView.findViewById(R.id.label_end);
				
				if(!row_input.getValues().isEmpty()){
					label_init.setText(row_input.getValues().get(0).getDescription());
					label_end.setText(row_input.getValues().get(row_input.getValues().size()-1).getDescription());
				}
				
				final RatingBar rating = (RatingBar) rowView.findViewById(R.id.ratingBar);
				
				// The saved rating is set before the listener is attached, so restoring it does
				// not rewrite the answer.
				rating.setNumStars(5);
				if (rowView != null) {
					rating.setRating(row_input.getRating());
				}else{
					rating.setRating(0);
				}

				rating.setMax(row_input.getValues().size());
				
				rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float ratingValue,boolean fromUser) {				
						// Converts stars to a catalog index and clamps it at 0. Example with step
						// 1 and five entries: 4 stars gives index 3, key "4", chunk 100/5 = 20, so
						// 80 is stored, and 5 stars gives 100. A step larger than 1 at 5 stars
						// jumps to the last entry.
						float index = ratingValue/ratingBar.getStepSize()-1;
						if(index<0){
							index=0;
						}
						
						if(ratingValue==5 && ratingBar.getStepSize()*ratingValue>ratingValue){
							index=row_input.getValues().size()-1;	
						}
						int percentChunk= 100/row_input.getValues().size();
						int valuePercent = 0;
						// The key must parse as an integer, or this throws NumberFormatException.
						valuePercent=Integer.parseInt(row_input.getValues().get((int)index).getKey())*percentChunk;
						
						// Zero stars still clamps to index 0 above, so the percentage is forced
						// back to 0 here.
						if(ratingValue==0){
							valuePercent = 0;
						}
						
						Log.d("Localizador",row_input.getDescription()+": RATING: "+ratingValue+" -  STEPSIZE: "+ratingBar.getStepSize()+" - MAX: "+ratingBar.getMax()+" - valuePercent: "+valuePercent );
						
						if(field.getValues().size()>0){
							field.getValues().set(0, String.valueOf(valuePercent));
						}else{
							field.addValue(String.valueOf(valuePercent));
						}
						
						// Kept on the Input so a rebuilt row shows the same stars.
						row_input.setRating(ratingValue);
						
						ratingBar.requestFocus();
					}
				});
			}
			
			// Every row layout has these three shared views, so the common header is filled after
			// the type-specific part.
			ImageView img = (ImageView) rowView.findViewById(R.id.form_required);
			if (!row_input.isMandatory()) {
				img.setVisibility(View.GONE);
			}

			TextView label_order = (TextView) rowView.findViewById(R.id.form_position_label);
			label_order.setText(String.valueOf(row_input.getOrder()));

			TextView label = (TextView) rowView.findViewById(R.id.label);
			label.setText(row_input.getDescription());

			rowView.setTag(row_input);		
			return rowView;
		}

		/**
		 * The 10 dp top margin is converted to pixels for the screen; at density 2.0 that is 20
		 * px.
		 */
		private CheckBox getNewCheckbox(String l,ViewGroup parent) {
			CheckBox check = (CheckBox) context.getLayoutInflater().inflate(R.layout.form_control_checkbox_template, parent,false);
			check.setText(l);
			LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			float topMarginDip = 10f;
			Resources r = context.getResources();
			float topMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,topMarginDip,r.getDisplayMetrics());
			linear.setMargins(0, (int) topMarginPx, 0, 0);// set top margin
			check.setLayoutParams(linear);
			return check;
		}
		
		/**
		 * Builds one checkbox per catalog entry, in catalog order, so child k matches value k.
		 */
		private void setCheckRow(View rowV, final Input rowI,final ViewGroup parent,final FormField field) {
			final LinearLayout check_container = (LinearLayout) rowV
					.findViewById(R.id.check_container);
			check_container.removeAllViews();

			for (int i = 0; i < rowI.getValues().size(); i++) {
				final InputValue val_inp = rowI.getValues().get(i);
				final int j = i;
				CheckBox check = getNewCheckbox( val_inp.getDescription(),parent);
				check.setTag(val_inp);// set the value
				// The checked state is set before the listener, so restoring it does not rebuild
				// the answer.
				check.setChecked(val_inp.isSelected());
				check_container.addView(check);
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						((InputValue) buttonView.getTag()).setSelected(isChecked);// field
						rowI.getValues().get(j).setSelected(isChecked);// for the row input
						
						// The answer is rebuilt from every checked box, not toggled. Example: keys
						// "1", "2", "3" with the first and third checked gives ["1", "3"].
						field.clearValues();
						
						for(int k=0 ; k<check_container.getChildCount();k++){
							if(((CheckBox)check_container.getChildAt(k)).isChecked()){
								field.addValue(rowI.getValues().get(k).getKey());
							}
						}
						
					}
				});
			}
		}
	}
	
	private void renderControlList(ArrayList<Input> inputs) {
		if (controlView == null) {
			controlView = (QuickReturnListView) findViewById(R.id.control_list);
		}
		// Posting is enabled only after the adapter is set, which checkForm depends on.
		InputListAdapter adapter = new InputListAdapter(this, inputs);
		
		controlView.setAdapter(adapter);
		
		controlView.setItemsCanFocus(true);		
		formPost.setEnabled(true);
		
		// Runs once after the first layout to record the footer height and the list's scroll
		// offset, then removes itself using the method name that fits the API level.
		controlView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						mQuickReturnHeight = controlFooter.getHeight();
						controlView.computeScrollY();
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							controlView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							controlView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}

					}
				});
		
		controlView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView listview, int scrollState) {
				
				
				// Any change in scroll state hides the soft keyboard if a view has focus.
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			    if (getWindow().getCurrentFocus()!= null) {
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				}
			}
			
		});
		
	}
	
	/**
	 * "Salir" closes the activity without setting a result; "Reintentar" shows the progress view
	 * again and repeats the whole download.
	 */
	private void askForRetry(){
		new AlertDialog.Builder(FormActivity.this)
	    .setTitle("Error")
	    .setMessage("Se perdio la conexión")
	    .setNegativeButton("Salir", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	finish();
	        }
	     })
	    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	progressBarContainer.setVisibility(View.VISIBLE);
	    		controlListContainer.setVisibility(View.GONE);
	    		retrieveCatalog();
	    	}
	     })
	     .show();
	}
	
}
