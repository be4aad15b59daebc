/*
 * Shows a dialog where the user picks a task filter, a sort order and a search keyword, and hands
 * the result back as a Criterion. onCreate builds the two spinners from string arrays, creates the
 * Criterion, then calls loadDefault to restore the last saved choices from PrefsManager into both
 * the widgets and the Criterion. The spinner listeners keep the Criterion in step with the
 * selections, and some sort choices also force or lock the filter. The OK button sets the trimmed
 * keyword, calls save or clear depending on the remember checkbox, and passes the Criterion to the
 * registered callback. Cancel passes null.
 */
package com.obbemex.tasksntodos.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.obbemex.tasksntodos.R;
import com.obbemex.tasksntodos.Util.Criterion;
import com.obbemex.tasksntodos.Util.EditTextUtil;
import com.obbemex.tasksntodos.Util.PrefsManager;

public class CustomFilterSortDialog extends Dialog {
	private Spinner spFilter;
	private Spinner spSort;
	private CheckBox chkRemember;
	/**
	 * Mirrors the remember checkbox; OKListener reads it to choose between criterion.save() and
	 * criterion.clear().
	 */
	private boolean isRememberSetting = false;
	
	private OnMyDialogResult mDialogResult;
	private Criterion criterion;
	private EditText etKeyword;
	/**
	 * Positions in R.array.sort_array; loadDefault and the sort listener select by these, so the
	 * entries of the array must stay in this order.
	 */
	public static final int SORT_DEFAULT=0, 
			                SORT_DUEDATE_ASC=1,
			                SORT_DUEDATE_DESC=2,
			                SORT_COMPLETE_ASC=3,
			                SORT_COMPLETE_DESC=4,
			                SORT_TITLE_ASC=5,
			                SORT_TITLE_DESC=6,
			                SORT_PRIORITY_ASC=7,
			                SORT_PRIORITY_DESC=8,
			                SORT_BY_ORDER=9;
	
