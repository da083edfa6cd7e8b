/*
 * Static password gate over one private SharedPreferences file. init must run first, because every
 * other method uses the preferences and editor it stores. A successful checkPassword turns off the
 * show-dialog flag, so isShowPasswordDialog then returns false. Until setPassword stores a value,
 * input is compared with a built-in default.
 */
package com.zennobex.dk206m_zennobex.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    private static final String name = "preference";
    private static final String PASSWORD = "password";
    private static final String psw = "888888";
    private static final String SHOW_DIALOG = "show_dialog";
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context){
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

    }
    public static boolean isShowPasswordDialog(){
        return sharedPreferences.getBoolean(SHOW_DIALOG, true);
    }
    /**
     * Compares the stored value with equals, so a null input gives false. apply writes
     * asynchronously, but the in-memory value updates at once.
     */
    public static boolean checkPassword(String password){
        boolean result = false;
        String pswd = sharedPreferences.getString(PASSWORD,psw);
        if (pswd.equals(password)){
            editor.putBoolean(SHOW_DIALOG, false);
            editor.apply();
            result = true;
        }
        return result;
    }
    /**
     * Replaces the stored password but leaves the show-dialog flag as it is.
     */
    public static void setPassword(String password){
        editor.putString(PASSWORD,password);
        editor.apply();
    }
}
