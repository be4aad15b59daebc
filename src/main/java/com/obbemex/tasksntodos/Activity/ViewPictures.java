/*
 * Shows the photos attached to one stored task in a grid, and lets the user add a photo from an
 * image picker or the camera, or view, share or delete an existing one. onCreate loads the task
 * through DAO and gives its photo name list to PictureAdapter. Each change to that list is saved
 * with updateTask, and loadAdapter then reloads the task to refresh the grid and title. An added
 * image is copied into the picture directory as "<task id>_<original name>", with a 128x128 scaled
 * thumbnail of the same name in the thumbnails directory.
 */
package com.obbemex.tasksntodos.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbemex.tasksntodos.Adapter.PictureAdapter;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Fragment.AddTaskFragment;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Share.ShareHandler;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Util.FeaturesHelper;
import com.obbemex.tasksntodos.Util.ImageHelper;
import com.obbemex.tasksntodos.Util.VersionHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Class manages the screen of all photos attached to a particular
 * task. The typical purpose of the class is to provide various
 * operations on the image like add photo from gallery, capture photo from
 * camera, view , share, delete.
 */

public class ViewPictures extends Activity{

	/**
	 * List id from the launching intent, -1 when absent, returned unchanged to the caller in
	 * onBackPressed.
	 */
	private int lid;
	/**
	 * MediaStore row created in takePicture for the camera to write into, read back when the
	 * capture result arrives.
	 */
	private Uri iUri;
	private PictureAdapter pa;
	private GridView gvPic;
	private Button btnTake,btnAdd;
	private CTask ctask;
	private DAO dh;
	private TextView tvTitle;
	/**
	 * Both directories end with "/", so a stored file name is appended directly to form a full
	 * path.
	 */
	private String rootPath = null;
	private String thumbnailsPath = null;
	
	private static String IMAGE_URI = "IMAGEURI";
		
