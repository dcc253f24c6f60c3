package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GL of an EGL context, which has no driver here: it draws nothing. It stands
 * before the platform's GLImpl on the test class path, as EGLImpl beside it does.
 */
public class GLImpl implements GL {
}
