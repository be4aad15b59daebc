/*
 * Reuses all of WidgetProvider's behavior under a separate provider class.
 */
package com.obbemex.tasksntodos.Widget;

public class WidgetProvider3x4 extends WidgetProvider
{
}
