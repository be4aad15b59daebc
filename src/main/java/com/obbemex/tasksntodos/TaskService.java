/*
 * Keeps the local task database, reached through DAO, in step with the remote Tasks service.
 * full_synchronize first pulls remote task lists and the tasks changed since the last sync,
 * settling conflicts by comparing updated timestamps. It then pushes local list changes
 * (syncUpdatesTasklist) and local task changes (syncRequiredUpdatedTask), and records the sync
 * time. The public wrappers synchronize, syncUpdatedTask and syncTaskList run one pass. On
 * IOException they call handleException, which may refresh the token, and retry once; a second
 * failure reaches the caller. Rows flagged STATUS_MODIFIED are the ones pushed, and each
 * successful remote write resets them to STATUS_NONE.
 */
package com.obbemex.tasksntodos;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Auth.GtasksTokenValidator;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.LOG;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class TaskService {

	/**
	 * Boundary between id spaces: getParentGID and insertTask treat a parent id greater than this
	 * as a task row and any other id as a task list row.
	 */
	private final long START_TASK_ID = 100000000;
	
	/**
	 * Alias the service accepts in place of a list id; it is used to fetch the user's default
	 * list.
	 */
	private final String DEFAULT_LIST = "@default";
	
	/**
	 * Current access token, replaced by handleException after a 401 or 403 response.
	 */
	private String token;

	private Tasks service;
	
	private GoogleAccessProtectedResource accessProtectedResource;
	
	private Context ctx;
	
	private DAO dh;
	
	/**
	 * Requests carry the token through accessProtectedResource, so a later setAccessToken call
	 * applies to every following request on the same client.
	 */
	public TaskService(Context ctx, String token)
	{

		Resources resources = ctx.getResources();
		String AppName = resources.getString(R.string.app_name);

		this.ctx = ctx;
		dh = new DAO(ctx, MyApplication.getDB());
		
		this.token = token;

		accessProtectedResource = new GoogleAccessProtectedResource(token);
		service = new Tasks(AndroidHttp.newCompatibleTransport(), accessProtectedResource,
				new JacksonFactory());
		
		service.accessKey = "YOUR_API_KEY";
		service.setApplicationName(AppName);
	}
	
	/**
	 * A minimal authenticated request; any failure, including a rejected token, reaches the caller
	 * as IOException.
	 */
	public void ping() throws IOException {
		service.tasklists.get(DEFAULT_LIST).execute();
	}
	
	/**
	 * The retry runs after any IOException, not only auth errors, and its own failure propagates;
	 * returns true whenever no exception escapes.
	 */
	public boolean synchronize() throws IOException
	{
		try {
			full_synchronize();
		} catch (IOException e) {

			e.printStackTrace();

			handleException(e);

			full_synchronize();
		}
		
		return true;
		
	}
	
	public boolean syncUpdatedTask() throws IOException
	{
		try {
			syncRequiredUpdatedTask();
		} catch (IOException e) {
			handleException(e);
			
			syncRequiredUpdatedTask();
		}
		
		return true;
	}
	
	public String getTaskGID(long id)
	{
		return dh.getTaskGID(id);
	}
	
	public String getListGID(long lid)
	{
		return dh.getGID((int) lid);
	}
	
	/**
	 * Example: pid 100000005 is above START_TASK_ID and resolves as a task gid; pid 3 resolves as
	 * a list gid; exactly 100000000 also takes the list branch.
	 */
	public String getParentGID(long pid)
	{
		String gpid ;
		
		if ( pid > START_TASK_ID) {
			gpid = dh.getTaskGID(pid);
		} else {
			gpid = dh.getGID((int)pid);
		}
		
		return gpid;
	}
	
	/**
	 * Errors are printed and swallowed, so the caller gets no sign that the clear failed.
	 */
	public void clear(String tasklist)
	{
		try {
			service.tasks.clear(tasklist).execute();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Walks every row DAO reports as needing upload: a new, undeleted task goes to insertTask; a
	 * modified deleted task is removed remotely then locally; any other modified task is compared
	 * with its remote copy, and whichever side is newer wins.
	 */
	public synchronized void syncRequiredUpdatedTask() throws IOException
	{
		List<CTask> requiredUpdatedTasks = dh.getRequiredUpdatedTask();

		for (CTask taskWrapper : requiredUpdatedTasks) {

            Task localTask = taskWrapper.getTask();
            
			/*
			 * 	Any task which is newly added from ANY list UI that task has no
			 * gtask gid and correspond tasklist gid will be received from sync call
			 * insert new task in case of 'null task id, not deleted, correspond tasklist gid exists'.
			 */
			if (taskWrapper.getTask().id == null && (taskWrapper.getTask().deleted == false) ) {

				// Without a list gid the task has nowhere to be inserted remotely, so it is not
				// inserted in this pass.
				String tasklist_gid = taskWrapper.getListGID(dh);

                if (tasklist_gid != null) {

                    insertTask(taskWrapper, localTask);
                    continue;
                }
			}
		
			switch (taskWrapper.status) {
			case DAO.STATUS_MODIFIED:
                boolean isLocalDeleted = taskWrapper.getTask().deleted;
                if (isLocalDeleted == true) {
                    if (localTask.id != null) {
                        try {

                            service.tasks.delete(taskWrapper.getListGID(dh),
                                    localTask.id).execute();
                            // If the remote delete throws, this line is skipped and the local row
                            // stays modified, so the next pass tries again.
                            deleteTask(taskWrapper);
							// Once the last member of a series is gone, getSeriesCountByMID gives
							// zero and the master row is removed; a result of -1 keeps it.
							if ( taskWrapper.masterId != 0) {
								int count = dh.getSeriesCountByMID((int) taskWrapper.masterId );
								if ( count != -1 &&  count == 0) {
									dh.delete(DAO.TABLES.TASK, "_id=" + taskWrapper.masterId, null);
								}
							}
						} catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        deleteTask(taskWrapper);
                    }
                } else {

                    Task remoteTask = null;

                    boolean isRemoteExists = true;

                    try {
                        remoteTask = service.tasks.get(taskWrapper.getListGID(dh),
                                localTask.id).execute();
                    } catch (Exception e) {


                        // Only a 404 marks the task as gone remotely; other errors leave
                        // remoteTask null, so the row is left untouched this pass.
                        if (e instanceof HttpResponseException) {
                            HttpResponseException h = (HttpResponseException) e;

                            if (h.response.statusCode == 404) {
                                isRemoteExists = false;
                            }
                        }

                    }
                    if (!isRemoteExists) {
                        deleteTask(taskWrapper);

                    } else {

                        if (remoteTask != null) {

                            // Both RFC 3339 times become millisecond values; for example local
                            // 10:00:05 against remote 10:00:00 makes the local copy win and be
                            // pushed.
                            DateTime d_localUpdatedTime = DateTime
                                    .parseRfc3339(localTask.updated);
                            DateTime d_remoteUpdatedTime = DateTime
                                    .parseRfc3339(remoteTask.updated);

                            long localTimeStamp = d_localUpdatedTime.value;
                            long remoteTimeStamp = d_remoteUpdatedTime.value;

                            if (localTimeStamp > remoteTimeStamp) {

                                boolean remoteIsDeleted = false;

                                if (remoteTask.deleted != null) {

                                    if (remoteTask.deleted == true) {
                                        remoteIsDeleted = true;
                                    } else {
                                        remoteIsDeleted = false;

                                    }
                                }

                                // A remote deletion wins even over a newer local edit.
                                if (remoteIsDeleted == true) {
                                    deleteTask(taskWrapper);

                                } else {
                                    Task t = service.tasks.update(
                                            taskWrapper.getListGID(dh), localTask.id,
                                            localTask).execute();
                                    // The update returns the stored task, whose id updateTask uses
                                    // to reposition it under the local parent and sibling.
                                    updateTask(taskWrapper, t);
                                }
                            } else  {

								boolean remoteIsDeleted = false;

								if (remoteTask.deleted != null) {

									if (remoteTask.deleted == true) {
										remoteIsDeleted = true;
									} else {
										remoteIsDeleted = false;
									}
								}

								if (remoteIsDeleted == true) {
									deleteTask(taskWrapper);

								} else {
									// With the local copy equal or older, the remote copy replaces
									// it and the status reset keeps it from being pushed again.
									taskWrapper.status = DAO.STATUS_NONE;
									taskWrapper.setTask(remoteTask);
									dh.updateTask(taskWrapper);
								}
                            }
                        }
                    }
                }
                break;
            }
		}
	}

	public synchronized boolean syncTaskList() throws IOException
	{
		try {
			syncUpdatesTasklist();
		} catch (IOException e) {
			
			handleException(e);
			
			syncUpdatesTasklist();
		}
		
		return true;
	}
	
	/**
	 * For each modified list: a deleted one is removed remotely when it has a gid and then locally
	 * with its tasks; a new one is inserted; any other is updated remotely.
	 */
	public synchronized void syncUpdatesTasklist() throws IOException {
		List<CTaskList> requiredUpdatedTaskList = dh.query(DAO.QUERY_LIST.REQUIRED_UPDATED_LIST);
		
		for (CTaskList tasklistWrapper : requiredUpdatedTaskList) {
			switch (tasklistWrapper.status) {
		
			case DAO.STATUS_MODIFIED:
				
				boolean isNew = tasklistWrapper.getTaskList().id == null;
				
				String tasklist_gid = tasklistWrapper.getTaskList().id;

				if (tasklistWrapper.isDeleted == 1) {
					
					if (tasklistWrapper.getTaskList().id == null ) {
						deleteList(tasklistWrapper.id);
					} else {
						
						// If this call throws, the local list is kept and the exception goes to
						// the caller's retry.
						service.tasklists.delete(tasklist_gid).execute();
						deleteList(tasklistWrapper.id);
					}
					
					break;
				}
				
				if (isNew) {
					
					TaskList newTasklist = tasklistWrapper.getTaskList();
					TaskList tl = service.tasklists.insert(newTasklist).execute();
					// The id assigned by the service is stored as the list's gid, which later lets
					// tasks in this list be inserted.
					updateNewTasklist(tl.id, tasklistWrapper.id);

				} else {
					
					try 
					{
						service.tasklists.update(tasklistWrapper.getTaskList().id, tasklistWrapper.getTaskList()).execute();
						updateNewTasklist(null, tasklistWrapper.id);
						
					} catch ( Exception e )
					{
						if ( e instanceof HttpResponseException)
						{
							// A 404 on update means the list was deleted remotely, so the local
							// list and its tasks are removed. Other answers go to the caller's retry.
							if ( ((HttpResponseException)e).response.statusCode == 404)
							{
								deleteList(tasklistWrapper.id);
							} else {
								throw (HttpResponseException) e;
							}
						} else {
							// Non-HTTP errors are only printed; the list keeps its modified status
							// and is retried on the next pass.
							e.printStackTrace();
						}
					}
				}
				
				break;
	
			}
		}
				
	}
	
	public synchronized void full_synchronize() throws IOException {
		
		Long ls = null;

	    String lastSync = null;
	    
	    long SYNC_TIME = Calendar.getInstance().getTimeInMillis();
	    
	    log("SYNC TIME:" + SYNC_TIME);

	    // With no previous sync, lastSync stays null and every task is listed, not only those
	    // changed since.
	    ls = dh.getLastSync(SYNC_TIME);

		if (ls != null) {

			// updatedMin expects an RFC 3339 UTC time string.
			lastSync = DateUtil.DateToRFC3339Zulu(DateUtil.timezoneconvert(ls)
					.getTime());
		}
		
		com.google.api.services.tasks.v1.model.TaskLists feed = service.tasklists.list()
				.execute();

		List<TaskList> tasklists = feed.items;

				// This exception is not an IOException, so the public wrappers do not retry it.
				if (tasklists == null) {
					throw new NullPointerException("Return Tasklists is empty");
				}
				
				// The default list gid, taken locally or fetched through the alias, marks which
				// newly added list row is the default.
				String tGid = dh.getDefaultList();
				
				if ( tGid == null )
				{
					TaskList defaultList = service.tasklists.get(DEFAULT_LIST).execute();
					tGid = defaultList.id;
					
				}
				
				// Local lists whose gid is missing from the remote feed are removed with their
				// tasks; lists without a gid have not been pushed yet and are kept.
				List<CTaskList> tlwList = dh.getAllList();
				
					for ( CTaskList tlw : tlwList )
					{
						boolean isExists = false;
						for ( TaskList tl : tasklists )
						{
							if ( tl.id.equals(tlw.getTaskList().id))
							{
								isExists = true;
							}
						}
						
						if (!isExists) {
							if ( tlw.getTaskList().id != null ) {
								int id = dh.getTaskListGID(tlw.getTaskList().id);
								deleteList(id);
							}
						}
					}
				
				for (TaskList tl : tasklists) {

					// adding all tasklist
					
					int lid;
				
					if (!dh
							.isRowExists("TASKLIST", tl.id )) {
						
						CTaskList cTl = new CTaskList();
						cTl.setTask(tl);
						cTl.status = DAO.STATUS_NONE;
					
						if (tGid.equals(tl.id))
						{
							cTl.isDefault = 1;
						}
	
						dh.addTasklist(cTl);

					} else {
						
						lid = dh.getTaskListGID(tl.id);
						CTaskList ctl = dh.getTaskListById(lid);
					
						// if tasklist title updated remotely
						if (!ctl.getTaskList().title.equalsIgnoreCase(tl.title) && ctl.status != DAO.STATUS_MODIFIED) {
						
							ctl.setTask(tl);
							dh.updateTasklist(ctl);
						}
					}
			
					Tasks.TasksOperations.List getTasksOperation = service.tasks.list(tl.id);
				
					// showDeleted lets remote deletions arrive so they can be removed locally;
					// updatedMin limits the listing to tasks changed since the last sync.
					getTasksOperation.showDeleted = true;

					if (lastSync != null) {

						getTasksOperation.updatedMin = lastSync;
					}

					com.google.api.services.tasks.v1.model.Tasks tasksResult = GTaskService2.allPages(getTasksOperation);

					if (tasksResult == null || tasksResult.items == null) {
						continue;
					}

					lid = dh.getTaskListGID(tl.id);
					
					for (Task task : tasksResult.items) {

						// delete from remote
						if (task.deleted != null ) {
							
							if ( task.deleted == true ) {
								
								dh.updateDeletedTaskPositionByGid(task.id);
								dh.delete(DAO.TABLES.TASK, "gid=?", new String[] { task.id });
								
							}
							
							continue;
						}

						// in case of insert, move and update getting loaded
						// simultaneously 'remote sync can override local change'
						// so we compare the timestamp 'update if remote is latest'.
						
						if (!dh.isRowExists("TASK", task.id)) {
							
							CTask cTask = new CTask();
							cTask.lid = lid;
							cTask.status = DAO.STATUS_NONE;
							cTask.setTask(task);
							dh.addTask(cTask);
							
						} else {
							
							CTask cTask = dh.getTaskByGid(task.id);
						
							if (cTask != null) {
								
								Task localTask = cTask.getTask();
								DateTime d_localUpdatedTime = null;
								long localTimeStamp;
								// A local time that cannot be parsed skips the task, so neither
								// side overwrites the other.
								try {
									d_localUpdatedTime = DateTime.parseRfc3339(localTask.updated);
									localTimeStamp = d_localUpdatedTime.value;
								} catch ( Exception e ) {
									LOG.D(TaskService.class, "Unable to parse updated" + e.getMessage());
									continue;
								}
								
								DateTime d_remoteUpdatedTime = DateTime
										.parseRfc3339(task.updated);
								
								long remoteTimeStamp = d_remoteUpdatedTime.value;

								// Equal timestamps leave both sides as they are.
								if (localTimeStamp > remoteTimeStamp) {

									Task updatedTask = service.tasks.update(tl.id, localTask.id, localTask).execute();
									
									ContentValues cv = new ContentValues();

									cv.put("list_id", lid);
									cv.put("_status", DAO.STATUS_NONE);
									// Only list, status and the returned modification time are
									// rewritten; the pushed fields already match the local row.
									cv.put("s_mod_time", updatedTask.updated);

									dh.updateTable("TASK", cv, "_id="
											+ cTask.id);

								} else if ( localTimeStamp < remoteTimeStamp ) {

									cTask.lid = lid;
									cTask.status = DAO.STATUS_NONE;
									cTask.setTask(task);
									dh.updateTask(cTask);
								}
							}
						}
					}
				}
			
			// List changes are pushed before task changes so that tasks in newly inserted lists
			// can find their list gid.
			syncUpdatesTasklist();
			
			syncRequiredUpdatedTask();
			
		
			// Recorded only when every step above succeeded; using the start time means changes
			// made during this pass are fetched again next time.
			dh.updateLastSync(SYNC_TIME);
	}
	
	private void log(String text)
	{
		LOG.D(TaskService.class, text);
	}
	
	/**
	 * For 401 or 403 the token is revalidated and installed in the client; if validation returns
	 * null the field becomes null while the client keeps the old token. A 503 is only logged; the
	 * caller retries in every case.
	 */
	private synchronized void handleException(IOException e) {

		if (e instanceof HttpResponseException) {

			HttpResponseException h = (HttpResponseException) e;

			if (h.response.statusCode == 401 || h.response.statusCode == 403) {
				System.err.println("Encountered "
						+ ((HttpResponseException) e).response.statusCode
						+ " error");
				
				this.token = GtasksTokenValidator.validateAuthToken(this.token, ctx);
				
				if ( this.token != null )
				{
					accessProtectedResource.setAccessToken(token);
					
				}
			}

			else if (h.response.statusCode == 503) {
				System.err.println("Encountered " + "503 error");
			}
		}
	}
	
	/**
	 * Removes the list row together with all task rows that point to it.
	 */
	private void deleteList(long list_id)
	{
		dh.delete(DAO.TABLES.TASKLIST,
				"_id=" + list_id , null);
				
		dh.delete(DAO.TABLES.TASK,
				"list_id=" + list_id, null);
	}
	
	private void deleteTask(CTask taskWrapper)
	{
		dh.updateDeletedTaskPosition(taskWrapper);
		dh.delete(DAO.TABLES.TASK, "_id='"
				+ taskWrapper.id + "'", null);
	}
	
	/**
	 * Sends the parent only when it is a task id and uses the sibling's gid as the previous task;
	 * on failure the row keeps no gid and is retried next pass.
	 */
	private void insertTask(CTask taskWrapper, Task localTask)
	{
		Tasks.TasksOperations.Insert insert = service.tasks.insert(taskWrapper.getListGID(dh),
				localTask);
			
		String pGid = getParentGID(taskWrapper.parent);
		String sGid = getTaskGID(taskWrapper.sibling);
			
		Task insertedTask = null;
			
		boolean isMoved = false;
			
		try {
				
			insert.parent = taskWrapper.parent > START_TASK_ID ? pGid : null;
			insert.previous = sGid;
			insertedTask = insert.execute();
			isMoved = true;
			
		} catch (Exception e) {
			
			e.printStackTrace();
		
		}
			
		if (isMoved == true) {
			
			ContentValues cv = new ContentValues();
			
			cv.put("position", insertedTask.position);
			cv.put("s_mod_time", insertedTask.updated);
			cv.put("gid", insertedTask.id);
			cv.put("_status", DAO.STATUS_NONE);
			
			dh.updateTable("TASK", cv, "_id="
					+ taskWrapper.id);
		}
	}
	
	/**
	 * A null gid leaves the stored gid unchanged and only clears the modified status.
	 */
	private void updateNewTasklist(String gid, long list_id)
	{
		ContentValues cv = new ContentValues();
		
		if ( gid != null )
			cv.put("gid", gid);
		
		cv.put("_status", DAO.STATUS_NONE);
		
		dh.updateTable("TASKLIST", cv, "_id="
				+ list_id);
	}
	
	/**
	 * Repositions a task already updated remotely; if the move fails the row stays modified, so
	 * the next pass compares timestamps again.
	 */
	private void updateTask(CTask taskWrapper, Task t)
	{
		long pid = taskWrapper.parent;
		long sid = taskWrapper.sibling;
		String lGid = dh.getGID(taskWrapper.lid);
		String currGID = t.id;
		String gpid = getParentGID(pid);
		
		Tasks.TasksOperations.Move mv = service.tasks.move(lGid,currGID);
		
		// updating move task
		boolean isMoved = false;
		// Sibling 0 places the task first under its parent. The parent is set only when it
		// resolves to a task's gid, not the list's.
		if (sid == 0) {
			if (gpid != null && !gpid.equals(lGid)) {

				mv.parent = gpid;
			}
		}

		else {
			// If either gid cannot be resolved, the move is sent with neither parent nor previous
			// set.
			String gsid = dh.getTaskGID(sid);

			if (gpid != null && gsid != null) {
				
				mv.previous = gsid;
				
				// a parent that is the list itself means a top-level task
				if (gpid.equals(lGid)) {
					
					mv.parent = null;
				} else {
					
					mv.parent = gpid;
				}
			}
		}

		Task mvt = null;
		
		try {
			mvt = mv.execute();
			
			isMoved = true;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	
		if (isMoved == true && mvt != null) {
			
			ContentValues cv = new ContentValues();
			
			cv.put("position", mvt.position);
			cv.put("s_mod_time", mvt.updated);
			cv.put("_status", DAO.STATUS_NONE);
			
			dh.updateTable("TASK", cv, "_id=" + taskWrapper.id);
		}
	}
}
