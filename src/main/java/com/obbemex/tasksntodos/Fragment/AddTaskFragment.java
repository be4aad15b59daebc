/*
 * Form screen that creates a new task or edits a stored one, including its due date, reminder,
 * repeat rule, priority, task list, attached photos and links found in the notes. The add path
 * builds an empty CTask and the edit path loads one by local id; both leave it in tw, which every
 * listener edits in place and which save() finally writes through the DAO. A repeating series is
 * kept as one template row (isTemplate set, lastRepeat holding the next date) plus instance rows
 * that point to it through masterId. Editing, moving or deleting an instance of a series first
 * asks whether to act on this task only or on this and later ones, then runs the matching update,
 * move or delete helpers. end() closes the screen in one of three ways: it hands the result to an
 * onUpdateEnd listener, pops the back stack and reloads the task list, or finishes a
 * widget-launched activity, refreshes the widget and starts a sync.
 */
package com.obbemex.tasksntodos.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Adapter.PriorityArrayAdapter;
import com.obbemex.tasksntodos.Adapter.SpinnerArrayAdapter;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Alarm.AlarmService;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.HCWidget.TaskWidgetProvider;
import com.obbemex.tasksntodos.Map.MapsActivity;
import com.obbemex.tasksntodos.MyApplication;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.TaskRepeat;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.UI.CustomCalendarDialog;
import com.obbemex.tasksntodos.UI.CustomReminderDialog;
import com.obbemex.tasksntodos.UI.RepeatDialog;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.EditTextUtil;
import com.obbemex.tasksntodos.Util.FeaturesHelper;
import com.obbemex.tasksntodos.Util.FolderUtil;
import com.obbemex.tasksntodos.Util.ImageHelper;
import com.obbemex.tasksntodos.Util.MiscUtils;
import com.obbemex.tasksntodos.Util.SpeechHelper;
import com.obbemex.tasksntodos.Util.VersionHelper;
import com.obbemex.tasksntodos.Widget.WidgetProvider;
import com.obbemex.tasksntodos.Widget.WidgetProvider2x2;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice2x2;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice2x4;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice3x4;
import com.obbemex.tasksntodos.Widget.WidgetProviderNice4x3;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import library.ActionItem;
import library.LinkSpec;
import library.MyLinkify;
import library.QuickAction;
import library.Regex;

import org.apache.commons.io.FileUtils;

public class AddTaskFragment extends Fragment {

	public static final MyLinkify.MatchFilter sUrlMatchFilter = new MyLinkify.MatchFilter() {
		@Override
		public final boolean acceptMatch(CharSequence s, int start, int end) {
			return start == 0 || s.charAt(start - 1) != '@';
		}
	};

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: the gallery
	 * picker uses REQUEST_IMAGE and the camera uses CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 1998;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1999;
	public static final int REQUEST_IMAGE = 3;

	/**
	 * Local database id of the task being edited, which initializeTaskToUpdate reads.
	 */
	private int task_id;
	/**
	 * List to preselect in spTaskList. initComponents overwrites it with tw.lid, and updateTask
	 * overwrites it with the spinner's list, where it becomes the target list of a move.
	 */
	private int tasklist_id;

	/**
	 * Keys that onSaveInstanceState writes and initView reads back, so a recreated fragment knows
	 * its action, ids and launch source.
	 */
	private static String BUNDLE_ACTION = "BACTION";
	private static String BUNDLE_TASKID = "BTASKID";
	private static String BUNDLE_TASKLISTID = "BTASKLISTID";
	private static String BUNDLE_WIDGET = "BWIDGET";

	private Button btnSave;
	private Button btnCancel;
	private Button btnDel;

	private EditText etNote;
	private EditText etTitle;

	/** UI Components **/
	private CheckBox chkPri;
	private TextView tvDueDate;
	private TextView tvReminder;
	private TextView tvRepeat;
	private TextView tvPhotos;
	private TextView lblDueDate;
	private TextView lblRepeat;
	private TextView lblReminder;
	private TextView lblList;
	private TextView lblUrgent;
	private TextView lblPri;
	private TextView lblNote;
	private TextView lblTitle;
	private TextView lblDetail;

	private ImageView iSpeech;

	private ImageButton lPhone;
	private ImageButton lUrl;
	private ImageButton lMail;

	private LinearLayout container_photo;
	private LinearLayout container_due_date;
	private LinearLayout container_reminder;
	private LinearLayout container_repeat;

	private RelativeLayout container_priority;
	private RelativeLayout container_urgent;
	private RelativeLayout container_tasklist;

	private ImageButton ibAttachPhoto;

	private TextView tvAdd;
	private TextView tvMap;
	private Spinner spTaskList;
	private Spinner spPriority2;

	/**
	 * DAO created in initView and used for every read and write.
	 */
	private DAO dh;
	/**
	 * The task being edited. Listeners, the save paths and onSaveInstanceState all read and change
	 * this one object.
	 */
	private CTask tw;
	/**
	 * Model object inside tw. The add path creates it and attaches it to tw; the edit path takes
	 * it from tw. setDate reads its due field.
	 */
	private Task task;
	/**
	 * Set by save(). reloadWidget refreshes the widget only when this is true.
	 */
	private boolean isSaved = false;
	/**
	 * Scope picked in the series dialogs: true for "current and all", false for "just this one".
	 */
	private boolean isAllEvents = false;
	/**
	 * True when the loaded task had a non-zero masterId, meaning it belonged to a series. Save,
	 * move and delete then ask for the scope first.
	 */
	private boolean isPrevSeries = false;
	/**
	 * Set by updateTask when the list picked in the spinner differs from tw.lid. The series and
	 * update paths then also move the task.
	 */
	private boolean isMoved = false;

	/**
	 * Lists backing spTaskList, in spinner order. setSelectedTaskList maps a list id to its
	 * spinner position by index in this list.
	 */
	private List<CTaskList> tlwList;

	/**
	 * 1 adds a new task; the edit path runs when this is 2, and initView treats any other value as
	 * add.
	 */
	private int taskAction;
	/**
	 * Date-only format for the due date label. The two reminder formats are chosen by is24Format.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
	private SimpleDateFormat sdfReminderFormat = new SimpleDateFormat(
			"dd MMM yyyy hh:mm a");
	private SimpleDateFormat sdfReminderFormat24 = new SimpleDateFormat(
			"dd MMM yyyy HH:mm");

	/**
	 * When true, end() and Cancel finish the activity and refresh the home-screen widget instead
	 * of popping the fragment back stack.
	 */
	private boolean isCalledFromWidget = false;
	private boolean is24Format = false;

	private Resources res;

	private SharedPreferences sp;

	/**
	 * MediaStore row that takePicture creates and the camera writes into. It is saved in the
	 * bundle so the capture result can still be found after recreation.
	 */
	private Uri iUri;

	/**
	 * Callback for hosts that handle completion themselves. Once set through setOnUpdate, end()
	 * passes it the saved task id and list id (or -1) and does no navigation of its own.
	 */
	public interface onUpdateEnd {
		public void setUpdate(long id, long lid);
	}

	private onUpdateEnd mOnUpdateEnd;

	/**
	 * Created in initView on the main thread. T() and initComponents post work to it so that work
	 * runs on the main thread.
	 */
	private Handler myHandler;

	/**
	 * Focus flags for the title and notes fields. The speech icon stays visible while either field
	 * has focus, and a speech result is written into whichever field is focused.
	 */
	private boolean isNoteFocused = false;
	private boolean isTitleFocused = false;
	/**
	 * Optional title placed in etTitle when adding.
	 */
	private String preTitle = null;

	/**
	 * Text size preference. initView maps 0 to extra small and 2 to normal; any other value keeps
	 * the sizes from the layout.
	 */
	private int textSize = Constants.TEXT_SIZE.MEDIUM.value();

	/**
	 * Pixel sizes read from dimension resources in initTextSize.
	 */
	private float text_size_extra_small;
	private float text_size_small;
	private float text_size_normal;
	private float text_size_large;
	private float text_size_extra_double_small;

	/**
	 * Copy of the task taken at load time when it belonged to a series. deleteThisAndFutureRepeats
	 * and updateAndDisableAllRepeat use its due date, which is the date before this edit, as the
	 * cutoff between earlier and later instances.
	 */
	private CTask prevCtask;

	/**
	 * Empty constructor used when the framework recreates the fragment. The action, ids and widget
	 * flag then come from the saved bundle in initView.
	 */
	public AddTaskFragment() {
	}

	/**
	 * Framework recreation uses the empty constructor, so action, ids and the widget flag are also
	 * written to the saved state. Action 1 adds a task; 2 edits task taskId.
	 */
	public AddTaskFragment(int action, int taskId, int tasklist_id) {
		taskAction = action;
		task_id = taskId;
		this.tasklist_id = tasklist_id;
	}

	/**
	 * Add variant that also prefills the title field.
	 */
	public AddTaskFragment(int action, int taskId, int tasklist_id, String title) {
		taskAction = action;
		task_id = taskId;
		this.tasklist_id = tasklist_id;
		preTitle = title;
	}

	/**
	 * Variant that marks the screen as launched from a widget, which changes how end() and Cancel
	 * close it.
	 */
	public AddTaskFragment(int action, int taskId, int tasklist_id,
			boolean isCalled) {
		taskAction = action;
		task_id = taskId;
		this.tasklist_id = tasklist_id;
		this.isCalledFromWidget = isCalled;
	}

	/**
	 * Reads preferences and resources before the view is built, because initView and the
	 * indicators use res, sp and is24Format.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		is24Format = sp.getBoolean("m24hour", false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * "mTextSize" is stored as a string and parsed, so a non-numeric value makes Integer.parseInt
	 * throw. The sizes are pixel values, which is why setFontSize uses COMPLEX_UNIT_PX.
	 */
	public void initTextSize() {
		// Initialize TextSize
		textSize = Integer.parseInt(sp.getString("mTextSize",String.valueOf(Constants.TEXT_SIZE.MEDIUM.value())));
		text_size_extra_small = getActivity().getResources().
				getDimensionPixelSize(R.dimen.textsize_item_extra_small);
		text_size_small = getActivity().getResources().
				getDimensionPixelSize(R.dimen.textsize_item_small);
		text_size_normal = getActivity().getResources().
				getDimensionPixelSize(R.dimen.textsize_item_normal);
		text_size_large = getActivity().getResources().
				getDimensionPixelSize(R.dimen.textsize_item_large);
		text_size_extra_double_small = getActivity().getResources()
				.getDimensionPixelSize(R.dimen.textsize_item_extra_double_small);
	}


