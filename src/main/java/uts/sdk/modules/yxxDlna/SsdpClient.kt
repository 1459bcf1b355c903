/*
 * Finds UPnP devices over SSDP. start() takes a Wi-Fi multicast lock and spawns a thread that
 * opens a datagram socket and sends three M-SEARCH queries. The thread then reads replies until
 * isRunning turns false, passing each reply to parseMessage, which calls the callback with the
 * LOCATION and USN values. stop() clears the flag, closes the socket to end the blocking receive,
 * and releases the lock. The thread's finally block also releases the lock and closes the socket,
 * so socket, isRunning and multicastLock are shared between the caller and the worker thread.
 */
package uts.sdk.modules.yxxDlna

import android.content.Context

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * The callback runs on the worker thread. Because every query is sent twice under three search
 * types, one device can be reported many times, and no duplicates are filtered here.
 */
open class SsdpClient(
    private val callback: (location: String, usn: String) -> Unit
) {
    private var socket: java.net.DatagramSocket? = null
    private var isRunning = false
    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null

    open fun start() {
        // A second start() while running is ignored; only stop() resets the flag so that a later
        // start() opens a new socket.
        if (isRunning) return
        isRunning = true

        // Multicast lock so that multicast replies are delivered
        acquireLock()

        Thread({
            try {
                console.log("SSDP: Starting search thread...")
                // A socket built with no arguments binds to an ephemeral local port, and replies
                // to M-SEARCH arrive unicast on that port.
                socket = java.net.DatagramSocket()
                // The 2000 ms timeout makes receive throw when no traffic arrives, so the loop
                // rechecks isRunning at least every two seconds.
                socket!!.soTimeout = 2000

                // Search for several kinds of devices
                sendSearch("urn:schemas-upnp-org:service:AVTransport:1") // AVTransport service
                Thread.sleep(200)
                sendSearch("ssdp:all") // everything
                Thread.sleep(200)
                sendSearch("upnp:rootdevice") // root devices

                // A single buffer is reused for every packet; String copies the bytes out before
                // the next receive, and datagrams longer than 4096 bytes are cut to the buffer
                // size.
                val buf = ByteArray(4096)
                while (isRunning) {
                    try {
                        val packet = java.net.DatagramPacket(buf, buf.size)
                        // After stop() sets socket to null, this !! throws; the inner catch
                        // swallows it, and the loop ends because isRunning is already false.
                        socket!!.receive(packet)
                        val data = String(packet.data, 0, packet.length)
                        parseMessage(data)
                    } catch (e: Throwable) {
                        // Timeout or close
                    }
                }
            } catch (e: Throwable) {
                // Reached when socket creation or a sleep before the loop fails; the thread then
                // ends and the finally block cleans up.
                console.log("SSDP loop error: $e")
            } finally {
                // A second release is harmless, because releaseLock checks isHeld and clears the
                // field.
                releaseLock()
                if (socket != null && !socket!!.isClosed) {
                    socket!!.close()
                }
            }
        }).start()
    }

    open fun sendSearch(st: String) {
        // Returns without sending when the socket is not open yet.
        if (socket == null) return
        try {
            console.log("SSDP: Sending search for $st")
            // MX: 3 asks devices to spread their replies over up to three seconds; the HOST header
            // stays fixed even if ssdp.address changes the target group.
            val msg = 
            "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 3\r\n" +
                    "ST: $st\r\n\r\n"

            val data = msg.toByteArray()
            // The ssdp.address setting points the search at another address; the group is the default.
            val group = java.net.InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"))

            // Each search is sent twice
            for (i in 0 until 2) {
                // Checked on each pass because stop() may null the socket between the two sends.
                if (socket != null) {
                    socket!!.send(java.net.DatagramPacket(data, data.size, group, 1900))
                    Thread.sleep(50)
                }
            }
        } catch (e: Throwable) {
            console.log("SSDP Send error: $e")
        }
    }

    open fun stop() {
        console.log("SSDP: Stopping...")
        // The flag is cleared before the socket is closed, so the exception from the closed socket
        // leads to a loop exit rather than another receive.
        isRunning = false
        if (socket != null) {
            socket!!.close()
            socket = null
        }
        releaseLock()
    }

    open fun parseMessage(msg: String) {
        val lines = msg.split("\r\n")
        var location = ""
        // When a header appears twice, the later value overwrites the earlier one.
        var usn = ""
        for (line in lines) {
            // Header names are matched case-insensitively, but the value is cut from the original
            // line, so "LOCATION:  X " yields "X" with its case kept; 9 and 4 are the lengths of
            // "location:" and "usn:".
            val lower = line.lowercase()
            if (lower.startsWith("location:")) {
                location = line.substring(9).trim()
            } else if (lower.startsWith("usn:")) {
                usn = line.substring(4).trim()
            }
        }
        // Replies lacking either header are ignored.
        if (location != "" && usn != "") {
            callback(location, usn)
        }
    }

    private fun acquireLock() {
        try {
            // When no app context is available, no lock is taken and the search still runs.
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val wifi = context.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
                // Each start() makes a new reference-counted lock; one acquire needs exactly one
                // release to free it.
                multicastLock = wifi.createMulticastLock("uts-dlna-lock")
                multicastLock!!.setReferenceCounted(true)
                multicastLock!!.acquire()
            }
        } catch (e: Throwable) {
            console.log("Acquire lock error: $e")
        }
    }

    open fun releaseLock() {
        try {
            // Clearing the field after release makes the calls from stop() and from the thread's
            // finally block safe to run in either order.
            if (multicastLock != null && multicastLock!!.isHeld()) {
                multicastLock!!.release()
                multicastLock = null
            }
        } catch (e: Throwable) {
            console.log("Release lock error: $e")
        }
    }
}
