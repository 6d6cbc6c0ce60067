package com.obdaro.android.mln.content.navigation

/** Ranges of notification and PendingIntent ids: the same offset gives each constant its own id. */
enum class NotificationIds {
    MLN_PUSH_NOTIFICATION,
    MLN_DELETE_NOTIFICATION,
    GROUP_STACK_NOTIFICATION,
    GROUP_STACK_DELETE_NOTIFICATION,
    MLN_URI_INTENTS_TASK_STACK;

    /**
     * Offset 3 for GROUP_STACK_NOTIFICATION (ordinal 2) gives 3 * 5 + 2 = 17. Adding a constant
     * shifts every id.
     */
    fun getId(offset: Int): Int = offset * values().size + ordinal
}
