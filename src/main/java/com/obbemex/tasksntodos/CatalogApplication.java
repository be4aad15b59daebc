/*
 * Application class for the GreenDroid framework: CloudTask is the home activity, and no
 * main-application intent is supplied.
 */
package com.obbemex.tasksntodos;

import android.content.Intent;

import com.obbemex.tasksntodos.Activity.CloudTask;

import greendroid.app.GDApplication;

public class CatalogApplication extends GDApplication {
    @Override
    public Class<?> getHomeActivityClass() {
        return CloudTask.class;
    }

    @Override
    public Intent getMainApplicationIntent() {
    	return null;
    }
}
