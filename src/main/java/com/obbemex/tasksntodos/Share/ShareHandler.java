/*
 * Builds share intents for a task. One is plain text with the title, due date and notes. Another
 * is HTML with a full summary and attached photos. A third shares a single picture URI. Both task
 * builders read fields from the CTask and its wrapped Task and parse the RFC 3339 due string. They
 * show the due date as weekday, day, month and year, or fall back to empty text or the
 * not-available string. The caller only gets an Intent back and must start it itself.
 */
package com.obbemex.tasksntodos.Share;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Map.GoogleMapConstants;
import com.obbemex.tasksntodos.Map.MapItem;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareHandler {
	public static final String BR ="<BR>";
	public static final String HR ="<HR>";

	public static Intent handleSimple(Context mContext, CTask mTask){
		Intent sendIntent = null;
		Resources res = mContext.getResources();
		Task task = mTask.getTask();
		String title = task.title;
		String note 	= task.notes;
		String message = "";
		
		// Missing notes become empty text, so the message never contains the word null.
		note = task.notes != null?task.notes:"";
		Date due        = task.due != null?DateUtil.parseRFC3339(task.due):null;
		// No locale is given, so weekday and month names follow the device's default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");  
		String dueString	= due != null?formatter.format(due):"";
		// The title and the due string fill the two placeholders of the resource text; the notes
		// follow on a new line.
		message = res.getString(R.string.email_message_body, title, dueString);
		message+= "\n"+note;
		
		sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TITLE, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");
		return sendIntent;
	}
	
	public static Intent sharePicture(Context mContext, Uri uri){
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);	
		shareIntent.putExtra(Intent.EXTRA_STREAM,  uri);
		// The MIME type is image/jpeg whatever file the URI points to.
		shareIntent.setType("image/jpeg");
		return shareIntent;
	}
	
	public static Intent handle(Context mContext, CTask mTask){
		Intent sendIntent = null;
		Resources res = mContext.getResources();
		Task task = mTask.getTask();
		String NA = res.getString(R.string.notavail);
		String string_YES 	= res.getString(R.string.yes);
		String string_NO 	= res.getString(R.string.no);
		String header =  res.getString(R.string.em_todo, task.title);
        String body1 = res.getString(R.string.email_handy_apps_message);
        String coord = "";
        String ulLocation = "";
        
        String[] priLevel = res.getStringArray(R.array.priority_level_array);
        
        List<String> photos 	= mTask.photos;
        MapItem map 		= mTask.map;
	
        Date due        = task.due != null?DateUtil.parseRFC3339(task.due):null;
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");  
        String dueString = res.getString(R.string.em_due_date, 
				((due != null)?
						formatter.format(due)
						:res.getString(R.string.notavail))
				);
        
		// Notes made only of whitespace count as absent and show the not-available text.
		String note = (task.notes != null && task.notes.trim().length() > 0)?
				res.getString(R.string.em_notes, task.notes):
					res.getString(R.string.em_notes, NA);
        
        // priLvl indexes the priority array directly, so it must lie in 0 to length-1, or the
        // lookup throws.
        String priorityLevel = res.getString(R.string.em_priority, priLevel[mTask.priLvl]);
        String urgent 		= res.getString(R.string.em_urgent, 
        					(mTask.priority)?string_YES:string_NO);
        
    	 // The header, with the urgency text appended, serves below as the title, the subject and
    	 // the first line of the body.
    	 header+= "(" + urgent + ")";
    	
    	 String photoCount = res.getString(R.string.em_photo, mTask.photos.size());
    	 
    	 StringBuffer sb = new StringBuffer();
    	 sb.append(header + BR);
    	 sb.append(dueString + BR);
    	 sb.append(priorityLevel + BR);
    	 sb.append(note+ BR);
    	 if(map  != null){
    		 // Map coordinates are stored as microdegrees
    		 float mlat 	= map.getLatitude() /GoogleMapConstants.GEOPOINT_DIV;
    		 float mlong 	= map.getLongtitude() /GoogleMapConstants.GEOPOINT_DIV;
    		 // The coordinates are joined as "lat,long" into a map query link, which is placed in
    		 // the body as text.
    		 coord = mlat + "," + mlong;
    		 ulLocation = "http://maps.google.com/maps?q=" +coord;
    		 sb.append(res.getString(R.string.em_location, ulLocation));
    		 sb.append(BR);
    	 }else{
    		 sb.append(res.getString(R.string.em_location, NA));
    		 sb.append(BR);
    	 }
    	 	sb.append(photoCount+ BR);
	        sb.append(BR);
    	 	sb.append(BR);
    	 	sb.append(BR);
    	 	sb.append(BR);
    	 	sb.append(HR);
    	 	sb.append(body1);
    	 	sb.append(HR);
			
		sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);	
		sendIntent.putExtra(Intent.EXTRA_TITLE, header);
		// This bare header text is overwritten below by the rendered HTML body, which is passed as
		// a Spanned.
		sendIntent.putExtra(Intent.EXTRA_TEXT, header);
		 sendIntent.setType("text/html");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, header);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
        
        ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String photo : photos) {
			// Photos are looked up by name under TNT/IMAGES on external storage. Names with no
			// file there are left out, while the photo count in the body still counts every name.
			String filePath = Environment.getExternalStorageDirectory() + "/TNT/IMAGES/" +photo;
			File fileIn = new File(filePath);
			Uri u = Uri.fromFile(fileIn);
			if(fileIn.exists())
				uris.add(u);
		}

		// EXTRA_STREAM is set only when at least one file exists; otherwise the intent still uses
		// ACTION_SEND_MULTIPLE but carries text alone.
		if(uris.size() > 0)
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		
		return sendIntent;
	}
}
