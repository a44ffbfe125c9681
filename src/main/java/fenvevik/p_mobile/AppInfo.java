/*
 * Holds one shared instance that remembers the current activity and a preferences store, and reads
 * string settings from that store. A setting read writes its default back whenever the stored
 * value equals it or is missing. setPreference has to be called before any setting is read; until
 * then every read returns its default.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppInfo {

    //this class will hold information about the application, for example, domain, uid, current activity

    private SharedPreferences settings;
    private static AppInfo instance = null;

    public static AppInfo getInstance(){
        if(instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }
    /**
     * Each call replaces the remembered activity, so the most recent caller wins.
     */
    public static AppInfo getInstance(Activity act){
        if(instance == null) {
            instance = new AppInfo();
        }
        instance.setCurrentActivity(act);
        return instance;
    }
    private AppInfo() {}

    public void setPreference(SharedPreferences pref){
        this.settings = pref;
    }

    private Activity currentActivity;
    public void setCurrentActivity(Activity act){
        try{
            this.currentActivity = act;
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    public Activity getCurrentActivity(){
        return this.currentActivity;
    }

    public String getDomain(){
        return getSetting("app_domain","203.0.113.10");
    }
    /**
     * A missing key makes getString return def, so the first read stores the default; a stored
     * value that differs is returned and the store is left unchanged.
     */
    private String getSetting(String name,String def){
        String rtn = def;
        try {
            rtn = settings.getString(name,def);
            if(rtn.equals(def)){
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(name,def);
                editor.apply();
            }
        }catch (Exception ex){
            rtn = def;
            ex.printStackTrace(System.out);
        }
        return rtn;
    }

    public String getBackupUID(){
        // A UUID without dashes is 32 hex characters, cut here to 16; the first read stores it,
        // and later reads return the stored value rather than the new random default.
        return getSetting("app_uid",UUID.randomUUID().toString().replaceAll("-","").substring(0,16));
    }

}
