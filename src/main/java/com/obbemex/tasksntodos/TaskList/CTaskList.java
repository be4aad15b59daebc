/*
 * Defines CTaskList, the app's in-memory record for one task list. It pairs a Google Tasks
 * TaskList, which carries the title, with local columns: account, default and deleted flags, sync
 * status, colour, order and sort type. The fields are public and are read and written directly, as
 * well as through the accessors. The task counts are not stored; each call queries CloudTask.dh
 * using this record's id.
 */
package com.obbemex.tasksntodos.TaskList;

import com.google.api.services.tasks.v1.model.TaskList;
import com.obbemex.tasksntodos.Activity.CloudTask;

public class CTaskList {
    public String  account;
    public int isDefault;
    public int isDeleted;
    /**
     * Local row id of the list, used by the count queries and by the tasks' list_id column;
     * TaskListView uses -2 for its synthetic "All list" row.
     */
    public int      id;
    public String   sModTime;
    public Integer  color;
    public int      order;
    public String   lastUpdate;
    public int   status;
    public int      sortType;
    /**
     * The title lives here, not in a CTaskList field, so callers must call setTask before
     * getTaskList().title is usable.
     */
    TaskList taskList;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void getTasks(){
    }

    /**
     * Runs a fresh query on every call, so the value reflects the current stored tasks of list id
     * rather than a cached count.
     */
    public int getTaskCount(){
        return CloudTask.dh.getTaskCountByLid(id);
    }

    public int getCompletedCount(){
        return CloudTask.dh.getCompletedTaskCountByLid(id);
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public void setTask(TaskList val){
        taskList = val;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int val) {
        color = val;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String val) {
        lastUpdate = val;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(int val) {
        status = val;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }
}
