/*
 * Pairs a field id with the list of values answered for it, so one field can hold several values.
 * clearValues empties the same list that getValues returned.
 */
package in.bravatia.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answers given to one field of a form.
 */
public class FormField implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private ArrayList<String> values = new ArrayList<String>();

    public FormField(int id) {
        this.id = id;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public void addValue(String value) {
        values.add(value);
    }

    public void clearValues() {
        values.clear();
    }
}
