/*
 * Pairs a list of PositionModel records with one device id so they can travel as a single batch.
 * The accessor names (getPositionsModel, getDevice_id) differ from the field names, and the setter
 * stores the list as given.
 */
package in.bravatia.models;

import in.bravatia.db.model.PositionModel;

import java.util.ArrayList;

public class BulkPositions {

    private ArrayList<PositionModel> positions;
    private String device_id;
    
    public ArrayList<PositionModel> getPositionsModel() {
        return positions;
    }
    
    public void setPositionsModel(ArrayList<PositionModel> positions) {
        this.positions = positions;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
    
    
}
