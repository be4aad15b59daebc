/*
 * Builds SQL WHERE fragments for task-list queries as plain strings, which callers join with the
 * space-padded AND and OR constants.
 */
package com.obbemex.tasksntodos.TaskList;

public class ListCriterion {
    public static String AND = " AND ";
    public static String OR = " OR ";
    
    public static String listByListId(int id) {
        return "_id=" + id;
    }
    
    public static String listByGId(String id) {
        return "gid=" + id;
    }
    
    public static String isModified(){
        return "_status=1";
    }
    
    public static String isDeleted() {
        return "_deleted=1";
    }
    
    public static String isNotDeleted() {
        return "_deleted!=1";
    }
    
    public static String reguiredUpdated(){
        // Produces "(_status=1 AND _deleted=1) OR _status=1".
        return "(" + isModified() + AND + isDeleted() + ")" + OR + isModified();
    }
    
    public static String isNew(){
        return "_status=2";
    }
    
}
