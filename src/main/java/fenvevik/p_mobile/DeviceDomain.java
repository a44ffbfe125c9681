/*
 * Screen for choosing the server domain: it shows the stored value from shared preferences in a
 * text field and offers earlier saved domains from the offline_domains table in a spinner. Picking
 * a spinner entry copies it into the text field, while saving writes the field back to
 * preferences, adds it to the table if it is not there yet, and closes the screen.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class DeviceDomain extends Activity implements AdapterView.OnItemSelectedListener {

    public static final String PREFS_NAME = "PSystemsMobile";
    DeviceDatabase db;
    SharedPreferences settings;
    private AppInfo appInfo = AppInfo.getInstance(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        db = DeviceDatabase.getInstance();
        this.setTitle("P-Mobile");
        overridePendingTransition(0, 0);
        settings = getSharedPreferences(PREFS_NAME, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_domain);
        
        // app_domain is the key doSave writes; the default is used only until a domain has been
        // saved.
        String domain = settings.getString("app_domain", "203.0.113.10");
        EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
        
        txtDomain.setText(domain);
        
        // GROUP BY drops duplicate entries and ORDER BY sorts them as text.
        String[] hold = db.getcol("SELECT offline_domain_ip FROM offline_domains GROUP BY offline_domain_ip ORDER BY offline_domain_ip");
        String[] domains = new String[hold.length+1];
        
        // A placeholder at index 0 gives the spinner an entry even with no saved domains, and
        // shifts every saved domain up by one.
        domains[0] = "Please Select";
        
        for(int i=0;i<hold.length;i++){
            domains[i+1] = hold[i];
        }
        
        Spinner spinner = (Spinner) findViewById(R.id.spnHistory);
        spinner.setOnItemSelectedListener(this);
        
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, domains); //selected item will look like a spinner set from XML
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

    }
    
    public void doSave(View view) {
        
        EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
        String domain = txtDomain.getText().toString();
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_domain", domain);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        
        // Escape quotes so the value stays a single SQL string literal
        String escapedDomain = domain.replace("'", "''");
        // getcell returns "" when no row matches, so the insert runs only for a domain not yet
        // stored.
        String check = db.getcell("SELECT table_id FROM offline_domains WHERE offline_domain_ip = '"+escapedDomain+"'");
        if(check == null || check.equals("")){
            // A NULL table_id lets SQLite assign the next id.
            db.put("INSERT INTO offline_domains (table_id,offline_domain_ip) VALUES (NULL,'"+escapedDomain+"')");
        }
        
        this.goBack(view);
        
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        this.goBack(null);
    }

    /**
     * The spinner reports its first selection after the adapter is set, which is the placeholder;
     * the check below keeps that from overwriting the stored domain already in the text field.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        
        EditText txtDomain = (EditText)findViewById(R.id.txtDomain);
        
        Spinner spinner = (Spinner) findViewById(R.id.spnHistory);
        String value = spinner.getSelectedItem().toString();
        
        if(!value.equals("Please Select")){
            txtDomain.setText(value);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        return;
    }
}
