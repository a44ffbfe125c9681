/*
 * Collects permission names without duplicates and, given an activity, asks the platform for all
 * of them at once if any one is not yet granted. Permissions must be added before the check runs.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

class AppPermissions {

    private String[] requiredPermissions;
    private AppInfo appInfo = AppInfo.getInstance();
    private static AppPermissions instance = null;
    public static AppPermissions getInstance(){
        if(instance == null) {
            instance = new AppPermissions();
        }
        return instance;
    }

    /**
     * Grows the array by one for each new name, copying the old entries; a name already present is
     * skipped, so adding the same permission twice leaves one entry.
     */
    void addPermission(String perm){
        try{
            if(requiredPermissions == null || requiredPermissions.length == 0){
                requiredPermissions = new String[1];
                requiredPermissions[0] = perm;
            }else{
                boolean add = true;
                for(String requiredPermission:requiredPermissions){
                    if(requiredPermission.equals(perm)){add = false;}//dont add already exists
                }
                if(add) {
                    String[] temp = new String[requiredPermissions.length + 1];
                    System.arraycopy(requiredPermissions, 0, temp, 0, requiredPermissions.length);
                    temp[requiredPermissions.length] = perm;
                    requiredPermissions = temp;
                }
            }

        }catch (Exception ex){ex.printStackTrace(System.out);}
    }

    /**
     * The whole list goes to the platform with request code 1, including names already granted. If
     * nothing was added, requiredPermissions is null, the loop throws, and the exception is only
     * printed.
     */
    void checkAppPermission(Activity activity){
        boolean request = false;
        try{
            for(String requiredPermission : requiredPermissions){
                int permission = ActivityCompat.checkSelfPermission(activity,requiredPermission);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    request = true;
                }
            }
            if(request){
                ActivityCompat.requestPermissions(activity,requiredPermissions,
                        1);
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }



}
