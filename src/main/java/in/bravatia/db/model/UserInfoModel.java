/*
 * A Sugar ORM record for the signed-in user's identity and session. DBHelper.createUserInfo keeps
 * only one such row. The constructor parameter named create fills createDate.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import java.util.Date;

public class UserInfoModel extends SugarRecord {
    public String userId;
    public String username;
    public String firstName;
    public String middleName; 
    public String lastName;
    public String email;
    public String status;
    public String name;
    public String token;
    public String session;
    public String globalDeviceId; 
    public Date createDate; 
    public String serverDeviceId;
    
    public UserInfoModel(){
        
    }
    
    /**
     * The full profile form: sets names, email, status, token and session, and leaves
     * serverDeviceId null.
     */
    public UserInfoModel(String userId, String username, String firstName, String middleName,
            String lastName, String email, String status, String name, String token, String session,
            String globalDeviceId, Date create) {
        this.userId = userId;
        this.username = username;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.email = email;
        this.status = status;
        this.name = name;
        this.token = token;
        this.session = session;
        this.globalDeviceId = globalDeviceId;
        this.createDate = create;
    }
    
    /**
     * The session-only form: firstName, middleName, lastName, email, status, name and token stay
     * null.
     */
    public UserInfoModel(String userId, String username,  String session,
            String globalDeviceId, Date create, String serverDeviceId) {
        this.userId = userId;
        this.username = username;
        this.session = session;
        this.globalDeviceId = globalDeviceId;
        this.createDate = create;
        this.serverDeviceId = serverDeviceId;
    }
    
    
}
