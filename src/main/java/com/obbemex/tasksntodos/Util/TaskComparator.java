/*
 * Provides Comparator implementations for sorting CTask lists. Most order by one field: title,
 * priority level, urgent flag, or the updated, due or completed timestamp. COrder and
 * CustomOrderComparator instead rank tasks by their parent and sibling links relative to an id
 * given at construction. The title, priority and three date comparators take a
 * Constants.SORT_ORDER and reverse their natural ordering for the opposite direction, while the
 * date ones parse RFC 3339 text through DateUtil on every comparison.
 */
package com.obbemex.tasksntodos.Util;

import com.obbemex.tasksntodos.Task.CTask;

import java.util.Comparator;
import java.util.Date;

public class TaskComparator {
	

	 /**
	  * These follow the Comparator sign convention: negative puts the first argument earlier,
	  * positive later.
	  */
	 static final int BEFORE = -1;
	 static final int EQUAL = 0;
	 static final int AFTER = 1;
	 
	 /**
	  * Ranks t1 against t2 using only t1's links: a task whose parent is the stored id and whose
	  * sibling is 0 comes first, a task whose sibling is t2 goes after t2, and any other pair is
	  * equal.
	  */
	 public static class COrder implements Comparator<CTask> {

		 private long id;
		 public COrder(long id) {
			 this.id = id;			 
		 }
		 
		@Override
		public int compare(CTask t1, CTask t2) {
			/**
			 * check parent = item.id and sibling-id = null
			 * check parent id = item.id and siblingid != null.id
			 */
			int result = EQUAL;
			// Comparing the boxed Long values with a primitive long unboxes them, so == compares
			// values; a null parent or sibling throws NullPointerException.
			Long pid = t1.parent;
			Long sid = t1.sibling;
			long id2 = t2.id;
			
			if( (pid==this.id)  && (sid==0)) {
				result = BEFORE;
			}else if(sid==id2){			
				result = AFTER;
			}			
			return result;
		}
	 }	
	
	 public static class OrderComparator implements Comparator<CTask> {
		 
		 public OrderComparator() {
			 
		 }
			@Override
			public int compare(CTask task, CTask task2) {
				int result = EQUAL;			 
				if(task.hasParent()==false &&  task.hasSibling()==false  ){
					result = AFTER;
				}else if(task.hasSibling()==true && task.hasParent()==false ){
					result = AFTER;
				}else if (task.hasParent()==true && task.hasSibling()==false){
					result = AFTER;
				}else if (task.hasParent()==true && task.hasSibling()==true){
					result = AFTER;
				}
				return result;
			}
	 }
	 
	 /**
	  * The second rule looks at t2: when t2's sibling equals t1's id, t1 goes BEFORE t2. Only
	  * BEFORE is ever assigned, so a pair matching neither rule compares equal.
	  */
	 public static class CustomOrderComparator implements Comparator<CTask> {

		 private long lid;
		 public CustomOrderComparator(long id) {
			 this.lid = id;			 
		 }
		 
		@Override
		public int compare(CTask t1, CTask t2) {
			/**
			 * check parent = item.id and sibling-id = null
			 * check parent id = item.id and siblingid != null.id
			 */
			int result = EQUAL;
			Long pid = t1.parent;
			Long sid = t1.sibling;
			long id = t1.id;
			long sid2 = t2.sibling;
			
			// Example: with lid = 7, a t1 with parent 7 and sibling 0 returns -1 whatever t2 is.
			if( (pid==lid) && (sid==0) ) {
				/** it is sibling task **/
				result = BEFORE;
			}
		    else if ( id==sid2  ) {
		    	/**it is parent task**/
				result = BEFORE;	
			}
			return result;
		}
	 }
	 /**
	  * Titles are upper-cased first, so case is ignored: "apple" vs "Banana" compares "APPLE" with
	  * "BANANA" and is negative under ASCENDING; any other sort order swaps the operands.
	  */
	 public static class TitleComparator implements Comparator<CTask> {
		 
