package com.obbemex.tasksntodos;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
