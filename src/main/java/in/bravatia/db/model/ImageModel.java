/*
 * A Sugar ORM record for an image file path, linked to a check-in by numeric id, with a creation
 * time and a sync flag that starts false. The constructor takes path, created and checkIn in that
 * order.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import java.util.Date;

public class ImageModel extends SugarRecord {

    public String path;
    public long checkIn;
    public Date created;
    public boolean isSync = false;
    
    public ImageModel(){
        
    }
    
    public ImageModel(String path, Date created, long checkIn){
        this.path = path;
        this.created = created;
        this.checkIn = checkIn;
    }
    
    
}
