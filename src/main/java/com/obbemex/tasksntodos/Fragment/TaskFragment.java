/*
 * Shows task lists as swipeable pages in a ViewPager. The pages are built from cTl: the stored
 * lists from CloudTask.dh, with a synthetic "all tasks" page (id -2) in front and, on single-pane
 * layouts, a synthetic summary page (id -1) before that. Quick add, voice input and the add button
 * branch on the id of the page shown: on the summary page they create a task list, on the
 * all-tasks page they ask for a target list, and on other pages they add to that list. Each write
 * then reloads the affected pages through the adapter's view holders and starts the sync service.
 * Filter and sort state lives in the shared Options.criteria, which the spinners, the search popup
 * and the filter dialog change in place before refreshAdapter redraws the pages. onCreateView must
 * run initiateView before any other method, because the others read cTl, vp, vpAdapter and the
 * static fields it fills.
 */
package com.obbemex.tasksntodos.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Activity.DefaultPreferences;
import com.obbemex.tasksntodos.Activity.TaskListAdd;
import com.obbemex.tasksntodos.Adapter.TaskListArrayAdapter;
import com.obbemex.tasksntodos.Adapter.ViewPagerAdapter;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.GTaskService;
import com.obbemex.tasksntodos.Options;
import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.Task.RepeatScheduler;
import com.obbemex.tasksntodos.Task.TaskView;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.TaskList.TaskListView;
import com.obbemex.tasksntodos.UI.CustomCalendarDialog;
import com.obbemex.tasksntodos.UI.CustomFilterSortDialog;
import com.obbemex.tasksntodos.Util.ContextManager;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.Criterion.FILTER_TYPE;
import com.obbemex.tasksntodos.Util.Criterion.SORTTYPE;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.EditTextUtil;
import com.obbemex.tasksntodos.Util.MiscUtils;
import com.obbemex.tasksntodos.Util.ScreenHelper;
import com.obbemex.tasksntodos.Util.SpeechHelper;
import com.obbemex.tasksntodos.Util.UpgradeHelper;
import com.obbemex.tasksntodos.Util.VersionHelper;
import com.jakewharton.android.view.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.CustomActionItem;
import library.CustomQuickAction;

public class TaskFragment extends Fragment{
	/**
	 * Static, so all instances and outside code share one set of views; each initiateView call
	 * overwrites them. runSyncService hides iSync and shows pbInd when it starts a sync.
	 */
	public static ImageView iSync, iSpeech;
	public static ProgressBar pbInd;
	public static GTaskService gTask;
	/**
	 * Backing list of the pager: index equals page position. Index 0 is the summary (-1) on single
	 * pane and all tasks (-2) on dual pane; reload replaces the whole list.
	 */
	public static List<CTaskList> cTl;
	/**
	 * Maps list id to the same CTaskList objects held in cTl, synthetic ids -1 and -2 included;
	 * reload clears and refills this same map object, and a repeated id keeps the last entry.
	 */
	public static Map<Integer, CTaskList> TASKLISTS;
	public static Criterion criteria;
	/**
	 * Created in initiateView on the thread that runs onCreateView; refreshAdapter posts its
	 * redraw to it.
	 */
	public static Handler handler;
	public static MenuItem miFilterPlace, miRefresh;
	/**
	 * Ids of menu items added in code on large Honeycomb screens; onOptionsItemSelected matches
	 * MENU_REFRESH against the clicked item.
	 */
	private static final int MENU_FILTER_PLACE_HOLDER = 9999997;
	private static final int MENU_REFRESH = 9999998;
	private static final int MENU_SEARCH_PLACE_HOLDER = 9999996;
	
	private AdView ads;
	private ImageView iAdd;
	private EditText etQTitle;
	private ViewPager vp ;
	private TextView tvFilterInd;
	private ViewPagerAdapter vpAdapter;
	
	/**
	 * Kept across onCreateView calls, so the inflated layout, the pager and its pages are built
	 * only once per fragment instance.
	 */
	private View mView;
	private Spinner spFilter, spSort;
    private SharedPreferences sp;
	private Bundle retainedInstance;
	/**
	 * Index into cTl of the page on screen, set by onPageSelected; most methods call
	 * cTl.get(currentItem) without a range check.
	 */
	public int currentItem;
	
	/**
	 * True when the hosting activity contains R.id.listFragment; in that case no summary page is
	 * added and the list fragment is kept in step.
	 */
	private boolean mDualScreen = false;
	/**
	 * Makes the initial page selection in initiateView happen once per instance.
	 */
	private boolean isFirstEntry = true;
	
	private TitlePageIndicator indicator;
	
	public static final int ALLTASKS_SCREEN = 1;
	public static final int SUMMARY_SCREEN = 0;
	
    /**
     * Bundle key under which onSaveInstanceState stores the list id and onStart reads it back.
     */
    public final String OS_LIST_SELECTION = "LIST_SELECTION";

    public static TaskFragment newInstance(){
    	TaskFragment tf = new TaskFragment();
    	return tf;
    }
    
    private OnListSwitched mOnListSwitched;
	private OnDataChanged mOnDataChanged;
	/**
	 * Told the new page index whenever a page is selected in landscape dual-pane mode.
	 */
	public interface OnListSwitched{
		public void onListSwitched(int position);
	}
	
	/**
	 * Called after this fragment writes list or task data, so a listener can refresh its own
	 * views.
	 */
	public interface OnDataChanged{
		public void onDataChanged();
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu of this fragment are never
		// called.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and wires everything. Later calls reuse the cached view, which
        // must first be detached from its old parent because a view may have only one parent.
        if (mView == null) {
            mView  = inflater.inflate(R.layout.title_layout, null, false );
            initiateView(mView);
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            parent.removeView(mView);
        }
        
        // Read once in onStart, after the pager has been set up, to switch back to the saved list.
        retainedInstance = savedInstanceState;
        return mView;
	}
	
