/*
 * Keeps at most one stored UserInfoModel. createUserInfo deletes every existing row, saves the
 * given user as the only row, and also keeps it in a field.
 */
package in.bravatia.db;

import android.content.Context;

import in.bravatia.db.model.UserInfoModel;

public class DBHelper {
    private UserInfoModel userInfo;
    private Context context;

    public DBHelper(){
        
    }
    
    public DBHelper(Context context) {
        this.context = context;
    }

    public void createUserInfo(UserInfoModel userInfo) {
        this.userInfo = userInfo;
        // Counts first, so deleteAll runs only when there are rows to delete.
        if (UserInfoModel.count(UserInfoModel.class) > 0)
            UserInfoModel.deleteAll(UserInfoModel.class);
        userInfo.save();
    }
}
