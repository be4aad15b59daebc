/*
 * Stand-in for GreenDroid's GDApplication (outside UI library, not served by a registry):
 * an Application that names the home activity and the main application intent.
 */
package greendroid.app;

import android.app.Application;
import android.content.Intent;

public abstract class GDApplication extends Application {

	public abstract Class<?> getHomeActivityClass();

	public abstract Intent getMainApplicationIntent();
}
