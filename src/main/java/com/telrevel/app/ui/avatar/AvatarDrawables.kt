package com.telrevel.app.ui.avatar

import com.telrevel.app.R

/**
 * The base-model pose drawables (R.drawable). An avatar references one of these
 * by resource name, and AvatarRenderer resolves that name to this id (falling
 * back to the relaxed pose if unrecognized).
 */
object AvatarDrawables {

    /**
     * Unrecognized names, including an empty string, resolve to the relaxed pose, so this never
     * fails on bad data.
     */
    fun resFor(name: String): Int = when (name) {
        "avatar_pose_hands_hips" -> R.drawable.avatar_pose_hands_hips
        "avatar_pose_relaxed" -> R.drawable.avatar_pose_relaxed
        else -> R.drawable.avatar_pose_relaxed
    }
}