	/**
	 * Positions in R.array.filter_array; loadDefault and the filter listener select by these, so
	 * the entries of the array must stay in this order.
	 */
	private final int FILTER_COMPLETE=0, FILTER_INCOMPLETE=1, FILTER_ALL=2;
	
	
	private SharedPreferences sp;
	private PrefsManager pm;
	
	
	public CustomFilterSortDialog(Context context){
		super(context);
		
		pm = new PrefsManager("MYPREFS");
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	
	/**
	 * Setup default value if exists
	 */
	private void loadDefault(){
		// Missing keys fall back to default sort, all tasks and an empty keyword.
		int sortType = pm.getInt("PREFS_SORTTYPE", Criterion.BYDEFAULT);
		int filterType = pm.getInt("PREFS_FILTERTYPE", Criterion.FILTER_ALL);
		String keyword = pm.getString("PREFS_KEYWORD", "");
		
		// A blank or whitespace-only stored keyword is ignored, but a non-blank one is restored
		// untrimmed.
		if(keyword.trim().toString().length() > 0){
			etKeyword.setText(keyword);	
			criterion.setKeyword(keyword);
		}
		
		if(filterType==Criterion.FILTER_COMPLETE){
			spFilter.setSelection(FILTER_COMPLETE);
			criterion.setFilterType(Criterion.FILTER_TYPE.COMPLETE);
		}else if(filterType==Criterion.FILTER_INCOMPLETE){
			spFilter.setSelection(FILTER_INCOMPLETE);
			criterion.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
		}else{
			spFilter.setSelection(FILTER_ALL);
			criterion.setFilterType(Criterion.FILTER_TYPE.ALL);
		}
		
		// Stored Criterion codes are mapped to spinner positions one by one because the two
		// numberings differ. For example, BYDATE_ASC selects position 1. An unrecognised code
		// changes neither the spinner nor the Criterion, which keeps whatever its constructor set.
		if(sortType==Criterion.BYCOMPLETE_ASC){
			spSort.setSelection(SORT_COMPLETE_ASC);
			criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_ASC);
		}else if(sortType==Criterion.BYCOMPLETE_DESC){
			spSort.setSelection(SORT_COMPLETE_DESC);
			criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_DESC);
		}else if(sortType==Criterion.BYDATE_ASC){
			spSort.setSelection(SORT_DUEDATE_ASC);
			criterion.setSortType(Criterion.SORTTYPE.BYDATE_ASC);
		}else if(sortType==Criterion.BYDATE_DESC){
			spSort.setSelection(SORT_DUEDATE_DESC);
			criterion.setSortType(Criterion.SORTTYPE.BYDATE_DESC);
		}else if(sortType==Criterion.BYTITLE_ASC){
			spSort.setSelection(SORT_TITLE_ASC);
			criterion.setSortType(Criterion.SORTTYPE.BYTITLE_ASC);
		}else if(sortType==Criterion.BYTITLE_DESC){
			spSort.setSelection(SORT_TITLE_DESC);
			criterion.setSortType(Criterion.SORTTYPE.BYTITLE_DESC);
		}else if(sortType==Criterion.BYDEFAULT){
			spSort.setSelection(SORT_DEFAULT);
			criterion.setSortType(Criterion.SORTTYPE.BYDEFAULT);
		}else if(sortType==Criterion.BYPRIORITY_ASC){
			spSort.setSelection(SORT_PRIORITY_ASC);
			criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_ASC);			
		}else if(sortType==Criterion.BYPRIORITY_DESC){
			spSort.setSelection(SORT_PRIORITY_DESC);
			criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_DESC);
		}else if(sortType==Criterion.BYORDER){
			spSort.setSelection(SORT_BY_ORDER);
			criterion.setSortType(Criterion.SORTTYPE.BYORDER);
		}
		
		
		// This runs before the checkbox listener is attached in onCreate, so restoring the checked
		// state does not write the preference again.
		if(sp.getBoolean("mRememberFilter", false)){
			isRememberSetting = true;
			chkRemember.setChecked(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_sort_dialog);
        // Stretches the dialog to the full window width; the height follows the content.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        
        
        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        spFilter = (Spinner)findViewById(R.id.spFilter);
        spSort = (Spinner)findViewById(R.id.spSort);
        chkRemember = (CheckBox)findViewById(R.id.chkRemember);
        etKeyword = (EditText)findViewById(R.id.etSearch);
        
        EditTextUtil.addClearButton(getContext(), etKeyword);
        
        //Setup spinner adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
    	        R.array.filter_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spFilter.setAdapter(adapter);
        
    	ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.sort_array, android.R.layout.simple_spinner_item);
    	sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spSort.setAdapter(sortAdapter);
    	
        
        setTitle(R.string.filter_or_sort);
        
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long arg3) {
				
				switch(position){
				case FILTER_COMPLETE:
					criterion.setFilterType(Criterion.FILTER_TYPE.COMPLETE);
					break;
				case FILTER_INCOMPLETE:
					criterion.setFilterType(Criterion.FILTER_TYPE.INCOMPLETE);
					break;
				case FILTER_ALL:
					criterion.setFilterType(Criterion.FILTER_TYPE.ALL);
					break;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
        
        spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long arg3) {
				// Re-enabling both widgets first means that moving off the by-order sort unlocks
				// them again.
				spFilter.setEnabled(true);
				etKeyword.setEnabled(true);
				
				
				switch(position){
				case SORT_DEFAULT:	
					criterion.setSortType(Criterion.SORTTYPE.BYDEFAULT);
					break;
				case SORT_DUEDATE_ASC:
					// Sorting by due date switches the filter to incomplete tasks. The sort
					// listener also does this when it is called for a selection restored by
					// loadDefault, so a stored filter can be overridden.
					spFilter.setSelection(FILTER_INCOMPLETE);
					criterion.setSortType(Criterion.SORTTYPE.BYDATE_ASC);
					break;
					
				case SORT_DUEDATE_DESC:
					spFilter.setSelection(FILTER_INCOMPLETE);
					criterion.setSortType(Criterion.SORTTYPE.BYDATE_DESC);
					break;
					
				case SORT_COMPLETE_ASC:
					criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_ASC);
					
					// Sorting by completion switches the filter to completed tasks.
					spFilter.setSelection(FILTER_COMPLETE);
					break;
					
				case SORT_COMPLETE_DESC:
					criterion.setSortType(Criterion.SORTTYPE.BYCOMPLETE_DESC);
					
					spFilter.setSelection(FILTER_COMPLETE);
					break;
					
				case SORT_TITLE_ASC:
					criterion.setSortType(Criterion.SORTTYPE.BYTITLE_ASC);
					break;
					
				case SORT_TITLE_DESC:
					criterion.setSortType(Criterion.SORTTYPE.BYTITLE_DESC);
					break;
				case SORT_PRIORITY_ASC:
					criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_ASC);
					break;

				case SORT_PRIORITY_DESC:
					criterion.setSortType(Criterion.SORTTYPE.BYPRIORITY_DESC);
					break;
					
				case SORT_BY_ORDER:
					// Manual order locks the filter to all tasks and clears and disables the
					// keyword.
					spFilter.setEnabled(false);
					spFilter.setSelection(FILTER_ALL);
					etKeyword.setEnabled(false);
					etKeyword.setText("");
					criterion.setSortType(Criterion.SORTTYPE.BYORDER);
				}
			}


			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });
        
        
        // Must exist before loadDefault, which writes into it directly, and before any spinner
        // callback uses it.
        criterion = new Criterion(true);
              
        //Setup dialog with default values
        loadDefault();

        btnSearch.setOnClickListener(new OKListener());
        btnCancel.setOnClickListener(new CancelListener());
        
        chkRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isRememberSetting = true;
				}else{
					isRememberSetting = false;
				}
				
				// The preference is written as soon as the box is toggled, not only when OK is
				// pressed.
				sp.edit().putBoolean("mRememberFilter", isRememberSetting).commit();
			}
		});
        
	}
	
	
	/**
	 * finish receives the chosen Criterion on OK and null on cancel.
	 */
	public interface OnMyDialogResult{
		void finish(Criterion criterion);
	}
	
	public void setDialogResult(OnMyDialogResult dialogResult){
		mDialogResult = dialogResult;
	}
	
	private class OKListener implements View.OnClickListener{
       @Override
        public void onClick(View v) {
    	   
		   // Without a registered callback nothing is set or saved, but the dialog is still
		   // dismissed.
		   if(mDialogResult != null){
			   // The keyword is read from the field only here, so typing does not update the
			   // Criterion until OK.
			   criterion.setKeyword(etKeyword.getText().toString().trim());
			   if(isRememberSetting){
    			   criterion.save();
			   }else{
				   criterion.clear();
			   }
			   
			   mDialogResult.finish(criterion);
		   }
		   
		   dismiss();
        }       
	}

   private class CancelListener implements View.OnClickListener{
        
       @Override
       public void onClick(View arg0) {
    	   if(mDialogResult != null){
    		   mDialogResult.finish(null); 
    	   }
           dismiss();   
       }    
   }

}