	/**
	 * Inflates the form and passes the saved state on, so an edit in progress is restored by
	 * initView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.task_add, null);
		initView(v, savedInstanceState);
		return v;
	}

	/**
	 * Saves the ids and the form state held in tw. Title, notes and due date are taken from tw's
	 * model, not from the text fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_ACTION, taskAction);
		outState.putInt(BUNDLE_TASKID, task_id);
		outState.putInt(BUNDLE_TASKLISTID, tasklist_id);
		outState.putBoolean(BUNDLE_WIDGET, isCalledFromWidget);
		outState.putParcelable("imageUri", iUri);

		// Save FORM input
		outState.putString("title", tw.getTask().title);
		outState.putString("notes", tw.getTask().notes);
		outState.putString("due_date", tw.getTask().due);

		// A repeat rule is saved as its type, unit and next date in milliseconds. Without a rule,
		// zeros are written, and the restore paths rebuild a TaskRepeat only when the unit is
		// greater than 0.
		if (tw.repeat != null) {
			outState.putInt("repeat_flag", tw.repeat.getRepeat_type());
			outState.putInt("repeat_unit", tw.repeat.getUnit());
			outState.putLong("_last_repeat", tw.repeat.getNextDate().getTime());
		} else {
			outState.putInt("repeat_flag", 0);
			outState.putInt("repeat_unit", 0);
			outState.putLong("_last_repeat", 0);
		}
		outState.putLong("_reminder_offset", tw.reminderOffset);
		outState.putLong("reminder_time", tw.reminderTime);
		// Saved as 1 or 0; restoreBundle maps 1 back to true.
		outState.putInt("priority", (tw.priority) ? 1 : 0);
		outState.putInt("priority2", tw.priLvl);

		// Each photo view's tag is the absolute file path set by addPhotos or addMissing, so the
		// list can rebuild the thumbnails on restore.
		ArrayList<String> s = new ArrayList<String>();
		for (int i = 0; i < container_photo.getChildCount(); i++) {
			View v = container_photo.getChildAt(i);
			s.add((String) v.getTag());
		}
		outState.putStringArrayList("is_photo", s);
	}

	/**
	 * The ids are restored from the bundle first, because the branch below depends on taskAction
	 * and initializeTaskToUpdate reads task_id. initTextSize runs before the sizes are applied
	 * once the views are found.
	 */
	public void initView(View v, Bundle saveBundle) {

		if (saveBundle != null) {
			taskAction = saveBundle.getInt(BUNDLE_ACTION);
			task_id = saveBundle.getInt(BUNDLE_TASKID);
			tasklist_id = saveBundle.getInt(BUNDLE_TASKLISTID);
			isCalledFromWidget = saveBundle.getBoolean(BUNDLE_WIDGET);
			iUri = saveBundle.getParcelable("imageUri");
		}

		dh = new DAO(getActivity(), MyApplication.getDB());
		myHandler = new Handler();

		initTextSize();

		etTitle = (EditText) v.findViewById(R.id.etTitle);
		etNote = (EditText) v.findViewById(R.id.etNote);
		tvDueDate = (TextView) v.findViewById(R.id.tv_due_date);
		tvReminder = (TextView) v.findViewById(R.id.tvReminder);
		tvRepeat = (TextView) v.findViewById(R.id.tvRepeat);
		tvPhotos = (TextView) v.findViewById(R.id.tvPhotos);

		tvMap = (TextView) v.findViewById(R.id.tvMap);
		tvAdd = (TextView) v.findViewById(R.id.tvMapAddress);

		chkPri = (CheckBox) v.findViewById(R.id.chkPri);
		spTaskList = (Spinner) v.findViewById(R.id.spTasklist);
		spPriority2 = (Spinner) v.findViewById(R.id.spPriority2);

		btnSave = (Button) v.findViewById(R.id.btnSave);
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnDel = (Button) v.findViewById(R.id.btnDel);

		container_reminder = (LinearLayout) v
				.findViewById(R.id.container_reminder);
		container_due_date = (LinearLayout) v.findViewById(R.id.container_date);
		container_repeat = (LinearLayout) v.findViewById(R.id.container_repeat);
		container_photo = (LinearLayout) v.findViewById(R.id.container_photo);

		container_priority = (RelativeLayout) v
				.findViewById(R.id.container_priority);
	
		container_urgent = (RelativeLayout) v
				.findViewById(R.id.container_priority2);
		
		container_tasklist = (RelativeLayout) v
				.findViewById(R.id.container_list);

		ibAttachPhoto = (ImageButton) v.findViewById(R.id.ibAttachPic);

		iSpeech = (ImageView) v.findViewById(R.id.iSpeech);

		lblDueDate = (TextView) v.findViewById(R.id.lblDue);
		lblReminder = (TextView) v.findViewById(R.id.lblReminder);
		lblRepeat = (TextView) v.findViewById(R.id.lblRepeat);
		lblList = (TextView) v.findViewById(R.id.lblList);
		lblUrgent = (TextView) v.findViewById(R.id.lblUrgent);
		lblPri = (TextView) v.findViewById(R.id.lblPriority);
		lblNote = (TextView) v.findViewById(R.id.lblNote);
		lblTitle = (TextView) v.findViewById(R.id.lblTitle);
		lblDetail = (TextView) v.findViewById(R.id.lblDtl);

		lPhone = (ImageButton) v.findViewById(R.id.linkPhone);
		lUrl = (ImageButton) v.findViewById(R.id.linkUrl);
		lMail = (ImageButton) v.findViewById(R.id.linkMail);

		// The speech icon is hidden until the title or notes field takes focus.
		iSpeech.setVisibility(View.GONE);

		// Example: a stored "0" sets every field to the extra-small size and "2" to the normal
		// size; "1" matches no case and leaves the layout sizes.
		switch (textSize) {
		case 0:
			setFontSize(text_size_extra_small);
			break;
		case 2:
			setFontSize(text_size_normal);
			break;
		}
		
		// Taps on a whole row are forwarded to the spinner or checkbox inside it, so the full row
		// acts as the control.
		container_urgent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				spPriority2.performClick();
			}
		});
		
		container_tasklist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				spTaskList.performClick();
			}
		});
		
		// Toggles the checkbox. The change reaches tw through onPriCheckedChanged once that
		// listener is attached below.
		container_priority.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkPri.isChecked()) {
					chkPri.setChecked(false);
				} else
					chkPri.setChecked(true);
			}
		});

		if (!SpeechHelper.isSpeechComponentAvailable(getActivity())) {
			iSpeech.setEnabled(false);
			iSpeech.setVisibility(View.GONE);
		}

		// Photo attachment is hidden in the trial build.
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL) {
			ibAttachPhoto.setVisibility(View.GONE);
		}

		// A value of 2 loads the stored task; any other value takes the add path.
		if (taskAction == 2) {
			TextView title = (TextView) v.findViewById(R.id.title);
			if (title != null) {
				title.setText(R.string.edit_task);
			}
			initializeTaskToUpdate(saveBundle);
		} else {
			initializeTaskToAdd(saveBundle);
		}

		// Listeners are attached after the task is loaded, so the setChecked call made while
		// loading does not run onPriCheckedChanged.
		EditTextUtil.addClearButton(getActivity(), etNote);
		EditTextUtil.addClearButton(getActivity(), etTitle);

		/** Setting Listeners **/
		chkPri.setOnCheckedChangeListener(onPriCheckedChanged);
		container_reminder.setOnClickListener(onContainerReminderClick);
		container_due_date.setOnClickListener(onContainerDueDateClick);
		container_repeat.setOnClickListener(mOnRepeatClickListener);
		iSpeech.setOnClickListener(mOnSpeechRecClickListener);
		// Hides the speech icon only when neither field has focus. Moving focus from title to
		// notes keeps it shown, because the notes listener sets it visible again.
		etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isTitleFocused = true;
					iSpeech.setVisibility(View.VISIBLE);
				} else {
					isTitleFocused = false;
					if (!isNoteFocused) {
						iSpeech.setVisibility(View.GONE);
					}
				}
			}
		});

		etNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isNoteFocused = true;
					iSpeech.setVisibility(View.VISIBLE);
				} else {
					isNoteFocused = false;
					if (!isTitleFocused) {
						iSpeech.setVisibility(View.GONE);
					}
				}
			}
		});

		btnSave.setOnClickListener(mOnSaveClickListener);

		if (btnCancel != null) {
			btnCancel.setOnClickListener(onCancelClickListener);
		}

		if (btnDel != null) {
			btnDel.setOnClickListener(mOnDeleteClickListener);
		}
		ibAttachPhoto.setOnClickListener(mAttachPhotoClicked);
	}

	/**
	 * Applies one pixel size to all fields and labels. It is called only for text size settings 0
	 * and 2.
	 */
	private void setFontSize(float size) {
		etTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		etNote.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		tvDueDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		tvReminder.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		tvRepeat.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblDueDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblReminder.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblRepeat.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblList.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblUrgent.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblPri.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblNote.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		lblDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
	}

	public void switchToEdit() {
	}

	/**
	 * Lets the host ask whether the notes field has focus.
	 */
	public boolean isNotesOnFocus() {
		return etNote.hasFocus();
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns this fragment from inside the anonymous listener, so SpeechHelper can start
	 * recognition for it and the result arrives in this fragment's onActivityResult under code
	 * 1090.
	 */
	private Fragment getOuterFragment() {
		return this;
	}

	/**
	 * Asks any app to pick an image. The returned content Uri is turned into a file path in
	 * onActivityResult.
	 */
	private void attachPicture() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	/**
	 * Inserts an empty MediaStore image row first and passes its Uri as EXTRA_OUTPUT, so the
	 * camera writes the full image there. The result is later read from iUri rather than from the
	 * returned intent. "temp.jpg" is only the row's title.
	 */
	private void takePicture() {
		String fileName = "temp.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION,
				getActivity().getResources().getString(
						R.string.msg_image_captured));

		iUri = getActivity().getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, iUri);
		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * The two photo cases resolve a file, add its thumbnail and update the count label. The speech
	 * case (1090) writes the first recognised phrase into the focused field.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// Only the first returned phrase is used, and it replaces the whole field text.
				Uri myUri = data.getData();
				File f = convertImageUriToFile(myUri, getActivity());
				if (f != null) {
					addPhotos(f);
					setPhotoSize();
				}
			}
			break;
		case 1090:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches != null && matches.size() > 0) {
					// Pick the first text
					String title = matches.get(0);
					// Capitalises only the first letter: "buy milk" becomes "Buy milk". A
					// one-character result is left unchanged.
					if (title.length() > 1) {
						title = title.substring(0, 1).toUpperCase()
								+ title.substring(1);
					}

					// If both flags were somehow set, both fields would receive the text.
					if (isTitleFocused) {
						etTitle.setText(title);
					}

					if (isNoteFocused) {
						etNote.setText(title);
					}
				}
			}
			break;

		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				File f = convertImageUriToFile(iUri, getActivity());
				if (f != null) {
					addPhotos(f);
					setPhotoSize();
				}
			}
			break;
		}
	}

	/**
	 * Shows "N photos" from the number of photo views and hides the label when N is 0. It is
	 * called after every change to container_photo.
	 */
	private void setPhotoSize() {
		int photoSize = container_photo.getChildCount();
		tvPhotos.setText(res.getString(R.string.photos_attachment, photoSize));

		if (photoSize > 0) {
			if (tvPhotos.getVisibility() == View.GONE) {
				tvPhotos.setVisibility(View.VISIBLE);
			}
		} else {
			if (tvPhotos.getVisibility() == View.VISIBLE) {
				tvPhotos.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds an empty placeholder for a stored photo whose file no longer exists. The path is still
	 * kept as the tag, so the photo survives a state save. saveImagesToLocation skips it because
	 * the file does not exist.
	 */
	public void addMissing(File f) {

		View v = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_item,
				null);

		ImageView image = (ImageView) v.findViewById(R.id.pic);
		v.setTag(f.getPath());

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "File Missing", Toast.LENGTH_LONG)
						.show();
			}
		});

		container_photo.addView(v);
	}

	/**
	 * A path that does not exist adds nothing. Otherwise the image is decoded and scaled to a
	 * 128x128 thumbnail. Tapping the thumbnail opens the full file in an image viewer through
	 * ACTION_VIEW.
	 */
	public void addPhotos(final File f) {
		if (f.exists()) {
			Bitmap bitmap = ImageHelper.decodeFile(f);
			bitmap = ImageHelper.scaleImage(bitmap, 128, 128);
			Drawable db = new BitmapDrawable(bitmap);
			View v = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.image_item, null);

			ImageView image = (ImageView) v.findViewById(R.id.pic);
			image.setImageDrawable(db);
			v.setTag(f.getPath());

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.fromFile(f);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "image/*");
					startActivity(intent);
				}
			});
			container_photo.addView(v);
		}
	}

	/**
	 * Resolves a MediaStore content Uri to a File through the DATA column. On HoneyComb and later
	 * the cursor is released from activity management, because it is closed here directly.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = null;
		File f = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID,
					MediaStore.Images.ImageColumns.ORIENTATION };

			// Reads the file path from the DATA column; returns null when the query yields no
			// cursor, no row or no file path.
			cursor = activity.managedQuery(imageUri, proj, null, null, null);
			if (cursor == null) {
				return null;
			}
			int file_ColumnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			int orientation_ColumnIndex = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			if (VersionHelper.isHoneyComb()) {
				activity.stopManagingCursor(cursor);
			}
			// Only the first row is used, and a row whose path column is missing or null gives
			// null.
			if (file_ColumnIndex != -1 && cursor.moveToFirst()
					&& cursor.getString(file_ColumnIndex) != null) {
				cursor.getString(orientation_ColumnIndex);
				f = new File(cursor.getString(file_ColumnIndex));
			}
			cursor.close();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return f;
	}
	
	/**
	 * A series task asks for the scope first; the list dialog then does the move.
	 */
	private void moveTask() {
		if (isPrevSeries) {
			showMoveSeriesSelection();
		} else {
			setupListDialog(false);
		}
	}

	/**
	 * Marks the row deleted with a fresh updated time and STATUS_MODIFIED rather than removing it.
	 * end(-1, -1) then closes the screen with no saved id.
	 */
	private void deleteTask() {
		if (isPrevSeries) {
			showDeleteSeriesSelection();
		} else {
			tw.status = DAO.STATUS_MODIFIED;
			tw.getTask().deleted = true;
			tw.getTask().updated = DateUtil.RFC3339Now();
			dh.updateTask(tw);
			end(-1, -1);
		}
	}

	/**
	 * "mDeleteConfirm" defaults to true, so the dialog shows until the user ticks "don't ask
	 * again" and confirms. That stores false, and later deletes skip straight to deleteTask.
	 */
	private void askConfirmation() {
		boolean isConfirm = sp.getBoolean("mDeleteConfirm", true);
		if (isConfirm) {
			String[] item = { res.getString(R.string.dialog_dont_ask_again_message) };
			final boolean itemChecked[] = new boolean[1];
			AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(
					getActivity());
			AlertBuilder.setTitle(R.string.dialog_confirm_delete_task);
			AlertBuilder.setMultiChoiceItems(item, itemChecked,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
						}
					});
			AlertBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// itemChecked is the array passed to setMultiChoiceItems. When its
							// single entry is true at confirm time, the question is turned off.
							if (itemChecked[0]) {
								SharedPreferences.Editor edit = sp.edit();
								edit.putBoolean("mDeleteConfirm", false);
								edit.commit();
							}
							deleteTask();
						}
					});
			AlertBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			AlertBuilder.show();
		} else {
			deleteTask();
		}
	}

	/**
	 * The adapters are set first, because setSelectedTaskList reads tlwList. The Delete button is
	 * hidden, since a new task has nothing to delete.
	 */
	private void initializeTaskToAdd(Bundle saveBundle) {
		setPriorityAdapter();
		setListAdapter();

		tw = new CTask();
		task = new Task();
		tw.setTask(task);

		if (preTitle != null) {
			etTitle.setText(preTitle);
		}

		// Recreated while adding: form values come from the bundle, a repeat rule is rebuilt only
		// when the saved unit is above 0, and photos are re-added from their saved paths.
		if (saveBundle != null) {
			restoreBundle(saveBundle);

			TaskRepeat tr = new TaskRepeat();

			if (tw.repeat_unit > 0) {
				tr.setUnit(tw.repeat_unit);
				tr.setRepeat_type(tw.repeat_flag);
				tr.setNextDate(new Date(tw.lastRepeat));
				tw.repeat = tr;
			}

			ArrayList<String> s = saveBundle.getStringArrayList("is_photo");
			if (s.size() > 0) {
				for (String file : s) {
					addPhotos(new File(file));
				}
			}

			initComponents(true);
		}

		setSelectedTaskList();
		if (btnDel != null) {
			btnDel.setVisibility(View.GONE);
		}
	}

	/**
	 * The spinner position is the priority level: 0 none, 1 low, 2 medium, 3 high. It is stored in
	 * tw.priLvl and restored with setSelection.
	 */
	private void setPriorityAdapter() {
		PriorityArrayAdapter arrAdap = new PriorityArrayAdapter(getActivity(),
				R.layout.custom_spinner_layout, new String[] {
						res.getString(R.string.priority_none),
						res.getString(R.string.priority_low),
						res.getString(R.string.priority_medium),
						res.getString(R.string.priority_high) });
		arrAdap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spPriority2.setAdapter(arrAdap);
	}

	/**
	 * Reloads all lists from the database on each call and replaces tlwList, so spinner positions
	 * and tlwList indexes stay aligned.
	 */
	private void setListAdapter() {
		tlwList = dh.getAllList();

		SpinnerArrayAdapter sAdap = new SpinnerArrayAdapter(getActivity(),
				android.R.layout.simple_spinner_item, tlwList);
		sAdap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spTaskList.setAdapter(sAdap);
	}

	/**
	 * Scans the notes for web addresses, email addresses and phone numbers. It shows an icon for
	 * each kind that has at least one match. Null notes count as empty, so no icon is shown. This
	 * method only ever makes icons visible; it never hides them.
	 */
	private void setupLinks(String spannableText) {

		String notes = spannableText == null ? "" : spannableText;

		Spannable text = new SpannableString(notes);

		final ArrayList<LinkSpec> linksUrl = new ArrayList<LinkSpec>();
		final ArrayList<LinkSpec> linksEmail = new ArrayList<LinkSpec>();
		final ArrayList<LinkSpec> linksPhone = new ArrayList<LinkSpec>();

		MyLinkify.gatherLinks(linksUrl, text, Regex.WEB_URL_PATTERN,
				new String[] { "http://", "https://" }, sUrlMatchFilter, null);

		MyLinkify.gatherLinks(linksEmail, text,
				Regex.EMAIL_ADDRESS_PATTERN, new String[] { "mailto:" }, null,
				null);
		MyLinkify.gatherLinks(linksPhone, text,
				Regex.PHONE_PATTERN, new String[] { "tel:" },
				MyLinkify.sPhoneNumberMatchFilter, MyLinkify.sPhoneNumberTransformFilter);

		if (linksUrl.size() > 0) {
			lUrl.setVisibility(View.VISIBLE);
		}

		if (linksPhone.size() > 0) {
			lPhone.setVisibility(View.VISIBLE);
		}

		if (linksEmail.size() > 0) {
			lMail.setVisibility(View.VISIBLE);
		}

		lUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickAction(getStr(linksUrl), v);
			}
		});

		lPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickAction(getStr(linksPhone), v);
			}
		});

		lMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setQuickAction(getStr(linksEmail), v);
			}
		});
	}

	/**
	 * Joins the link texts, each followed by a newline: links "a" and "b" give "a\nb\n".
	 */
	private String getStr(ArrayList<LinkSpec> links) {
		String linkStr = "";
		for (LinkSpec link : links) {
			linkStr = linkStr + link.url + "\n";
		}
		return linkStr;
	}

	/**
	 * Shows all links of one kind as a single sticky item in a popup anchored to the tapped icon.
	 */
	private void setQuickAction(String linkStr, View v) {
		ActionItem ai = new ActionItem(0, linkStr);
		ai.setSticky(true);

		final QuickAction quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(ai);
		quickAction.show(v);
	}

	/**
	 * Loads the task by task_id and fills the fields. Link icons are set up only in the full
	 * build. When a bundle exists, its saved values override the loaded ones.
	 */
	private void initializeTaskToUpdate(Bundle saveBundle) {
		tw = dh.getCTaskByLocalId(task_id);
		task = tw.getTask();
		etTitle.setText(tw.getTask().title);
		etNote.setText(tw.getTask().notes);

		if (Options.VERSION_TYPE == Options.VERSION_FULL) {
			setupLinks(tw.getTask().notes);
		}

		if (tw.priority) {
			chkPri.setChecked(true);
		}

		setReminderIndicator();
		setDate();
		setMapAddress();

		// A non-zero masterId means the task is an instance of a series. The repeat rule is
		// rebuilt from the template row: its unit, type, and lastRepeat as the next date.
		if (tw.masterId != 0) {
			isPrevSeries = true;

			CTask ct = dh.getCTaskByLocalId((int) tw.masterId);

			// Store all data for verifying changes
			prevCtask = tw.clone();

			TaskRepeat tr = new TaskRepeat();
			tr.setUnit(ct.repeat_unit);
			tr.setRepeat_type(ct.repeat_flag);

			Date dt = new Date();
			dt.setTime(ct.lastRepeat);
			tr.setNextDate(dt);
			tw.repeat = tr;

			setRepeatIndicator();
		}

		restoreBundle(saveBundle);

		// After recreation the photos come from the saved paths, and initComponents(false) skips
		// loading the stored photos so none are added twice. Without a bundle,
		// initComponents(true) loads them from tw.photos.
		if (saveBundle != null) {
			TaskRepeat tr = new TaskRepeat();
			if (tw.repeat_unit > 0) {
				tr.setUnit(tw.repeat_unit);
				tr.setRepeat_type(tw.repeat_flag);
				tr.setNextDate(new Date(tw.lastRepeat));
				tw.repeat = tr;
			}

			ArrayList<String> s = saveBundle.getStringArrayList("is_photo");
			if (s.size() > 0) {
				for (String file : s) {
					addPhotos(new File(file));
				}
			}
			setPhotoSize();
			initComponents(false);
		} else {
			initComponents(true);
		}
	}

	/**
	 * Shown only when the task has a map entry. Tapping the address opens MapsActivity in
	 * view-only mode with the stored latitude and longitude.
	 */
	private void setMapAddress() {
		if (tw.map != null) {
			tvAdd.setText(tw.map.getAddress());
			tvAdd.setVisibility(View.VISIBLE);
			tvMap.setVisibility(View.VISIBLE);
			tvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mapIntent = new Intent(getActivity(),
							MapsActivity.class);
					mapIntent.putExtra("VIEW_ONLY", true);
					mapIntent
							.putExtra("LATITUDE", tw.map.getLatitude());
					mapIntent.putExtra("LONGTITUDE",
							tw.map.getLongtitude());
					startActivity(mapIntent);
				}
			});
		}
	}

	/**
	 * Refreshes the repeat, reminder and date labels from tw and rebuilds both adapters. It takes
	 * the list id from tw.lid so the task's own list is selected.
	 */
	private void initComponents(boolean isInitPhoto) {
		setRepeatIndicator();
		setReminderIndicator();
		setDate();
		setListAdapter();
		tasklist_id = tw.lid;
		setPriorityAdapter();
		spPriority2.setSelection(tw.priLvl);
		setSelectedTaskList();
		if (isInitPhoto) {
			// The thread only posts back to the handler, so setPhotos runs on the main thread in a
			// later loop turn, after view setup has finished.
			new Thread(new Runnable() {
				@Override
				public void run() {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							setPhotos();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Does nothing for a null bundle. It restores the model fields and repeat fields into tw; the
	 * restore paths then rebuild tw.repeat from repeat_unit.
	 */
	private void restoreBundle(Bundle saveBundle) {
		if (saveBundle != null) {
			tw.getTask().title = saveBundle.getString("title");
			tw.getTask().notes = saveBundle.getString("notes");
			tw.getTask().due = saveBundle.getString("due_date");
			tw.repeat_flag = saveBundle.getInt("repeat_flag");
			tw.repeat_unit = saveBundle.getInt("repeat_unit");
			tw.lastRepeat = saveBundle.getLong("_last_repeat");
			tw.reminderOffset = saveBundle.getLong("_reminder_offset");
			tw.reminderTime = saveBundle.getLong("reminder_time");
			tw.priority = (saveBundle.getInt("priority") == 1) ? true : false;
		}
	}

	/**
	 * Stored photo names are file names under <external storage>/TNT/IMAGES. An existing file gets
	 * a thumbnail and a missing one gets a placeholder. The count label is updated even when there
	 * are no photos.
	 */
	private void setPhotos() {
		if (tw.photos.size() > 0) {
			for (String picPath : tw.photos) {
				String sdpath = Environment.getExternalStorageDirectory()
						.getPath();
				File f = new File(sdpath + "/TNT/IMAGES/" + picPath);
				if (f.exists()) {
					addPhotos(f);
				} else {
					addMissing(f);
				}
			}
		}
		setPhotoSize();
	}

	/**
	 * The repeat type indexes R.array.repeat_interval. Example: unit 2 and type 1 format the
	 * display string with 2 and the array's second entry.
	 */
	private void setRepeatIndicator() {
		TaskRepeat tr = tw.repeat;
		if (tr != null) {
			String[] strInt = res.getStringArray(R.array.repeat_interval);
			String strRepeat = res.getString(R.string.repeat_interval_display,
					tr.getUnit(), strInt[tr.getRepeat_type()]);
			tvRepeat.setText(strRepeat);
		} else {
			tvRepeat.setText(R.string.task_no_repeat);
		}
	}

	/**
	 * The due date is stored as an RFC 3339 string and shown as "dd MMM yyyy".
	 */
	private void setDate() {
		if (task.due != null) {
			Date date = DateUtil.parseRFC3339(task.due);
			tvDueDate.setText(sdf.format(date));
		} else {
			tvDueDate.setText(R.string.task_no_due_date);
		}
	}

	/**
	 * reminderTime is in epoch milliseconds; 0 or less means no reminder.
	 */
	private void setReminderIndicator() {
		if (tw.reminderTime > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(tw.reminderTime);

			if (is24Format) {
				tvReminder.setText(sdfReminderFormat24.format(cal.getTime()));
			} else {
				tvReminder.setText(sdfReminderFormat.format(cal.getTime()));
			}
		} else {
			tvReminder.setText(R.string.task_no_reminder);
		}

	}

	/**
	 * -1 means no preselection. The loop does not stop at the first match, so with duplicate ids
	 * the last matching position is selected.
	 */
	private void setSelectedTaskList() {
		if (tasklist_id != -1) {
			for (int i = 0; i < tlwList.size(); i++) {
				CTaskList tlw = tlwList.get(i);
				if (tlw.id == tasklist_id) {
					spTaskList.setSelection(i, true);
				}
			}
		}
	}

	public void removeFocus() {
		etNote.setVisibility(View.GONE);
	}

	/**
	 * Add: the new id and its list are passed to end(). Edit: updateTask calls end() itself, or
	 * the series dialog does so later. isSaved becomes true only after end() returns, so a
	 * reloadWidget call made inside end() here still sees the earlier value, while the one in
	 * onDetach sees true.
	 */
	private void save() {
		if (taskAction == 1) {
			long id = addTask();
			if (tw != null) {
				end(id, tw.lid);
			} else
				end(id, -1);
		} else {
			updateTask();
		}
		isSaved = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * With a listener set, only the listener is told. Otherwise a normal launch pops the back
	 * stack and reloads the task list fragment if one is registered. A widget launch finishes the
	 * activity, refreshes the widget and requests a sync.
	 */
	private void end(long id, long lid) {
		if (mOnUpdateEnd != null) {
			mOnUpdateEnd.setUpdate(id, lid);
		} else {
			if (!isCalledFromWidget) {
				FragmentManager fm = getFragmentManager();
				fm.popBackStack();
				if (ContextManager.getTaskFragment() != null) {
					ContextManager.getTaskFragment().reload();
				}
			} else {
				getActivity().finish();
				reloadWidget();
				runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
			}
		}
	}

	/**
	 * "mSync" is stored as a string. 2 disables sync here; 1 syncs only when bypass is true; any
	 * other value, including the default 0, starts the service. The intent is limited to this
	 * app's package.
	 */
	private void runSyncService(String action, boolean bypass) {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String result = sp.getString("mSync", String.valueOf(0));
		int SYNC_TYPE = Integer.parseInt(result);

		if (SYNC_TYPE == 2) {
			return;
		}
		if (bypass || SYNC_TYPE != 1) {
			Intent i = new Intent("com.obbemex.tasksntodos.Service.SyncrhonizedService").setPackage(getActivity().getPackageName());
			i.putExtra("com.obbemex.SCRIPT", "SYNCHRONIZE");
			i.putExtra("com.obbemex.SERVICE_ACTION", action);
			getActivity().startService(i);
		}
	}

	/**
	 * Title and notes are trimmed, and blank notes become null. A task without a repeat rule is
	 * inserted once. A repeating task goes through setAddRepeating, which also inserts the
	 * template row.
	 */
	private long addTask() {
		task.title = etTitle.getText().toString().trim();

		if (etNote.getText().toString().trim().length() > 0) {
			task.notes = etNote.getText().toString().trim();
		} else {
			task.notes = null;
		}

		tw.priLvl = spPriority2.getSelectedItemPosition();

		long id;
		if (tw.repeat == null) {
			updateFormValueToTask();
			Long insertedId = dh.addTask(tw);
			tw.id = insertedId;
			id = insertedId;
		} else {
			id = setAddRepeating(false);
		}
		return id;
	}

	/**
	 * Copies the photos into app storage before the insert that follows, so the recorded photo
	 * names are saved with the row. The task list comes from the spinner's selected item.
	 */
	private void updateFormValueToTask() {
		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tw.priLvl = spPriority2.getSelectedItemPosition();
		tw.lid = ctl.id;
		tw.getTask().updated = DateUtil.RFC3339Now();
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		tw.setTask(task);
		tw.status = DAO.STATUS_MODIFIED;
		saveImagesToLocation();
	}

	/**
	 * Next autoincrement value of the TASK table. It prefixes photo file names for a task that has
	 * no row id yet.
	 */
	private String getNextSequence() {
		return String.valueOf(dh.getNextAutoIncrement("TASK"));
	}

	/**
	 * The template is inserted first, so its id can be put in tw.masterId before tw itself is
	 * written. With isUpdate the existing row is updated and -1 is returned; otherwise tw is
	 * inserted and its new id returned.
	 */
	private long setAddRepeating(boolean isUpdate) {
		if (!isUpdate) {
			CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
			tw.lid = ctl.id;
			tw.getTask().status = CTask.CONST_NEEDSACTION;
			tw.getTask().updated = DateUtil.RFC3339Now();
			saveImagesToLocation();
		}

		tw.status = DAO.STATUS_MODIFIED;
		tw.priLvl = spPriority2.getSelectedItemPosition();
		tw.repeat_unit = tw.repeat.getUnit();
		tw.repeat_flag = tw.repeat.getRepeat_type();
		Date nextDueDate = tw.repeat.getNextDate();

		// The clone is taken after the status, priority and repeat fields are set, so the template
		// carries them. Its status is then changed to STATUS_NONE and lastRepeat is set to the
		// rule's next date.
		CTask taskTemp = tw.clone();
		taskTemp.isTemplate = CTask.CONST_IS_TEMPLATE;
		taskTemp.lastRepeat = nextDueDate.getTime();
		taskTemp.status = DAO.STATUS_NONE;

		taskTemp.photos = tw.photos;
		long m_id = dh.addTask(taskTemp);
		tw.masterId = m_id;

		long id;
		if (isUpdate) {
			dh.updateTask(tw);
			id = -1;
		} else {
			tw.id = dh.addTask(tw);
			id = tw.id;
		}
		return id;
	}

	/**
	 * Schedules an alarm for each task in the list whose reminderTime is non-zero.
	 */
	public void setAlarm(List<CTask> ctasks) {
		for (CTask task : ctasks) {
			if (task.reminderTime != 0) {
				AlarmService.setAlarm(getActivity(), task);
			}
		}
	}

	/**
	 * The widget id comes from the activity intent's "WidgetID" extra; 0 means not launched from a
	 * widget. Nothing happens before a save. The type string picks the provider to refresh,
	 * "AppWidgetTypeHC" is refreshed by broadcast instead, and an unknown or missing type falls
	 * back to WidgetProvider.
	 */
	private void reloadWidget() {
		int widgetId = getActivity().getIntent().getIntExtra(
				"WidgetID", 0);
		String widgetType = getActivity().getIntent().getStringExtra(
				"AppWidgetType");
		if (widgetId != 0 && isSaved) {
			if (widgetType != null) {
				if (widgetType.equals("AppWidgetType4x4")) {
					WidgetProviderNice
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetType2x4")) {
					WidgetProviderNice2x4
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetType3x4")) {
					WidgetProviderNice3x4
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetType4x3")) {
					WidgetProviderNice4x3
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetType2x2")) {
					WidgetProviderNice2x2
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetTypeText2x2")) {
					WidgetProvider2x2
							.updateAppWidget(getActivity(),
									AppWidgetManager.getInstance(getActivity()),
									widgetId);
				} else if (widgetType.equals("AppWidgetTypeHC")) {
					Intent updateWidgetIntent = new Intent(getActivity(),
							TaskWidgetProvider.class);
					updateWidgetIntent
							.setAction("AppWidgetUpdate");
					updateWidgetIntent.putExtra("WidgetID", widgetId);
					getActivity().sendBroadcast(updateWidgetIntent);
				} else {
					WidgetProvider.updateAppWidget(getActivity(),
							AppWidgetManager.getInstance(getActivity()),
							widgetId);
				}
			} else {
				WidgetProvider
						.updateAppWidget(getActivity(),
								AppWidgetManager.getInstance(getActivity()),
								widgetId);
			}
		}
	}

	/**
	 * Inserts a template cloned from tw whose lastRepeat is taken from the last task in the list.
	 * Each task then gets that template's id as masterId and is inserted. The list must hold at
	 * least one task, since an empty list makes get(length - 1) throw.
	 */
	public void saveToDB(List<CTask> ctasks) {

		int length = ctasks.size();
		CTask ct = ctasks.get(length - 1);
		CTask cTask = tw.clone();
		cTask.isTemplate = CTask.CONST_IS_TEMPLATE;
		cTask.lastRepeat = ct.lastRepeat;

		cTask.status = DAO.STATUS_NONE;
		long master_id = dh.addTask(cTask);

		for (CTask ctask : ctasks) {
			ctask.masterId = master_id;
			dh.addTask(ctask);
		}
	}

	/**
	 * Builds the list in memory only, with no database writes. It starts with tw, then adds clones
	 * due unit, 2*unit, 3*unit... steps after tw's due date. Each step is computed from that same
	 * start date, and generation stops at the first date outside LOOK_AHEAD_DAYS of it.
	 */
	public List<CTask> updateRepeatingTask() {
		List<CTask> ctasks = new ArrayList<CTask>();

		TaskRepeat tRepeat = tw.repeat;
		int unit = tRepeat.getUnit();
		int rType = tRepeat.getRepeat_type();

		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		tw.lid = ctl.id;
		tw.repeat_flag = rType;
		tw.repeat_unit = unit;

		ctasks.add(tw);

		int mUnit = unit;
		boolean isWithinDate = true;
		Date startDt = tw.getDueDate();

		// The flag never changes; the loop ends only through the break when a date falls outside
		// the window.
		while (isWithinDate) {
			Date nextEndDt = DateUtil.getNextDate(startDt, mUnit, rType);
			if (DateUtil.isWithinThreshold(startDt, Options.LOOK_AHEAD_DAYS,
					nextEndDt)) {
				CTask cTask = tw.clone();
				cTask.setDueDate(nextEndDt);
				cTask.repeat_flag = tw.repeat_flag;
				cTask.repeat_unit = tw.repeat_unit;
				// Each clone's reminder is recomputed for its own due date through
				// getReminderDate.
				cTask.reminderTime = cTask.getReminderDate();

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(cTask.reminderTime);
				ctasks.add(cTask);
				mUnit = mUnit + unit;
			} else {
				break;
			}
		}

		return ctasks;
	}

	/**
	 * Inserts a template first and stores its id in tw.masterId. tw is then updated in place and
	 * inserted again as a new STATUS_NEW row, and tw.id is replaced with that new row's id.
	 */
	public void addRepeat() {
		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tw.lid = ctl.id;
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		tw.repeat_unit = tw.repeat.getUnit();
		tw.repeat_flag = tw.repeat.getRepeat_type();

		TaskRepeat repeat = tw.repeat;
		Date nextDueDate = repeat.getNextDate();

		CTask taskTemp = tw.clone();
		taskTemp.isTemplate = CTask.CONST_IS_TEMPLATE;
		taskTemp.lastRepeat = nextDueDate.getTime();
		taskTemp.status = DAO.STATUS_NONE;

		long m_id = dh.addTask(taskTemp);
		tw.masterId = m_id;

		dh.updateTask(tw);

		tw.status = DAO.STATUS_NEW;
		tw.id = dh.addTask(tw);
	}

	/**
	 * Inserts the template, then saves tw by updating it or inserting it. It then inserts one
	 * instance per repeat step, from the rule's next date onward, while the date lies within
	 * LOOK_AHEAD_DAYS of now. Each step advances from the previous instance's date.
	 */
	public List<CTask> createRepeatingTaskV3(boolean isUpdate) {
		List<CTask> ctasks = new ArrayList<CTask>();
		boolean isWithinDate = true;

		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tw.lid = ctl.id;
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		tw.repeat_unit = tw.repeat.getUnit();
		tw.repeat_flag = tw.repeat.getRepeat_type();

		if (isUpdate) {
			tw.status = DAO.STATUS_MODIFIED;
		} else {
			tw.status = DAO.STATUS_NEW;
		}

		TaskRepeat repeat = tw.repeat;
		int rUnit = repeat.getUnit();
		int rType = repeat.getRepeat_type();
		Date nextDueDate = repeat.getNextDate();

		CTask taskTemp = tw.clone();
		taskTemp.isTemplate = CTask.CONST_IS_TEMPLATE;
		taskTemp.lastRepeat = nextDueDate.getTime();
		taskTemp.status = DAO.STATUS_NONE;

		long m_id = dh.addTask(taskTemp);
		tw.masterId = m_id;

		if (isUpdate) {
			dh.updateTask(tw);
			// Updated rows keep STATUS_MODIFIED in the database, but the clones made below from tw
			// start as STATUS_NEW.
			tw.status = DAO.STATUS_NEW;
		} else {
			tw.id = dh.addTask(tw);
		}
		ctasks.add(tw);
		// Unlike createRepeatingTask, the look-ahead window is measured from the current time, not
		// from the task's due date.
		Date startDt = Calendar.getInstance().getTime();

		while (isWithinDate) {
			if (DateUtil.isWithinThreshold(startDt, Options.LOOK_AHEAD_DAYS,
					nextDueDate)) {
				CTask cTask = tw.clone();
				cTask.masterId = m_id;
				cTask.setDueDate(nextDueDate);

				// Update Last Repeat Date
				ContentValues cv = new ContentValues();
				cv.put("_last_repeat", nextDueDate.getTime());
				dh.updateTable("TASK", cv, "_id=" + m_id);
				// A reminder is recomputed per instance only when tw has one.
				if (tw.reminderTime != 0) {
					cTask.reminderTime = cTask.getReminderDate();
				}

				cTask.id = dh.addTask(cTask);
				nextDueDate = DateUtil.getNextDate(nextDueDate, rUnit, rType);
				ctasks.add(cTask);

			} else {
				break;
			}
		}

		return ctasks;
	}

	/**
	 * Builds the same in-memory list as updateRepeatingTask: tw first, then clones at unit,
	 * 2*unit... steps from tw's due date while within LOOK_AHEAD_DAYS. Nothing is written.
	 */
	public List<CTask> createRepeatingTask() {
		List<CTask> ctasks = new ArrayList<CTask>();

		TaskRepeat tRepeat = tw.repeat;
		int unit = tRepeat.getUnit();
		int rType = tRepeat.getRepeat_type();

		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tw.getTask().status = CTask.CONST_NEEDSACTION;
		tw.lid = ctl.id;
		tw.repeat_flag = rType;
		tw.repeat_unit = unit;

		ctasks.add(tw);

		int mUnit = unit;
		boolean isWithinDate = true;
		Date startDt = tw.getDueDate();

		while (isWithinDate) {
			Date nextEndDt = DateUtil.getNextDate(startDt, mUnit, rType);
			if (DateUtil.isWithinThreshold(startDt, Options.LOOK_AHEAD_DAYS,
					nextEndDt)) {
				CTask cTask = tw.clone();
				cTask.setDueDate(nextEndDt);
				cTask.repeat_flag = tw.repeat_flag;
				cTask.repeat_unit = tw.repeat_unit;
				cTask.reminderTime = cTask.getReminderDate();

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(cTask.reminderTime);
				ctasks.add(cTask);
				mUnit = mUnit + unit;
			} else {
				break;
			}
		}

		return ctasks;
	}

	/**
	 * Applies a move chosen in the series dialog. "All" on a task that still has a repeat rule
	 * moves this and later instances; every other case moves only this task and detaches it from
	 * the series.
	 */
	private void moveSeries(int lid) {
		boolean isCurrSeries = (tw.repeat == null) ? false : true;

		if (isCurrSeries) {
			if (isAllEvents) {
				moveThisAndFutureRepeats(lid);
				end(-1, -1);
			} else {
				move(lid, true);
				end(-1, -1);
			}
		} else {
			move(lid, true);
			end(-1, -1);
		}
		return;
	}

	/**
	 * A move is a soft delete of the old row followed by an insert of a copy in list lid. The
	 * copy's model id is cleared. isMasterUpdated true detaches the copy from its series and
	 * clears the reminder hour and minutes; false keeps masterId, which moveThisAndFutureRepeats
	 * still needs afterwards.
	 */
	private void move(int lid, boolean isMasterUpdated) {
		tw.getTask().deleted = true;
		tw.getTask().updated = DateUtil.RFC3339Now();
		tw.status = DAO.STATUS_MODIFIED;
		// This update must run before tw is reused, because the same object is changed and
		// inserted as the copy next. The old row gives up its photo rows without the files, which
		// the copy keeps.
		List<String> photos = tw.photos;
		tw.photos = new ArrayList<String>();
		dh.delete(DAO.TABLES.PHOTOS, "_id=?", new String[] { String.valueOf(tw.id) });
		dh.updateTask(tw);
		tw.photos = photos;

		tw.getTask().deleted = false;
		tw.getTask().updated = DateUtil.RFC3339Now();
		tw.getTask().id = null;

		tw.lid = lid;

		if (isMasterUpdated) {
			tw.masterId = 0;
			tw.reminderHour = 0;
			tw.reminderMins = 0;
		}
		tw.status = DAO.STATUS_MODIFIED;
		dh.addTask(tw);
	}

	/**
	 * "All" on a task that still has a repeat rule deletes this and later instances. Every other
	 * case soft-deletes only this row and clears its masterId.
	 */
	private void deleteSeries() {
		boolean isCurrSeries = (tw.repeat == null) ? false : true;
		if (isCurrSeries) {
			if (isAllEvents) {
				deleteThisAndFutureRepeats();
			} else {
				tw.getTask().deleted = true;
				tw.getTask().updated = DateUtil.RFC3339Now();
				tw.masterId = 0;
				tw.status = DAO.STATUS_MODIFIED;
				dh.updateTask(tw);
			}
		} else {
			tw.getTask().deleted = true;
			tw.getTask().updated = DateUtil.RFC3339Now();
			tw.masterId = 0;
			tw.status = DAO.STATUS_MODIFIED;
			dh.updateTask(tw);
		}
		return;
	}

	/**
	 * Dispatches on two things: whether the task still has a repeat rule and which scope was
	 * picked. A rule kept with "all" rewrites the template and removes later instances; with "one"
	 * it detaches this task. A rule removed with "all" stops the series from here on; with "one"
	 * it detaches this task and clears its reminder and repeat fields. Moves are reported through
	 * end(-1, tasklist_id).
	 */
	private void updateSeries() {
		boolean isCurrSeries = (tw.repeat == null) ? false : true;

		if (isCurrSeries) {
			if (isAllEvents) {
				updateThisAndFutureRepeats();
				if (isMoved) {
					moveThisAndFutureRepeats(tasklist_id);
					end(-1, tasklist_id);
				} else {
					end(-1, -1);
				}
			} else {
				updateSingleRepeat();
				if (isMoved) {
					move(tasklist_id, true);
					end(-1, tasklist_id);
				} else {
					end(-1, -1);
				}
			}
		} else {
			if (isAllEvents) {
				if (isMoved) {
					// The move runs before updateAndDisableAllRepeat. move(lid, false) keeps
					// tw.masterId set, and the disable step still needs it to find the series
					// rows.
					moveThisAndFutureRepeats(tasklist_id);
					updateAndDisableAllRepeat();
					end(-1, tasklist_id);
				} else {
					updateAndDisableAllRepeat();
					end(-1, -1);
				}
			} else {
				updateAndDisableSingleRecord();
				if (isMoved) {
					move(tasklist_id, true);
					end(-1, tasklist_id);
				} else
					end(-1, -1);
			}
		}
		return;
	}

	/**
	 * Index 1 ("just this one") is preselected, but isAllEvents changes only when an item is
	 * tapped. Confirming without tapping keeps the field's current value.
	 */
	private void showMoveSeriesSelection() {
		final CharSequence[] items = {
				res.getString(R.string.dialog_selection_current_and_all),
				res.getString(R.string.dialog_selection_justthisone) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(res.getString(R.string.dialog_selection_update_series));
		builder.setSingleChoiceItems(items, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							isAllEvents = true;
							break;
						case 1:
							isAllEvents = false;
							break;
						}
					}
				});
		builder.setPositiveButton(res.getString(R.string.set),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setupListDialog(true);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Lists every task list. Picking the task's current list does nothing and the dialog just
	 * closes.
	 */
	public void setupListDialog(final boolean isSeries) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		final List<CTaskList> all_list = dh.getAllList();
		TaskListArrayAdapter tla = new TaskListArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1, all_list);

		ad.setAdapter(tla, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CTaskList ctl = all_list.get(which);
				if (ctl.id != tw.lid) {
					if (isSeries) {
						moveSeries(ctl.id);
					} else {
						move(ctl.id, true);
						end(-1, -1);
					}
				}
			}
		});
		ad.show();
	}

	/**
	 * Same scope question as the move dialog, followed by deleteSeries and closing the screen.
	 */
	private void showDeleteSeriesSelection() {
		final CharSequence[] items = {
				res.getString(R.string.dialog_selection_current_and_all),
				res.getString(R.string.dialog_selection_justthisone) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(res.getString(R.string.dialog_selection_update_series));
		builder.setSingleChoiceItems(items, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							isAllEvents = true;
							break;
						case 1:
							isAllEvents = false;
							break;
						}
					}
				});
		builder.setPositiveButton(res.getString(R.string.set),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteSeries();
						end(-1, -1);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Scope question shown on save for a task that belongs to a series. updateSeries then writes
	 * the changes and calls end() itself.
	 */
	private void showSeriesSelection() {
		final CharSequence[] items = {
				res.getString(R.string.dialog_selection_current_and_all),
				res.getString(R.string.dialog_selection_justthisone) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(res.getString(R.string.dialog_selection_update_series));
		builder.setSingleChoiceItems(items, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							isAllEvents = true;
							break;
						case 1:
							isAllEvents = false;
							break;
						}
					}
				});
		builder.setPositiveButton(res.getString(R.string.set),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateSeries();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Copies the form into tw first, then reads the target list from the spinner. A task that
	 * belonged to a series waits for the scope dialog. A standalone task that gained a rule gets a
	 * template through setAddRepeating(true). A plain task is updated in place. A move, if needed,
	 * runs after the update.
	 */
	public void updateTask() {

		updateTaskValue();

		boolean isCurrSeries = (tw.repeat == null) ? false : true;

		CTaskList ctl = (CTaskList) spTaskList.getSelectedItem();
		tasklist_id = ctl.id;

		if (tw.lid != tasklist_id) {
			isMoved = true;
		}

		if (isPrevSeries) {
			showSeriesSelection();
		} else {
			if (isCurrSeries) {
				setAddRepeating(true);
				if (isMoved) {
					moveThisAndFutureRepeats(tasklist_id);
					end(-1, tasklist_id);
				} else {
					end(-1, -1);
				}
			} else {
				updateNonSeries();
				if (isMoved) {
					move(tasklist_id, true);
					end(-1, tasklist_id);
				} else {
					end(-1, -1);
				}
			}
		}

	}

	public void setOnUpdate(onUpdateEnd mOnUpdate) {
		this.mOnUpdateEnd = mOnUpdate;
	}

	/**
	 * Requires a due date and shows a toast without one. It saves tw and copies its editable
	 * fields onto the template row. The template's lastRepeat is set to one repeat step after this
	 * task's due date. Series instances due strictly after this task are soft-deleted; those on or
	 * before it are kept.
	 */
	private void updateThisAndFutureRepeats() {
		String currDue = tw.getTask().due;

		if (currDue == null) {
			Toast.makeText(
					getActivity(),
					getResources().getString(R.string.no_due_date_series),
					Toast.LENGTH_LONG).show();
		} else {

			dh.updateTask(tw);

			Date currDt = DateUtil.parseRFC3339(currDue);

			// Update Template Record
			CTask ctTemplate = dh.getCTaskByLocalId((int) tw.masterId);
			ctTemplate.getTask().title = tw.getTask().title;
			ctTemplate.getTask().notes = tw.getTask().notes;
			ctTemplate.getTask().completed = tw.getTask().completed;
			ctTemplate.priLvl = tw.priLvl;
			ctTemplate.priority = tw.priority;
			ctTemplate.photos = tw.photos;
			ctTemplate.map = tw.map;
			ctTemplate.reminderOffset = tw.reminderOffset;
			ctTemplate.repeat_flag = tw.repeat.getRepeat_type();
			ctTemplate.repeat_unit = tw.repeat.getUnit();

			// Get the next starting date
			int rUnit = tw.repeat.getUnit();
			int rType = tw.repeat.getRepeat_type();

			Date dtNextDate = DateUtil.getNextDate(currDt, rUnit, rType);

			ctTemplate.lastRepeat = dtNextDate.getTime();
			dh.updateTask(ctTemplate);

			List<CTask> cts = dh.getTaskByMid((int) tw.masterId);

			for (CTask ct : cts) {
				String strDt = ct.getTask().due;
				if (strDt != null) {
					Date dt = DateUtil.parseRFC3339(strDt);
					if (dt.after(currDt)) {
						ct.getTask().deleted = true;
						ct.getTask().updated = DateUtil.RFC3339Now();
						ct.status = DAO.STATUS_MODIFIED;
						dh.updateTask(ct);
					}
				}
			}
		}
	}

	/**
	 * Requires a due date. move(lid, false) creates this task's copy in list lid and keeps it in
	 * the series. Series rows with no due date are detached. Rows due later are soft-deleted and
	 * re-inserted in lid. Earlier rows other than this task are detached and stay in the old list.
	 * Finally the template row is moved to lid.
	 */
	private void moveThisAndFutureRepeats(int lid) {
		String currDue = tw.getTask().due;
		if (currDue != null) {

			move(lid, false);
			Date currDt = DateUtil.parseRFC3339(currDue);
			// The lookup runs after move(), so it also returns the copy just inserted for this
			// task.
			List<CTask> cts = dh.getTaskByMid((int) tw.masterId);
			for (CTask ct : cts) {
				String strDt = ct.getTask().due;
				if (strDt == null) {
					if (ct.masterId > 0) {
						ct.masterId = 0;
						dh.updateTask(ct);
					}
					continue;
				} else {
					Date dt = DateUtil.parseRFC3339(strDt);
					if (dt.after(currDt)) {

						ct.getTask().deleted = true;
						ct.getTask().updated = DateUtil.RFC3339Now();
						ct.status = DAO.STATUS_MODIFIED;
						dh.updateTask(ct);

						ct.getTask().deleted = false;
						ct.getTask().updated = DateUtil.RFC3339Now();
						ct.getTask().id = null;
						ct.lid = lid;
						dh.addTask(ct);
					} else {
						// addTask in move() set tw.id to the inserted copy's id, so the moved task
						// keeps its series link here.
						if (ct.id != tw.id) {
							ct.masterId = 0;
							dh.updateTask(ct);
						}
					}
				}
			}

			CTask ctask = dh.getCTaskByLocalId((int) tw.masterId);
			ctask.lid = lid;
			ctask.getTask().updated = DateUtil.RFC3339Now();
			dh.updateTask(ctask);
		} else {
			Toast.makeText(
					getActivity(),
					getResources().getString(R.string.no_due_date_series),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The cutoff is the due date from before this edit, taken from prevCtask. master_id is copied
	 * before tw.masterId is cleared, because the lookup and the template delete below still need
	 * it.
	 */
	private void deleteThisAndFutureRepeats() {
		String currDue = prevCtask.getTask().due;
		if (currDue != null) {
			int master_id = (int) tw.masterId;

			tw.getTask().deleted = true;
			tw.getTask().updated = DateUtil.RFC3339Now();
			tw.status = DAO.STATUS_MODIFIED;
			tw.masterId = 0;
			dh.updateTask(tw);

			Date currDt = DateUtil.parseRFC3339(currDue);
			List<CTask> cts = dh.getTaskByMid(master_id);

			for (CTask ct : cts) {
				String strDt = ct.getTask().due;
				if (strDt == null) {
					if (ct.masterId > 0) {
						ct.masterId = 0;
						dh.updateTask(ct);
					}
					continue;
				} else {
					Date dt = DateUtil.parseRFC3339(strDt);
					// Later instances are soft-deleted. Earlier ones are only detached and stay as
					// standalone tasks.
					if (dt.after(currDt)) {
						ct.masterId = 0;
						ct.getTask().deleted = true;
						ct.getTask().updated = DateUtil.RFC3339Now();
						ct.status = DAO.STATUS_MODIFIED;
						dh.updateTask(ct);
					} else {
						ct.masterId = 0;
						dh.updateTask(ct);
					}
				}
			}

			// The template row is removed outright, unlike the soft-deleted instances. The
			// _template_flag condition limits the delete to the template row, and the template's
			// map entry is removed with it.
			dh.delete(DAO.TABLES.TASK, "_id=" + master_id
					+ " and _template_flag= 1", null);

			dh.deleteMapWithId(master_id);
		} else {
			Toast.makeText(
					getActivity(),
					getResources().getString(R.string.no_due_date_series),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plain update of a task that is not part of any series.
	 */
	private void updateNonSeries() {
		tw.status = DAO.STATUS_MODIFIED;
		dh.updateTask(tw);
	}

	/**
	 * Detaches only this task from its series and keeps its other fields.
	 */
	private void updateSingleRepeat() {
		tw.masterId = 0;
		dh.updateTask(tw);
	}

	/**
	 * Detaches this task and clears its reminder and repeat fields.
	 */
	private void updateAndDisableSingleRecord() {
		tw.reminderTime = 0;
		tw.reminderOffset = 0;
		tw.masterId = 0;
		tw.repeat_unit = 0;
		tw.repeat_flag = 0;
		dh.updateTask(tw);
	}

	/**
	 * Runs when a series task's repeat rule was removed and "all" was picked. Without a previous
	 * due date, every series row gets the form values, loses its reminder and repeat fields and is
	 * detached. With one, later rows are rewritten from the form and earlier rows are only
	 * detached. Both paths then delete the template row and its map entry.
	 */
	private void updateAndDisableAllRepeat() {
		int master_id = (int) tw.masterId;

		String currDue = prevCtask.getTask().due;
		if (currDue == null) {
			List<CTask> cts = dh.getTaskByMid((int) tw.masterId);
			for (CTask ct : cts) {
				ct.getTask().title = tw.getTask().title;
				ct.getTask().notes = tw.getTask().notes;
				ct.getTask().due = tw.getTask().due;
				ct.getTask().status = tw.getTask().status;
				ct.getTask().updated = tw.getTask().updated;
				ct.priority = tw.priority;
				ct.priLvl = tw.priLvl;
				ct.status = DAO.STATUS_MODIFIED;

				ct.reminderTime = 0;
				ct.reminderOffset = 0;
				ct.masterId = 0;
				ct.repeat_unit = 0;
				ct.repeat_flag = 0;
				dh.updateTask(ct);
			}
			dh.delete(DAO.TABLES.TASK, "_id=" + master_id
					+ " and _template_flag= 1", null);

			dh.deleteMapWithId(master_id);
		} else {
			Date currDt = DateUtil.parseRFC3339(currDue);
			List<CTask> cts = dh.getTaskByMid((int) tw.masterId);

			long currReminderOffset = tw.reminderOffset;
			for (CTask ct : cts) {
				String strDt = ct.getTask().due;
				if (strDt == null) {
					continue;
				} else {
					Date dt = DateUtil.parseRFC3339(strDt);
					if (dt.after(currDt)) {
						ct.getTask().title = tw.getTask().title;
						ct.getTask().notes = tw.getTask().notes;
						ct.getTask().updated = DateUtil.RFC3339Now();

						// The due date is copied only when tw has none, which clears the due date
						// of later rows; otherwise each row keeps its own.
						if (tw.getTask().due == null) {
							ct.getTask().due = tw.getTask().due;
						}
						ct.priority = tw.priority;
						ct.priLvl = tw.priLvl;
						ct.status = DAO.STATUS_MODIFIED;
						// Each later row's reminder keeps the same distance before its own default
						// reminder time. Example: a default of 09:00 and an offset of 30 minutes
						// (1,800,000 ms) give 08:30.
						if (currReminderOffset != 0) {
							ct.reminderTime = ct.getDefaultReminderInMillis() - currReminderOffset;
							ct.reminderOffset = currReminderOffset;
						} else {
							ct.reminderTime = 0;
							ct.reminderOffset = 0;
						}
						ct.masterId = 0;
						ct.repeat_unit = 0;
						ct.repeat_flag = 0;
						dh.updateTask(ct);
					} else {
						ct.masterId = 0;
						ct.repeat_unit = 0;
						ct.repeat_flag = 0;
						dh.updateTask(ct);
					}
				}
			}

			tw.masterId = 0;
			tw.repeat_unit = 0;
			tw.repeat_flag = 0;
			dh.updateTask(tw);
			dh.delete(DAO.TABLES.TASK, "_id=" + master_id
					+ " and _template_flag= 1", null);

			dh.deleteMapWithId(master_id);
		}
	}

	/**
	 * Unlike addTask, the title is not trimmed here, and only an empty notes field becomes null.
	 * Photos are copied only when external storage is available.
	 */
	public void updateTaskValue() {
		tw.getTask().title = etTitle.getText().toString();

		if (etNote.getText().toString().length() > 0) {
			tw.getTask().notes = etNote.getText().toString();
		} else {
			tw.getTask().notes = null;
		}
		tw.getTask().updated = DateUtil.RFC3339Now();

		if (tw.repeat != null) {
			tw.repeat_unit = tw.repeat.getUnit();
			tw.repeat_flag = tw.repeat.getRepeat_type();
		}
		tw.priLvl = spPriority2.getSelectedItemPosition();
		tw.status = DAO.STATUS_MODIFIED;

		if (FolderUtil.hasStorage(true)) {
			saveImagesToLocation();
		}
	}

	/**
	 * For each attached photo whose file exists and whose name is not yet recorded, this copies it
	 * to TNT/IMAGES as "<prefix>_<name>" and writes a 128x128 thumbnail under the same name in
	 * TNT/THUMBNAILS. It then records the copied file's name.
	 */
	private void saveImagesToLocation() {
		int photoCounts = container_photo.getChildCount();
		for (int i = 0; i < photoCounts; i++) {
			View v = container_photo.getChildAt(i);
			String nextSequence = getNextSequence();

			File s = new File((String) v.getTag());

			if (s.exists()) {
				// Stored photos point at their copied file, so their names are already recorded.
				// Example: recorded "12_a.jpg" with tag ".../TNT/IMAGES/12_a.jpg" is skipped,
				// while a newly picked "b.jpg" on task 12 is copied as "12_b.jpg".
				if (!(tw.photos.contains(s.getName()))) {

					String filePath;
					// A new task has no id yet, so the next autoincrement value is used as the
					// prefix; an edited task uses tw.id.
					if (taskAction == 1) {
						filePath = Environment.getExternalStorageDirectory()
								+ "/TNT/IMAGES/" + nextSequence + "_"
								+ s.getName();
					} else {
						filePath = Environment.getExternalStorageDirectory()
								+ "/TNT/IMAGES/" + tw.id + "_" + s.getName();
					}
					File d = new File(filePath);
					try {
						FileUtils.copyFile(s, d);
						String thumb_path;
						if (taskAction == 1) {
							thumb_path = Environment
									.getExternalStorageDirectory()
									+ "/TNT/THUMBNAILS/"
									+ getNextSequence() + "_" + s.getName();
						} else {
							thumb_path = Environment
									.getExternalStorageDirectory()
									+ "/TNT/THUMBNAILS/"
									+ tw.id
									+ "_" + s.getName();
						}

						ImageHelper.saveBitmap(ImageHelper.scaleImage(
								ImageHelper.decodeFile(s), 128, 128), thumb_path);

					} catch (IOException e) {
						e.printStackTrace();
						// A photo whose file could not be stored is not recorded.
						continue;
					}

					tw.photos.add(d.getName());
				}
			}
		}
	}

	/**
	 * Posts a short toast through the main-thread handler, so it can be called from any thread.
	 */
	private void T(final String text) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Refreshes the launching widget once the fragment leaves. reloadWidget acts only after a save
	 * and only when a widget id was passed in.
	 */
	@Override
	public void onDetach() {
		reloadWidget();
		super.onDetach();
	}

	/**
	 * Without external storage this only shows a message. Without a camera it goes straight to the
	 * picker. Otherwise it offers a menu where position 0 opens the picker and position 1 the
	 * camera, matching R.array.picture_array.
	 */
	private View.OnClickListener mAttachPhotoClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!FolderUtil.hasStorage(true)) {
				Toast.makeText(
						getActivity(),
						getActivity().getResources().getString(
								R.string.external_storage_not_mounted),
						Toast.LENGTH_LONG).show();
			} else if (!FeaturesHelper.isCameraAvailable(getActivity())) {
				attachPicture();
			} else {
				AlertDialog.Builder ab;
				ab = new AlertDialog.Builder(getActivity());

				ArrayAdapter<CharSequence> arrayAdap = ArrayAdapter
						.createFromResource(getActivity(),
								R.array.picture_array,
								android.R.layout.simple_spinner_dropdown_item);
				arrayAdap.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

				ab.setAdapter(arrayAdap,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									attachPicture();
									break;
								case 1:
									takePicture();
									break;
								}
								dialog.dismiss();
							}
						});
				ab.create();
				ab.show();
			}
		}
	};

	/**
	 * Starts voice recognition with request code 1090, which onActivityResult matches.
	 */
	private View.OnClickListener mOnSpeechRecClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SpeechHelper.startVoiceRecognitionActivity(getOuterFragment(),
					1090);
		}
	};

	private View.OnClickListener mOnDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			askConfirmation();
		}
	};

	/**
	 * Mirrors the checkbox into tw.priority; the checkbox itself is not read on save.
	 */
	private CompoundButton.OnCheckedChangeListener onPriCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				tw.priority = true;
			} else {
				tw.priority = false;
			}
		}
	};

	/**
	 * Opens the calendar dialog with the current due date, if any, and stores the chosen date as
	 * an RFC 3339 UTC string.
	 */
	private View.OnClickListener onContainerDueDateClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Date date = null;
			if (tw.getTask().due != null) {
				date = tw.getDueDate();
			}

			CustomCalendarDialog ccd = new CustomCalendarDialog(getActivity(),
					date);
			ccd.setDialogResult(new CustomCalendarDialog.OnMyDialogResult() {
				@Override
				public void finish(Date date) {
					if (date != null) {
						tw.getTask().due = DateUtil.DateToRFC3339Zulu(date);
						tvDueDate.setText(sdf.format(date));
						// A reminder later than the new due date is dropped. Otherwise it is moved
						// so it keeps the same offset before the new default reminder time.
						if (tw.reminderTime > 0) {
							Date remDt = new Date();
							remDt.setTime(tw.reminderTime);
							if (remDt.after(date)) {
								tw.reminderTime = 0;
								tw.reminderOffset = 0;
								setReminderIndicator();
							} else {
								tw.reminderTime = tw
										.getDefaultReminderInMillis()
										- tw.reminderOffset;
								setReminderIndicator();
							}
						}
					} else {
						// Clearing the due date also clears the reminder and the repeat rule,
						// since both dialogs require a due date.
						tw.getTask().due = null;
						tvDueDate.setText(R.string.task_no_due_date);
						if (tw.reminderTime > 0) {
							tw.reminderTime = 0;
							tw.reminderOffset = 0;
							setReminderIndicator();
						}
						tw.repeat = null;
						setRepeatIndicator();
					}
				}
			});
			ccd.show();
		}
	};

	/**
	 * Needs a due date. The dialog gets the current reminder, or null when reminderTime is 0.
	 */
	private View.OnClickListener onContainerReminderClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar cal = Calendar.getInstance();
			Calendar due = Calendar.getInstance();

			CustomReminderDialog crd;
			if (tw.getTask().due != null) {
				due.setTime(tw.getDueDate());

				if (tw.reminderTime == 0) {
					crd = new CustomReminderDialog(getActivity(), cal, due, null);
				} else {
					crd = new CustomReminderDialog(getActivity(), cal, due,
							tw.reminderTime);
				}

				crd.setDialogResult(new CustomReminderDialog.OnMyDialogResult() {
					@Override
					public void finish(Calendar cal) {
						if (cal != null) {
							Long setRemMillis = cal.getTimeInMillis();
							Long dueMillis = tw.getDefaultReminderInMillis();
							tw.reminderTime = setRemMillis;
							// The offset is the default reminder time minus the chosen time.
							// Example: a default of 09:00 and a chosen 08:30 give 1,800,000 ms,
							// which the due-date listener and updateAndDisableAllRepeat later use
							// to place the reminder again.
							tw.reminderOffset = dueMillis - setRemMillis;

							if (is24Format) {
								tvReminder.setText(sdfReminderFormat24.format(cal
										.getTime()));
							} else {
								tvReminder.setText(sdfReminderFormat.format(cal
										.getTime()));
							}
						} else {
							tw.reminderTime = 0;
							tw.reminderOffset = 0;
							tvReminder.setText(R.string.task_no_reminder);
						}
					}
				});
				crd.show();
			} else {
				T(res.getString(R.string.err_msg_alarm_no_due_date));
			}
		}
	};

	/**
	 * Needs a due date. A null result removes the rule and resets the label; otherwise the label
	 * shows the unit and interval name as setRepeatIndicator does.
	 */
	private View.OnClickListener mOnRepeatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (tw.getTask().due != null) {
				RepeatDialog dialog = new RepeatDialog(getActivity(), tw, dh);
				dialog.setDialogResult(new RepeatDialog.OnMyDialogResult() {
					@Override
					public void finish(TaskRepeat repeat) {
						tw.repeat = repeat;
						if (repeat == null) {
							tvRepeat.setText(R.string.repeat);
						} else {
							String[] strInt = res
									.getStringArray(R.array.repeat_interval);
							String strRepeat = res
									.getString(
											R.string.repeat_interval_display,
											repeat.getUnit(),
											strInt[repeat.getRepeat_type()]);
							tvRepeat.setText(strRepeat);
						}
					}
				});
				dialog.show();
			} else {
				T(res.getString(R.string.err_msg_repeat_no_due_date));
			}
		}
	};

	/**
	 * Saves, then hides the soft keyboard.
	 */
	private View.OnClickListener mOnSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			save();
			MiscUtils.dismissKeyboard(getActivity().getApplicationContext(), v);
		}
	};

	/**
	 * Writes nothing. A widget launch finishes the activity and calls reloadWidget, which does
	 * nothing while isSaved is false.
	 */
	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MiscUtils.dismissKeyboard(getActivity().getApplicationContext(), v);
			if (!isCalledFromWidget) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();
			} else {
				getActivity().finish();
				reloadWidget();
			}
		}
	};
}