		 Constants.SORT_ORDER sortOrder;
		 public TitleComparator(Constants.SORT_ORDER sortOrder){		 
			 this.sortOrder = sortOrder;
		 }
		 @Override
		 public int compare(CTask task1, CTask task2) {
			 String taskText1 = task1.getTask().title.toUpperCase();
			 String taskText2 = task2.getTask().title.toUpperCase();
			 return sortOrder==Constants.SORT_ORDER.ASCENDING?taskText1.compareTo(taskText2):taskText2.compareTo(taskText1);			
		 }
		}	 
	 
	 /**
	  * Always descending by title, case ignored.
	  */
	 public static class RTitleComparator implements Comparator<CTask> {
		 
		 public RTitleComparator(){		 
		 }
		 
		@Override
		public int compare(CTask task1, CTask task2) {
			String taskText1 = task1.getTask().title.toUpperCase();
			String taskText2 = task2.getTask().title.toUpperCase();
			return taskText2.compareTo(taskText1); 		
		}
	 }
	 
	    public static class PriorityComparator implements Comparator<CTask> {
	    	
		 Constants.SORT_ORDER sortOrder;
		 public PriorityComparator(Constants.SORT_ORDER sortOrder){		 
			 this.sortOrder = sortOrder;
		 }
			@Override
			public int compare(CTask task1, CTask task2) {
				int result = 0;
				int priority1 =  task1.priLvl;
				int priority2 =  task2.priLvl;
				
				// Under DESCENDING the higher priLvl comes first (3 vs 1 gives -1); any other
				// order puts the lower level first, and equal levels leave 0.
				if(sortOrder==Constants.SORT_ORDER.DESCENDING ){
					if( priority1 != priority2 ){
						result =  priority1 > priority2 ? -1: 1;
					} 
				}else{
					if(priority2 != priority1){
						result =  priority2 > priority1 ? -1: 1;
					}
				}
				return result;
			}
	    }
	    
	    public static class ModifiedDateComparator implements Comparator<CTask> {
	    	Constants.SORT_ORDER sortOrder;
	 	   
	 		public ModifiedDateComparator(Constants.SORT_ORDER sortOrder){		 
	 			this.sortOrder = sortOrder;	
	 		}	 
	 		@Override
	 		public int compare(CTask task1, CTask task2) {
	 			String modifiedDateTxT1 = task1.getTask().updated;
	 			String modifiedDateTxT2 = task2.getTask().updated;
	 			
	 			Date modifiedDate1 = null;
	 			Date modifiedDate2 = null;
	 			
	 			// task2's text is parsed first, so an IndexOutOfBoundsException from it leaves
	 			// both dates null and the pair compares equal; other exception types are not
	 			// caught here.
	 			try{
	 				
	 	 			if(modifiedDateTxT2 != null){	
	 	 				modifiedDate2 = DateUtil.parseRFC3339(modifiedDateTxT2);
	 	 			}		
		  			if(modifiedDateTxT1 != null){	
		  				modifiedDate1 = DateUtil.parseRFC3339(modifiedDateTxT1); 
		  			}	 			 
	 			}catch(IndexOutOfBoundsException e){
	 				e.printStackTrace();
	 			}
	 	 		// These checks run before sortOrder is read, so a task with no parsed date sorts
	 	 		// after a dated one in either direction: compare(undated, dated) is 1.
	 	 		if ( modifiedDate1 == null  &&   modifiedDate2 == null ) {
	 	 		    return 0;
	 	 		  }
	 	 		  if ( modifiedDate1 == null ) {
	 	 		    return 1;
	 	 		  }
	 	 		  if ( modifiedDate2 == null ) {
	 	 		    return -1;
	 	 		  }
	 	 		  
	 			// Only here does sortOrder matter; ASCENDING puts the earlier updated time first.
	 			return sortOrder==Constants.SORT_ORDER.ASCENDING?modifiedDate1.compareTo(modifiedDate2) : modifiedDate2.compareTo(modifiedDate1); 
	 		}	
	    }
	    
	    
	    /**
	     * Orders by due date with the same handling as ModifiedDateComparator: tasks without a
	     * parsed due date go last in both directions.
	     */
	    public static class DateComparator implements Comparator<CTask> {
		   Constants.SORT_ORDER sortOrder;
 
