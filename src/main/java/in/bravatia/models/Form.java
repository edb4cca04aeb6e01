/*
 * A plain form description with an id, a name and a text, filled and read through its accessors
 * and with no other behaviour.
 */
package in.bravatia.models;

public class Form {

    private int id;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
