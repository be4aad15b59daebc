package com.obbemex.tasksntodos.HCWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This is the service that provides the RemoteViewsFactory object for a collection of RemoteViews to the AppWidget host.
 */
public class TaskWidgetService extends RemoteViewsService {

	/**
	 * The widget id is embedded in the intent's data, so the framework keeps one factory per
	 * widget.
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