			public DateComparator(Constants.SORT_ORDER sortOrder){		 
				this.sortOrder = sortOrder;	
			}	 
			@Override
			public int compare(CTask task1, CTask task2) {
				String dueDateTxT1 = task1.getTask().due;
				String dueDateTxT2 = task2.getTask().due;
				
     			Date dueDate1 = null;
     			Date dueDate2 = null;
    			try{
  	 			if(dueDateTxT2 != null){	
     					dueDate2 = DateUtil.parseRFC3339(dueDateTxT2);
     				}
     				
    	 			if(dueDateTxT1 != null){	
    	 				dueDate1 = DateUtil.parseRFC3339(dueDateTxT1); 
    	 			}	 			 
    			}catch(IndexOutOfBoundsException e){
    				e.printStackTrace();
    			}
     			
    	 		if ( dueDate1 == null  &&   dueDate2 == null ) {
    	 		    return 0;
    	 		}
    	 		if ( dueDate1 == null ) {
    	 		    return 1;
    	 		}
    	 		if ( dueDate2 == null ) {
    	 		    return -1;
    	 		}    	 		  
				return sortOrder==Constants.SORT_ORDER.ASCENDING?dueDate1.compareTo(dueDate2) : dueDate2.compareTo(dueDate1); 
			}		
	    }
	   
	    /**
	     * Same scheme on the completed timestamp; tasks whose completed text is null go last.
	     */
	    public static class CompletedDateComparator implements Comparator<CTask> {
		   Constants.SORT_ORDER sortOrder;
 
			public CompletedDateComparator(Constants.SORT_ORDER sortOrder){		 
				this.sortOrder = sortOrder;	
			}	 
			@Override
			public int compare(CTask task1, CTask task2) {
				String completedDateTxT1 = task1.getTask().completed;
				String completedDateTxT2 = task2.getTask().completed;
				
     			Date completedDate1 = null;
     			Date completedDate2 = null;
     			try{
 	 			if(completedDateTxT2 != null){	
 	 				completedDate2 = DateUtil.parseRFC3339(completedDateTxT2);
 	 			}
 	 			if(completedDateTxT1 != null){	
 	 				completedDate1 = DateUtil.parseRFC3339(completedDateTxT1); 
 	 			}	    				
    			}catch(IndexOutOfBoundsException e){
    					e.printStackTrace();
    			}
    	 		if ( completedDate1 == null  &&   completedDate2 == null ) {
    	 		    return 0;
    	 		}
    	 		if ( completedDate1 == null ) {
    	 		    return 1;
    	 		}
    	 		if ( completedDate2 == null ) {
    	 		    return -1;
    	 		}  
    	 		  
			 
				 return sortOrder==Constants.SORT_ORDER.ASCENDING?completedDate1.compareTo(completedDate2) : completedDate2.compareTo(completedDate1); 
			}		
	    }	
	    
	    /**
	     * Tasks whose priority flag is true come before those where it is false; equal flags
	     * compare as 0.
	     */
	    public static class UrgentComparator implements Comparator<CTask> {

			@Override
			public int compare(CTask task1, CTask task2) {
				boolean lvl1 = task1.priority;
				boolean lvl2 = task2.priority;
				return  lvl1 == lvl2 ? 0 :  lvl1 == true ? -1 : 1 ;
			}
			
	    }	
	 
}
