// Stands in for hipmob's GifAnimationDrawable (com.hipmob.gifanimationdrawable), which the app only names as a type.
package com.hipmob.gifanimationdrawable;

import android.graphics.drawable.AnimationDrawable;

/** An animated GIF as frames of an AnimationDrawable. */
public class GifAnimationDrawable extends AnimationDrawable {
}
