/*
 * Checks two Android pieces on their own. Native.stallNotice posts and clears the stall
 * notification, and KeepAliveService holds a wake lock from its first start until it is destroyed.
 */
package com.cylavik.adcleaner

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    private val nm get() = ApplicationProvider.getApplicationContext<AacApp>()
        .getSystemService(NotificationManager::class.java)

    @Test
    fun stallNoticeIsPostedAndCleared() {
        Native.stallNotice(true)
        assertEquals("执行好像卡住了", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        // false removes the notice, leaving the tray empty.
        Native.stallNotice(false)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun keepAliveHoldsOneWakeLockUntilDestroyed() {
        val service = Robolectric.buildService(KeepAliveService::class.java, Intent()).create()
        // Two start commands in a row, as when the service is started again while already running.
        service.startCommand(0, 1)
        service.startCommand(0, 2)
        // getLatestWakeLock returns the most recently created lock, here the service's.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Two starts, one release: the lock is held once.
        service.destroy()
        assertFalse(lock.isHeld)
    }
}
