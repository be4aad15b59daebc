/*
 * Keeps a local SQLite task store (through DAO) and the Google Tasks v1 API in step, in both
 * directions. The public entry points synchronize, syncUpdatedTask and syncTaskList each run their
 * work once. On an IOException they call handleException, which may refresh the OAuth token held
 * by the shared Tasks client, and then run the work a second time; a second failure propagates. A
 * full sync first pushes locally modified lists, then modified tasks. It then drops local lists
 * the server no longer has, adds or renames lists, and pulls tasks changed since the last sync,
 * settling each conflict by comparing updated timestamps. Rows with STATUS_MODIFIED form the
 * outgoing queue.
 */
package com.obbemex.tasksntodos;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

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
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.DateUtil;
import com.obbemex.tasksntodos.Util.LOG;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class GTaskService2 {
	
	/**
	 * Current OAuth token; handleException replaces it when the server answers 401 or 403.
	 */
	private String token;
	/**
	 * Local ids above START_TASK_ID are read as task ids and ids at or below it as list ids, as
	 * getParentGID shows.
	 */
	private GoogleAccessProtectedResource accessProtectedResource;	private final long START_TASK_ID = 100000000L;
	private final String DEFAULT_LIST = "@default";
	private Tasks service;

	private DAO dh;	
	private Context ctx;
	
	public GTaskService2(Context ctx, String token) {

		String AppName = ctx.getResources().getString(R.string.app_name);
		
		this.ctx = ctx;
		dh = new DAO(ctx, MyApplication.getDB());
		this.token = token;
		// The service below holds this resource, so setting a new token on it later changes what
		// every following request sends.
		accessProtectedResource = new GoogleAccessProtectedResource(token);
		service = new Tasks(AndroidHttp.newCompatibleTransport(),
				accessProtectedResource, new JacksonFactory());
		service.accessKey = "YOUR_API_KEY";
		service.setApplicationName(AppName);
	}
	
	/*** Check validity of token ***/
	
	public void ping() throws IOException {
		// Any failure, such as an expired token, surfaces as an IOException to the caller.
		service.tasklists.get(DEFAULT_LIST).execute();
	}
	
	/****** Full Sync Task And Tasklist From server ***/
	public boolean synchronize() throws IOException {
		boolean isSuccess = false;

		try {
			// The retry in the catch is not guarded, so an error on the second attempt leaves this
			// method as an exception; whenever it returns normally the result is true.
			full_synchronize();
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
			handleException(e);
			full_synchronize();
			isSuccess = true;
		}
		
		return isSuccess;
	}
	
	/*** Update, Delete and Add only modified task since last sync ***/
	public boolean syncUpdatedTask() throws IOException {
		boolean isSuccess = false;
		
		try { syncRequiredUpdatedTask(); isSuccess = true;}
		catch(IOException e) 
		{ handleException(e); syncRequiredUpdatedTask(); isSuccess = true; }
		
		return isSuccess;
	}
	
	/**** Helper methods ***/
	
	public String getTaskGID(long id) { return dh.getTaskGID(id); }
	/**
	 * The list id is cast to int because the list lookup takes an int key.
	 */
	public String getListGID(long lid) { return dh.getGID((int)lid); }	
	
	public String getParentGID(long pid) {
		
		String gpid; 
		// The parent id can name either a task or a list: 100000005 is above the threshold and
		// resolves to a task GID, while 3 resolves to the GID of list 3.
		if(pid > START_TASK_ID) gpid = dh.getTaskGID(pid);
		else gpid = dh.getGID((int)pid); 
		return gpid;
	}
	
	/*****
	 * Sync modified task
	 *****/
	
	public synchronized void syncRequiredUpdatedTask() throws IOException { 
		
			final List<CTask> requiredUpdatedTasks = dh.getRequiredUpdatedTask();
			
			for(CTask taskWrapper : requiredUpdatedTasks) {
			
				final Task localTask = taskWrapper.getTask();
						
				// A task with no server id, not marked deleted, and in a list the server already
				// knows is new and gets inserted; every other queued row falls to the status
				// switch.
				if(taskWrapper.getTask().id == null &&
						taskWrapper.getTask().deleted == false &&
								taskWrapper.getListGID(dh) != null) {
					
					final Tasks.TasksOperations.Insert insert = service.tasks.insert(					
							taskWrapper.getListGID(dh), localTask);
					
					String pGid = getParentGID(taskWrapper.parent);
					getListGID(taskWrapper.lid);
					String sGid = getTaskGID(taskWrapper.sibling);
					
					Task insertedTask = null;
					boolean isMoved = false;
					
					try {
						// A parent at or below the threshold is a list, so the task is inserted at
						// top level with no parent.
						insert.parent = taskWrapper.parent > START_TASK_ID ? pGid : null;
						insert.previous = sGid;
						insertedTask = insert.execute();
						isMoved = true;
					} catch (Exception e) {
						e.printStackTrace();
						insert.parent = null;
						insert.previous = null;
						insertedTask = insert.execute();						
					}
					
					// The row takes the server's copy whether the placed or the plain insert made it.
					if(insertedTask != null) {
						
						final ContentValues cv = new ContentValues();
						cv.put("position", insertedTask.position);
						cv.put("s_mod_time", insertedTask.updated);
						cv.put("gid", insertedTask.id);
						cv.put("_status", DAO.STATUS_NONE);
						dh.updateTable("TASK", cv, "_id="+taskWrapper.id);					
					}					
					
				} else {
					
					// Only STATUS_MODIFIED rows are acted on; any other status is left untouched.
					switch (taskWrapper.status) {
			
					case DAO.STATUS_MODIFIED:
			
						boolean deleted = taskWrapper.getTask().deleted;
						
						if (deleted) {
							if (localTask.id != null) {
								// The local row is removed only after the server delete succeeds;
								// on an IOException it stays queued and is tried again on the next
								// sync.
								try {
									service.tasks
											.delete(taskWrapper.getListGID(dh),
													localTask.id).execute();
									dh.updateDeletedTaskPosition(taskWrapper);
									dh.delete(DAO.TABLES.TASK, "_id='"+taskWrapper.id+"'", null);
									
									L(taskWrapper.getTask().title+" deleted from Server And Local");
									
									/** if there are no tasks exists for this event thus will delete entire event **/
									if(taskWrapper.masterId != 0) {									
									  int count = dh.getSeriesCountByMID((int) taskWrapper.masterId);
									  // A count of -1 is never treated as empty; only a confirmed
									  // count of zero removes the master row of the series.
									  if(count != -1 && count == 0) {
										  dh.delete(DAO.TABLES.TASK, "_id="+taskWrapper.masterId, null);
										  L(taskWrapper.getTask().title+" delete master ID"+taskWrapper.masterId);										  
									  }
									}
								
								} catch (IOException e) {
									e.printStackTrace();
									L(taskWrapper.getTask().title+" Delete SYNC Error"+e.getMessage());
								}
							} else {
								// A task that never reached the server needs no remote call and is
								// simply removed locally.
								dh.updateDeletedTaskPosition(taskWrapper);
								dh.delete(DAO.TABLES.TASK, "_id='"+taskWrapper.id+"'", null);
								L(taskWrapper.getTask().title+" Deleted From Local ");
							}
						} else {
							Task remoteTask = null;
							boolean isRemoteExists = true;

							try {
								remoteTask = service.tasks.get(
										taskWrapper.getListGID(dh), localTask.id)
										.execute();
							} catch (Exception e) {
								// Only a 404 means the task is gone. Any other error leaves
								// remoteTask null with isRemoteExists true, so nothing below runs
								// and the row stays queued.
								if (e instanceof HttpResponseException
										&& ((HttpResponseException) e).response.statusCode == 404) {
									isRemoteExists = false;
									L(taskWrapper.getTask().title+ " no longer exists");
								}
							}

							if (!isRemoteExists) {
								dh.updateDeletedTaskPosition(taskWrapper);
								dh.delete(DAO.TABLES.TASK, "_id='"+taskWrapper.id+"'", null);
								L(taskWrapper.getTask().title+" Deleted From Local(SERVER ALREADY DELETED) ");
							} else {

								if (remoteTask != null) {
									/*** check remote version ***/
									long localTimeStamp = DateTime.parseRfc3339(localTask.updated).value;
									long remoteTimeStamp = DateTime.parseRfc3339(remoteTask.updated).value;

									// Local wins only when strictly newer. An equal or older local
									// stamp takes the server copy in the else branch, unless the
									// server has marked the task deleted.
									if (localTimeStamp > remoteTimeStamp) {
										deleted = false;
										if (remoteTask.deleted != null)
											if (remoteTask.deleted)
												deleted = true;
											else
												deleted = false;

										if (deleted) {
											dh.updateDeletedTaskPosition(taskWrapper);
											dh.delete(DAO.TABLES.TASK, "_id='"+taskWrapper.id+"'", null);
											L(taskWrapper.getTask().title+" Deleted From Local(SERVER ALREADY DELETED) ");
										} else {

											// The content update is sent before the move, so a
											// failed move still leaves the new content on the
											// server.
											Task t = service.tasks.update(taskWrapper.getListGID(dh),
													localTask.id, localTask).execute();

											long pid = taskWrapper.parent;
											long sid = taskWrapper.sibling;

											String lGid = dh.getGID(taskWrapper.lid);
											String currGID = t.id;
											
											String gpid = getParentGID(pid);

											final Tasks.TasksOperations.Move mv = service.tasks.move(lGid, currGID);
											
											Task mvt = null;
											boolean isMoved = false;

											// A sibling id of 0 means the task is the first child.
											// It gets a parent only when the parent GID differs
											// from the list GID, that is, when the parent is a
											// task.
											if (sid == 0) { // SUBTASK
												if (gpid != null && !gpid.equals(lGid))
													mv.parent = gpid;
											} else { // SIBLING
												String gsid = dh.getTaskGID(sid);
												if (gpid != null && gsid != null) {
													mv.previous = gsid;
													// A parent GID equal to the list GID means the task
													// is a root task placed after its sibling, so the
													// parent is cleared.
													if (gpid.equals(lGid)) {
														/** ROOT TASK **/
														mv.parent = null;
													} else {
														/** SUBTASK **/
														mv.parent = gpid;
													}
												}
											}

											try {
												mvt = mv.execute();
												isMoved = true;
											} catch (Exception e) {
												e.printStackTrace();												
											}

											// The local status is reset only after a successful
											// move; if the move fails, the row stays modified and
											// is processed again next time.
											if (isMoved && mvt != null) {												
												final ContentValues cv = new ContentValues();
												cv.put("position", mvt.position);
												cv.put("s_mod_time", mvt.updated);
												cv.put("_status", DAO.STATUS_NONE);						
												dh.updateTable("TASK", cv, "_id="+taskWrapper.id);
											}
											L(taskWrapper.getTask().title+ " updated copy to server");											
										}
									} else {										
										deleted = false;
										if (remoteTask.deleted != null)
											if (remoteTask.deleted)
												deleted = true;
											else
												deleted = false;
										if (deleted) {
											dh.updateDeletedTaskPosition(taskWrapper);
											dh.delete(DAO.TABLES.TASK, "_id='"+taskWrapper.id+"'", null);
											L(taskWrapper.getTask().title+" Deleted From Local(SERVER ALREADY DELETED) ");
										} else {
											// The server copy replaces the local one and the row
											// leaves the queue.
											taskWrapper.status = DAO.STATUS_NONE;
											taskWrapper.setTask(remoteTask);
											dh.updateTask(taskWrapper);
											L(taskWrapper.getTask().title+ " updated task from server");
										}
									}
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
	}
	
	/**
	 * Errors are printed and not rethrown, so callers cannot tell whether the clear succeeded.
	 */
	public void clear(String tasklist) {
		try {
			service.tasks.clear(tasklist).execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* Sync Tasklist From Local to Server */
	public synchronized boolean syncTaskList() throws IOException {
			boolean isSuccess = false;
		
			// Same once-plus-one-retry pattern as synchronize.
			try { syncUpdatesTasklist(); isSuccess = true; }
			catch(IOException e) { handleException(e); syncUpdatesTasklist(); isSuccess = true; };
			
			return isSuccess;
		}	

	public synchronized void syncUpdatesTasklist() throws IOException {
	
			final List<CTaskList> requiredUpdatedTaskList = dh.query(DAO.QUERY_LIST.REQUIRED_UPDATED_LIST);
			
			for(CTaskList tasklistWrapper : requiredUpdatedTaskList) {
				switch (tasklistWrapper.status) {
				case DAO.STATUS_MODIFIED:	
					
					final boolean isNew = (tasklistWrapper.getTaskList().id ==  null);
					
					boolean isDeleted = (tasklistWrapper.isDeleted == 1);
					
					if (isDeleted) {
						
						// A list with no server id exists only locally, so it is removed from
						// local storage along with its tasks, with no remote call.
						if (tasklistWrapper.getTaskList().id == null) {
							
							dh.delete(DAO.TABLES.TASKLIST, "_id="+tasklistWrapper.id, null);
							dh.delete(DAO.TABLES.TASK, "list_id="+tasklistWrapper.id, null);
							L(tasklistWrapper.getTaskList().title+" list deleted from local(only exists in local)");
						
						} else {
							
							final String tasklist_id = tasklistWrapper.getTaskList().id;
							
							try {										
								service.tasklists.delete(tasklist_id).execute();
								 dh.delete(DAO.TABLES.TASKLIST, "_id="+tasklistWrapper.id, null);
								 dh.delete(DAO.TABLES.TASK, "list_id="+tasklistWrapper.id, null);
							} catch (Exception e) {
								e.printStackTrace();
								// A 404 means the server list is already gone, so the local copy
								// is removed as well. Other errors keep the local list and its
								// tasks queued for the next sync.
								if (e instanceof HttpResponseException) {
									HttpResponseException h = (HttpResponseException) e;
									if (h.response.statusCode == 404) { //NOT_FOUND
										 dh.delete(DAO.TABLES.TASKLIST, "_id="+tasklistWrapper.id, null);
										 dh.delete(DAO.TABLES.TASK, "list_id="+tasklistWrapper.id, null);										
									}
								}
							}
							
							L(tasklistWrapper.getTaskList().title+" list deleted from local and Server");							
						}
															
					} else {
						if (isNew) { //ADD NEW TO SERVER
							final TaskList newTasklist = tasklistWrapper.getTaskList();
							final TaskList tl = service.tasklists.insert(newTasklist).execute();
							
							final ContentValues cv = new ContentValues();
							cv.put("gid", tl.id);
							cv.put("_status", DAO.STATUS_NONE);
							dh.updateTable("TASKLIST", cv, "_id="+tasklistWrapper.id);
							L(tasklistWrapper.getTaskList().title+" list added to Server");
							// The new server id is stored, so later syncs treat this list as
							// existing and never insert it twice.
							continue;
							
						} else { //ITS MODIFICATION
							
							boolean isExists = true;
							
							try { service.tasklists.get(tasklistWrapper.getTaskList().id).execute(); }
							catch(Exception e) {
								// A non-404 HTTP error is ignored here: isExists stays true and
								// the update below is still attempted, so an IOException from it
								// leaves this method.
								if(e instanceof HttpResponseException) {									
									if(((HttpResponseException)e).response.statusCode == 404) {
										isExists = false;
										isDeleted = true;
										L(tasklistWrapper.getTaskList().title+" already deleted from Server");
									}
								} else {
									e.printStackTrace();
									L(tasklistWrapper.getTaskList().title+" has other errors"+e.getMessage());
								}
							}
							
							if(!isExists) 	{
								dh.delete(DAO.TABLES.TASKLIST, "_id="+tasklistWrapper.id, null);
								dh.delete(DAO.TABLES.TASK, "list_id="+tasklistWrapper.id, null);
								L(tasklistWrapper.getTaskList().title+" deleted from server thus will delete local copy ");
							} else {
								// The whole local TaskList is sent as the new server state, then
								// the row is marked clean.
								service.tasklists.update(tasklistWrapper.getTaskList().id, tasklistWrapper.getTaskList()).execute();
								final ContentValues cv = new ContentValues();
								cv.put("_status", DAO.STATUS_NONE);
								dh.updateTable("TASKLIST", cv, "_id="+tasklistWrapper.id);
								L(tasklistWrapper.getTaskList().title+" updated copy to server");
							}
						}
					}		
					break;		
				default:
					break;			
				}
			}		
	}

	public synchronized void full_synchronize() throws IOException {

		// This time is passed to getLastSync; the stamp recorded at the end is taken separately,
		// when the sync finishes.
		final long SYNC_TIME = Calendar.getInstance()
				.getTimeInMillis();
		
		L("SYNC TIME:"+SYNC_TIME);

		final Long ls = dh.getLastSync(SYNC_TIME);

		// Local changes are pushed before anything is pulled, so the pull below does not overwrite
		// pending edits with older server data.
		syncUpdatesTasklist();
		syncRequiredUpdatedTask();

		String lastSync = null;

		if (ls != null)
			lastSync = DateUtil.DateToRFC3339Zulu(DateUtil.timezoneconvert(ls).getTime());

			final List<TaskList> tasklists = service.tasklists.list().execute().items;
			
			if (tasklists == null)
				throw new NullPointerException("Return Tasklists is empty");
			
			// The default list GID comes from the local store; only when none is stored is it
			// fetched from the server through the @default alias.
			String tGid = dh.getDefaultList();
			
			if(tGid == null) {
				final TaskList defaultList = service.tasklists.get(DEFAULT_LIST).execute();
				tGid = defaultList.id;
			}
		
		final List<CTaskList> tlwList = dh.getAllList();
				
			for(CTaskList tlw : tlwList) {
				boolean isExists = false;
				for (TaskList tl : tasklists) {
					if(tl.id.equals(tlw.getTaskList().id))
						isExists = true;
				}
				// Local lists with a server id that the server no longer returns are removed with
				// their tasks. Lists with no server id are kept.
				if(!isExists) {
				if(tlw.getTaskList().id != null) {
					int id = dh.getTaskListGID(tlw.getTaskList().id);
					dh.delete(DAO.TABLES.TASKLIST, "gid='"+tlw.getTaskList().id+"'", null);
					dh.delete(DAO.TABLES.TASK, "list_id="+id, null);
				}
				}				
			}
		
		int colorInd = 0;
			for (TaskList tl : tasklists) {
				
				if (!dh.isRowExists("TASKLIST", tl.id)) {

					CTaskList cTl = new CTaskList();
					cTl.setTask(tl);					
					// Colors are handed out in turn only to newly added lists, wrapping at the
					// end: with three colors, the fourth new list gets index 0 again.
					cTl.setColor(Color.parseColor(Constants.DEF_COLOR[colorInd]));
					cTl.status = DAO.STATUS_NONE;
					
					if(tGid.equals(tl.id))
						cTl.isDefault = 1;  
										
					dh.addTasklist(cTl);
					L(tl.title+" added to gogole server, update to local");
					colorInd++;
					
					if(colorInd == Constants.DEF_COLOR.length) colorInd = 0;
					
				} else {
					
					final int lid = dh.getTaskListGID(tl.id);
					final CTaskList ctl = dh.getTaskListById(lid);
					
					// A server rename is applied only if the titles differ ignoring case and the
					// local list has no pending edit, so a local rename is not lost.
					if (!ctl.getTaskList().title.equalsIgnoreCase(tl.title) && 
							ctl.status != DAO.STATUS_MODIFIED) {
						ctl.setTask(tl);
						L(tl.title+" update name changes from server to local list");
						dh.updateTasklist(ctl);
					}
				}

				// ////// Add Tasks ///////////

				final List<Task> tlist;
				final com.google.api.services.tasks.v1.Tasks.TasksOperations.List getTasksOperation = service.tasks
						.list(tl.id);

				// Deleted and hidden tasks are requested too, so that removals on the server can
				// be mirrored locally.
				getTasksOperation.showDeleted = true;
				getTasksOperation.showHidden = true;

				if (lastSync != null)
					getTasksOperation.updatedMin = lastSync;

					// All pages are merged, so lists larger than one response page are fully
					// reconciled.
					com.google.api.services.tasks.v1.model.Tasks tasksResult = allPages(getTasksOperation);
				
				if(tasksResult != null && tasksResult.items != null) {
					
					int lid = dh.getTaskListGID(tl.id);
					tlist = tasksResult.items;
					
					for (Task task : tlist) {
		
						// Any task whose deleted field is set, whether true or false, goes no
						// further than this block; only true removes it locally.
						if (task.deleted != null) {
							if (task.deleted) {			
								dh.updateDeletedTaskPositionByGid(task.id);							
								dh.delete(DAO.TABLES.TASK, "gid='"+task.id+"'", null);
								L(task.title+" delete local (server already deleted)");
							}
							continue;
						} else
		
						if (task.hidden != null) {
							if (task.hidden) {						
								dh.updateDeletedTaskPositionByGid(task.id);							
								dh.delete(DAO.TABLES.TASK, "gid='"+task.id+"'", null);
								L(task.title+" delete local (server already deleted)");
							}
							continue;
						} else {
							if (!dh.isRowExists("TASK", task.id)) {
								final CTask cTask = new CTask();
								cTask.lid = lid;
								cTask.status = DAO.STATUS_NONE;
								cTask.setTask(task);
								
								dh.addTask(cTask);
								L(task.title+" doesn't exists in local, adding...");
								
							} else {
		
								final CTask cTask = dh.getTaskByGid(task.id);
								if (cTask != null) {
		
									final Task localTask = cTask.getTask();
		
									long localTimeStamp; 
									try {
									   localTimeStamp = DateTime.parseRfc3339(
											localTask.updated).value;
									} catch(Exception e) {
										LOG.D(GTaskService2.class, "Unable to parse updated"+e.getMessage());
										continue;
									}
									
									long remoteTimeStamp = DateTime.parseRfc3339(
											task.updated).value;
		
									// Newer local data is pushed and the server's returned updated
									// time is stored. Older local data is replaced by the server
									// copy. Equal stamps change nothing.
									if (localTimeStamp > remoteTimeStamp) {
										
										final Task updatedTask = service.tasks.update(tl.id, localTask.id, localTask).execute();
										
										ContentValues cv = new ContentValues();
										cv.put("list_id", lid);
										cv.put("_status", DAO.STATUS_NONE);										
										cv.put("s_mod_time", updatedTask.updated); //updated by server
										
										dh.updateTable("TASK", cv, "_id="+cTask.id);
										
										L(localTask.title+" updated to server...");
																			
									} else if (localTimeStamp < remoteTimeStamp) {										
										cTask.lid = lid;
										cTask.status = DAO.STATUS_NONE;
										cTask.setTask(task);
										dh.updateTask(cTask);
										L(localTask.title+" updated from server...");
									}
								}
							}
						}
					}
				}
			}
		
		// Reached only if nothing above threw, so a failed sync leaves the previous last-sync time
		// and the next run fetches the same range again.
		dh.updateLastSync(System.currentTimeMillis());
	}
	
	private void L(String text) { LOG.D(GTaskService2.class, text); }

	/** Runs the list request for every page of its answer; later pages join the first page's items. */
	static com.google.api.services.tasks.v1.model.Tasks allPages(Tasks.TasksOperations.List list) throws IOException {
		com.google.api.services.tasks.v1.model.Tasks tasksResult = list.execute();
		while (tasksResult != null && tasksResult.nextPageToken != null) {
			// The token is set on the same request object, so each execute fetches the next page
			// with the same list id and filters.
			list.pageToken = tasksResult.nextPageToken;
			com.google.api.services.tasks.v1.model.Tasks page = list.execute();
			if (tasksResult.items == null) tasksResult.items = page.items;
			else if (page.items != null) tasksResult.items.addAll(page.items);
			// Carrying the page's token forward ends the loop once a page arrives without one.
			tasksResult.nextPageToken = page.nextPageToken;
		}
		return tasksResult;
	}
	
 	private synchronized void handleException(IOException e) {
 		
 	// Only HTTP errors are examined. 401 and 403 trigger token revalidation, 503 is only logged,
 	// and any other code does nothing, so the caller's retry runs with an unchanged token.
 	if (e instanceof HttpResponseException) {
		HttpResponseException h = (HttpResponseException) e;
		if (h.response.statusCode == 401 || h.response.statusCode == 403) {
			System.err.println("Encountered " + h.response.statusCode
					+ " error");
			token = GtasksTokenValidator.validateAuthToken(token, ctx);
			// A null result keeps the old token in the client, so the retry is sent with it.
			if (token != null) {
				accessProtectedResource.setAccessToken(token);
			}
		} else if (h.response.statusCode == 503) {
			System.err.println("Encountered 503 error");
		}
	  }
 	}
	
}
