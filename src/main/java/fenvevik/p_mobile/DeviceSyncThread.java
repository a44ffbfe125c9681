/*
 * Runs a device sync on a background thread and shows its progress as a growing log in the
 * activity's text view. run reads the mode flags once and picks all, file, map or data sync, with
 * data sync as the default. Data sync connects to the app's domain on port 100, sends a
 * sync_device request, and writes each returned "--|--" separated record into the local database
 * through db.put. After that it confirms newly stored notices over a second connection. File and
 * map sync read relative paths from those tables and download any missing ones from the project's
 * domain into external storage under .psystems/data, skipping paths that resolve outside that
 * folder.
 */
package fenvevik.p_mobile;

import android.app.Activity;
import android.os.Environment;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Hashtable;

/**
 * Worker thread for one sync run. The setters must be called before start(), because run reads the
 * three flags only once, at its beginning.
 */
class DeviceSyncThread extends Thread{

	Activity activity = null;
	/**
	 * Log lines keyed 0, 1, 2 and so on in arrival order, so size() is always the next free key;
	 * run replaces the table so each run starts with an empty log.
	 */
	private Hashtable<Integer, String> logItems = new Hashtable<Integer, String>();
		
	/**
	 * Precedence in run is allSync, then fileSync, then mapSync; with none set, only data sync
	 * runs.
	 */
	private Boolean fileSync = false;
	private Boolean mapSync = false;
	private Boolean allSync = false;
	
	/**
	 * Assigned at the start of run, so every helper that touches the database relies on run having
	 * begun.
	 */
	DeviceDatabase db;
	private AppInfo appInfo = AppInfo.getInstance();
	
	/**
	 * The activity must hold the views tvLinkMyDevice and svSyncContent used by updateText, and
	 * must be a DeviceSync for enableBack's cast.
	 */
	DeviceSyncThread(Activity activity){
		this.activity = activity;
	}
	
	void setFileSync(boolean yn)
	{
		fileSync = yn;
	}
	
	void setMapSync(boolean yn)
	{
		mapSync = yn;
	}
	
	void setAllSync(boolean yn)
	{
		allSync = yn;
	}
	
	
	public void run(){
		logItems = new Hashtable<Integer, String>();
	
		db = DeviceDatabase.getInstance();
		// File-only and map-only runs return nothing, so this stays true for them; only a data
		// sync returning false suppresses the closing "Sync Completed" line.
		boolean previousCommandPassed = true;
		appendItem("Sync Started");
		appendItem("");
		appendItem("");
		
		if (allSync)
		{
			previousCommandPassed = doAllSync();
		}else if(fileSync)
		{
			doFileSync();
		}else if(mapSync)
		{
			doMapSync();
		}else
		{
			previousCommandPassed = doDataSync();
		}
		
		if(previousCommandPassed)
		{
			appendItem("");
			appendItem("");
			appendItem("Sync Completed");
		}	
		// Reached on every path through run, including a failed data sync, so the back control is
		// always re-enabled.
		enableBack(activity);
	}

	/**
	 * File and map downloads read the tables that data sync fills, so they run only after data
	 * sync succeeds; the result reported is the data sync's alone.
	 */
	private boolean doAllSync() {
		
		boolean done = doDataSync();
		if (done)
		{
			doFileSync();
			doMapSync();
		}
		
		return done;
	}

