package in.bravatia.models;

/**
 * One entry of a field's catalog: the key sent to the server and the description shown.
 */
public class InputValue {

    private String key;
    private String description;
    private boolean selected = false;

    public InputValue(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The spinner shows this text.
     */
    @Override
    public String toString() {
        return description;
    }
}
