package com.obvelin.obvelin

import android.app.Application
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvelin.obvelin.reputation.HashBlocklist
import com.obvelin.obvelin.vpn.DomainBlocklist
import com.obvelin.obvelin.vpn.IpBlocklist
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub

val app: Application get() = RuntimeEnvironment.getApplication()

/** What a device has and Robolectric lacks: the keystore, a boot count and the shared folders. */
fun prepareDevice() {
    AndroidKeyStoreStub.install()
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    for (dir in listOf(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)) {
        Environment.getExternalStoragePublicDirectory(dir).mkdirs()
    }
}

/** The blocklists' shared instances outlive a test; the next shared() call loads them afresh. */
fun resetSharedBlocklists() {
    for (type in listOf(DomainBlocklist::class.java, HashBlocklist::class.java, IpBlocklist::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Every text that a view tree shows, one per line. */
fun screenText(view: View): String = when (view) {
    is TextView -> view.text.toString()
    is ViewGroup -> (0 until view.childCount).joinToString("\n") { screenText(view.getChildAt(it)) }
    else -> ""
}

/** Runs the main looper until [condition] holds, for work that other threads post to it. */
fun waitUntil(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("The condition did not hold within 10 s.")
}

/** An IPv4/UDP DNS query for [host] from 10.0.0.2:40000 to [destination]:53. */
fun dnsQuery(host: String, qType: Int = 1, destination: String = "10.111.222.2", options: Int = 0): ByteArray {
    val name = host.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
    val dns = listOf<Byte>(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0) + name +
        listOf(0, qType.toByte(), 0, 1)
    val ipLength = 20 + options * 4
    val udp = listOf<Byte>(0x9C.toByte(), 0x40, 0, 53, 0, (8 + dns.size).toByte(), 0, 0)
    val ip = ByteArray(ipLength).apply {
        this[0] = (0x40 + ipLength / 4).toByte()
        this[3] = (ipLength + udp.size + dns.size).toByte()
        this[8] = 64
        this[9] = 17
        byteArrayOf(10, 0, 0, 2).copyInto(this, 12)
        destination.split('.').map { it.toInt().toByte() }.toByteArray().copyInto(this, 16)
    }
    return ip + udp.toByteArray() + dns.toByteArray()
}