	/**
	 * Shows or hides the four actions that only make sense on a real list page.
	 */
	private void setMenuVisibility(Menu m, boolean isVisible){
		m.findItem(R.id.reset).setVisible(isVisible);
		m.findItem(R.id.home).setVisible(isVisible);
		m.findItem(R.id.filter).setVisible(isVisible);
		m.findItem(R.id.delete).setVisible(isVisible);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// On screens that are not extra large, the list actions are hidden while the summary page
		// is shown; on extra large screens they are left untouched.
		if (!ScreenHelper.isXLarge(getActivity().getApplicationContext())){
			if (cTl.get(currentItem).id == -1) 
				setMenuVisibility(menu, false);
			else setMenuVisibility(menu, true);
		}

		// The upgrade action is visible only in the trial build.
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL)
			menu.findItem(R.id.upgrade).setVisible(true);
		else menu.findItem(R.id.upgrade).setVisible(false);
	}
	
	/**
	 * Lists every stored task list in a dialog, using the same adapter type that quickAdd uses to
	 * choose a target list.
	 */
	public void setupListDialog() {
    	AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		List<CTaskList> all_list = CloudTask.dh.getAllList();
		TaskListArrayAdapter tla = new TaskListArrayAdapter(getActivity(), 
				android.R.layout.simple_list_item_1, all_list);

	    ad.setAdapter(tla, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	           
	        }
	    });
	    ad.show();
	}
	
	/**
	 * The text is written only on Honeycomb and newer extra large screens, where tvFilterInd shows
	 * the name of the current list.
	 */
	public void setFilterInd(String text){
		if (tvFilterInd != null) {
			if (VersionHelper.isHoneyComb()){
				if (ScreenHelper.isXLarge(getActivity().getApplicationContext()))
					tvFilterInd.setText(text);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// In dual-pane mode the list fragment's checked row is moved back to the page shown here.
		if (mDualScreen) 
			ContextManager.getTasklistFragment().setChecked(currentItem);
		
		// Clears focus so the quick-add box does not grab input when the screen returns.
		etQTitle.clearFocus();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu, menu);
		
		// On Honeycomb and newer extra large screens, home, filter and add-list are replaced by an
		// action-bar view with filter and sort spinners plus a refresh item that is always shown.
		if (VersionHelper.isHoneyComb() && ScreenHelper.isXLarge(getActivity().getApplicationContext()))
		{
		    menu.removeItem(R.id.home);
			menu.removeItem(R.id.filter);
		    menu.removeItem(R.id.addlist);
		    
			menu.add(Menu.NONE , MENU_FILTER_PLACE_HOLDER, Menu.NONE, R.string.filter);
			menu.add(Menu.NONE , MENU_REFRESH, Menu.NONE, R.string.Sync);
			
			miFilterPlace = menu.findItem(MENU_FILTER_PLACE_HOLDER);
			miFilterPlace.setActionView(R.layout.component_custom_filter_layout);
			miFilterPlace.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			View v = miFilterPlace.getActionView();
			setupLayout(v);
			
			final MenuItem mSync = menu.findItem(MENU_REFRESH);
			mSync.setIcon(R.drawable.ic_menu_refresh_holo_light);
			miRefresh = mSync;
			miRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			miRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
				   // bypass true makes the sync run even when the preference allows only manual
				   // sync. Returning false lets normal handling go on, so onOptionsItemSelected
				   // still receives MENU_REFRESH.
				   runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
				   return false;
				}
			});
		}
	}
	
	/**
	 * Opens a popup with a keyword box filled with the current keyword. Apply writes the text into
	 * the shared Options.criteria object in place, flags it for saving when "mRememberFilter" is
	 * set, closes the popup and redraws every page.
	 */
	private void setupSearchQuickAction(View view) {
		LayoutInflater inflater =
		      (LayoutInflater) getActivity().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		final Criterion criterion = Options.criteria;
		View v = inflater.inflate(R.layout.search_quick_action, null);
		final EditText et = (EditText) v.findViewById(R.id.search);
		Button btnApply = (Button) v.findViewById(R.id.apply);
		EditTextUtil.addClearButton(view.getContext(), et);
				
		if (criterion != null){
			if (criterion.getKeyword() != null) {
				et.setText(criterion.getKeyword());	
			}
		}

		final CustomQuickAction quickAction = new CustomQuickAction(getActivity(), 1);
		btnApply.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = et.getText().toString();
				criterion.setKeyword(text);
				
				if (sp.getBoolean("mRememberFilter", false))
					criterion.setSave(true);
				
				quickAction.dismiss();
				refreshAdapter();
			}
		});
		
		CustomActionItem ai = new CustomActionItem(0, "test", null, v);
		ai.setSticky(true);
		quickAction.addActionItem(ai);
		quickAction.show(view);
	}
	
	/**
	 * Stores the id of the list shown rather than its index, so onStart can find the page again by
	 * id with switchList; -2 (all tasks) is stored if the lookup fails.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save position to bundle
	    super.onSaveInstanceState(outState);
	    int lid = -2;
	    try{
	    	lid = cTl.get(currentItem).id;
		}catch(Exception e){
			e.printStackTrace();
		}
	    outState.putInt(OS_LIST_SELECTION, lid);
	}
	
	/**
	 * Linear search of cTl by id. Example: with single-pane cTl [-1, -2, 5], switchList(5) selects
	 * page 2 and returns true; an id with no page returns false and leaves the pager alone.
	 */
	public boolean switchList(int lid){
		int ind = 0;
	    for (CTaskList ctl : cTl){
	    	if (ctl.id == lid){
	    		vp.setCurrentItem(ind);
	    		return true;
	    	}
	    	ind++;
	    }
	    return false;
	}
	
	public void setSwitchedList(OnListSwitched onListSwitched){
		this.mOnListSwitched = onListSwitched;
	}
	
	public void setDataChanged(OnDataChanged onDataChanged){
		this.mOnDataChanged = onDataChanged;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs once after the pager exists; the bundle is cleared so a later onStart, such as
		// returning from another activity, does not jump back to the saved list.
		if (retainedInstance != null) {
	        int lid = retainedInstance.getInt(OS_LIST_SELECTION);
	        switchList(lid);
	        retainedInstance = null;
		}
	}
	
	/**
	 * Order matters here: cTl is loaded and given its synthetic pages before TASKLISTS is filled
	 * and the adapter is built, and the adapter is attached before switchList picks the first
	 * page.
	 */
	private void initiateView(View v){
		handler = new Handler();
		pbInd = (ProgressBar) v.findViewById(R.id.pbInd);
		etQTitle = (EditText) v.findViewById(R.id.etQTitle);
		iAdd = (ImageView) v.findViewById(R.id.iAdd);
		iSync = (ImageView) v.findViewById(R.id.iSync);
		iSpeech = (ImageView) v.findViewById(R.id.iSpeech);
		tvFilterInd = (TextView) v.findViewById(R.id.tvFilterInd);
		vp = (ViewPager) v.findViewById(R.id.vp);
		// Sets how many pages on each side of the current one the pager keeps built.
		vp.setOffscreenPageLimit(Options.VIEW_PAGER_OFFSCREEN_LIMIT);
		
		indicator = (TitlePageIndicator)v.findViewById(R.id.viewflowindic);
		FrameLayout flList = (FrameLayout)getActivity().findViewById(R.id.listFragment);
		// The presence of a list fragment container in the activity decides dual-pane mode.
		mDualScreen= flList == null ? false: true;
		
		EditTextUtil.addClearButton(getActivity(), etQTitle);
		etQTitle.setOnKeyListener(mOnSoftKeyboardDoneListener);
		// Fresh list from the database; the synthetic pages are inserted in front of it below.
		cTl = CloudTask.dh.getAllList();
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		iSpeech.setOnClickListener(mOnSpeechClickListener);
		
		if (!SpeechHelper.isSpeechComponentAvailable(getActivity())){
			iSpeech.setEnabled(false);
			iSpeech.setVisibility(View.GONE);
		}
		/* Append to the all list so that it will be counted in the pager */
		CTaskList fakeAllList = new CTaskList();
		fakeAllList.setTask(new TaskList());
		fakeAllList.getTaskList().title = ContextManager.getString(R.string.all_list);
		fakeAllList.id = -2;
		
		cTl.add(0, fakeAllList);
		
		// The summary page is inserted at 0 after the all-tasks page, giving [-1, -2, lists...] on
		// single pane and [-2, lists...] on dual pane.
		if (!mDualScreen){
			CTaskList fakeSummary = new CTaskList();
			fakeSummary.setTask(new TaskList());
			fakeSummary.getTaskList().title = ContextManager.getString(R.string.summary);
			fakeSummary.id = -1;
			
			/* Append to the summary list */
			cTl.add(0, fakeSummary);
		}

		/* Load the hashmap for the list id */
		TASKLISTS = new HashMap<Integer, CTaskList>();
		for (CTaskList tl : cTl) 
			TASKLISTS.put(tl.id, tl);
		
		
		// Page 0 is shown first, so the hint starts as "add task list" when it is the summary.
		if (cTl.get(0).id == -1)
			etQTitle.setHint(R.string.add_tasklist);
	
		iAdd.setOnClickListener(mAddClickListener);
		iSync.setOnClickListener(mSyncClickListener);
		
		vpAdapter = new ViewPagerAdapter(getActivity(), cTl);
		vp.setAdapter(vpAdapter);
		
		// When the layout has a title indicator, the indicator is bound to the pager and passes
		// page changes on to mOnPageChangeListener; without one, the listener is set on the pager
		// directly.
		if (indicator != null){
			indicator.setViewPager(vp);
			indicator.setOnPageChangeListener(mOnPageChangeListener);
		}else
			vp.setOnPageChangeListener(mOnPageChangeListener);
		
		// Picks the first page once. In dual pane, the title or the filter text is shown. In
		// single pane, the list saved in "mSelectedList" is used, with all tasks (-2) as default
		// and as fallback when that list no longer exists.
		if (isFirstEntry){
			/* Check if it is dual screen */
			if (mDualScreen){
				if (VersionHelper.isHoneyComb() && ScreenHelper.isXLarge(getActivity().getApplicationContext()))
					tvFilterInd.setText(cTl.get(currentItem).getTaskList().title);
				else setFilterStatus(Options.criteria);
			}else{
				/* Get default selected list from preference */
				int selectedPage = ContextManager.getPrefInt("mSelectedList", -2);
				if (!switchList(selectedPage))
					switchList(-2);
				setFilterStatus(Options.criteria);
			}
				
			isFirstEntry = false;
		}
		
		// Publishes this pager through ContextManager.vp.
		ContextManager.vp = vp;
		
		ads = null;						
		// Trial builds only: the bottom padding of the main layout is removed and a banner ad view
		// is appended to it and loaded.
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL){
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.mainLayout);
			ll.setPadding(ll.getPaddingLeft(), ll.getPaddingTop(), ll.getPaddingRight(), 0);
			AdRequest adReq = new AdRequest();
			adReq.addTestDevice("D0CE8B1FE7F7390FFCB2862FB80CFAEC");
			adReq.addTestDevice("45D47B5557315A6A03FD4053C6595065");
			adReq.addTestDevice("5E1B4CADE1240C11C288A6F15E1450B7");
			ads = new AdView(getActivity(), AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			FrameLayout.LayoutParams adsParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
	                LayoutParams.WRAP_CONTENT,
	                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			// Pre-Honeycomb themes get a black background behind the banner.
			if (!VersionHelper.isHoneyComb())
				ads.setBackgroundColor(Color.BLACK);
	        ll.addView(ads, adsParams);
			ads.loadAd(adReq);
		}
		
		// A launch from the widget carries TASK_LIST_ID. The extra is removed and the action is
		// changed, so a later view rebuild from the same intent does not jump to that list again.
		Intent i = getActivity().getIntent();
		if ("AppWidgetList".equals(i.getAction())){
			int tlID = i.getIntExtra("TASK_LIST_ID", -1);
		    i.removeExtra("TASK_LIST_ID");
		    i.setAction(Intent.ACTION_EDIT);
		    
		    if (tlID != -1){
		    	// The loop does not stop at a match; with a repeated id, the last matching page is
		    	// selected.
		    	int ind = 0;
		    	for (ind=0; ind < cTl.size(); ind++)
		    	{
		    		CTaskList ctl = cTl.get(ind);
		    		if (ctl.id == tlID)
		    			vp.setCurrentItem(ind);
		    	}
		    }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	private OnClickListener mOnSpeechClickListener = new OnClickListener() 
	{	
		@Override
		public void onClick(View v) {
			// Request code 1090 is the one handled by the speech branch of onActivityResult.
			SpeechHelper.startVoiceRecognitionActivity(getOuterFragment(), 1090);
		}
	};
	
	private TaskFragment getOuterFragment(){ return this;}
	
	/**
	 * Binds the action-bar spinners. The order of entries in filter_array and sort_array must
	 * match the indexes used by getFilterType, getSortType and the two selection listeners.
	 */
	private void setupLayout(View v){
		Criterion critera = Options.criteria;
		
		spFilter = (Spinner)v.findViewById(R.id.spFilter);
		spSort = (Spinner)v.findViewById(R.id.spSort);
		ImageView iv = (ImageView)v.findViewById(R.id.search);
		ArrayAdapter<CharSequence> adapter = 
				ArrayAdapter.createFromResource(
						getActivity(), 
						R.array.filter_array, 
						R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spFilter.setAdapter(adapter);
		spFilter.setSelection(getFilterType(critera));
		spFilter.setOnItemSelectedListener(mOnFilterSelectedListener);
		
		ArrayAdapter<CharSequence> sortAdapter = 
				ArrayAdapter.createFromResource(
						getActivity(), 
						R.array.sort_array, 
						R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSort.setAdapter(sortAdapter);
		spSort.setSelection(getSortType(critera));
		spSort.setOnItemSelectedListener(mOnSortSelectedListener);
		
		iv.setOnClickListener(new OnClickListener() { 
		   public void onClick(View v) 
	       { 
				// Keyword search is refused while sorting by order; a toast explains instead.
				if (Options.criteria.getSortType() != SORTTYPE.BYORDER)
					setupSearchQuickAction(v);	
				else 	
					Toast.makeText(getActivity(), 
						getActivity().getResources().getString(R.string.error_keyword_filter_co_invalid), 
						Toast.LENGTH_SHORT).show();
	       } 
	    }); 
	}
	
	/**
	 * Maps the filter type to a spinner index, the reverse of mOnFilterSelectedListener: COMPLETE
	 * 0, INCOMPLETE 1, ALL or anything else 2.
	 */
	private int getFilterType(Criterion critera){
		int i = 2;
		switch(critera.getFilterType()){
		  case COMPLETE: i=0; break;
		  case INCOMPLETE: i=1; break;
		  case ALL: 
		  default: i= 2;
		}
		return i;
	}
	
	/**
	 * Maps the sort type to a spinner index, the reverse of mOnSortSelectedListener; note that
	 * BYORDER is 9 while the priority sorts are 7 and 8.
	 */
	private int getSortType(Criterion critera){
		int i = 0;
		switch(critera.getSortType()){
		  case BYDATE_ASC   : i = 1;break; 
		  case BYDATE_DESC  : i = 2;break;
		  case BYCOMPLETE_ASC   : i = 3;break;
		  case BYCOMPLETE_DESC  : i = 4;break;
		  case BYTITLE_ASC  : i = 5;break;
		  case BYTITLE_DESC : i = 6;break;
		  case BYORDER : i = 9; break;
		  case BYPRIORITY_ASC: i = 7;break;
		  case BYPRIORITY_DESC: i = 8;break;
		  case BYDEFAULT:  default : i =0;
		}
		return i;
	}
	
    /**
     * Keeps currentItem in step with the pager. In landscape dual-pane mode it also notifies the
     * list fragment and shows the list title. Entering the summary page switches the hint and
     * refreshes the summary.
     */
    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int item) {
			currentItem = item;
			if (VersionHelper.isLandscape()){
				if (mDualScreen){
					if (mOnListSwitched  != null)
						mOnListSwitched.onListSwitched(item);
					
					if (VersionHelper.isHoneyComb()){
						if (ScreenHelper.isXLarge(getActivity().getApplicationContext())){
							tvFilterInd.setText(cTl.get(item).getTaskList().title);
						}
					}
				}
			} 
			
			if (cTl.get(currentItem).id == -1) {
				etQTitle.setHint(ContextManager.getString(R.string.add_tasklist));
				refreshSummary();
			}
			else etQTitle.setHint(ContextManager.getString(R.string.add_task));
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageScrollStateChanged(int arg0) {}
    };
    
	/**
	 * Like the methods that follow, this scans the adapter's cached page holders and acts on every
	 * TaskView whose list id matches; summary holders and pages not currently built are skipped.
	 */
	public void shareTaskAt(int lid){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.shareTask();
			}
		}
	}
	
	public void duplicateListAt(int lid){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.DuplicateList();
			}
		}
	}
	
	public void reloadViewAt2(int lid){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.loadData();
			}
		}
	}
	
	/**
	 * Expects the summary holder under key 0. The instanceof check makes this do nothing in dual
	 * pane, where key 0 holds the all-tasks TaskView.
	 */
	public void refreshSummary(){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		if (!hm.isEmpty()){
			if (hm.get(0) instanceof TaskListView){
			    TaskListView tl = (TaskListView) hm.get(0);
				tl.refresh();
			}	
		}
	}
	
	public void reloadPositionInList(int lid, int pos){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.setSelectedItemByPosition(pos);
			}
		}
	}
	
	public void reloadViewAndPositionAt(int lid, long t_id){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.setSelectedPosition(t_id);
			}
		}
	}
	
	public void setViewPositionWithBuffer(int lid, long t_id, int buffer){
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) tv.setSelectedPositionWithBuffer(t_id, buffer);
			}
		}
	}
	
	/**
	 * Returns the position of a task in the first built page of that list, or 1 when no such page
	 * is built.
	 */
	public int getPositionAtView(int lid, long t_id){
		int pos = 1;
		HashMap<Integer, Object> hm = vpAdapter.getViewHolders();
		for (int key : hm.keySet()) {
			if (hm.get(key) instanceof TaskView){
				final TaskView tv = (TaskView) hm.get(key);
				if (tv.getLid() == lid) return tv.getSelectedPosition(t_id);
			}
		}
		return pos;
	}
    
    /**
     * With sync disabled ("mSync" 2), only the toast has an effect, since runSyncService returns
     * early for that setting as well.
     */
    private OnClickListener mSyncClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (ContextManager.getPrefs("mSync", 0) == 2)
		    	 Toast.makeText(getActivity(), ContextManager.getString(R.string.synchronize_disabled_message), Toast.LENGTH_LONG).show();
			runSyncService("com.obbemex.SERVICE_ACTION.FULLSYNC", true);
		}
	};
	
	/**
	 * Non-empty text goes to quickAdd. With empty text, the summary page opens TaskListAdd
	 * (request 2), and any other page opens the full add-task fragment in place of
	 * R.id.taskFragment on the back stack.
	 */
	private OnClickListener mAddClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (etQTitle.getText().toString().length() > 0)
				quickAdd(v);
			else {				
				MiscUtils.dismissKeyboard(getActivity(), v);
				final int currLid = cTl.get(currentItem).id;
				
				if (currLid == -1){
					Intent i = new Intent(getActivity(), TaskListAdd.class);
					i.putExtra("TASK_LIST_ACTION", 1);
					startActivityForResult(i, 2);					
				}else{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					
					AddTaskFragment atf = new AddTaskFragment(1, 0, currLid);
					
					atf.setOnUpdate(new AddTaskFragment.onUpdateEnd() {
					
					@Override
					public void setUpdate(long id, long m_id) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						fm.popBackStack();
						RepeatScheduler.scheduleRepeatV2(getActivity(), CloudTask.dh);
						
						if (currLid == -2) 
							reloadView(-2, currLid, (int)id, false);
						else
							reloadView(currLid, -2, (int)id, false);
						
						// A second list id given by the add-task fragment is also reloaded when it
						// is not -1.
						if (m_id != -1) reloadViewAt2((int)m_id);
					
						runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
					}
					});
					
					ft.replace(R.id.taskFragment, atf, "AT");
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		}
	};
	
    /**
     * Enter key down is consumed: the keyboard is dismissed, and non-empty text is quick-added.
     * Key up and other keys return false.
     */
    private OnKeyListener mOnSoftKeyboardDoneListener = new OnKeyListener() { 
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            	result = true;
            	if (etQTitle.getText().toString().length() > 0) {
	            	MiscUtils.dismissKeyboard(getActivity(), v);
	            	quickAdd(v);
            	}else 
            		MiscUtils.dismissKeyboard(getActivity(), v);
            }
            return result;
        }
    };
	
    /**
     * Spinner index to filter type on the shared criteria; the save flag is only ever set here,
     * never cleared.
     */
    private OnItemSelectedListener mOnFilterSelectedListener = new OnItemSelectedListener() {
        @Override
		public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
        	Criterion criterion = Options.criteria;

			if (sp.getBoolean("mRememberFilter", false) == true)
				criterion.setSave(true);
			
			switch (position) {
			  case 0  : criterion.setFilterType(FILTER_TYPE.COMPLETE);break;
			  case 1  : criterion.setFilterType(FILTER_TYPE.INCOMPLETE);break;
			  case 2  : criterion.setFilterType(FILTER_TYPE.ALL);break;
			}
			
			refreshAdapter();
        }

        @Override
		public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Re-enables the filter spinner and resets it to ALL before each choice. Completed sorts (3,
     * 4) then force COMPLETE (0), title sorts (5, 6) force INCOMPLETE (1), and by-order (9) locks
     * the filter spinner. The filter spinner's listener applies the forced filter once its
     * selection changes, e.g. title ascending gives INCOMPLETE.
     */
    private OnItemSelectedListener mOnSortSelectedListener = new OnItemSelectedListener() {
        @Override
		public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
        	Criterion criterion = Options.criteria;
        	
			if (sp.getBoolean("mRememberFilter", false) == true)
				criterion.setSave(true);
			
			spFilter.setEnabled(true);
			spFilter.setSelection(2);
        	
			switch (position) {
			  case 0  : criterion.setSortType(SORTTYPE.BYDEFAULT);break;
			  case 1  : criterion.setSortType(SORTTYPE.BYDATE_ASC);break;
			  case 2  : criterion.setSortType(SORTTYPE.BYDATE_DESC);break;
			  case 3  : spFilter.setSelection(0);criterion.setSortType(SORTTYPE.BYCOMPLETE_ASC);break;
			  case 4  : spFilter.setSelection(0);criterion.setSortType(SORTTYPE.BYCOMPLETE_DESC);break;
			  case 5  : spFilter.setSelection(1);criterion.setSortType(SORTTYPE.BYTITLE_ASC);break;
			  case 6  : spFilter.setSelection(1);criterion.setSortType(SORTTYPE.BYTITLE_DESC);break;
			  case 7  : criterion.setSortType(SORTTYPE.BYPRIORITY_ASC);break;
			  case 8  : criterion.setSortType(SORTTYPE.BYPRIORITY_DESC);break;
			  case 9:{
				  spFilter.setEnabled(false);
				  criterion.setSortType(SORTTYPE.BYORDER);break;
			  }
			}
			
			refreshAdapter();
        }

        @Override
		public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
	/**
	 * Releases the banner view, if one was created, before the fragment is torn down.
	 */
	public void onDestroy() {
		if (ads != null)
			ads.destroy();
		super.onDestroy();
	}
	
	/**
	 * Creates from the quick-add text, branching on the current page id: -1 creates a list, -2
	 * asks which list gets the task, and any other id adds to that list.
	 */
	private void quickAdd(View v){
		int currLid = cTl.get(currentItem).id;
		
		if (currLid == -1){
			/* Summary page: add a new task list */
			TaskList tList = new TaskList();
			CTaskList tlWrap = new CTaskList();
			// Items created locally in this class are marked DAO.STATUS_MODIFIED before a sync is
			// requested.
			tlWrap.status = DAO.STATUS_MODIFIED;
			tlWrap.setColor(0);
			tlWrap.setTask(tList);
			tlWrap.getTaskList().title = etQTitle.getText().toString();
			CloudTask.dh.addTasklist(tlWrap);
			etQTitle.setText("");
			// Rebuilds cTl and the pager so the new list gets its own page.
			reload();
			runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
			
			if (mOnDataChanged != null)
				mOnDataChanged.onDataChanged();
			
			Toast.makeText(getActivity(), 
					getActivity().getResources().getString(R.string.tasklist_added, tlWrap.getTaskList().title), 
					Toast.LENGTH_SHORT).show();
		} else if (currLid == -2){
			/* All tasks page: ask which list the task goes to */
			List<CTaskList> list = CloudTask.dh.getAllList();
			if (list != null && list.size() == 0)
				Toast.makeText(getActivity(), ContextManager.getString(R.string.move_no_list_error), Toast.LENGTH_LONG).show();
			else {
				final CTask tw = new CTask();
				Task t = new Task();
				t.title = etQTitle.getText().toString();
				t.status = CTask.CONST_NEEDSACTION;
				t.updated = DateUtil.RFC3339Now();
				tw.setTask(t);
				tw.status = DAO.STATUS_MODIFIED;
				
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				ad.setTitle(R.string.dialog_title_choose_list);
				// Fetched again so that the dialog's `which` index maps into exactly the list the
				// adapter shows.
				final List<CTaskList> all_list = CloudTask.dh.getAllList();
				TaskListArrayAdapter tla = new TaskListArrayAdapter(getActivity(), 
						android.R.layout.simple_list_item_1, all_list);
				
				ad.setAdapter(tla, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tw.lid = all_list.get(which).id;
						// With "SHOWONADD" on (the default), tw is dropped and addTaskWithCalendar
						// builds its own task from the text box once a due date is chosen.
						boolean isAddCalendar = ContextManager.getPrefBool("SHOWONADD", true);
						
						if (isAddCalendar)
							addTaskWithCalendar(all_list.get(which).id);
						else {
							final long id = CloudTask.dh.addTask(tw);
							reloadViewAt2(-2);
							// The all-tasks page the user is on is redrawn and positioned first;
							// the target list and the all-tasks position are updated in a new
							// thread.
							setViewPositionWithBuffer(-2, id, 3);
							
							new Thread(new Runnable() 
							{
								public void run() {
									reloadViewAt2(tw.lid);
									reloadViewAndPositionAt(-2, id);
								}
							}).start();
							
							Toast.makeText(getActivity(), 
									ContextManager.getString(R.string.task_added, tw.getTask().title), 
									Toast.LENGTH_SHORT).show();
							runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
							etQTitle.setText("");
						}
						dialog.dismiss();
					}
				});
				ad.show();
			}
		} else {
			// Ordinary list page: the same calendar choice, else the task goes straight into the
			// current list.
			boolean isAddCalendar = ContextManager.getPrefBool("SHOWONADD", true);
			
			if (isAddCalendar)
				addTaskWithCalendar(currLid);
			else {
				CTask tw = new CTask();
				Task t = new Task();
				t.title = etQTitle.getText().toString();
				t.status = CTask.CONST_NEEDSACTION;
				t.updated = DateUtil.RFC3339Now();
				tw.setTask(t);
				tw.lid = currLid;
				tw.status = DAO.STATUS_MODIFIED;
				
				long t_id = CloudTask.dh.addTask(tw);
				// The current page is redrawn and positioned on the new task now; the all-tasks
				// page is reloaded in a new thread.
				reloadViewAt2(currLid);
				reloadViewAndPositionAt(currLid, t_id);
				
				new Thread(new Runnable() 
				{
					public void run() {
						reloadViewAt2(-2);
					}
				}).start();
				
				Toast.makeText(getActivity(), 
						ContextManager.getString(R.string.task_added, tw.getTask().title), 
						Toast.LENGTH_SHORT).show();
				runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
				etQTitle.setText("");
			}
		}
	}
	
	/**
	 * Reads the title from the text box when the date dialog finishes, not when it opens, and
	 * clears the box afterwards. A null date leaves the task without a due date; any other date is
	 * stored as an RFC 3339 UTC string.
	 */
	private void addTaskWithCalendar(final int currLid){
		CustomCalendarDialog ccd = new CustomCalendarDialog(getActivity(), null);
		ccd.setDialogResult(new CustomCalendarDialog.OnMyDialogResult() {
			@Override
			public void finish(Date date) {
				String due = null;
				if (date != null)
					due = DateUtil.DateToRFC3339Zulu(date);
				
				CTask tw = new CTask();
				Task t = new Task();
				t.title = etQTitle.getText().toString();
				t.status = CTask.CONST_NEEDSACTION;
				t.updated = DateUtil.RFC3339Now();
				t.due = due;
				tw.setTask(t);
				tw.lid = currLid;
				tw.status = DAO.STATUS_MODIFIED;
				
				long t_id = CloudTask.dh.addTask(tw);
				
				// Whichever page the task was added from is reloaded and positioned first; the
				// other page is reloaded in a new thread.
				if (currLid == -2){
					reloadViewAt2(-2);
					reloadViewAndPositionAt(-2, t_id);
					new Thread(new Runnable() 
					{
						public void run() {
							reloadViewAt2(currLid);
						}
					}).start();
				} else {
					reloadViewAt2(currLid);
					reloadViewAndPositionAt(currLid, t_id);
					new Thread(new Runnable() 
					{
						public void run() {
							reloadViewAt2(-2);
						}
					}).start();
				}
				
				runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
				etQTitle.setText("");
			}
		});
		ccd.show();
	}
	
    /**
     * Reschedules repeating tasks, rebuilds the pages, requests a task sync and notifies the
     * listener.
     */
    public void onActivityUpdate(){
		RepeatScheduler.scheduleRepeatV2(getActivity(), CloudTask.dh);
		reload();
		runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
		
		if (mOnDataChanged != null)
			mOnDataChanged.onDataChanged();
    }
	
	/**
	 * Request codes: 1 rereads options and redraws; 2 (list added) rebuilds and syncs lists; 3
	 * (settings) rereads options and rebuilds, syncing only if rescheduling changed any task; 1090
	 * is voice input.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     switch(requestCode) {
	     case 1: {
	        if (resultCode == Activity.RESULT_OK) {	

	        	ContextManager.readOptions();

				RepeatScheduler.scheduleRepeatV2(getActivity(), CloudTask.dh);
				
				refreshAdapter();
	    		
	    		runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
	    		
	    		if (mOnDataChanged != null)
	    			mOnDataChanged.onDataChanged();
	        }
	        break;
	     }
	     case 2: {
	    	 if (resultCode == Activity.RESULT_OK){
	    	  reload();
	    	  runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASKLIST", false);
	    		
	    	  if (mOnDataChanged != null)
	    		  mOnDataChanged.onDataChanged();
	    	 }
	    	  break;
	     }
	     case 3: {
	    	 if (resultCode == Activity.RESULT_OK){
		    	 ContextManager.readOptions();
				 
				 int count = RepeatScheduler.scheduleRepeatV2(getActivity(), CloudTask.dh);
				 reload();
				 if (count > 0)
					 runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
				 	
				 if (mOnDataChanged != null)
					 mOnDataChanged.onDataChanged();
	    	 }
	    	 break;
	     }
	     case 123: {
	    	 Toast.makeText(getActivity(), "GET CALLED", Toast.LENGTH_LONG).show();
	    	 break;
	     }
	     case 1090:{
	    	 if (resultCode == Activity.RESULT_OK) {
			        ArrayList<String> matches = data.getStringArrayListExtra(
			        		RecognizerIntent.EXTRA_RESULTS);
			       
			        if (matches != null && matches.size() > 0) {
			        	String title = matches.get(0);
			        	// Capitalises only the first character, e.g. "buy milk" becomes "Buy
			        	// milk"; a one-character result is left as is.
			        	if (title.length() > 1)	title = title.substring(0, 1).toUpperCase() + title.substring(1);
			        
			        	// Recognised text opens the full add-task fragment prefilled with it, with
			        	// the same completion steps as the add button.
			        	final int currLid = cTl.get(currentItem).id;
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						
						AddTaskFragment atf = new AddTaskFragment(1, 0, currLid, title);
						
						atf.setOnUpdate(new AddTaskFragment.onUpdateEnd() {
						
						@Override
						public void setUpdate(long id, long m_id) {
							FragmentManager fm = getActivity().getSupportFragmentManager();
							fm.popBackStack();
							RepeatScheduler.scheduleRepeatV2(getActivity(), CloudTask.dh);
							
							if (currLid == -2) 
								reloadView(-2, currLid, (int)id, false);
							else
								reloadView(currLid, -2, (int)id, false);
							
							if (m_id != -1) reloadViewAt2((int)m_id);
						
							runSyncService("com.obbemex.SERVICE_ACTION.SYNCTASK", false);
						}
						});
						
						ft.replace(R.id.taskFragment, atf, "AT");
						ft.addToBackStack(null);
						// Allows state loss because onActivityResult can run before the activity
						// has resumed, when a plain commit may throw IllegalStateException.
						ft.commitAllowingStateLoss();
			        }
			    }
	    	 break;
	     }
	     }
	    // Called for every request code, handled or not.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean isSummary(){
		return cTl.get(currentItem).id == -1; 	
	}
	
	/**
	 * Does nothing while the database is closed. Otherwise it rebuilds cTl with its synthetic
	 * pages as initiateView does, refills TASKLISTS in place and hands the new list to the
	 * adapter.
	 */
	public void reload(){
		if (CloudTask.dh.getDb().isOpen()){
			cTl = CloudTask.dh.getAllList();
			
			if (cTl == null) cTl = new ArrayList<CTaskList>();
			
			/* Append to the all list so that it will be counted in the pager */
			CTaskList fakeAllList = new CTaskList();
			fakeAllList.setTask(new TaskList());
			fakeAllList.getTaskList().title = ContextManager.getString(R.string.all_list);
			fakeAllList.id = -2;
			
			cTl.add(0, fakeAllList);
			
			if (!mDualScreen){
				/* Append to the summary list */
				CTaskList fakeSummary = new CTaskList();
				fakeSummary.setTask(new TaskList());
				fakeSummary.getTaskList().title = ContextManager.getString(R.string.summary);
				fakeSummary.id = -1;
				
				cTl.add(0, fakeSummary);
			}		
			
			/* Load the hashmap for the list id */
			TASKLISTS.clear();
			for (CTaskList tl : cTl) 
				TASKLISTS.put(tl.id, tl);
			
			if (vpAdapter != null){
				vpAdapter.setList(cTl);
				vpAdapter.notifyDataSetChanged();	
				
				try{
					// If currentItem no longer indexes cTl, for example after a list was removed,
					// the title lookup throws and the pager falls back to page 0.
					vp.setCurrentItem(currentItem);
					if (mDualScreen)
						tvFilterInd.setText(cTl.get(currentItem).getTaskList().title);

				}catch(Exception e){
					vp.setCurrentItem(0);
					if (mDualScreen)
						tvFilterInd.setText(cTl.get(currentItem).getTaskList().title);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case handled here consumes the click; only unknown items go to the superclass.
		boolean result = true;
		
		switch (item.getItemId()) {
		case MENU_REFRESH: {
			// The sync itself is started by the item's click listener set in onCreateOptionsMenu;
			// here the item only shows the progress view, or a toast when sync is disabled.
			int SYNC_TYPE = ContextManager.getPrefs("mSync", 0);
			if (SYNC_TYPE == 2)
		    	 Toast.makeText(getActivity(), ContextManager.getString(R.string.synchronize_disabled_message), Toast.LENGTH_LONG).show();
			else
				item.setActionView(R.layout.indeterminate_progress_action);
			break;
		}
		case R.id.addlist: {
			Intent i = new Intent(getActivity(), TaskListAdd.class);
			i.putExtra("TASK_LIST_ACTION", 1);
		    startActivityForResult(i, 2);
			break;
		}
		case R.id.home:
			// Page 0 is the summary on single pane, which is the only layout where this item stays
			// in the menu.
			vp.setCurrentItem(0);
			break;
		case R.id.filter: {
			CustomFilterSortDialog csd = new CustomFilterSortDialog(getActivity());
	    	csd.setDialogResult(new CustomFilterSortDialog.OnMyDialogResult (){
	    		// A non-null result replaces Options.criteria and redraws the pages; a null result
	    		// hides the filter indicator.
	    		public void finish(Criterion criterion){
	    			if (criterion != null){
	    				Options.criteria = criterion;
	    				refreshAdapter();
	    				if (setFilterStatus(criterion))
	    				  return;
	    				
	    			} else {
	    				tvFilterInd.setVisibility(View.GONE);
	    				tvFilterInd.setText("");
	    			}
	    		}
	    	});
	    	csd.show();
	    	break;
		}
		// Restores the default criteria and hides the indicator after a centred toast.
		case R.id.reset: {
			String remove_filter = getActivity().getResources().getString(R.string.remove_filter);
			Toast t=Toast.makeText(getActivity(), remove_filter, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			resetFilter();
			tvFilterInd.setText("");
			tvFilterInd.setVisibility(View.GONE);
			break;
		}
		case R.id.upgrade: {
			UpgradeHelper.showUpgradeScreen(getActivity());
			break;
		}
		case R.id.delete: {
			HashMap<Integer, Object> vh2 = vpAdapter.getViewHolders();
			// The summary page is skipped. The page shown at any other index is assumed to be a
			// loaded TaskView.
			if (cTl.get(currentItem).id != -1){
				TaskView tv = (TaskView)vh2.get(currentItem);
				tv.deleteCompletedTask();
				
				/* ALL task list update */
				if (tv.getLid() == -2) refreshAdapter();
				else{
					int lid = tv.getLid();
					reloadViewAt2(lid);
					final int all_lid = -2;
					new Thread(new Runnable() 
					{
			            public void run() {
			            	reloadViewAt2(all_lid);
			            }
			        }).start();
				}
			
			}
			
			// The toast is shown even on the summary page, where nothing was deleted.
			Toast t=Toast.makeText(getActivity(), "Completed has been deleted", Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			
			break;
		}
		case R.id.setting: {
			Intent i = new Intent(getActivity(), DefaultPreferences.class);
		    // Request code 3 makes onActivityResult reread options and rebuild after settings
		    // close.
		    startActivityForResult(i, 3);
			break;
		}
		default:
			result =  super.onOptionsItemSelected(item);
		}
        return result;
	}
	
	/**
	 * Returns true when the indicator is hidden and false when it shows filter text. Only ALL,
	 * BYDEFAULT and a non-null blank keyword count as the default; a null keyword shows the
	 * indicator when "mFilterInd" is on.
	 */
	private boolean setFilterStatus(Criterion criterion){
		boolean result = true;
		if (criterion.getFilterType() == Criterion.FILTER_TYPE.ALL && 
			criterion.getSortType() == SORTTYPE.BYDEFAULT &&
			criterion.getKeyword() != null &&
			criterion.getKeyword().toString().trim().length() == 0 ){
			tvFilterInd.setVisibility(View.GONE);
			tvFilterInd.setText("");
		}else{
			if (ContextManager.getPrefBool("mFilterInd", true)){
				tvFilterInd.setText(getFilterStr(criterion));
				tvFilterInd.setVisibility(View.VISIBLE);				
				result = false;
			}
			else {
				tvFilterInd.setVisibility(View.GONE);
				tvFilterInd.setText("");
			}
		}
		return result;
	}
	
	/**
	 * In the trial build, reaching Options.LIST_LIMITATION lists opens the upgrade screen and
	 * returns true.
	 */
	public boolean isListLimitationExceed(){
		if (Options.VERSION_TYPE == Options.VERSION_TRIAL){
			int count = CloudTask.dh.getListCount();
			if (count >= Options.LIST_LIMITATION){
				UpgradeHelper.showUpgradeScreen(getActivity());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * "mSync" 2 never syncs and 1 syncs only when bypass is true; other values always sync. The
	 * request goes to the sync service within this package, with a one-shot pending result under
	 * request code 24601 that returns to the activity.
	 */
	public void runSyncService(String action, boolean bypass){
		int SYNC_TYPE = ContextManager.getPrefs("mSync", 0);
		/* Sync disabled, or manual sync only unless bypassed */
		if ((SYNC_TYPE == 2) || (!bypass && SYNC_TYPE == 1)) return;
		
		if (miRefresh != null)
			miRefresh.setActionView(R.layout.indeterminate_progress_action);
		
		pbInd.setVisibility(View.VISIBLE);
		iSync.setVisibility(View.GONE);
    	Intent i = new Intent("com.obbemex.tasksntodos.Service.SyncrhonizedService").setPackage(getActivity().getPackageName());
    	i.putExtra("com.obbemex.SCRIPT", "SYNCHRONIZE");
    	i.putExtra("com.obbemex.SERVICE_ACTION", action);
    	i.putExtra("com.obbemex.PENDING_RESULT", getActivity().createPendingResult(24601, new Intent(), PendingIntent.FLAG_ONE_SHOT));
        getActivity().startService(i);
	}
	
	/**
	 * Reloads firstLid at once and positions it either by list position (isPos) or by task id; an
	 * id of -1 skips positioning. secLid is reloaded in a new thread.
	 */
	private void reloadView(int firstLid, final int secLid, int id, boolean isPos){
		reloadViewAt2(firstLid);
				
		if (id != -1) {
			if (isPos)
				reloadPositionInList(firstLid, id);
			else reloadViewAndPositionAt(firstLid, id);
		}
		
		new Thread(new Runnable() 
		{
			public void run() {
				reloadViewAt2(secLid);
			}
		}).start();
	}
	
	/**
	 * Saves a fresh default criteria. The spinners exist only on Honeycomb and newer extra large
	 * screens, so only there are they reset to ALL and default sort.
	 */
	private void resetFilter(){
		Criterion criterion = new Criterion(true);
		criterion.setSave(true);
		criterion.setFilterType(Criterion.FILTER_TYPE.ALL);
		criterion.setSortType(SORTTYPE.BYDEFAULT);
		criterion.setKeyword("");
		Options.criteria = criterion;
		
		if (VersionHelper.isHoneyComb()){
			if (ScreenHelper.isXLarge(getActivity().getApplicationContext())){
				spFilter.setSelection(2);
				spSort.setSelection(0);
			}
		}
		refreshAdapter();
	}

	/**
	 * Posted to the handler, so the redraw runs after the current work on that thread. Every page
	 * is redrawn and the current page is selected again.
	 */
	public void refreshAdapter(){
		handler.post(new Runnable() {
			public void run() {
				vp.getAdapter().notifyDataSetChanged();
				vp.setCurrentItem(currentItem);
			}
		});
	}
	
	/**
	 * Joins the sort text, the filter text and, when non-blank, the keyword text with the "and"
	 * string, e.g. title ascending, INCOMPLETE and "milk" gives the three resource strings joined
	 * by " and ".
	 */
	private String getFilterStr(Criterion criteria){
		String str = "";
		switch (criteria.getSortType()) {
		  case BYDATE_ASC: str = ContextManager.getString(R.string.str_filter_due_asc);break;
		  case BYDATE_DESC  : str = ContextManager.getString(R.string.str_filter_due_desc);break;
		  case BYCOMPLETE_ASC  : str = ContextManager.getString(R.string.str_filter_completed_asc);break;
		  case BYCOMPLETE_DESC  : str = ContextManager.getString(R.string.str_filter_completed_desc);break;
		  case BYTITLE_ASC  : str = ContextManager.getString(R.string.str_filter_title_asc);break;
		  case BYTITLE_DESC : str = ContextManager.getString(R.string.str_filter_title_desc);break;
		  case BYORDER : str = ContextManager.getString(R.string.str_filter_order);break;
		  case BYDEFAULT  : str =ContextManager.getString(R.string.str_filter_default);break;
		  case BYPRIORITY_ASC  : str = ContextManager.getString(R.string.str_filter_priority_asc);break;
		  case BYPRIORITY_DESC  : str = ContextManager.getString(R.string.str_filter_priority_desc);break;
		}
		
		switch (criteria.getFilterType()){
			case COMPLETE: 
			  str += " " + ContextManager.getString(R.string.and) + " " 
					    + ContextManager.getString(R.string.str_filter_complete);
			  break;
			case INCOMPLETE: 
				str += " " + ContextManager.getString(R.string.and) + " " 
						+ ContextManager.getString(R.string.str_filter_incomplete);
				break;
			case ALL: 
				str += " " + ContextManager.getString(R.string.and) + " " + 
						ContextManager.getString(R.string.str_filter_all);
				break;
		}
		
		String keyword = "";
		if (criteria.getKeyword() != null) {
			keyword = criteria.getKeyword();
			
			if (keyword.trim().length() > 0) {
			  if (criteria.getKeyword().trim().length() > 0)
			     str += " " + ContextManager.getString(R.string.and) + " " + 
			    		ContextManager.getString(R.string.str_filter_keyword, keyword);
			}
		}
	
		return str;
	}

	
	/**
	 * Creates the three default lists; the first also gets the initial task, due at midnight today
	 * local time (stored as UTC). The pages are then rebuilt, and in dual pane the list fragment
	 * is reloaded with its first row checked.
	 */
	public void createBogusTasklist(){
		String [] list_pro  = {
					ContextManager.getString(R.string.list_personal),
					ContextManager.getString(R.string.list_work),
					ContextManager.getString(R.string.list_others)
					};
		
	    String [] lists = list_pro;
	    
	    for (int i=0; i<lists.length; i++){
	    	  	CTaskList tlWrap = new CTaskList();
		    	TaskList tl = new TaskList();
		    	tlWrap.status = DAO.STATUS_MODIFIED;
				tlWrap.setColor(0);
				tlWrap.setTask(tl);
				tlWrap.getTaskList().title = lists[i];
				
				long id = CloudTask.dh.addTasklist(tlWrap);
	    	
	    	  if (i==0) {
	    		  /* Add initial task */
					CTask tw= new CTask();
					Task t = new Task();
					t.title = ContextManager.getString(R.string.initial_task);
					t.status = CTask.CONST_NEEDSACTION;
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					t.due = DateUtil.DateToRFC3339Zulu(cal.getTime());
					t.notes = ContextManager.getString(R.string.initial_notes);
					t.updated = DateUtil.RFC3339Now();
					tw.setTask(t);
					tw.lid = (int) id;
					tw.status = DAO.STATUS_MODIFIED;
					CloudTask.dh.addTask(tw);
	    	  }
	    }
	    reload();
	    if (mDualScreen && ContextManager.getTasklistFragment() != null){
	    	ContextManager.getTasklistFragment().reload();
	    	ContextManager.getTasklistFragment().setChecked(0);
	    }
	}
	
	/**
	 * Rebuilds the pages and, in dual pane, reloads the list fragment and checks its first row.
	 */
	public void fullReload(){
		reload();
		
		if (mDualScreen && ContextManager.getTasklistFragment() != null){
	    	ContextManager.getTasklistFragment().reload();
	    	ContextManager.getTasklistFragment().setChecked(0);
	    }
	}
}
