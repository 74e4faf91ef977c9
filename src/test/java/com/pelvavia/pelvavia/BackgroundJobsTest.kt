/*
 * Drives the watch's background entry points the way the system starts them, with no activity
 * running. WatchCompanionListenerService gets phone messages, WatchApkInstallService gets channel
 * bytes and WatchInstallReceiver gets install results. setUp gives each test a fresh world, an
 * empty WatchApkStore and a connected StandInPhone. Each test then checks what went back to the
 * phone through phoneSent, what the notification shadow holds, and what the store or
 * PackageInstaller contains. Anything sent to the phone is awaited with eventually. Notifications
 * and stored files are checked right after the call.
 */
package com.pelvavia.pelvavia

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.wearable.StandInPhone
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 15–19: the services, receiver and stores the system starts while the app is closed. */
@RunWith(AndroidJUnit4::class)
class BackgroundJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read anew on each access, so an assertion sees everything posted up to that moment; the
     * single() checks rely on each test starting with no notifications.
     */
    private val notifications: List<Notification>
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        resetWorld()
        WatchApkStore.clear(context)
        StandInPhone.connect()
    }

    /** The phone's message to WatchCompanionListenerService, started as the system starts it. */
    private fun phoneMessage(path: String, data: ByteArray = ByteArray(0)) =
        Robolectric.buildService(WatchCompanionListenerService::class.java).create().get()
            .onMessageReceived(StandInPhone.message(path, data))

    /**
     * The status field of each apk_install report sent so far, oldest first, with null where a
     * report has none.
     */
    private fun statuses() = phoneSent("apk_install").map { it["status"] }

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    /**
     * Prepares the store for sha "abc" with a size equal to the number of bytes written, so the
     * stored APK counts as complete.
     */
    private fun storeApk(bytes: ByteArray) = WatchApkStore.prepare(context, "abc", bytes.size.toLong(), 0).writeBytes(bytes)

    /**
     * Calls the receiver directly with the install-complete intent carrying the given status; the
     * lambda adds further extras, such as the confirmation intent.
     */
    private fun installResult(status: Int, extras: Intent.() -> Unit = {}) =
        WatchInstallReceiver().onReceive(
            context,
            Intent(WatchInstallReceiver.ACTION_INSTALL_COMPLETE)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply(extras),
        )

    @Test
    fun versionRequestPublishesItemAndRepliesToAskingNode() {
        phoneMessage(WatchCompanionListenerService.REQUEST_VERSION_PATH)

        // The reply goes out asynchronously; once it is there, the published data item is expected
        // to exist as well.
        eventually { phoneSent("watch_version").isNotEmpty() }
        val item = WatchCodec.decode(StandInPhone.dataItem(WatchVersionPublisher.DATA_PATH)!!.data)
        val reply = phoneSent("watch_version").single()
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        assertEquals(installed.versionName, item["version_name"])
        // longVersionCode is narrowed to Int because the decoded map holds the code as an Int.
        assertEquals(installed.longVersionCode.toInt(), item["version_code"])
        assertEquals(item["version_name"], reply["version_name"])
        assertEquals(
            listOf(StandInPhone.NODE_ID),
            StandInPhone.sentMessages.filter { it.path == WatchVersionPublisher.REPLY_PATH }.map { it.nodeId },
        )
    }

    @Test
    fun updateAvailableNotifiesOnlyWithAVersion() {
        phoneMessage(WatchCompanionListenerService.UPDATE_AVAILABLE_PATH)
        // An update notice without a payload names no version, so no notification is expected.
        assertTrue(notifications.isEmpty())

        phoneMessage(WatchCompanionListenerService.UPDATE_AVAILABLE_PATH, "1.2.3".toByteArray())
        assertEquals("Доступно обновление 1.2.3", notifications.single().title())
    }

    @Test
    fun apkQueryRepliesWithStoredLengthOnlyForTheSameSha() {
        // Stores 40 of 100 expected bytes for sha abc, which is a partly received download.
        WatchApkStore.prepare(context, "abc", 100, 0).writeBytes(ByteArray(40))

        // The payload is sha|total. The matching sha should get the stored length 40 as its resume
        // offset; a different sha gets 0.
        phoneMessage(WatchOtaReporter.QUERY_PATH, "abc|100".toByteArray())
        // Each reply is awaited before the next query, so the two replies keep their order in
        // sentMessages.
        eventually { phoneSent("apk_query_reply").size == 1 }
        phoneMessage(WatchOtaReporter.QUERY_PATH, "def|100".toByteArray())
        eventually { phoneSent("apk_query_reply").size == 2 }
        assertEquals(listOf(40L, 0L), phoneSent("apk_query_reply").map { it["offset"] })
    }

    @Test
    fun channelBytesAreStoredThenResumedAndAWrongResumeIsReported() {
        // Byte values 0..99 make every position distinct, so a chunk written at the wrong offset
        // would change the content.
        val bytes = ByteArray(100) { it.toByte() }
        val apk = WatchApkStore.apkFile(context)
        val service = Robolectric.buildService(WatchApkInstallService::class.java).create().get()
        // The path carries sha|total|offset, and the channel delivers at most 60 bytes from that
        // offset: offset 0 sends bytes 0..59 and offset 60 sends bytes 60..99.
        fun open(offset: Int) = service.onChannelOpened(
            StandInPhone.openChannel(
                "${WatchOtaReporter.INSTALL_PATH}/abc|100|$offset",
                bytes.copyOfRange(offset, minOf(offset + 60, 100)),
            ),
        )

        open(0)
        eventually { apk.length() == 60L }
        open(60)
        eventually { apk.length() == 100L }
        assertArrayEquals(bytes, apk.readBytes())

        // Offset 30 does not match the 100 bytes already stored, so a failed report is expected
        // and the file must stay byte for byte the same.
        open(30)
        eventually { "failed" in statuses() }
        assertArrayEquals(bytes, apk.readBytes())
    }

    @Test
    fun apkCommitInstallsTheStoredApkOrReportsFailure() {
        val installer = context.packageManager.packageInstaller
        // With no stored APK there is nothing to install: a failed report and no installer session
        // are expected.
        phoneMessage(WatchOtaReporter.COMMIT_PATH)
        eventually { "failed" in statuses() }
        assertTrue(installer.allSessions.isEmpty())

        // Robolectric finishes a session with success when it is committed.
        val finished = mutableListOf<Boolean>()
        // Only onFinished is recorded; the other overrides are required by the abstract callback.
        installer.registerSessionCallback(
            object : PackageInstaller.SessionCallback() {
                override fun onCreated(sessionId: Int) {}
                override fun onBadgingChanged(sessionId: Int) {}
                override fun onActiveChanged(sessionId: Int, active: Boolean) {}
                override fun onProgressChanged(sessionId: Int, progress: Float) {}
                override fun onFinished(sessionId: Int, success: Boolean) {
                    finished += success
                }
            },
            Handler(Looper.getMainLooper()),
        )
        storeApk(byteArrayOf(1, 2, 3))
        phoneMessage(WatchOtaReporter.COMMIT_PATH)
        // Exactly one session is expected to finish, and with success.
        eventually { finished == listOf(true) }
    }

    @Test
    fun installSuccessClearsStoreNotifiesReportsAndPublishes() {
        storeApk(byteArrayOf(1, 2, 3))

        // Deleting the APK and posting the notification are expected at once. The success report
        // and the republished version item follow asynchronously.
        installResult(PackageInstaller.STATUS_SUCCESS)

        assertFalse(WatchApkStore.apkFile(context).exists())
        assertEquals("Обновление установлено", notifications.single().title())
        eventually {
            "success" in statuses() && StandInPhone.dataItem(WatchVersionPublisher.DATA_PATH) != null
        }
    }

    @Test
    fun pendingUserActionOpensConfirmationOnlyWithItsIntent() {
        // Without EXTRA_INTENT there is no confirmation screen to open, so the failure
        // notification is expected.
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("Не удалось обновить", notifications.single().title())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // With the confirmation intent attached, it is started as an activity; single() then shows
        // that the failure notice was replaced, not added to.
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }

        assertEquals(confirm.action, shadowOf(context).nextStartedActivity.action)
        assertEquals("Устанавливается обновление", notifications.single().title())
        // Only the result that carries an intent is expected to report pending_user.
        eventually { statuses() == listOf("pending_user") }
    }

    @Test
    fun installFailureNotifiesAndReportsTheStatus() {
        // The conflict status code is expected both in the notification text and as the detail of
        // the failed report.
        installResult(PackageInstaller.STATUS_FAILURE_CONFLICT)

        val text = notifications.single().extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Ошибка установки (${PackageInstaller.STATUS_FAILURE_CONFLICT})", text)
        eventually {
            phoneSent("apk_install").any {
                it["status"] == "failed" && it["detail"] == "status ${PackageInstaller.STATUS_FAILURE_CONFLICT}"
            }
        }
    }

    @Test
    fun connectivityMessageReachesBridgeAndPeerConnectedStartsIt() {
        val challenge = mapOf("name" to "Планка", "current_reps" to 3, "target_reps" to 10)
        // A challenges payload is expected to reach PhoneBridge state during this call, so no
        // waiting is needed before the assertion.
        phoneMessage(
            WatchCodec.DATA_PATH,
            WatchCodec.encode(mapOf("type" to "challenges", "challenges" to listOf(challenge))),
        )
        assertEquals("Планка", PhoneBridge.get(context).state.value.challenges.single().name)

        val phone = Wearable.getNodeClient(context).connectedNodes.result.single()
        Robolectric.buildService(WatchCompanionListenerService::class.java).create().get()
            .onPeerConnected(phone)
        eventually { phoneSent("request_state").isNotEmpty() }
    }
}
