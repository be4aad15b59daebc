/*
 * Inherits WidgetProvider unchanged, giving the 4x3 widget its own provider class.
 */
package com.obbemex.tasksntodos.Widget;

public class WidgetProvider4x3 extends WidgetProvider
{
}