	/**
	 * For each stored offline_project, lists its offline_map_item rows and downloads each missing
	 * map file from that project's domain. The inner catch lets one bad file fail without stopping
	 * the rest; the outer catch covers a failing project query.
	 */
	private void doMapSync() {
		
		try
		{
			appendItem("Fetching map files from database");
			
			
			
			// Base folder with a trailing separator; each item's relative path is appended to it,
			// and the same path is appended to the project domain to form the download URL.
			String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/data/";
			
			Hashtable<String,String>[] projects = db.get("SELECT * FROM offline_project");
			appendItem("Start Downloading Map Files for system" );
			for(int i = 0; i < projects.length; i++)
			{
				
				appendItem("Project " + (i+1) + " OF " + projects.length);
				
				Hashtable<String,String>[] maps = db.get("SELECT * FROM offline_map_item WHERE offline_project_id = '" + projects[i].get("offline_project_id") + "'");
				
				String domain = projects[i].get("offline_project_domain");
				for(int m = 0; m < maps.length; m++)
				{
					try{
					appendItem("File " + (m+1) + " OF " + maps.length);
					
					
					String path = maps[m].get("offline_project_map_item_path");

					File file = new File(dataPath + path);
					// A path such as "../x" canonicalises outside the data folder and is skipped
					// silently, so no file is created or fetched for it.
					if(!isWithin(dataPath, file))
					{
						continue;
					}
					String folderPath = file.getParent();
					File folder = new File(folderPath); 
					
					
					if(!folder.exists())
					{
						folder.mkdirs();
					}
					
					// Existing files are never fetched again, so a file changed on the server
					// under the same path keeps its old local copy.
					if(!file.exists())
					{
						saveUrl(dataPath + path, domain + path);
					}
					}catch(Exception ex2)
					{
						ex2.printStackTrace(System.out);
					}
				}
			}
		
			appendItem("Map Download Completed");	
			
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		
	}

	/**
	 * Downloads every file referenced by attribute values of type 'U', each joined to its
	 * project's domain. The loop counts down, so the log shows "File 5 OF 5" first and "File 1 OF
	 * 5" last.
	 */
	private void doFileSync() {
		
		// - get file list
		// - build directory to fill
		// - download file
		
		String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/data/";
		
		try
		{
			appendItem("Fetching files from database");
			
			// Joins each attribute value to its attribute, to keep type 'U' only, and to its
			// offline project to get the domain; empty values are excluded in SQL.
			Hashtable<String,String>[] items = db.get("SELECT project_source_attribute_value.project_source_attribute_value as value, offline_project.offline_project_domain as domain FROM source_attribute INNER JOIN project_source_attribute_value ON source_attribute.source_attribute_id = project_source_attribute_value.source_attribute_id INNER JOIN offline_project ON project_source_attribute_value .offline_project_id = offline_project.offline_project_id WHERE source_attribute_type = 'U' AND project_source_attribute_value != ''");
			appendItem("Start Downloading Files for system" );
			for(int i = items.length-1; i >= 0; i--)
			{
				try{
				appendItem("File " + (i+1) + " OF " + items.length);
				
				String path = items[i].get("value");
				String domain = items[i].get("domain");
				
				File file = new File(dataPath + path);
				if(!isWithin(dataPath, file))
				{
					continue;
				}
				String folderPath = file.getParent();
				File folder = new File(folderPath); 
				
				
				if(!folder.exists())
				{
					folder.mkdirs();
				}
				
				if(!file.exists())
				{
					saveUrl(dataPath + path, domain + path);
				}
				}catch(Exception ex2)
				{
					ex2.printStackTrace(System.out);
				}
			}
		
			appendItem("Files Download Completed");	
			
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Streams the URL body into the named file. On any failure the file is removed, and close
	 * errors in the finally block are ignored.
	 */
	private void saveUrl(final String filename, final String urlString) {

        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            // read returns -1 at end of stream and may fill fewer than 1024 bytes, so only count
            // bytes are written each pass.
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // a download cut off midway leaves no partial file, so the next sync fetches it again
            new File(filename).delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception ex) {
            }
        }	
		
	}

	
	/**
	 * Sends each collected notice_received line to the server over a new socket, using the same
	 * port and 5 second connect timeout as data sync. No reply is read, and any failure is only
	 * printed.
	 */
	private void sendNoticesReceived(String items)
	{
		try{
			String domain = appInfo.getDomain();
			// The string ends with "\n", and split drops trailing empty strings, so three queued
			// notices give exactly three lines.
			String[] notices = items.split("\n");

			appendItem("Sending Notice Received");
			
			// create a connection
		    SocketAddress sockaddr = new InetSocketAddress(domain, 100);
		    Socket nsocket = new Socket();
		    nsocket.connect(sockaddr, 5000);
		    
		    BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));
			// Autoflush applies only to println, not to write, so each line below is flushed by
			// hand.
			PrintWriter out = new PrintWriter(nsocket.getOutputStream(), true);
			
			for(String notice : notices)
			{
				// manage the write from the client to the server
				out.write(notice + "\n");
				out.flush();
			}
			
			// close all streams
			nis.close();
			out.close();
			nsocket.close();
						
			
		}catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Reports false only when the inner catch classifies a connect or stream failure; reaching the
	 * end of the stream or "Sync Completed" reports true. offline_project_id lives outside the try
	 * so the catch can clear the project that was being received.
	 */
	private boolean doDataSync() {
		String offline_project_id = "";
		try{
			String android_id;
			String notices = "";
			String domain = appInfo.getDomain();
			String toWrite;
			// Created before the inner try so its catch can close it whatever step failed.
			Socket nsocket = new Socket();
			try{
				appendItem("Connecting To Server");
			    // create a connection
			    SocketAddress sockaddr = new InetSocketAddress(domain, 100);
			    // The 5000 ms limit applies to connecting only; no read timeout is set, so
			    // readLine waits until a line arrives or the server closes.
			    nsocket.connect(sockaddr, 5000);
			    
			    BufferedReader nis = new BufferedReader(new InputStreamReader(nsocket.getInputStream()));
				PrintWriter out = new PrintWriter(nsocket.getOutputStream(), true);
			    appendItem("Device Connected");
					
					android_id = db.getDeviceUID();
					
					// Request line has the form "Action:sync_device|android_id:<uid>" and ends
					// with a newline.
					toWrite = "Action:sync_device";
					toWrite += "|android_id:" + android_id;
					
					out.write(toWrite + "\n"); 
					out.flush();
					
					// manage the read on the client from the server
					Hashtable<String,String> info = new Hashtable<String, String>();
					String nextline; 	
					// Labelled so "Sync Completed" can leave the while loop from inside the
					// switch, where a plain break would only leave the switch.
					readLoop:
					while ((nextline = nis.readLine()) !=  null)  {
					    
					    // fields are separated by "--|--", the first one names the item
					    String[] action = nextline.split("--\\|--");
					    for(int a = 0; a < action.length; a++)
					    {
					    	// Every field has its single quotes doubled, so values can sit inside
					    	// the quoted SQL literals built below; O'Hara becomes O''Hara.
					    	action[a] = action[a].replace("'", "''");	
					    }
					    switch(action[0])
					    {
					       // The remaining fields are key=value pairs collected into info;
					       // item_type then selects the target table.
					       case "Hashtable Item":
					    	   info = new Hashtable<String, String>();
					    	   for(int i = 1; i < action.length; i++)
					    	   {
					    		   // A value that itself holds "=" is split further, so the else
					    		   // branch rejoins the pieces: "url=a=b" gives temp
					    		   // ["url","a","b"] and stores url -> "a=b". A field with no "="
					    		   // stores its key with an empty value.
					    		   String[] temp = action[i].split("=");
					    		   if(temp.length == 2)
					    		   {
					    			   info.put(temp[0],temp[1].trim()); 
					    		   }else
					    		   {
					    			   String val = "";
					    			   for(int t = 1; t < temp.length; t++)
					    			   {
					    				   if(val.length() != 0) { val += "=";}
					    				   val += temp[t];
					    			   }
					    			   info.put(temp[0],val.trim());
					    		   }
					    	   }	    	   
					    	   
				    		   // Each Hashtable Item must carry item_type; without it get returns
				    		   // null, equals throws, and the sync ends through the general error
				    		   // branch.
				    		   if(info.get("item_type").equals("Offline Map"))
				    		   {
				   				db.put("INSERT INTO offline_map (table_id," +
				   						 "base_map_id," +
				   						 "base_map_name," +
				   						 "offline_project_id) " +
				   						 "VALUES " +
				   						 "(null," +
				   						 "'" + info.get("base_map_id") + "'," +
				   						 "'" + info.get("base_map_name") + "'," +
				   						 "'" +  info.get("offline_project_id") + "')");
				    		   }else if(info.get("item_type").equals("Offline Map Item"))
				    		   {
				    			   
				   				db.put("INSERT INTO offline_map_item (table_id,project_source_id,offline_project_map_item_path,base_map_id,offline_project_id) VALUES (null,'" + info.get("project_source_id") + "','" + info.get("offline_project_map_item_path") + "','" + info.get("base_map_id") + "','" +  info.get("offline_project_id") +"')");
					    	    
				    		   }else if (info.get("item_type").equals("Project Source Location"))
					    	   {
				   				db.put(" INSERT INTO project_source_location" +
				   						" ( table_id, project_source_id, location_radius, location_unit, location_map, location_description, offline_device_id, offline_project_id)" +
				   						" VALUES " +
				   						" ( null, '"+info.get("project_source_id")+"','"+info.get("radius")+"','"+info.get("format")+"','"+info.get("map")+"','"+info.get("desc")+"','"+info.get("offline_device_id")+"','"+info.get("offline_project_id")+"' ) ");
					    	   
					    	   }else if (info.get("item_type").equals("Facility Group Item"))
					    	   {
					    		   // The group row is inserted only once per group id, while an
					    		   // item row is added for every record.
					    		   String check = db.getcell("SELECT offline_project_group_id FROM offline_project_group WHERE offline_project_group_id = '" + info.get("offline_project_group_id") + "'");
					    		   if(check.equals(""))
					    		   {
						   				db.put("INSERT INTO offline_project_group" +
						   						" (table_id,offline_project_group_id,offline_project_id,offline_project_group_name)" +
						   						" VALUES (NULL,'" + info.get("offline_project_group_id") + "','" +  info.get("offline_project_id") + "','" +  info.get("offline_project_group_name") + "')");
					    			   
					    		   }
					    		   
					    		   
					    		   db.put("INSERT INTO offline_project_group_item" +
					   						" (table_id,offline_project_group_item_id,offline_project_group_id,project_source_id,offline_project_id,offline_device_id) " +
					   						" VALUES (NULL,'" + info.get("offline_project_group_item_id") + "','" + info.get("offline_project_group_id") + "','" +  info.get("project_source_id") + "','" +  info.get("offline_project_id") + "','" +  info.get("offline_device_id") + "') ");
					    		   
					    	   }else if (info.get("item_type").equals("Service Type Item"))
					    	   {
					    		   db.put("INSERT INTO service_type (table_id,service_type_id,service_type_name,offline_project_id) VALUES (NULL,'" + info.get("service_type_id") + "','" + info.get("service_type_name") + "','" + info.get("offline_project_id") + "')");
					    	   }else if(info.get("item_type").equals("Source Category Item"))
					    	   {
					    		   db.put("INSERT INTO source_category (table_id,source_category_id,source_category_name,service_type_id,offline_project_id) VALUES (NULL,'" + info.get("source_category_id") + "','" + info.get("source_category_name") + "','" + info.get("service_type_id") + "','" + info.get("offline_project_id") + "')");
					    	   }else if(info.get("item_type").equals("Source Item"))
					    	   {
					    		   db.put("INSERT INTO source (table_id,source_id,source_name,source_category_id,source_multi_yn,offline_project_id) VALUES (NULL,'" + info.get("source_id") + "','" + info.get("source_name") + "','" + info.get("source_category_id") + "','" +  info.get("source_multi_yn") + "','"+ info.get("offline_project_id") +  "')");
					    	   }else if (info.get("item_type").equals("Facility Source Settings Item"))
					    	   {
					    		   db.put("INSERT INTO offline_project_source_setting (table_id,offline_project_id,source_id,source_name,source_multi_yn,source_placeable) VALUES (NULL,'" + info.get("offline_project_id") + "','" + info.get("source_id") + "','" + info.get("source_name") + "','"+ info.get("source_multi_yn") + "','"+ info.get("source_placeable") + "')");
					    	   }else if(info.get("item_type").equals("Facility Project Settings Item"))
					    	   {
					    		   db.put("INSERT INTO offline_project_project_setting (table_id,offline_project_id,project_id,project_name,project_placeable) VALUES (NULL,'" + info.get("offline_project_id") + "','" + info.get("project_id") + "','" +  info.get("project_name") + "','"+ info.get("project_placeable") + "')");	   
					    	   }else if(info.get("item_type").equals("Facility Attribute Settings Item"))
					    	   {
					    		   db.put("INSERT INTO offline_project_attribute_setting (table_id,offline_project_id,source_attribute_id,attribute_required,attribute_ad_info) VALUES (NULL,'" + info.get("offline_project_id") + "','" + info.get("source_attribute_id") + "','" +  info.get("attribute_required") + "','"+info.get("add_info")+"')");	   					    		  
					    	   }else if (info.get("item_type").equals("Project Contact Info"))
					    	   {
					    		   db.put("INSERT INTO offline_project_contact "+
					    		   		" ( table_id, offline_project_id, offline_project_contact_header, offline_project_contact_name, offline_project_contact_tell, offline_project_contact_cell, offline_project_contact_alt, offline_project_contact_fax, offline_project_contact_email, offline_project_contact_order ) "+
					    		   		" VALUES "+
					    		   		" ( NULL, '" + info.get("offline_project_id") + "', '" + info.get("header") + "', '" + info.get("name") + "', '" + info.get("tell") + "', '" + info.get("cell")+ "', '"+info.get("alt")+"', '"+info.get("fax")+"', '"+info.get("email")+"', '"+info.get("order")+"' )");    	   					    		   
					    	   }else if(info.get("item_type").equals("Facility Attribute Item"))
					    	   {
					    		   // One record carries a main category (m_*), a sub-category
					    		   // (s_*) whose parent is m_id, and an attribute (att_*); each is
					    		   // inserted only if not already stored for this project. The
					    		   // main category gets parent '0'.
					    		   String check = db.getcell("SELECT source_attribute_category_id FROM source_attribute_category WHERE offline_project_id = '" + info.get("offline_project_id") + "' AND source_attribute_category_id = '" + info.get("m_id") + "'");
					    		   // getcell's result for no match is treated as missing whether
					    		   // it comes back null or empty.
					    		   if(check == null || check.equals(""))
					    		   {
					    			   db.put("INSERT INTO source_attribute_category ('table_id'," +
													"'source_attribute_category_id'," +
													"'source_attribute_category_name'," +
													"'source_attribute_category_parent'," +
													"'source_attribute_category_order'," +
													"'project_id'," +
													"'source_id'," +
													"'offline_project_id') " +
													"VALUES (" +
													"null," +
													"'" + info.get("m_id") + "'," +
													"'" + info.get("m_name") + "'," +
													"'0'," +
													"'" + info.get("m_order") + "'," +
													"'" + info.get("project_id") + "'," +
													"'" + info.get("source_id")+ "'," +
													"'"+ info.get("offline_project_id") +"')");	   					    	   
					    		   }
					    		   

					    		   check =  db.getcell("SELECT source_attribute_category_id FROM source_attribute_category WHERE offline_project_id = '" + info.get("offline_project_id") + "' AND source_attribute_category_id = '" + info.get("s_id") + "'");
					    		   if(check == null || check.equals(""))
					    		   {
					    			   
					    			   db.put("INSERT INTO source_attribute_category ('table_id'," +
													"'source_attribute_category_id'," +
													"'source_attribute_category_name'," +
													"'source_attribute_category_parent'," +
													"'source_attribute_category_order'," +
													"'project_id'," +
													"'source_id'," +
													"'offline_project_id') " +
													"VALUES (" +
													"null," +
													"'" + info.get("s_id") + "'," +
													"'" + info.get("s_name") + "'," +
													"'"+ info.get("m_id") +"'," +
													"'" + info.get("s_order") + "'," +
													"'" + info.get("project_id") + "'," +
													"'" + info.get("source_id")+ "'," +
													"'"+ info.get("offline_project_id") +"')"); 
					    		   }
					    		   
					    		   
					    		   
					    		   check =  db.getcell("SELECT source_attribute_id FROM source_attribute WHERE source_attribute_id = '" + info.get("att_id") + "' AND offline_project_id = '" + info.get("offline_project_id") + "'");
					    		   if(check == null || check.equals(""))
					    		   {
					    		   	   db.put("INSERT INTO source_attribute (table_id,source_attribute_id,source_attribute_name,source_attribute_type,source_attribute_unit,source_attribute_note,source_attribute_category_id,project_id,source_id,source_attribute_multi,source_attribute_order,attribute_category_id,offline_project_id) VALUES (null,'" + info.get("att_id") +"','" + info.get("att_name") + "','" + info.get("att_type") + "','" + info.get("att_unit") + "','" + info.get("att_note") + "','" + info.get("s_id") + "','" + info.get("project_id") + "','" + info.get("source_id") +  "','" + info.get("att_multi") + "','"+ info.get("att_sort") + "','"+info.get("att_cat")+"','"+ info.get("offline_project_id") +"')");	   					    	   					    			   
					    		   }

					    	   }else if(info.get("item_type").equals("Device Notice"))
					    	   {
					    		   // Notices are deduplicated by notice_id across syncs, and only
					    		   // newly inserted ones are queued for confirmation.
					    		   String check =  db.getcell("SELECT offline_device_notice_id FROM offline_device_notice WHERE offline_device_notice_id = '" + info.get("notice_id") + "'");
					    		   if(check == null || check.equals(""))
					    		   {
					    			   // Records arrive one per line, so content carries line
					    			   // breaks as "--nl--", which are turned back into newlines
					    			   // here. The viewed, read and their sync fields start at
					    			   // zero values.
					    			   db.put("INSERT INTO offline_device_notice (table_id," +
					    			   		"offline_device_notice_id," +
					    			   		"offline_device_id," +
					    			   		"offline_device_notice_content," +
					    			   		"offline_device_notice_subject," +
					    			   		"offline_device_notice_subject_key," +
					    			   		"offline_device_notice_viewed," +
					    			   		"offline_device_notice_viewed_sync," +
					    			   		"offline_device_notice_read," +
					    			   		"offline_device_notice_read_sync," +
					    			   		"offline_device_notice_reply_hide," +
					    			   		"offline_device_notice_date) " +
					    			   		"VALUES (" +
					    			   		"null," +
					    			   		"'" + info.get("notice_id") + "'," +
					    			   		"'" + info.get("offline_device_id") + "'," +
					    			   		"'" + info.get("content") .replaceAll("--nl--", "\n") + "'," +
					    			   		"'" + info.get("subject") + "'," +
					    			   		"'" + info.get("subject_key") + "'," +
					    			   		"'0000-00-00 00:00:00'," +
					    			   		"'0'," +
					    			   		"'0000-00-00 00:00:00'," +
					    			   		"'0'," +
					    			   		"'0'," +
					    			   		"'" + info.get("date") + "')");
					    			   
					    			   // collected and confirmed to the server once the sync is done
					    			   String noteReceived = "Action:notice_received";
				    					noteReceived += "|android_id:" + android_id;
				    					noteReceived += "|offline_device_notice_id:" + info.get("notice_id");
				    					notices += noteReceived + "\n";
					    		   }				    					    		   
					    	   }else
					    	   {
					    		   // Any other item_type is printed to standard output and
					    		   // otherwise ignored.
					    		   System.out.println(info);
					    	   }
					    	   
					    	   
					           break;
					    	   // Sets the project for every following record until the next
					    	   // "Offline Project" line. Field 3 also serves as the domain for the
					    	   // splash download and field 4 as the splash path, so the record
					    	   // needs at least six fields. The project and splash rows are
					    	   // replaced, not duplicated.
					    	   case "Offline Project":
					    		   offline_project_id = action[1];
						    	   db.put("DELETE FROM offline_project WHERE offline_project_id = '" + offline_project_id + "'");
						    	   db.put("INSERT INTO offline_project VALUES ('" + offline_project_id + "','" + action[2] + "','" + action[3] + "')");
						    	   
						    	   db.put("DELETE FROM offline_project_splashscreen WHERE offline_project_id = '" + offline_project_id + "'");
						    	   db.put("INSERT INTO offline_project_splashscreen VALUES (NULL,'" + offline_project_id + "','" + action[5].trim() + "','" + action[4].trim() + "')");
						    	   if(!action[4].equals(""))
						    	   {
						    		   checkSplashFile(action[4], action[3]);
						    	   }
						    	   break;
					    	   // Wipes the tables of the project named by the last "Offline
					    	   // Project" line before its data is re-sent; arriving before any
					    	   // such line, it clears with an empty id. info is reset as well.
					    	   case "Clearing Current Data":
					    		   appendItem(action[0]);
					    		   
					    		   clearProject(offline_project_id);
					    		   info = new Hashtable<String, String>();
					    		   break;
					           case "Project Item": 
				        		   db.put("INSERT INTO `project` VALUES (null,'" + action[1] + "','" +  action[2] + "','" +  action[3] + "','" + offline_project_id +  "')");
					    	   break;
					           case "Service Type Item" :
									db.put("INSERT INTO `service_type` VALUES (null,'" + action[1] + "','" + action[2] + "','" + offline_project_id + "')");					        	   
					              break;
					           case "Source Category Item"  :     
									db.put("INSERT INTO `source_category` VALUES (null,'" + action[1] + "','" + action[2] + "','" + action[3] + "','" + offline_project_id + "')");
					              break;
					           case "Source Item" : 					        	   
									db.put("INSERT INTO `source` VALUES (null,'" + action[1] + "','" + action[2] + "','" + action[3] + "','" + offline_project_id + "')");
					              break;
					           // Field order differs from the column order: action[8] is stored
					           // before action[6] and action[7].
					           case "Project Source Item" : 
					        	   // action[1] and action[2] carry the running count and the total, used for progress
									db.put("INSERT INTO `project_source` VALUES (null,'" + action[3] + "','" + action[4] + "','" + action[5] + "','" + action[8] + "','" + action[6] + "','" + action[7] + "','" + offline_project_id + "')");
									// With count 200 and total 800, percent is 25 and, since 200
									// is a multiple of 100, a line is logged. A total of 0 throws
									// and ends the sync through the error branch.
									int count = Integer.parseInt(action[1]);
									int total = Integer.parseInt(action[2]);
									int percent = ((count * 100) / total);
					        	   if((count % 100) == 0){ appendItem("Project Source Item "+ percent + "% ");}
					        	   
					        	   
					        	   break;
					           // Accepted and discarded.
					           case "Attribute Info Item" :
				        	   break;
					           case "Attribute Value Item" : 
									db.put("INSERT INTO `project_source_attribute_value` VALUES (null,'" + action[3] + "', '"+action[4]+"', '" +action[5]+ "', '" +action[6]+ "', '" +action[7]+ "', '" +action[8]+ "', '" +action[9]+ "', '" +action[10]+ "', '" + offline_project_id + "')");
					        	   count = Integer.parseInt(action[1]);
									total = Integer.parseInt(action[2]);
									
									percent = ((count * 100) / total);
					        	   // Logged only on every thousandth value, because this record
					        	   // type is far more numerous than the source items.
					        	   if((count % 1000) == 0){ appendItem("Attribute Value Item "+ percent + "% ");}
					        	   
					        	   break;
					           case  "Attribute Label Item" : 
									db.put("INSERT INTO `source_attribute_label` VALUES (null,'" + action[1] + "', '"+action[2]+"', '"+action[3]+"', '"+action[4]+"', '" + offline_project_id + "')");
					        	   break;
					           case "Project Source Location" : 
									db.put("INSERT INTO project_source_location (table_id,project_source_id,location_lat,location_lon,location_timestamp,offline_project_id,device_synced) VALUES (null,'" + action[2] + "', '" + action[4] + "', '" + action[3] + "', '" + action[5] + "', '"+action[6]+"', '" + offline_project_id + "')");
									
					        	   break;
					            
					           // Closes the connection and leaves the loop. The second round of
					           // closes below then does nothing, since closing an already closed
					           // reader, writer or socket has no effect.
					           case "Sync Completed" : 
					        	   nis.close();
									out.close();
									nsocket.close();
						    	   	appendItem(nextline);
					        	   break readLoop;
					           
					           // Any other record, including plain status text from the server,
					           // goes into the log unchanged.
					           default : appendItem(nextline); break;
					    }}
				     
				     // Reached both after "Sync Completed" and when the server closes the stream,
				     // and readLine returns null; both count as success.
				     nis.close();
						out.close();
						nsocket.close();
				     // Confirmations go out only after the data connection is closed, on their own
				     // connection.
				     if(!notices.equals(""))
				     {
				    	 sendNoticesReceived(notices);
				     }
				    return true;
				   
			 }catch(Exception ex)
			 {
				 try{nsocket.close();}catch(Exception e){}
				 // getMessage may be null; valueOf turns that into "null" so the contains checks
				 // below cannot throw. Failures are classified by the platform's message text.
				 String msg = String.valueOf(ex.getMessage());
				 if(msg.contains("failed to connect"))
				 {
					 appendItem("Unable To Connect To The Server");
					 return false;
				 }else if(msg.contains("Connection reset by peer") || msg.contains("Connection timed out"))
				 {
					 appendItem("Connection To Server Dropped");
					 
					 // A connection lost mid-stream leaves a partly written project, so its tables
					 // are cleared. A failed connect reads nothing, so existing data is kept.
					 clearProject(offline_project_id);
					 return false;
					 
				 }else
				 {
					 appendItem("An Error Occured While Trying To Sync : " + msg);
					 ex.printStackTrace(System.out);
					 return false;
				 }
			 }
			
			 
		 }catch(Exception ex)
		 {
			 // Exceptions raised outside the inner block, for example while reading the domain,
			 // are only printed, and the method then reports true.
			 ex.printStackTrace(System.out);
		 }
		
		 return true;
		
	}

	
	/**
	 * Same confine, create-folder and download-if-missing steps as the download loops, applied to
	 * one project's splash file with the project's own domain.
	 */
	private void checkSplashFile(final String path, final String domain) {

        try {

			String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.psystems/data/";
		
			File file = new File(dataPath + path);
			if(!isWithin(dataPath, file))
			{
				return;
			}
			String folderPath = file.getParent();
			File folder = new File(folderPath); 
			
			if(!folder.exists())
			{
				folder.mkdirs();
			}
			
			if(!file.exists())
			{
				saveUrl(dataPath + path, domain + path);
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The target must lie strictly below base
	 * plus a separator, so the base itself and a sibling such as "/data2" for base "/data" both
	 * fail. Throws IOException when a path cannot be resolved, which the callers catch.
	 */
	private static boolean isWithin(String basePath, File file) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Deletes this project's rows from eighteen data tables. offline_project,
	 * offline_project_splashscreen and offline_device_notice are not touched, so the project
	 * entry, its splash and its received notices survive a clear.
	 */
	private void clearProject(String offline_project_id) {
		db.put("DELETE FROM project WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM service_type WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM source_category WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM source WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM project_source WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM source_attribute_category WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM source_attribute WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM project_source_attribute_value WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM source_attribute_label WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM project_source_location WHERE offline_project_id = '" + offline_project_id + "'");					 
		db.put("DELETE FROM offline_map WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_map_item WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_group WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_group_item WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_source_setting WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_project_setting WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_attribute_setting WHERE offline_project_id = '" + offline_project_id + "'");
		db.put("DELETE FROM offline_project_contact WHERE offline_project_id = '" + offline_project_id + "'");
		appendItem("Project Data Cleared");
	}

	/**
	 * Rebuilds the whole text from every stored line on each call and posts it to the UI. The cost
	 * grows with log length, and a long sync repeats that work for each line.
	 */
	private void appendItem(String item)
	{
			
		logItems.put(logItems.size(), item);
		String contents = "";

		for(int i = 0; i < logItems.size();i++)
		{
			if(!contents.equals(""))
			{
				contents += "\n";
			}
			contents += logItems.get(i);
		}

		updateText(activity, contents);
	}
	
   /**
    * Posts to the UI thread, since the sync runs on a worker thread; the cast needs the activity
    * to be a DeviceSync.
    */
   private static void enableBack(final Activity act) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                ((DeviceSync) act).enableBack();
            }

        });
    }
	/**
	 * The views are looked up on the calling worker thread, but setText and scrolling run on the
	 * UI thread. Scrolling to FOCUS_DOWN keeps the newest log line visible.
	 */
	static void updateText(Activity act,final String content) {
	    final TextView loadingText = (TextView) act.findViewById(R.id.tvLinkMyDevice);
	    final ScrollView scroll = (ScrollView) act.findViewById(R.id.svSyncContent);
	    act.runOnUiThread(new Runnable() {
	        public void run() {
	            loadingText.setText(content);
	            scroll.fullScroll(ScrollView.FOCUS_DOWN);
	        }

	    });
	}
}
