/*
 * Stand-in for GreenDroid's QuickAction (outside UI library, not served by a registry):
 * one action of a QuickActionWidget, an icon and a title. A disabled action is shown greyed
 * but still reports its click.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QuickAction {
	final Drawable mDrawable;
	final String mTitle;
	final boolean mDisabled;

	public QuickAction(Context ctx, Drawable drawable, int titleId) {
		this(ctx, drawable, titleId, false);
	}

	public QuickAction(Context ctx, Drawable drawable, int titleId, boolean disabled) {
		this(drawable, ctx.getString(titleId), disabled);
	}

	public QuickAction(Drawable drawable, String title) {
		this(drawable, title, false);
	}

	public QuickAction(Drawable drawable, String title, boolean disabled) {
		mDrawable = drawable;
		mTitle = title;
		mDisabled = disabled;
	}
}
