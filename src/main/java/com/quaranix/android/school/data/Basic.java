/*
 * Keeps process-wide static settings and session state that any class can read or overwrite:
 * server addresses, location, message and conversation fields, and one shared UserModel. IsLogin
 * fills that shared model from the "USERINFO" preferences when auto-login is enabled. getHashMap
 * builds a map from notification type keys to display labels.
 */
package com.quaranix.android.school.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quaranix.android.school.model.UserModel;

import java.util.HashMap;

public class Basic {

    //http：//路径
    public static final String weburl = "http://203.0.113.10:81/";
    public static final String basic_url = "http://api.campus.example:8000/u/";


    public static final String help = "http://campus.example/help";

    public static final String terms = "http://campus.example/terms ";

     public static boolean isConnection=true;

    public static double latitude=0;
    public static double longitude=0;
    public static String msg="";
    public static String photoImageUrl="";

    public static boolean AUTOLOGIN=false;
    public static String ConversationName="";
    public static String ConversationID="";
    public static UserModel model=new UserModel();

    public static String updateUrl = "http://api.campus.example:8000/versions/android";
    public static String packageName = "com.quaranix.android.school.active";

    /**
     * When flg is true the map gets two extra entries, an empty-string key and "announcement",
     * giving five entries instead of three; HashMap keeps no order, so callers listing them must
     * sort.
     */
    public  static HashMap<String,String> getHashMap(boolean flg){
        HashMap<String,String> data=new HashMap<>();

        if(flg) {
        data.put("","所有通知");
         data.put("announcement","公共");
        }

        data.put("notice", "普通通知");
        data.put("assignment", "作业");
        data.put("remark", "评语");

        return data;

    }

    /**
     * AUTOLOGIN is overwritten on each call; if it is false or any exception is swallowed, the
     * method returns whatever authentication the shared model already held.
     */
    public  static String IsLogin(Context context){


        try{
            SharedPreferences preferences = context.getSharedPreferences("USERINFO",Context.MODE_PRIVATE);
            AUTOLOGIN = preferences.getBoolean("AUTOLOGIN", false);
            Log.i("AUTOLOGIN","AUTOLOGIN:"+Basic.AUTOLOGIN);
            if (AUTOLOGIN) {

                Basic.model.setAuthentication(preferences.getString("Authentication",""));
                Basic.model.setLoginName(preferences.getString("USERNAME",""));
                Basic.model.setToken(preferences.getString("TOKEN",""));
                Basic.model.setRealname(preferences.getString("REALNAME", ""));
                Basic.model.setTeacher( preferences.getBoolean("ISTEACHER",false));
                Basic.model.setAdmin(preferences.getBoolean("ISADMIN",false));
                // The notification count is stored as a string and defaults to "0".
                Basic.model.setCount( preferences.getString("notifications","0"));

            }
        }catch (Exception e){}

        return Basic.model.getAuthentication();

    }




}
