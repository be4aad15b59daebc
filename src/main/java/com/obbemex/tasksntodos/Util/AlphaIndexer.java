/*
 * Turns CTask lists into display order and display sections. Two methods insert a new task
 * directly after its sibling or parent in a flat list, and the index methods build a LinkedHashMap
 * from a header label to that section's tasks. Because the map keeps insertion order, sections
 * come out in the order they are built. The run-based indexers (title letter, completed date, due
 * date, priority) start a new section whenever the label changes between neighbours, so they
 * expect input already sorted by that key. The summary indexers instead sort tasks into fixed
 * buckets and emit the non-empty ones in a set order.
 */
package com.obbemex.tasksntodos.Util;

import com.google.api.services.tasks.v1.model.Task;
import com.obbemex.tasksntodos.Task.CTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class AlphaIndexer {
	
	/**
	 * Places twNewItem directly after the task whose id matches its sibling, or after its parent
	 * when it has no sibling, so a sibling takes precedence over a parent. A task with neither, or
	 * whose target id is not in the list, is appended at the end. The list is changed in place and
	 * the scan stops at the first match, so duplicate ids resolve to the earliest one.
	 */
	public static void insertV2(List<CTask> tasks, CTask twNewItem) {
		
		int count = tasks.size();
		boolean isFound = false;
		
		
		// count is read once before the loop; it stays accurate because every add inside the loop
		// is followed at once by a return.
		for (int i = 0; i < count; i++) {
			
			if (twNewItem.hasParent() && twNewItem.hasSibling()) {
				
				if (tasks.get(i).id == twNewItem.sibling) {
					
					tasks.add(i + 1, twNewItem);
					return;
				}
				
			} else if (twNewItem.hasParent() && !twNewItem.hasSibling()) {
				
				if (tasks.get(i).id == twNewItem.parent) {
					
					tasks.add(i + 1, twNewItem);
					return;
					
				}
				
			} else if (!twNewItem.hasParent() && twNewItem.hasSibling()) {
				
				if (tasks.get(i).id == twNewItem.sibling) {
					
					tasks.add(i + 1, twNewItem);
					return;
				}
			}
		}
		
		if (!isFound) {
			
			tasks.add(twNewItem);
		}
	}
	
	
	
	

	
	/**
	 * Same placement rule as insertV2: after the sibling if one is set, otherwise after the
	 * parent, otherwise at the end. When the match is the last element, index i + 1 equals the
	 * size, so add appends; either way the new task sits immediately after its match.
	 */
	public static void insertion(List<CTask> tasks, CTask twNewItem) {
		
		int count = tasks.size();
		boolean isFound = false;
		
		
		for (int i = 0; i < count; i++) {
			
			CTask task = tasks.get(i);
			
			if (twNewItem.hasParent() && twNewItem.hasSibling()) {
				
				if (task.id == twNewItem.sibling) {
					
					boolean isEnd = i == count - 1;
					
					if (isEnd) {
						
						tasks.add(i + 1, twNewItem);
						
					} else {
						
						tasks.add(i + 1, twNewItem);
					}
					
					return;
				}
				
			} else if (twNewItem.hasParent()) {
				
				if (task.id == twNewItem.parent) {
					
					boolean isEnd = i == count - 1;
					
					if (isEnd) {
						
						tasks.add(i + 1, twNewItem);
						
					} else {
						
						tasks.add(i + 1, twNewItem);
					}
					
					return;
				}
				
			} else if (twNewItem.hasSibling()) {
				
				if (task.id == twNewItem.sibling) {
					
					boolean isEnd = i == count - 1;
					
					if (isEnd) {
						
						tasks.add(i + 1, twNewItem);
						
					} else {
						
						tasks.add(i + 1, twNewItem);
					}
					
					return;
				}
			}
		}
		
		if (!isFound) {
			
			tasks.add(twNewItem);
		}
	}
	
	
	//first char is index
	public static LinkedHashMap<String, List<CTask>> alphaDataIndex (List<CTask> twList) {
		
		// Keys are the upper-cased first character of each title, e.g. titles apple, Avocado, beer
		// give {A=[apple, Avocado], B=[beer]}. A new section starts whenever the letter differs
		// from the previous task's, so input must be sorted by title; if a letter reappears later,
		// put replaces its earlier list while the key keeps its first position.
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		String CURR_CHAR = null;
		boolean isFirst = true;
		
		for (CTask tw : twList) {
			
			
			// title must be non-null; an empty title falls back to the no-title header instead of
			// a letter.
			String title = tw.getTask().title;
			title = title.toUpperCase();
			
			String FIRST_CHAR;
			if (title.length() > 0) {
				
				FIRST_CHAR = title.substring(0, 1);
				
			} else {
				
				FIRST_CHAR = Constants.header_no_title;
			}
			
			// The first task seeds the current key, since CURR_CHAR is null until then and the
			// comparison below needs a value.
			if (isFirst) {	
				
				List<CTask> list = new ArrayList<CTask>();
				hm.put(FIRST_CHAR, list);
				list.add(tw);
				
				CURR_CHAR = FIRST_CHAR;
				isFirst = false;
				
			} else {
				
				if (!CURR_CHAR.equalsIgnoreCase(FIRST_CHAR)) {
					
					List<CTask> list = new ArrayList<CTask>();
					list.add(tw);
					
					hm.put(FIRST_CHAR, list);
					CURR_CHAR = FIRST_CHAR;
					
				} else {
					
					hm.get(CURR_CHAR).add(tw);
				}
			}
		}
		
		return hm;
		
	}
	
	/**
	 * Groups consecutive tasks by the day they were completed, under a label built from the RFC
	 * 3339 completed timestamp from weekday, day of month, month and year. Tasks with no
	 * completion time share the no-completed-date header. As with alphaDataIndex, equal labels
	 * must be adjacent in the input to land in one section.
	 */
	public static LinkedHashMap<String, List<CTask>> completedDateIndex (List<CTask> twList) {
		
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		TimeUtils TU = new TimeUtils();
		boolean isFirst = true;
		
		String CURR_DATE = null;
		
		for (CTask tw : twList) {
			
			Task task = tw.getTask();
			
			String dateStr;
			String date = task.completed;
			
			
			if (date != null) {
				
				Date dt = TU.parseRFC3339(date);
				// The java.util.Date getters work in the default time zone and are offset: getDay
				// is 0 for Sunday, getMonth is 0 for January, and getYear counts from 1900, hence
				// the added 1900.
				dateStr = DateUtil.getDayInEnglish(dt.getDay()) +  ", " + dt.getDate() + " " + DateUtil.getMonthInEnglish(dt.getMonth()) + " " + (dt.getYear() +1900);
				
			} else {
				
				dateStr = Constants.header_no_completed_date;
			}
			
			
			if (isFirst) {
				
				List<CTask> list = new ArrayList<CTask>();
				hm.put(dateStr, list);
				list.add(tw);
				
				CURR_DATE = dateStr;
				isFirst = false;
				
			} else {
				
				if (!CURR_DATE.equalsIgnoreCase(dateStr)) {
					
					List<CTask> list = new ArrayList<CTask>();
					list.add(tw);
					
					CURR_DATE = dateStr;
					hm.put(CURR_DATE, list);
					
				} else {
					
					hm.get(CURR_DATE).add(tw);
				}
			}
		}
		
		return hm;
		
	}
	
	/**
	 * Same run grouping as completedDateIndex but on the due timestamp, with tasks lacking a due
	 * date under the no-date header; labels are compared case-sensitively here.
	 */
	public static LinkedHashMap<String, List<CTask>> dateDataIndex (List<CTask> twList) {
		
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		TimeUtils TU = new TimeUtils();
		boolean isFirst = true;
		
		String CURR_DATE = null;
		
		for (CTask tw : twList) {
			
			Task task = tw.getTask();
				
			String dateStr;
			String date = task.due;
			
			if (date != null) {
				
				Date dt = TU.parseRFC3339(date);
				dateStr = DateUtil.getDayInEnglish(dt.getDay()) +  ", " + dt.getDate() + " " + DateUtil.getMonthInEnglish(dt.getMonth()) + " " + (dt.getYear() +1900);
				
			} else {
				
				dateStr = Constants.header_no_date;
			}
				
				
				
			if (isFirst) {
				
				List<CTask> list = new ArrayList<CTask>();
				hm.put(dateStr, list);
				list.add(tw);
				
				CURR_DATE = dateStr;
				isFirst = false;
					
			} else {
					
				if (!CURR_DATE.equals(dateStr)) {
					
					List<CTask> list = new ArrayList<CTask>();
					list.add(tw);
					
					CURR_DATE = dateStr;
					hm.put(CURR_DATE, list);
						
				} else {
					
					hm.get(CURR_DATE).add(tw);
				}
			}
		}
		
		return hm;
		
	}

	/**
	 * Splits a list into runs of flagged and unflagged tasks under PRIORITY and NO PRIORITY. Input
	 * should already be ordered by the flag, or a later run replaces the earlier list under the
	 * same key.
	 */
	public static LinkedHashMap<String, List<CTask>> priorityDataIndex(
			List<CTask> tasks) {
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		boolean isFirst = true;
		
		String CURRPRI = null;
		
		for (CTask taskWrap : tasks) {
			
			String PRI;
			
			boolean priority  = taskWrap.priority;
			
			if (priority) {
				
				PRI = "PRIORITY";
				
			} else {
				
				PRI = "NO PRIORITY";
			}
				
			if (isFirst) {
				
				CURRPRI = PRI;
				
				List<CTask> listTw = new ArrayList<CTask>();
				listTw.add(taskWrap);
				
				hm.put(CURRPRI, listTw);
				
				isFirst = false;
				
			} else {
				
				// Both labels are string literals, which Java interns, so comparing references
				// tells them apart.
				if (CURRPRI != PRI) {
					
					List<CTask> listTw = new ArrayList<CTask>();
					listTw.add(taskWrap);
					
					CURRPRI = PRI;
					
					hm.put(CURRPRI, listTw);
					
				} else {
					
					hm.get(CURRPRI).add(taskWrap);
					
				}
			}
			
		}
		
		return hm;
	}
	
	
	/**
	 * Like priorityDataIndex but on the numeric priLvl, which indexes the header array: 0 none, 1
	 * low, 2 medium, 3 high. Any level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static LinkedHashMap<String, List<CTask>> priorityDataIndex2(
			List<CTask> tasks) {
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		String[] priority = {
				Constants.header_priority_none, 
				Constants.header_priority_low, 
				Constants.header_priority_medium,
				Constants.header_priority_high};
		
		boolean isFirst = true;
		
		String CURRPRI = null;
		
		for (CTask taskWrap : tasks) {
			
			String PRI;
			
			int pri  = taskWrap.priLvl;
			
			PRI = priority[pri];
				
			if (isFirst) {
				
				CURRPRI = PRI;
				
				List<CTask> listTw = new ArrayList<CTask>();
				listTw.add(taskWrap);
				
				hm.put(CURRPRI, listTw);
				
				isFirst = false;
				
			} else {
				
				if (!CURRPRI.equals(PRI)) {
					
					List<CTask> listTw = new ArrayList<CTask>();
					listTw.add(taskWrap);
					
					CURRPRI = PRI;
					
					hm.put(CURRPRI, listTw);
					
				} else {
					
					hm.get(CURRPRI).add(taskWrap);	
				}
			}
			
		}
		
		return hm;
	}
	
	
	

	
	
	/**
	 * Puts each task into at most one summary bucket, checked in order: completed status first,
	 * then the priority flag, then the due date against the TimeUtils ranges, then no due date.
	 * Buckets are added to the map only when non-empty, in the fixed order urgent, overdue, today,
	 * tomorrow, next seven days, next thirty days, later, no date, completed, and map iteration
	 * follows that order.
	 */
	public static LinkedHashMap<String, List<CTask>> summaryDataIndex2(List<CTask> tasks) {
		
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		List<CTask> dueList 			= new ArrayList<CTask>();
		List<CTask> priList 			= new ArrayList<CTask>();
		List<CTask> todayList 			= new ArrayList<CTask>();
		List<CTask> tomorrowList 		= new ArrayList<CTask>();
		List<CTask> nexSevenDayList 	= new ArrayList<CTask>();
		List<CTask> nexLater 			= new ArrayList<CTask>();
		List<CTask> nexThirtyDayList 	= new ArrayList<CTask>();
		List<CTask> nodateList 			= new ArrayList<CTask>();
		List<CTask> completedList 		= new ArrayList<CTask>();
		
		TimeUtils TU 					= new TimeUtils();
		
		for (CTask taskWrap : tasks) {
			
			Task task = taskWrap.getTask();
			String dateStr = task.due;
			
			// status must be non-null; matching ignores case, so COMPLETED also counts.
			if (task.status.equalsIgnoreCase("completed")) {
				
				completedList.add(taskWrap);
				
			} else {
				
				if (taskWrap.priority) {
					
					priList.add(taskWrap);
				} else {
					
					if (dateStr != null) { 
						
						Date date = DateUtil.parseRFC3339(dateStr);
						
						// The range checks run from nearest to farthest and the first hit wins, so
						// a date that satisfies several checks lands only in the first. A date
						// matching none of them is left out of every bucket.
						if (TU.isOverDue(date)) {
							
							dueList.add(taskWrap);
							
						} else if (TU.isToday(date)) {
							
							todayList.add(taskWrap);
							
						} else if (TU.isTomorrow(date)) {
							
							tomorrowList.add(taskWrap);
							
						} else if (TU.isNext7Days(date)) {
							
							nexSevenDayList.add(taskWrap);
							
						} else if (TU.isNext30Days(date)) {
							
							nexThirtyDayList.add(taskWrap);
							
						} else if (TU.isLater(date)) {
							
							nexLater.add(taskWrap);
							
						}
	 				} else {
						
						if (task.due == null) {
							
							nodateList.add(taskWrap);
						}
					}	
				}
			}
		}
		
		
		// Map order comes from the order of these puts, not from the list declarations above.
		if (priList.size() > 0) {
			
			hm.put(Constants.header_urgent, priList);
		}
		
		if (dueList.size() > 0) {
			
			hm.put(Constants.header_overdue, dueList);
		}
		
		if (todayList.size() > 0) {
			
			hm.put(Constants.header_today, todayList);
		}
		
		if (tomorrowList.size() > 0) {
			
			hm.put(Constants.header_tomorrow, tomorrowList);
		}
		
		if (nexSevenDayList.size() > 0) {
			
			hm.put(Constants.header_next_seven_days, nexSevenDayList);
		}
		
		if (nexThirtyDayList.size() > 0) {
			
			hm.put(Constants.header_next_thirthy_days, nexThirtyDayList);
		}
		
		if (nexLater.size() > 0) {
			
			hm.put(Constants.header_thirty_days_later, nexLater);
		}
		
		if (nodateList.size() > 0) {
			
			hm.put(Constants.header_no_date, nodateList);
		}
		
		if (completedList.size() > 0) {
			
			hm.put(Constants.header_completed, completedList);
		}
		
		return hm;
	}
	
	
	
	
	
	

	
	
	
	
	/**
	 * Same bucketing and section order as summaryDataIndex2, but the date ranges come from
	 * DateUtil's static checks instead of a TimeUtils instance.
	 */
	public static LinkedHashMap<String, List<CTask>> summaryDataIndex(List<CTask> tasks) {
		
		LinkedHashMap<String, List<CTask>> hm = new LinkedHashMap<String, List<CTask>>();
		
		List<CTask> dueList 			= new ArrayList<CTask>();
		List<CTask> priList 			= new ArrayList<CTask>();
		List<CTask> todayList 			= new ArrayList<CTask>();
		List<CTask> tomorrowList 		= new ArrayList<CTask>();
		List<CTask> nexSevenDayList 	= new ArrayList<CTask>();
		List<CTask> nexLater 			= new ArrayList<CTask>();
		List<CTask> nexThirtyDayList 	= new ArrayList<CTask>();
		List<CTask> nodateList 			= new ArrayList<CTask>();
		List<CTask> completedList 		= new ArrayList<CTask>();
		
		int i = 0;
		
		for (CTask taskWrap : tasks) {
			
			Task task = taskWrap.getTask();
			String dateStr = task.due;
			
			i++;
			
						
			if (task.status.equalsIgnoreCase("completed")) {
				
				completedList.add(taskWrap);
				
			} else {
				
				if (taskWrap.priority) {
					
					priList.add(taskWrap);
					
				} else {
					
					if (dateStr != null) { 
						
						Date date = DateUtil.parseRFC3339(dateStr);
						
						if (DateUtil.isOverdue(date)) {
							
							dueList.add(taskWrap);
							
						} else if (DateUtil.isToday(date)) {
							
							todayList.add(taskWrap);
							
						} else if (DateUtil.isTomorrow(date)) {
							
							tomorrowList.add(taskWrap);
							
						} else if (DateUtil.isNextSevenDays(date)) {
							
							nexSevenDayList.add(taskWrap);
							
						} else if (DateUtil.isNextThirtyDays(date)) {
							
							nexThirtyDayList.add(taskWrap);
							
						} else if (DateUtil.isLater(date)) {
							
							nexLater.add(taskWrap);
							
						}
	 				} else {
						
						if (task.due == null) {
							
							nodateList.add(taskWrap);
						}
					}	
				}
			}
		}
		
		
		if (priList.size() > 0) {
			
			hm.put(Constants.header_urgent, priList);
		}
		
		if (dueList.size() > 0) {
			
			hm.put(Constants.header_overdue, dueList);
		}
		
		if (todayList.size() > 0) {
			
			hm.put(Constants.header_today, todayList);
		}
		
		if (tomorrowList.size() > 0) {
			
			hm.put(Constants.header_tomorrow, tomorrowList);
		}
		
		if (nexSevenDayList.size() > 0) {
			
			hm.put(Constants.header_next_seven_days, nexSevenDayList);
		}
		
		if (nexThirtyDayList.size() > 0) {
			
			hm.put(Constants.header_next_thirthy_days, nexThirtyDayList);
		}
		
		if (nexLater.size() > 0) {
			
			hm.put(Constants.header_thirty_days_later, nexLater);
		}
		
		if (nodateList.size() > 0) {
			
			hm.put(Constants.header_no_date, nodateList);
		}
		
		if (completedList.size() > 0) {
			
			hm.put(Constants.header_completed, completedList);
		}
		
		return hm;
	}
	
	/**
	 * Returns a new list of the tasks whose title contains searchTerm, matching case-sensitively
	 * and keeping input order. An empty term matches every task, and a null title or term throws
	 * NullPointerException.
	 */
	public static List<CTask> filterByName(List<CTask> tasks, String searchTerm) {
		
		List<CTask> foundList = new ArrayList<CTask>();
		
		for (CTask taskWrap : tasks) {
			
			if (taskWrap.getTask().title.contains(searchTerm)) {
				
				foundList.add(taskWrap);
			}
		}
		
		return foundList;
	}
}
