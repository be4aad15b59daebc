/*
 * Wraps the Google Tasks API client and keeps the local database, the DAO shared through
 * CloudTask, in step with the remote task lists and tasks. Each single-request method passes an
 * IOException to handleException, which refreshes the token on 401 or 403, and then sends the same
 * request once more; a second failure propagates. full_synchronize first pushes locally modified
 * lists and tasks, then pulls every remote list with its tasks, settling conflicts by comparing
 * RFC 3339 updated timestamps. It ends each list by rebuilding parent and sibling links with
 * orderTask. The sync methods and handleException are synchronized on the instance.
 */
package com.obbemex.tasksntodos;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.util.Log;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.v1.Tasks;
import com.google.api.services.tasks.v1.model.Task;
import com.google.api.services.tasks.v1.model.TaskList;
import com.google.api.services.tasks.v1.model.TaskLists;
import com.obbemex.tasksntodos.Activity.CloudTask;
import com.obbemex.tasksntodos.Auth.GtasksTokenValidator;
import com.obbemex.tasksntodos.Dao.DAO;
import com.obbemex.tasksntodos.Task.CTask;
import com.obbemex.tasksntodos.TaskList.CTaskList;
import com.obbemex.tasksntodos.Util.Constants;
import com.obbemex.tasksntodos.Util.DateUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class GTaskService {
	/**
	 * The client is built around accessProtectedResource, so a token set on that resource is used
	 * by later requests.
	 */
	Tasks service;
	private DAO dh;
	/**
	 * Current auth token; handleException replaces it with the validated token after a 401 or 403.
	 */
	private String token;
	private GoogleAccessProtectedResource accessProtectedResource;
	private Context context;
	private String TAG = "TASKOPERATIONWRAPPER";

	/**
	 * Copies the DAO from CloudTask's static field, so CloudTask.dh must be set before this object
	 * is built.
	 */
	public GTaskService(String authToken, Context context) {
		this.context = context;
		dh = CloudTask.dh;
		token = authToken;
		accessProtectedResource = new GoogleAccessProtectedResource(authToken);
		service = new Tasks(AndroidHttp.newCompatibleTransport(),
				accessProtectedResource, new JacksonFactory());
		service.accessKey = "YOUR_API_KEY";
		service.setApplicationName("Google-TasksSample/1.0");
	}

	/**
	 * Fetches the default task list to check that the client and token work. Any failure goes
	 * straight to the caller, with no retry.
	 */
	public void ping() throws IOException {
		service.tasklists.get("@default").execute();
	}

	public Task update(String taskListID, String taskId, Task content)
			throws IOException {
		Task returnTask = null;
		try {
			returnTask = service.tasks.update(taskListID, taskId, content)
					.execute();

		} catch (IOException e) {

			handleException(e);
			// The retry is sent whatever the error was. If it throws, that exception leaves the
			// method and the print below does not run.
			returnTask = service.tasks.update(taskListID, taskId, content)
					.execute();
			e.printStackTrace();
		} finally {
			Log.d(TAG, "Task Updated from " + taskId + " to " + taskListID + " ");
		}

		return returnTask;
	}

	/**
	 * Asks the server to clear the completed tasks of the list.
	 */
	public void clear(String taskListID) throws IOException {
		try {

			service.tasks.clear(taskListID).execute();

		} catch (IOException e) {
			handleException(e);
			service.tasks.clear(taskListID).execute();
			e.printStackTrace();
		} finally {
			Log.d(TAG, "Clear Completed Tasks" + taskListID);
		}

	}

	public Task insert(String tasklistID, Task task) throws IOException {
		Task returnTask = null;
		try {
			returnTask = service.tasks.insert(tasklistID, task).execute();

		} catch (IOException e) {
			handleException(e);
			returnTask = service.tasks.insert(tasklistID, task).execute();
			e.printStackTrace();
		} finally {
			Log.d(TAG, "insert data to " + task.id + " to Tasklist ID"
					+ tasklistID);
		}
		return returnTask;
	}

	/**
	 * Same retry-once pattern, with no finally log.
	 */
	public void delete(String tasklistID, String taskID) throws IOException {
		try {

			service.tasks.delete(tasklistID, taskID).execute();

		} catch (IOException e) {
			handleException(e);
			service.tasks.delete(tasklistID, taskID).execute();
			e.printStackTrace();
		}
	}

	public Task move(String tasklistID, String taskID, String targetTasklistId)
			throws IOException {
		Task returnTask = null;
		try {
			Tasks.TasksOperations.Move move = service.tasks.move(tasklistID,
					taskID);
			// The third argument is the list the task moves to, at its top level.
			move.destinationTasklist = targetTasklistId;
			returnTask = move.execute();
		} catch (IOException e) {
			handleException(e);
			Tasks.TasksOperations.Move move = service.tasks.move(tasklistID,
					taskID);
			move.destinationTasklist = targetTasklistId;
			returnTask = move.execute();
			e.printStackTrace();
		} finally {
			Log.d(TAG, "Move " + taskID + " to " + tasklistID);
		}

		return returnTask;
	}

	public void deleteList(String taskListID) throws IOException {
		try {

			service.tasklists.delete(taskListID).execute();
		} catch (IOException e) {
			handleException(e);
			service.tasklists.delete(taskListID).execute();
			e.printStackTrace();
		} finally {
			Log.d(TAG, "Deleted " + taskListID);

		}
	}

	/**
	 * Returns the items of the one response page fetched here, which can be null when the server
	 * sends none.
	 */
	public List<Task> list(String tasklistID) throws IOException {

		List<Task> tasks = null;
		try {
			tasks = service.tasks.list(tasklistID).execute().items;
		} catch (IOException e) {
			handleException(e);
			tasks = service.tasks.list(tasklistID).execute().items;
			e.printStackTrace();
		}

		return tasks;
	}

	public TaskList insertTaskList(TaskList content) throws Exception {
		TaskList tasklist = null;
		try {
			tasklist = service.tasklists.insert(content).execute();
		} catch (IOException e) {

			handleException(e);
			tasklist = service.tasklists.insert(content).execute();
			e.printStackTrace();
		}
		return tasklist;
	}

	public TaskLists listAll() throws IOException {

		TaskLists tasklists = null;
		try {
			tasklists = service.tasklists.list().execute();
		} catch (IOException e) {
			handleException(e);
			tasklists = service.tasklists.list().execute();
			e.printStackTrace();
		} finally {
			// Logs the result object, which is still null here if the request failed.
			Log.d(TAG, "update " + tasklists);
		}
		return tasklists;
	}

	public TaskList update(String taskListID, TaskList content)
			throws IOException {

		TaskList tasklist = null;
		try {
			tasklist = service.tasklists.update(taskListID, content).execute();

		} catch (IOException e) {
			handleException(e);
			e.printStackTrace();
			tasklist = service.tasklists.update(taskListID, content).execute();
		} finally {
			Log.d(TAG, "update " + tasklist);
		}
		return tasklist;

	}

	/**
	 * Returns true when the first full_synchronize pass succeeds. It returns false when a second
	 * pass was needed and succeeded. If the second pass throws, the exception propagates. The
	 * second pass repeats the whole sync, including pushes already made.
	 */
	public boolean synchronize() throws IOException {
		boolean status = true;
		try {
			full_synchronize();
		} catch (IOException e) {
			e.printStackTrace();
			handleException(e);
			full_synchronize();
			status = false;
		}
		return status;
	}

	/**
	 * Returns false when the push had to be retried; a failed retry throws.
	 */
	public boolean syncUpdatedTask() throws IOException {

		boolean status = true;
		try {
			syncRequiredUpdatedTask();
		} catch (IOException e) {
			handleException(e);
			status = false;
			syncRequiredUpdatedTask();
		}
		return status;
	}

	/**
	 * Pushes each task the DAO reports as needing an update. A task with no server id but a known
	 * list id is inserted, and its new id and STATUS_NONE are stored locally. Of the other tasks,
	 * only STATUS_MODIFIED ones are handled: they are either deleted or merged by timestamp.
	 */
	public synchronized void syncRequiredUpdatedTask() throws IOException {

		
		List<CTask> requiredUpdatedTasks = dh.getRequiredUpdatedTask();
		for (CTask taskWrapper : requiredUpdatedTasks) {
			Task localTask = taskWrapper.getTask();
			if (taskWrapper.getTask().id == null
					&& taskWrapper.getListGID() != null) {
				// gid belum tersedia, berarti harus ngeinsert
				Task insertedTask = service.tasks.insert(
						taskWrapper.getListGID(), localTask).execute();
				taskWrapper.getTask().id = insertedTask.id;
				taskWrapper.status = DAO.STATUS_NONE;
				dh.updateTask(taskWrapper);
				continue;
			}

			switch (taskWrapper.status) {
			case DAO.STATUS_MODIFIED:
				// A deleted task with a server id is removed on the server, then locally. If it
				// belongs to a master whose series count is now 0, the master row is removed too;
				// a count of -1 leaves the master alone. An IOException here is printed and
				// swallowed, and the local row is kept.
				boolean toDelete = taskWrapper.getTask().deleted;
				if (toDelete) {
					if (localTask.id != null) {// gid null ->data not synced
												// with google yet.
						try {
							service.tasks.delete(taskWrapper.getListGID(),
									localTask.id).execute();
							CloudTask.dh.delete(DAO.TABLES.TASK, "_id='"
									+ taskWrapper.id + "'", null);
							if (taskWrapper.masterId != 0) {
								int count = dh
										.getSeriesCountByMID((int) taskWrapper.masterId);
								if (count != -1) {
									if (count == 0) {
										dh.delete(DAO.TABLES.TASK, "_id="
												+ taskWrapper.masterId, null);
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						// The task was never sent to the server, so only the local row is removed.
						CloudTask.dh.delete(DAO.TABLES.TASK, "_id='"
								+ taskWrapper.id + "'", null);
					}

				} else {
					// check task modification date
					Task remoteTask = service.tasks.get(
							taskWrapper.getListGID(), localTask.id).execute();
					long localTimeStamp = DateTime
							.parseRfc3339(localTask.updated).value;
					long remoteTimeStamp = DateTime.parseRfc3339(
							remoteTask.updated).value;

					// Only a strictly newer local copy wins. Example: local 10:05 against remote
					// 10:00 sends an update; both at 10:00 keep the remote copy.
					if (localTimeStamp > remoteTimeStamp) {
						// local Modification Date is newer than remote
						// modification date, update remote
						Task updatedTask = service.tasks.update(
								taskWrapper.getListGID(), localTask.id,
								localTask).execute();
						taskWrapper.setTask(updatedTask);
						taskWrapper.status = DAO.STATUS_NONE;
						dh.updateTask(taskWrapper);
					} else {
						taskWrapper.status = DAO.STATUS_NONE;
						taskWrapper.setTask(remoteTask);
						dh.updateTask(taskWrapper);
					}
				}
				break;
			default:
				break;

			}

		}
	}

	public synchronized void syncTaskList() throws IOException {
		try {
			syncUpdatesTasklist();
		} catch (IOException e) {
			handleException(e);
			syncUpdatesTasklist();
		}
	}

	/**
	 * Pushes lists whose status is STATUS_MODIFIED. Deleted lists are removed locally together
	 * with their tasks, matched by list_id equal to the list's local _id. New lists are inserted
	 * and store their server id. Other lists are updated on the server. Each list handled is set
	 * to STATUS_NONE.
	 */
	public synchronized void syncUpdatesTasklist() throws IOException {

		List<CTaskList> requiredUpdatedTaskList = dh
				.query(DAO.QUERY_LIST.REQUIRED_UPDATED_LIST);
		for (CTaskList tasklistWrapper : requiredUpdatedTaskList) {

			switch (tasklistWrapper.status) {
			case DAO.STATUS_MODIFIED:
				boolean isNew = false;
				if (tasklistWrapper.getTaskList().id == null) {
					isNew = true;
				}
				if (tasklistWrapper.isDeleted == 1) {
					if (tasklistWrapper.getTaskList().id == null) {
						// A list that was never synced needs only local deletion.
						dh.delete(DAO.TABLES.TASKLIST, "_id="
								+ (tasklistWrapper.id), null);
						dh.delete(DAO.TABLES.TASK,
								"list_id=" + (tasklistWrapper.id), null);

					} else {
						String tasklist_id = tasklistWrapper.getTaskList().id;
						service.tasklists.delete(tasklist_id).execute();
						// The local rows are deleted only after the server delete returns, so a
						// failed server call leaves the list and its tasks in the database.
						dh.delete(DAO.TABLES.TASKLIST, "_id="
								+ (tasklistWrapper.id), null);
						dh.delete(DAO.TABLES.TASK,
								"list_id=" + (tasklistWrapper.id), null);

					}
				} else {
					if (isNew) {
						TaskList newTasklist = tasklistWrapper.getTaskList();
						TaskList tl = service.tasklists.insert(newTasklist)
								.execute();
						tasklistWrapper.getTaskList().id = tl.id;
						tasklistWrapper.status = DAO.STATUS_NONE;
						dh.updateTasklist(tasklistWrapper);
						// a newly inserted list moves on to the next one
						continue;
					} else {
						service.tasklists.update(
								tasklistWrapper.getTaskList().id,
								tasklistWrapper.getTaskList()).execute();
						tasklistWrapper.status = DAO.STATUS_NONE;
						dh.updateTasklist(tasklistWrapper);
					}
				}
				break;

			default:
				break;
			}

		}

	}

	public synchronized void full_synchronize() throws IOException {

		DateUtil.RFC3339Now();

		// Sync local modification to gmail.
		syncUpdatesTasklist();
		// Pushing before pulling sends local edits to the server before the remote copies are
		// compared with them.
		syncRequiredUpdatedTask();

		boolean isFirstSync = true;

		String lastSync = null;

		// One list request; the task lists read are those in its single response page.
		List<TaskList> tasklists = service.tasklists.list().execute().items;
		List<CTaskList> tlwList = dh.getAllList();

		// menghilangkan tasklist yang deleted by user
		// dari gmail.
		for (CTaskList tlw : tlwList) {
			// A local list whose server id is absent from the remote set was deleted remotely, so
			// it and its tasks are removed. Lists without a server id are kept.
			boolean isExists = false;
			for (TaskList tl : tasklists) {
				if (tl.id.equals(tlw.getTaskList().id)) {
					isExists = true;
				}
			}

			if (!isExists && tlw.getTaskList().id != null) {
				// The local _id is read before the list row is deleted, because the task delete
				// below needs it.
				int id = dh.getTaskListGID(tlw.getTaskList().id);
				dh.delete(DAO.TABLES.TASKLIST, "gid="
						+ DatabaseUtils.sqlEscapeString(tlw.getTaskList().id), null);
				dh.delete(DAO.TABLES.TASK, "list_id=" + id, null);
			}
		}

		// add all tasklist to local if the tasklist doesn't exists,
		// update local tasklist title if the tasklistID exists but doesn't
		// have same content.
		int colorInd = 0;
		for (TaskList tl : tasklists) {

			int lid;
			if (!CloudTask.dh.isRowExists("TASKLIST", tl.id)) {

				CTaskList cTl = new CTaskList();
				cTl.setTask(tl);
				cTl.setColor(Color.parseColor(Constants.DEF_COLOR[colorInd]));
				cTl.status = DAO.STATUS_NONE;

				CloudTask.dh.addTasklist(cTl);
				// New lists take colours from DEF_COLOR in turn and wrap to index 0 after the last
				// one. Example: with 3 colours, the fourth new list gets colour 0.
				colorInd++;
				if (colorInd == Constants.DEF_COLOR.length) {
					colorInd = 0;
				}

			} else {

				lid = CloudTask.dh.getTaskListGID(tl.id);
				CTaskList ctl = CloudTask.dh.getTaskListById(lid);
				// Only the title is compared, ignoring case; other differences leave the local
				// list unchanged.
				if (!ctl.getTaskList().title.equalsIgnoreCase(tl.title)) {
					ctl.setTask(tl);
					CloudTask.dh.updateTasklist(ctl);
				}
			}

			Tasks.TasksOperations.List getTasksOperation = service.tasks
					.list(tl.id);
			// showDeleted makes removed tasks come back with deleted set to true, so they can be
			// removed locally below.
			getTasksOperation.showDeleted = true;

			// isFirstSync is true in this method, so updatedMin is not set and every task of the
			// list is requested.
			if (!isFirstSync) {
				getTasksOperation.updatedMin = lastSync;
			}

			com.google.api.services.tasks.v1.model.Tasks tasksResult = GTaskService2
					.allPages(getTasksOperation);

			// With a null result or null items, both the merge and orderTask are skipped for this
			// list.
			if (tasksResult != null) {
				if (tasksResult.items != null) {
					// Looked up again here because a list added above has only just received its
					// local id.
					lid = CloudTask.dh.getTaskListGID(tl.id);

					for (Task task : tasksResult.items) {
						// A true deleted flag removes the local row by server id. Only tasks whose
						// deleted field is null are added or merged.
						if (task.deleted != null) {
							if (task.deleted) {
								dh.delete(DAO.TABLES.TASK, "gid="
										+ DatabaseUtils.sqlEscapeString(task.id), null);
							}
						} else {
							if (!CloudTask.dh.isRowExists("TASK",
									task.id)) {
								// if not exists yet add to local DB,
								CTask cTask = new CTask();
								cTask.lid = lid;
								cTask.status = DAO.STATUS_NONE;
								cTask.setTask(task);
								dh.addTask(cTask);
							} else {
								// if exists lets check for last modification..
								CTask cTask = CloudTask.dh.getTaskByGid(task.id);
								Task localTask = cTask.getTask();

								long localTimeStamp = DateTime.parseRfc3339(
										localTask.updated).value;
								long remoteTimeStamp = DateTime.parseRfc3339(
										task.updated).value;

								// last modification is on local
								// we need to update remote
								if (localTimeStamp > remoteTimeStamp) {
									// The server's returned copy is stored locally, so the local
									// updated time matches the remote one. Equal timestamps fall
									// through both branches and change nothing.
									Task updatedTask = service.tasks.update(
											tl.id, localTask.id, localTask)
											.execute();
									cTask.lid = lid;
									cTask.status = DAO.STATUS_NONE;
									cTask.setTask(updatedTask);
									dh.updateTask(cTask);

								} else if (localTimeStamp < remoteTimeStamp) {
									// last modification is on remote
									// we need to update local
									CloudTask.dh.getTaskListGID(tl.id);

									cTask.lid = lid;
									cTask.status = DAO.STATUS_NONE;
									cTask.setTask(task);
									dh.updateTask(cTask);

								}

							}

						}

					}

					// Ordering covers every fetched item of the list and uses the list's local id
					// from the database.
					int local_list_id = dh.getIDFromGIDInTl(tl.id);
					orderTask(tasksResult.items, local_list_id);

				}

			}

		}

	}
	
	/**
	 * Rebuilds the local tree links of one list from the order the server returned. It first nulls
	 * local_sibling_id and local_parent_id for all tasks of the list. Then it walks the tasks,
	 * keeping in hm the last task gid seen under each parent gid, with the empty string standing
	 * for top level. Each task gets as its sibling the local id of the previous task under the
	 * same parent, or null if it is the first. Its parent is set to the parent's local id, or null
	 * when the lookup gives -1.
	 */
	private void orderTask(List<Task> tasks, int list_id) {
		HashMap<String, String> hm = new HashMap<String, String>();
		String gid;
		String parent;
		ContentValues cvd = new ContentValues();
		cvd.putNull("local_sibling_id");
		cvd.putNull("local_parent_id");

		dh.updateTable("TASK", cvd, "list_id='" + list_id
				+ "'");
		for (Task task : tasks) {
			if (task.deleted != null) {
				if (task.deleted) {
					continue;
				}
			}
			
			gid = task.id;
			parent = "";
			if (task.parent != null) {
				parent = task.parent;
			}

			// Example: top-level A, then top-level B, then C, a child of A. A gets no sibling. B
			// gets A's local id as its sibling. C finds no entry for A, so its sibling is null and
			// its parent is A's local id.
			if (hm.containsKey(parent)) {

				String pGid = hm.get(parent);
				ContentValues cv = new ContentValues();
				cv.put("local_sibling_id", dh.getIDFromGID(pGid));
				dh.updateTable("TASK", cv, "gid=" + DatabaseUtils.sqlEscapeString(gid));
				if (parent.length() > 0) {

					// update parent
					// check if parent local id exists on db..
					int pID = -1;
					// A lookup that throws is printed and treated like a missing parent, leaving
					// pID at -1.
					try {
						pID = dh.getIDFromGID(parent);

					} catch (Exception e) {
						e.printStackTrace();
					}

					ContentValues cvs = new ContentValues();

					if (pID == -1) {
						cvs.putNull("local_parent_id");
					} else {
						cvs.put("local_parent_id", pID);
					}
					dh.updateTable("TASK", cvs, "gid="
							+ DatabaseUtils.sqlEscapeString(gid));

				}

				// Makes the current task the last-seen child under this parent, so the next task
				// under it gets this task as sibling.
				hm.remove(parent);
				hm.put(parent, gid);

			} else {
				// update current to null.
				hm.put(parent, gid);
				ContentValues cv = new ContentValues();
				cv.putNull("local_sibling_id");
				dh.updateTable("TASK", cv, "gid=" + DatabaseUtils.sqlEscapeString(gid));

				if (parent.length() > 0) {

					// update parent
					// check if parent local id exists on db..
					int pID = -1;
					try {
						pID = dh.getIDFromGID(parent);

					} catch (Exception e) {
						e.printStackTrace();
					}

					ContentValues cvs = new ContentValues();

					if (pID == -1) {
						cvs.putNull("local_parent_id");
					} else {
						cvs.put("local_parent_id", pID);
					}
					dh.updateTable("TASK", cvs, "gid="
							+ DatabaseUtils.sqlEscapeString(gid));

				}

			}
		}
	}

	/**
	 * Acts only on HttpResponseException. On 401 or 403 it validates the token through
	 * GtasksTokenValidator and, when a token comes back, sets it on the resource that the client
	 * uses. A 503 is only logged. Other errors change nothing, and the caller retries in every
	 * case.
	 */
	private synchronized void handleException(IOException e) {
		if (e instanceof HttpResponseException) {

			HttpResponseException h = (HttpResponseException) e;
			if (h.response.statusCode == 401 || h.response.statusCode == 403) {
				System.err.println("Encountered " + h.response.statusCode
						+ " error");
				// Refresh token.
				token = GtasksTokenValidator
						.validateAuthToken(token, context);
				if (token != null) {
					accessProtectedResource.setAccessToken(token);
				}

			} else if (h.response.statusCode == 503) {
				// service unavailable
				System.err.println("Encountered 503 error");
				Log.d(TAG, "Error on Google Service");
			}

		}
	}

}
