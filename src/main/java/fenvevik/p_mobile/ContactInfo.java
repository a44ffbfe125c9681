/*
 * Shows a screen listing project contacts read from the local database, one grey card per contact,
 * with a built-in contact shown when the table is empty. onCreate gets the database and builds the
 * list, and renderItem turns each row's columns into text views through getTextView. Tapping the
 * view wired to checkDev more than ten times opens the DeviceDomain screen; back or goBack closes
 * this screen.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

public class ContactInfo extends Activity {

    private DeviceDatabase db;
    /**
     * Counts taps for checkDev; it belongs to this activity instance, so it starts again at zero
     * when the screen is recreated.
     */
    int devCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Zero animation ids turn off the opening transition.
        overridePendingTransition(0,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        db = DeviceDatabase.getInstance();
        renderContacts();
    }

    private void renderContacts(){
        LinearLayout llContacts = (LinearLayout) findViewById(R.id.llContacts);
        llContacts.setPadding(0,25,0,0);

        // Rows are ordered by project name and then by each contact's order, so contacts of one
        // project stay together.
        Hashtable<String,String>[] items = db.get("SELECT * FROM offline_project_contact INNER JOIN offline_project ON offline_project.offline_project_id = offline_project_contact.offline_project_id ORDER BY offline_project_name, offline_project_contact_order");

        //fall back to a default contact when no project contacts are stored
        if(items.length==0){
            Hashtable<String,String> item = new Hashtable<>();
            item.put("offline_project_contact_header","Example Company (Support)");
            item.put("offline_project_contact_name","Jane Doe");
            item.put("offline_project_contact_tell","+00 00 000 0000");
            item.put("offline_project_contact_cell","+00 00 000 0001");
            item.put("offline_project_contact_email","support@contact.example");
            item.put("offline_project_contact_alt","");
            item.put("offline_project_contact_fax","");
            renderItem(item,llContacts);
        }

        for(Hashtable<String,String> item : items){
            renderItem(item,llContacts);
        }



    }
    /**
     * Every column read here must be present, since a null value would throw on isEmpty. Empty
     * columns are skipped, and phone-type columns get a label, e.g. a tell of 123 shows as "Tell :
     * 123".
     */
    private void renderItem(Hashtable<String,String> contact,LinearLayout llContacts){

        LinearLayout llCur = new LinearLayout(ContactInfo.this);
        llCur.setOrientation(LinearLayout.VERTICAL);
        llCur.setBackgroundColor(Color.rgb(242,242,242));
        llCur.setPadding(25,25,25,25);

        String heading = contact.get("offline_project_contact_header");
        String name = contact.get("offline_project_contact_name");
        String tell = contact.get("offline_project_contact_tell");
        String cell = contact.get("offline_project_contact_cell");
        String alt = contact.get("offline_project_contact_alt");
        String fax = contact.get("offline_project_contact_fax");
        String email = contact.get("offline_project_contact_email");

        if(!heading.isEmpty()){llCur.addView(getTextView(heading,true,22));}
        if(!name.isEmpty()){llCur.addView(getTextView(name,false,16));}
        if(!tell.isEmpty()){llCur.addView(getTextView("Tell : "+tell,false,16));}
        if(!cell.isEmpty()){llCur.addView(getTextView("Cell : "+cell,false,16));}
        if(!alt.isEmpty()){llCur.addView(getTextView("Alt : "+alt,false,16));}
        if(!fax.isEmpty()){llCur.addView(getTextView("Fax : "+fax,false,16));}
        if(!email.isEmpty()){llCur.addView(getTextView(email,false,16));}
        llContacts.addView(llCur);

        // A blank text line at size 5 adds a gap between cards.
        llContacts.addView(getTextView(" ",false,5));

    }

    /**
     * TextView.setTextSize reads the number as scaled pixels; bold only changes the typeface.
     */
    public TextView getTextView(String value,Boolean bold,int size){
        TextView tv = new TextView(ContactInfo.this);
        tv.setText(value);
        tv.setTextColor(Color.rgb(0,0,0));
        tv.setTextSize(size);
        if(bold){
            tv.setTypeface(null, Typeface.BOLD);
        }
        return tv;
    }

    @Override
    public void onBackPressed(){
        goBack(null);
    }
    public void goBack(View view){
        finish();
    }
    /**
     * The eleventh tap passes the check (the counter goes from 10 to 11, and 11 > 10). It resets
     * the counter and starts DeviceDomain, so the next launch needs eleven more taps.
     */
    public void checkDev(View view){
        devCounter++;
        if(devCounter > 10){
            devCounter = 0;
            Intent i = new Intent(getApplicationContext(), DeviceDomain.class);
            startActivity(i);

        }
    }

}
