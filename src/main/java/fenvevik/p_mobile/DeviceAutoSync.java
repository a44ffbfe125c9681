/*
 * Synchronises device notices and facility completion records between the local database and a
 * server on port 100 of the configured domain. Each request is one text line whose fields are
 * written as |key:value. doSync runs the steps in a fixed order, and each step opens its own
 * socket, through sendData or directly. Local rows keep sync flags that are set to 1 only after a
 * send reports success, so rows that fail are tried again on the next doSync. Pulls read the
 * server's reply line by line as --|-- separated key=value items until a terminator line arrives.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

class DeviceAutoSync {

    /**
     * Used only to look up the platform ANDROID_ID for the UID replace message.
     */
    Activity activity;
    DeviceDatabase db;

    /**
     * The domain is read on every connection, so a changed app_domain setting takes effect at the
     * next step.
     */
    private AppInfo appInfo = AppInfo.getInstance();

    DeviceAutoSync(Activity activity) {
        this.activity = activity;
        this.db = DeviceDatabase.getInstance();
    }

    /**
     * Each step catches its own exceptions, so a failed connection in one step does not stop the
     * later ones. Notices are pulled before the sends, so notices reset by the pull are resent in
     * the same pass, and local completions are pushed before the server's copy is pulled. All
     * steps block on socket I/O, so on Android this has to run off the main thread.
     */
    void doSync(boolean first){
        try{
            if(first){sendDeviceUIDReplace();}
            getDeviceNotices();//always check for new items
            sendDeviceNoticesReceived();
            sendDeviceNoticesViewed();
            sendDeviceNoticesRead();
            sendDeviceNoticesReply();
            sendDeviceFacilityCompleted();
            updateDeviceFacilityCompleted();//always check for completed irregardless if it was sent here
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }

    private void getDeviceNotices(){
        String domain = appInfo.getDomain();
        Socket nsocket = new Socket();
        try{
            // The connect gives up after 5000 ms.
            SocketAddress sockaddr = new InetSocketAddress(domain,100);
            nsocket.connect(sockaddr, 5000);
            BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));

            PrintWriter out = new PrintWriter(nsocket.getOutputStream(),true);

            String android_id = db.getDeviceUID();
            String toWrite = "Action:sync_notices";
            toWrite += "|android_id:" + android_id;

            out.write(toWrite+"\n");
            out.flush();

            // Reads until the stream ends or the server sends DeviceNoticesSent. An item line such
            // as Hashtable Item--|--notice_id=5--|--subject=Hi yields notice_id=5 and subject=Hi.
            while (true){
                String nextline = nis.readLine();
                if(nextline == null){break;}
                if(nextline.equals("DeviceNoticesSent")){break;}

                String[] parts = nextline.split("--\\|--");
                if(!parts[0].equals("Hashtable Item")){continue;}//do not process anything else

                Hashtable<String,String> info = new Hashtable<String,String>();
                for(int i=1;i<parts.length;i++){
                    // A part with no = maps its key to an empty string. A part with more than one
                    // = matches neither branch and is dropped, so values must not contain =.
                    String[] hold = parts[i].split("=");
                    if(hold.length == 2){info.put(hold[0],hold[1]);}
                    else if(hold.length == 1){info.put(hold[0],"");}
                }

                String check = db.getcell("SELECT offline_device_notice_id FROM offline_device_notice WHERE offline_device_notice_id = "+sqlValue(info.get("notice_id")));
                // A notice already stored is not inserted again; instead its sync flags are
                // cleared so every known state is sent once more, and reply_hide is cleared.
                if(check != null && !check.equals("")){
                    db.put("UPDATE offline_device_notice SET offline_device_notice_received_sync = 0,offline_device_notice_viewed_sync = 0,offline_device_notice_read_sync=0,offline_device_notice_reply_sync=0,offline_device_notice_reply_hide=0 WHERE offline_device_notice_id = "+sqlValue(info.get("notice_id")));
                    continue;
                }

                // New notices get '0000-00-00 00:00:00' for viewed and read, the value the send
                // steps treat as not yet happened, with every sync flag at 0; --nl-- in the
                // content becomes a real newline. A line with no content key makes replaceAll
                // throw, which ends the whole read and closes the socket.
                db.put("INSERT INTO offline_device_notice (" +
                        " offline_device_notice_id," +
                        " offline_device_id," +
                        " offline_device_notice_content," +
                        " offline_device_notice_subject," +
                        " offline_device_notice_subject_key," +
                        " offline_device_notice_received_sync," +
                        " offline_device_notice_viewed," +
                        " offline_device_notice_viewed_sync," +
                        " offline_device_notice_read," +
                        " offline_device_notice_read_sync," +
                        "offline_device_notice_reply_hide," +
                        " offline_device_notice_date" +
                        " ) VALUES (" +
                        " "+sqlValue(info.get("notice_id"))+"," +
                        " "+sqlValue(info.get("offline_device_id"))+"," +
                        " "+sqlValue(info.get("content").replaceAll("--nl--", "\n"))+"," +
                        " "+sqlValue(info.get("subject"))+"," +
                        " "+sqlValue(info.get("subject_key"))+"," +
                        " '0'," +
                        " '0000-00-00 00:00:00'," +
                        " '0'," +
                        " '0000-00-00 00:00:00'," +
                        " '0'," +
                        " '0'," +
                        " "+sqlValue(info.get("date")) +
                        " ) ");

            }

            nis.close();
            out.close();
            nsocket.close();

        }catch (Exception ex){
            ex.printStackTrace(System.out);
            try{nsocket.close();}catch (Exception e){}
        }
    }
    private void sendDeviceNoticesReceived(){
        try{
            String android_id = db.getDeviceUID();
            // Each unsent notice id gets its own connection; only ids whose send returned true are
            // flagged, and the rest stay 0 for the next run.
            String[] items = db.getcol("SELECT offline_device_notice_id FROM offline_device_notice WHERE offline_device_notice_received_sync = '0'");
            for(String item:items){
                String action = "Action:notice_received";
                action += "|android_id:" + android_id;
                action += "|offline_device_notice_id:" + item;
                Boolean result = sendData(action);
                if(result){
                    db.put("UPDATE offline_device_notice SET offline_device_notice_received_sync = '1' WHERE offline_device_notice_id = "+sqlValue(item));
                }
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    private void sendDeviceNoticesViewed(){
        try{
            String android_id = db.getDeviceUID();
            Hashtable<String,String>[] items = db.get("SELECT offline_device_notice_id,offline_device_notice_viewed FROM offline_device_notice WHERE offline_device_notice_viewed != '0000-00-00 00:00:00' AND offline_device_notice_viewed_sync = '0'");
            for(Hashtable<String,String> item:items){
                String action = "Action:notice_viewed";
                action += "|android_id:" + android_id;
                action += "|offline_device_notice_id:" + item.get("offline_device_notice_id");
                // Colons become ----- because : separates key from value in the action line, e.g.
                // 12:30:45 is sent as 12-----30-----45.
                action += "|viewed:" + item.get("offline_device_notice_viewed").replaceAll(":","-----");
                Boolean result = sendData(action);
                if(result){
                    db.put("UPDATE offline_device_notice SET offline_device_notice_viewed_sync = '1' WHERE offline_device_notice_id = "+sqlValue(item.get("offline_device_notice_id")));
                }
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    private void sendDeviceNoticesRead(){
        try{
            String android_id = db.getDeviceUID();
            Hashtable<String,String>[] items = db.get("SELECT offline_device_notice_id,offline_device_notice_read FROM offline_device_notice WHERE offline_device_notice_read != '0000-00-00 00:00:00' AND offline_device_notice_read_sync = '0'");
            for(Hashtable<String,String> item:items){
                String action = "Action:notice_read";
                action += "|android_id:" + android_id;
                action += "|offline_device_notice_id:" + item.get("offline_device_notice_id");
                action += "|read:" + item.get("offline_device_notice_read").replaceAll(":","-----");
                Boolean result = sendData(action);
                if(result){
                    db.put("UPDATE offline_device_notice SET offline_device_notice_read_sync = '1' WHERE offline_device_notice_id = "+sqlValue(item.get("offline_device_notice_id")));
                }
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    private void sendDeviceNoticesReply(){
        try{
            String android_id = db.getDeviceUID();
            // Only notices with a reply date set and not yet synced are sent; the free-text
            // content and value go through escapeValue, while the date only has its colons
            // replaced.
            Hashtable<String,String>[] items = db.get("SELECT offline_device_notice_id,offline_device_notice_reply_content,offline_device_notice_reply_value,offline_device_notice_reply_date FROM offline_device_notice WHERE offline_device_notice_reply_date != '0000-00-00 00:00:00' AND offline_device_notice_reply_sync = '0'");
            for(Hashtable<String,String> item:items){
                String action = "Action:notice_reply";
                action += "|android_id:" + android_id;
                action += "|offline_device_notice_id:" + item.get("offline_device_notice_id");
                action += "|content:" + escapeValue(item.get("offline_device_notice_reply_content"));
                action += "|value:" + escapeValue(item.get("offline_device_notice_reply_value"));
                action += "|date:" + item.get("offline_device_notice_reply_date").replaceAll(":","-----");
                Boolean result = sendData(action);
                if(result){
                    db.put("UPDATE offline_device_notice SET offline_device_notice_reply_sync = '1' WHERE offline_device_notice_id = "+sqlValue(item.get("offline_device_notice_id")));
                }
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    private void sendDeviceFacilityCompleted(){
        try{
            String android_id = db.getDeviceUID();
            // The join limits the push to completions whose project_source row exists locally;
            // each row is flagged by its table_id once sent.
            Hashtable<String,String>[] items = db.get("SELECT project_source_completed.* FROM project_source_completed INNER JOIN project_source ON project_source_completed.project_source_id = project_source.project_source_id WHERE complete_synced = 0");
            for(Hashtable<String,String> item:items){
                String action = "Action:facility_completed";
                action += "|android_id:" + android_id;
                action += "|offline_project_id:" + item.get("offline_project_id");
                action += "|project_source_id:" + item.get("project_source_id");
                action += "|complete_yn:" + item.get("complete_yn");
                action += "|complete_time:" + item.get("complete_time").replaceAll(":","-----");
                Boolean result = sendData(action);
                if(result){
                    db.put("UPDATE project_source_completed SET complete_synced = '1' WHERE table_id = "+sqlValue(item.get("table_id")));
                }
            }
        }catch (Exception ex){ex.printStackTrace(System.out);}
    }
    private void updateDeviceFacilityCompleted(){
        String domain = appInfo.getDomain();
        Socket nsocket = new Socket();
        try{
            SocketAddress sockaddr = new InetSocketAddress(domain,100);
            nsocket.connect(sockaddr, 5000);
            BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));

            PrintWriter out = new PrintWriter(nsocket.getOutputStream(),true);

            String android_id = db.getDeviceUID();
            String toWrite = "Action:sync_completed_facilities";
            toWrite += "|android_id:" + android_id;

            out.write(toWrite+"\n");
            out.flush();

            // Uses the same framing as getDeviceNotices but ends at the Completed Facility Done
            // line. Only items whose item_type is Completed Facility are applied, and an item with
            // no item_type throws and ends the read.
            while (true){
                String nextline = nis.readLine();
                if(nextline == null){break;}
                if(nextline.equals("Completed Facility Done")){break;}

                String[] parts = nextline.split("--\\|--");
                if(!parts[0].equals("Hashtable Item")){continue;}//do not process anything else

                Hashtable<String,String> info = new Hashtable<String,String>();
                for(int i=1;i<parts.length;i++){
                    String[] hold = parts[i].split("=");
                    if(hold.length == 2){info.put(hold[0],hold[1]);}
                    else if(hold.length == 1){info.put(hold[0],"");}
                }

                if(info.get("item_type").equals("Completed Facility")){
                    Hashtable<String,String> hold = db.getrow("SELECT table_id,complete_yn,complete_time FROM project_source_completed WHERE offline_project_id = "+sqlValue(info.get("offline_project_id"))+" AND project_source_id = "+sqlValue(info.get("project_source_id")));
                    // Rows created from server data are stored with complete_synced '1', so
                    // sendDeviceFacilityCompleted does not push them back.
                    if(hold.isEmpty()){
                        //--no local completion record yet--
                        db.put("INSERT INTO project_source_completed(table_id,project_source_id,complete_yn,complete_synced,complete_time,offline_project_id) VALUES (null,"+sqlValue(info.get("project_source_id"))+","+sqlValue(info.get("complete_yn"))+",'1',"+sqlValue(info.get("complete_time"))+","+sqlValue(info.get("offline_project_id"))+")");
                    }else{
                        //--local record exists, update it if it has no time or an older one--
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // A local time equal to the text null or 0 counts as missing and is
                        // overwritten. Otherwise both times are parsed as yyyy-MM-dd HH:mm:ss and
                        // the server copy wins only if strictly later: local 10:00:00 against
                        // server 11:00:00 on the same day updates, while equal times do not. A
                        // time that fails to parse throws and ends the read.
                        if(hold.get("complete_time").equals("null") || hold.get("complete_time").equals("0") || sdf.parse(hold.get("complete_time")).before(sdf.parse(info.get("complete_time")))){
                            db.put("UPDATE project_source_completed SET complete_time = "+sqlValue(info.get("complete_time"))+", complete_yn = "+sqlValue(info.get("complete_yn"))+" WHERE table_id = "+sqlValue(hold.get("table_id")));
                        }
                    }
                }

            }

            nis.close();
            out.close();
            nsocket.close();

        }catch (Exception ex){
            ex.printStackTrace(System.out);
            try{nsocket.close();}catch (Exception e){}
        }
    }

    // ':' , '|' and newlines would break the "|key:value" fields of an action line
    static String escapeValue(String value){
        // A null value becomes the text null; e.g. a:b|c plus a newline turns into
        // a-----b--P--c--N--. Colons are replaced first, and no replacement contains a colon, bar
        // or newline, so later steps leave earlier output untouched.
        return String.valueOf(value).replaceAll(":","-----").replaceAll("\\|","--P--").replaceAll("\n","--N--");
    }

    private static String sqlValue(String value){
        // Wraps the value in single quotes and doubles embedded ones, e.g. it's becomes 'it''s';
        // null becomes the quoted text 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns true once the line is written and flushed without an exception. No reply is read, so
     * true only means the line was sent. The connect waits at most 5000 ms.
     */
    boolean sendData(String data){
        boolean rtn = false;
        String domain = appInfo.getDomain();
        SocketAddress sockaddr = new InetSocketAddress(domain,100);
        Socket nsocket = new Socket();
        try{
            nsocket.connect(sockaddr, 5000);
            BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));
            PrintWriter out = new PrintWriter(nsocket.getOutputStream(),true);
            out.write(data+"\n");
            out.flush();
            rtn = true;
            nis.close();
            out.close();
            nsocket.close();
        }catch (Exception ex){
            ex.printStackTrace(System.out);
            try{nsocket.close();}catch (Exception e){}
        }
        return rtn;
    }
    private void sendDeviceUIDReplace(){
        try{
            // Sends the platform ANDROID_ID together with the UID the database now reports for the
            // device. The result is only printed, so a failed send is not retried until doSync
            // runs again with first set.
            String android_id = Settings.Secure.getString(activity.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            String new_id = db.getDeviceUID();
            String action = "Action:update_uid";
            action += "|android_id:" + android_id;
            action += "|new_id:" + new_id;
            Boolean result = sendData(action);
            System.out.println(result);
        }catch(Exception ex){ex.printStackTrace(System.out);}
    }

}
