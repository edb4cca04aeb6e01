/*
 * Describes one field of a dynamic form together with the user's answer. The textual input_type
 * ("INPUT", "RADIO", "RATE", "CHECKBOX") is mapped to viewType 0 to 3, which decides which view is
 * shown. viewType is recomputed whenever input_type is set through the full constructor or
 * setInput_type. Choice options live in values as InputValue items that carry a selection flag;
 * clearValues and getSelectedValueIndex work on those flags. A typed answer goes in insertedValue
 * and a rate answer in rating, with min_val and max_val giving the range.
 */
package in.bravatia.models;

import java.util.ArrayList;

public class Input {

    /**
     * The constant names differ from their string values: SELECT is "RADIO" and RANGE is "RATE".
     */
    public static final String INPUT_TYPE_TEXT = "INPUT";
    public static final String INPUT_TYPE_SELECT = "RADIO";
    public static final String INPUT_TYPE_RANGE = "RATE";
    public static final String INPUT_TYPE_CHECK = "CHECKBOX";
    public static final String DATA_TYPE_INTEGER = "INT";
    public static final String DATA_TYPE_FLOAT = "FLOAT";
    public static final String DATA_TYPE_BOOLEAN = "BOOLEAN";
    public static final String DATA_TYPE_DATE = "DATE";
    public static final String DATA_TYPE_STRING = "STRING";

    /**
     * These are the values getViewType returns. 0 (TEXT) is also the result when input_type never
     * matched.
     */
    public static final int INPUT_VIEW_TYPE_TEXT = 0;
    public static final int INPUT_VIEW_TYPE_SELECT = 1;
    public static final int INPUT_VIEW_TYPE_RANGE = 2;
    public static final int INPUT_VIEW_TYPE_CHECK = 3;

    private int id;
    private int form_id;
    private int order;
    private String input_type;
    private String data_type;
    private String description;
    private boolean mandatory;
    private float min_val;
    private float max_val;
    private ArrayList<InputValue> values;
    /**
     * There is no setter; the value only follows input_type through setViewType.
     */
    private int viewType;
    private float rating;
    private String insertedValue;

    public Input(int id, int form_id, int order, String input_type, String data_type,
            String description, boolean mandatory, float min_val, float max_val) {
        this.id = id;
        this.form_id = form_id;
        this.order = order;
        this.input_type = input_type;
        this.data_type = data_type;
        this.description = description;
        this.mandatory = mandatory;
        this.min_val = min_val;
        this.max_val = max_val;
        // Must run after input_type is assigned. input_type must not be null here, because
        // setViewType calls equals on it.
        setViewType();
    }


    /**
     * Leaves input_type and values null and viewType at 0.
     */
    public Input() {
    }
    
    /**
     * Clear the selection of all values
     */
    public void clearValues(){
        // values must be set first; a null list throws NullPointerException here.
        for(InputValue input: values){
            input.setSelected(false);
        }
    }
    
    /**
     * @return the index of the first selected value, or 0 if none is selected
     */
    public int getSelectedValueIndex(){
        // Returns the first selected index. Flags [false, true, true] give 1. Flags [false, false]
        // give 0, the same result as when only the first item is selected.
        for(int i = 0; i < values.size(); i++){
            if(values.get(i).isSelected()){
                return i;
            }
        }
        return 0;
    }

    /**
     * set the view type for inflate the view on the activity
     */
    private void setViewType() {
        // The comparison is exact and case-sensitive. A value matching none of the four leaves
        // viewType as it was: setInput_type("RADIO") then setInput_type("DATE") keeps 1.
        if (input_type.equals(INPUT_TYPE_TEXT))
            viewType = INPUT_VIEW_TYPE_TEXT;
        else if (input_type.equals(INPUT_TYPE_SELECT))
            viewType = INPUT_VIEW_TYPE_SELECT;
        else if (input_type.equals(INPUT_TYPE_RANGE))
            viewType = INPUT_VIEW_TYPE_RANGE;
        else if (input_type.equals(INPUT_TYPE_CHECK))
            viewType = INPUT_VIEW_TYPE_CHECK;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getInput_type() {
        return input_type;
    }

    public void setInput_type(String input_type) {
        this.input_type = input_type;
        // Recomputes viewType so it stays in step with the new type.
        setViewType();
    }

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public float getMin_val() {
        return min_val;
    }

    public void setMin_val(float min_val) {
        this.min_val = min_val;
    }

    public float getMax_val() {
        return max_val;
    }

    public void setMax_val(float max_val) {
        this.max_val = max_val;
    }

    public ArrayList<InputValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<InputValue> values) {
        this.values = values;
    }

    public int getViewType() {
        return viewType;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getInsertedValue() {
        return insertedValue;
    }

    public void setInsertedValue(String insertedValue) {
        this.insertedValue = insertedValue;
    }
    
    
}
