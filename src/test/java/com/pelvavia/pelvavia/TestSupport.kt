package com.pelvavia.pelvavia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import androidx.health.services.client.StandInHealthServices
import com.google.android.gms.wearable.StandInPhone
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps static state between the tests of one sandbox: stops and drops the PhoneBridge
 * singleton and resets both stand-ins.
 */
fun resetWorld() {
    val instance = PhoneBridge::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as PhoneBridge?)?.stop()
    instance.set(null, null)
    StandInPhone.reset()
    StandInHealthServices.reset()
}

/** Waits for work done on other threads (the bridge sends on Dispatchers.IO), idling the main looper. */
fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("not reached in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The maps of the given type that the watch sent to the phone, oldest first. */
fun phoneSent(type: String): List<Map<String, Any?>> =
    StandInPhone.sentMessages.map { WatchCodec.decode(it.data) }.filter { it["type"] == type }

/** Resets the world and connects the phone before [app] starts MainActivity and its bridge. */
fun withPhone(app: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        resetWorld()
        StandInPhone.connect()
    }
}).around(app)

/** Saves the window as a PNG (on the UI thread), the corners outside the round display greyed. */
fun saveScreen(activity: Activity, png: File) {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    view.draw(canvas)
    val outside = Path().apply {
        addCircle(view.width / 2f, view.height / 2f, view.width / 2f, Path.Direction.CW)
        fillType = Path.FillType.INVERSE_WINDING
    }
    canvas.drawPath(outside, Paint().apply { color = 0xFF555555.toInt() })
    png.parentFile?.mkdirs()
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