	View.OnClickListener mOnTakeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			takePicture();
		}		
	};

	View.OnClickListener mOnAddClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			attachPicture();
		}		
	};
	
	public static String getPicturePath() {
		return Environment.getExternalStorageDirectory() + "/TNT/IMAGES/";
	}
	
	public static String getThumbnailsPath() {
		return Environment.getExternalStorageDirectory() + "/TNT/THUMBNAILS/";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_view);
		
		gvPic = (GridView) findViewById(R.id.gvPics);
		btnTake = (Button) findViewById(R.id.btnTakePic);
		btnAdd = (Button) findViewById(R.id.btnSelectPic);
		tvTitle = (TextView) findViewById(R.id.title);
		
		/*
		 * check whether the device is capable to capture images, if not
		 * remove the button from the view
		 */
		if (!FeaturesHelper.isCameraAvailable(this)) {
			btnTake.setVisibility(View.GONE);
		}
		
		Intent i = getIntent();
		long _id = i.getLongExtra("_id", -1);
		lid = i.getIntExtra("list_id", -1);
		
		// Set before any listener can run, since every file operation below resolves names against
		// these paths.
		rootPath = getPicturePath();
		thumbnailsPath = getThumbnailsPath();
		
		dh = new DAO(this,MyApplication.getDB());
		
		// -1 means the intent carried no id; the DAO looks tasks up by an int local id.
		if(_id != -1) {
			ctask = dh.getCTaskByLocalId((int)_id);
		}
		
		// Without a task, or for one no longer stored, there are no photos to show.
		if (ctask == null) {
			finish();
			return;
		}
		
		// hide the grid when there are no photos and show the photo count
		if (ctask.photos.size() == 0) {
			gvPic.setVisibility(View.GONE);
			tvTitle.setText(getResources().getString(R.string.photos_attachment,
					ctask.photos.size()));
		} else {
			tvTitle.setText(getResources().getString(R.string.photos_attachment,
					ctask.photos.size()));
		}

		// The adapter starts with the loaded task's photo list; loadAdapter passes it the new list
		// through changeData because the task object is replaced on each reload.
		pa = new PictureAdapter(getApplicationContext(), ctask.photos);
		
		gvPic.setAdapter(pa);

		gvPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickOptions(parent,view,position,id);
			}
		});

		btnAdd.setOnClickListener(mOnAddClickListener);
		btnTake.setOnClickListener(mOnTakeClickListener);		
	}
	
	/**
	 * Inside the anonymous dialog listener, "this" is the listener, so this returns the activity
	 * instance for calls that need it.
	 */
	private ViewPictures getOuterClass() {
		return ViewPictures.this;
	}
	
	/**
	 * Dialog choices map by index: 0 views, 1 deletes, 2 shares the photo at the tapped grid
	 * position.
	 */
	private void clickOptions(final AdapterView<?> parent, View view, final int position, final long id){
		
		final CharSequence[] clickOpts = {
				getResources().getString(R.string.view),
				getResources().getString(R.string.delete),
				getResources().getString(R.string.share) };
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.select_action);

		ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_dropdown_item_1line, clickOpts);
		aa.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

		ab.setAdapter(aa, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface inf, int which) {
				
				// The grid item is the stored file name, for example "7_IMG_1.jpg", which is
				// resolved against rootPath or thumbnailsPath.
				String s = (String) parent.getItemAtPosition(position);
				if (which == 0) {
					File f = new File(rootPath + s);
					Uri uri = Uri.fromFile(f);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				} else if (which == 1) {
					// Removes only this task's row for that file, with the name passed as a bind
					// argument; if no row was deleted the files stay, but the grid is still
					// reloaded.
					if (dh.delete(DAO.TABLES.PHOTOS, "_id="+ctask.id+" AND file_name=?",
							new String[] { s }) > 0) {
						// only remove the files when no other task still uses the photo
						if(dh.getPhotoCount(s) == 0) {							
							File f = new File(rootPath +s); 
							File tf = new File(thumbnailsPath + s);
							if(f.exists()) {
								f.delete();
							}
							
							if(tf.exists()) {
								tf.delete();
							}
						}						
					}
					loadAdapter();
				} else {
					File f = new File(rootPath + s);
					Uri uri = Uri.fromFile(f);
					Intent it = ShareHandler.sharePicture(getOuterClass(),uri);
					startActivity(it);
				}
			}
		});

		ab.create();
		ab.show();
	}
	
	/**
	 * Rereads the task from the database by its id, so the grid and count show the stored list
	 * rather than in-memory edits.
	 */
	private void loadAdapter(){
		long _id = ctask.id;
		ctask = dh.getCTaskByLocalId((int)_id);
		pa.changeData(ctask.photos);
		if(ctask.photos.size() > 0){
			gvPic.setVisibility(View.VISIBLE);
		} else {
			gvPic.setVisibility(View.GONE);
		}		
		tvTitle.setText(getResources().getString(R.string.photos_attachment,
				ctask.photos.size()));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// iUri is still null when no capture has been started in this instance.
		outState.putParcelable(IMAGE_URI, iUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored so that a capture result delivered after the activity is recreated can still
		// locate the image.
		iUri = savedInstanceState.getParcelable(IMAGE_URI);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AddTaskFragment.SELECT_IMAGE_ACTIVITY_REQUEST_CODE:

			if (resultCode == RESULT_OK){
				
				Uri myUri = data.getData(); // get the selected image file get fully qualified uri
				
				File f = convertImageUriToFile(myUri,this);
				if (f == null) {
					Toast.makeText(this,getResources().getString(R.string.err_msg_missing_picture), Toast.LENGTH_LONG).show();
					break;
				}

				// The task id prefix keeps copies per task: task 7 picking "IMG_1.jpg" stores
				// "7_IMG_1.jpg", and task 8 picking it stores "8_IMG_1.jpg".
				String fileName = ctask.id + "_" + f.getName();
				
				if(ctask.photos.contains(fileName)){					
					Toast.makeText(this, getResources().getString(R.string.err_msg_picture_exist), Toast.LENGTH_LONG).show();
				} else {
					ctask.photos.add(fileName);
					
					File destFile = new File(rootPath + fileName);
					try {
						FileUtils.copyFile(f, destFile);
						
						// The thumbnail is decoded from the source file, not from the copy just
						// made.
						Bitmap b = ImageHelper.scaleImage(
								ImageHelper.decodeFile(f), 128, 128);
						
						ImageHelper.saveBitmap(b, thumbnailsPath + fileName);
						
					} catch (IOException e) {						
						e.printStackTrace();
						// The photo is not listed when its file could not be stored.
						ctask.photos.remove(fileName);
					}		
					
					// Saved after both success and failure; after a failed copy the list is as it
					// was before the add.
					dh.updateTask(ctask);					
				}
				
				// Also reloads when the name was already present, which leaves the grid unchanged.
				loadAdapter();
			}			
			break;
		case AddTaskFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:

			if (resultCode == RESULT_OK) {

				File f = convertImageUriToFile(iUri, this);

				if (f != null) {
					// Same naming, copy and thumbnail steps as the picker branch, using the file
					// behind the uri made in takePicture.
					String fileName = ctask.id + "_" + f.getName();
					ctask.photos.add(fileName);

					File destFile = new File((rootPath + fileName));
					try {
						FileUtils.copyFile(f, destFile);
						
						Bitmap b = ImageHelper.scaleImage(
								ImageHelper.decodeFile(f), 128, 128);						
								
						ImageHelper.saveBitmap(b, thumbnailsPath + fileName);
						
					} catch (IOException e) {
						e.printStackTrace();
						ctask.photos.remove(fileName);
					}
					
					dh.updateTask(ctask);
					loadAdapter();
				} else {
					Toast.makeText(this,getResources().getString(R.string.err_msg_missing_picture), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	
	/**
	 * Queries the uri for the MediaStore DATA column, which holds a file path, and returns a File
	 * for the first row's path, or null when there is none.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = null;
		File file = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.ORIENTATION };
			// managedQuery ties the cursor to the activity's lifecycle; the projection asks for
			// path, id and orientation.
			cursor = activity.managedQuery(imageUri, proj, // Which columns to return
					null, // WHERE clause; which rows to return (all rows)
					null, // WHERE clause selection arguments (none)
					null); // Order-by clause (default order)
			
			// A uri that no provider answers gives no cursor: no file.
			if (cursor == null) {
				return null;
			}
			
			int file_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			
			// On Honeycomb and later the activity stops tracking this cursor, since this method
			// closes it itself.
			if(VersionHelper.isHoneyComb())
				activity.stopManagingCursor(cursor);
			
			int orientation_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			
			// Leaves file null when the query returns no row or no file path; both branches check
			// for null and show the missing-picture message.
			if (file_ColumnIndex != -1 && cursor.moveToFirst()
					&& cursor.getString(file_ColumnIndex) != null) {
				cursor.getString(orientation_ColumnIndex);
				file = new File(cursor.getString(file_ColumnIndex));
				cursor.close();
			}

		} finally {
			// Runs on every path, including the early return when the query gives no cursor.
			if (cursor != null) {
				cursor.close();
			}
		}
		return file;
	}
	
	@Override
	public void onBackPressed() {
		
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives the list id.
		Intent data = new Intent();
		data.putExtra("list_id", lid);
		
		// When this activity runs inside a parent activity, the result is set on the parent
		// instead.
		if (getParent() == null) {
			setResult(RESULT_OK, data);
		} else {
			getParent().setResult(RESULT_OK, data);
		}
		super.onBackPressed();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void attachPicture(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, AddTaskFragment.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Inserts a MediaStore row first so the camera has an output uri; the uri is kept in iUri
	 * because the capture branch reads it from there, not from the result intent.
	 */
	private void takePicture() {

		String fileName = "temp.jpg";// We need to assign some filename to save
										// the image otherwise MediaProvider
										// will use the caption as filename

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, getResources()
				.getString(R.string.msg_image_captured));

		iUri = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, iUri);

		startActivityForResult(intent, AddTaskFragment.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}
}
