/*
 * Screen that links this device to a project: the user enters a project key, and checkLink sends
 * it, together with the device id and build details, over a plain socket to the configured domain
 * and shows the server's reply. onCreate also registers the permissions the app uses with
 * AppPermissions. The network work runs on a background thread, and show carries each message back
 * to the UI thread.
 */
package fenvevik.p_mobile;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class DeviceLink extends Activity {
    
    DeviceDatabase db;
    private AppInfo appInfo = AppInfo.getInstance(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        db = DeviceDatabase.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_link);
        this.setTitle("P-Mobile");
        
        // Registers these with the shared AppPermissions instance; this method does not request
        // them itself.
        AppPermissions perms = AppPermissions.getInstance();
        perms.addPermission(Manifest.permission.INTERNET);
        perms.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        perms.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        perms.addPermission(Manifest.permission.READ_PHONE_STATE);
        perms.addPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        
    }
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    public void onBackPressed(){
        this.goBack(null);
    }
    
    public void checkLink(View view){
        
        // Read on the UI thread before the worker starts; the anonymous Runnable can use it
        // because it is effectively final.
        String domain = appInfo.getDomain();
        
        // Replaces the calling thread's StrictMode policy with one that permits every operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The server is waited for off the UI thread; its answer is shown on it.
        new Thread(new Runnable() {
            public void run() {
                // Create an unbound socket
                Socket nsocket = new Socket();
                try {
            
                    // InetSocketAddress resolves the host name here, on the worker thread; connect
                    // then waits at most 5000 ms.
                    SocketAddress sockaddr = new InetSocketAddress(domain, 100);

                    // This method will block no more than timeout ms.
                    nsocket.connect(sockaddr, 5000);
            
                    BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));
                    PrintWriter out = new PrintWriter(nsocket.getOutputStream(),true);
                    EditText mEdit = (EditText) findViewById(R.id.editTextKey);

                    // getDeviceUID may create the id file, so storage is touched here too; the id
                    // is empty only if neither the file nor AppInfo's backup gave one, which is
                    // reported below as a storage problem.
                    String android_id = db.getDeviceUID();
                    String project_key = mEdit.getText().toString();

                    // The request is one line of key:value pairs joined by |, for example
                    // Action:link_device|project_key:ABC|android_id:..., ended by a newline when
                    // written.
                    String toWrite = "Action:link_device";
                    toWrite += "|project_key:" + project_key;
                    toWrite += "|android_id:" + android_id;

                    toWrite += "|device_os:" + System.getProperty("os.version");
                    toWrite += "|device_device:" + Build.DEVICE;
                    toWrite += "|device_model:" + Build.MODEL;
                    toWrite += "|device_product:" + Build.PRODUCT;

                    toWrite += "|device_brand:" + Build.BRAND;
                    toWrite += "|device_display:" + Build.DISPLAY;
                    toWrite += "|device_hardware:" + Build.HARDWARE;
                    toWrite += "|device_build_id:" + Build.ID;

                    toWrite += "|device_manufacturer:" + Build.MANUFACTURER;
                    toWrite += "|device_serial:" + Build.SERIAL;
                    toWrite += "|device_user:" + Build.USER;
                    toWrite += "|device_host:" + Build.HOST;

                    if (!android_id.equals("")) {
                        out.write(toWrite + "\n");
                        out.flush();
                        String nextline;

                        // Reads replies until the server closes the connection; each line is split
                        // into a status and, for failures, a reason, and lines with any other
                        // status are ignored.
                        while ((nextline = nis.readLine()) != null) {
                    
                            // The pipe is escaped because split takes a regular expression, so
                            // this splits on the literal text --|--.
                            String[] info = nextline.split("--\\|--");
                    
                            if (info[0].equals("Link Failed")) {
                                show(info[1]);
                            } else if (info[0].equals("Link Success")) {
                                show("Device Linked");
                            }
                        }
                    } else {
                        show("Unable to access storage.\nPlease check permissions.");
                    }
            
                    nis.close();
                    out.close();
                    nsocket.close();
            
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                    // Closing is tried again because the failure may have come before the normal
                    // close; any error from it is ignored.
                    try{nsocket.close();}catch (Exception e){}
                    show("Unable To Connect To The Server");
                }
            }
        }).start();
    }

    /**
     * Posts the message to the UI thread, since dialogs must be built there; the worker thread
     * calls this directly.
     */
    private void show(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // the user may have left the screen while the server was answering
                if (!isFinishing()) {
                    MessageBox.show(message, DeviceLink.this);
                }
            }
        });
    }
}
