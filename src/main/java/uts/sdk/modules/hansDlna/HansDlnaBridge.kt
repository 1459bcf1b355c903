/*
 * Drives DLNA media renderers for the hansDlna plugin. An SSDP search yields description URLs;
 * each description is fetched and parsed into a Device that is stored by UDN and reported as JSON.
 * selectDevice picks the Device that every later play, pause, seek, stop and status request uses.
 * Requests run on a cached daemon thread pool and reach the renderer as SOAP posts to its
 * AVTransport or RenderingControl control URL. The receiver monitor is one looping task that
 * queries status at a playing or idle interval. It can also be woken early by NOTIFY requests
 * arriving at a local listener that a GENA subscription registered.
 */
package uts.sdk.modules.hansDlna

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Native side of the plugin: SSDP discovery, device descriptions, AVTransport and RenderingControl
 * SOAP calls, receiver status queries and the receiver monitor (polling, or a GENA subscription
 * that triggers queries). Network work runs on background threads; every callback runs on the
 * main thread. Devices and statuses cross to Index.kt as JSON strings.
 */
object HansDlnaBridge {
	private const val TAG = "HansDlnaBridge"
	/**
	 * Connect and read limit in milliseconds, used by both the SOAP requests and the raw GENA
	 * sockets.
	 */
	private const val TIMEOUT_MS = 5000
	private const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
	private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
	private const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"

	/**
	 * Null URLs mean the description offered no such service; soap then fails with a
	 * service-not-offered message.
	 */
	private class Device(val json: JSONObject, val avTransportURL: String?, val renderingControlURL: String?, val eventSubURL: String?)

	/**
	 * State of one monitor run. active is cleared by stopReceiverMonitor. sid is set while a
	 * subscription is held. renewAt is the wall-clock millisecond for renewal. The wake semaphore
	 * starts with no permits and is released by NOTIFYs and by stop.
	 */
	private class Monitor(
		val device: Device,
		val intervalMs: Int,
		val idleIntervalMs: Int,
		val includeVolume: Boolean,
		val onStatus: (String) -> Unit,
		val onError: (String) -> Unit
	) {
		/**
		 * Read by the monitor loop, the NOTIFY listener thread and main-thread posts. Once false,
		 * no later status or error is delivered.
		 */
		@Volatile var active = true
		@Volatile var sid: String? = null
		@Volatile var listener: ServerSocket? = null
		var renewAt = 0L
		val wake = Semaphore(0)
	}

	@Volatile private var logEnabled = false
	private var executor: ExecutorService = newExecutor()
	/**
	 * Filled from executor threads by describe and read by selectDevice on the caller's thread.
	 * Keyed by UDN, so a second reply from the same device replaces its entry.
	 */
	private val devices = ConcurrentHashMap<String, Device>()
	/**
	 * Captured once per request, so a later selectDevice does not redirect a request already
	 * queued.
	 */
	@Volatile private var selected: Device? = null
	@Volatile private var discoverySocket: DatagramSocket? = null
	private var monitor: Monitor? = null

	private fun newExecutor() = Executors.newCachedThreadPool { Thread(it, TAG).apply { isDaemon = true } }

	fun setLogEnabled(enabled: Boolean) {
		logEnabled = enabled
	}

	/**
	 * A shut-down executor rejects new tasks, so after destroy a fresh pool is needed before any
	 * further call.
	 */
	fun initialize() {
		if (executor.isShutdown) executor = newExecutor()
	}

	/**
	 * shutdown still runs tasks already queued, including the UNSUBSCRIBE that stopReceiverMonitor
	 * may just have submitted.
	 */
	fun destroy() {
		stopDiscovery()
		stopReceiverMonitor()
		devices.clear()
		selected = null
		executor.shutdown()
	}

	fun startDiscovery(timeoutMs: Int, onDevice: (String) -> Unit, onError: (String) -> Unit) {
		// Only one search runs at a time. Closing the previous socket makes its blocked receive
		// throw, which ends that search quietly.
		stopDiscovery()
		val socket = DatagramSocket()
		discoverySocket = socket
		executor.execute {
			val seen = HashSet<String>()
			try {
				// The ssdp.address setting points the search at another address; the group is the default.
				val target = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"))
				// HOST names the multicast group even when the packet goes to the ssdp.address
				// override.
				val search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n" +
					"MX: 2\r\nST: $MEDIA_RENDERER\r\n\r\n").toByteArray()
				log("SSDP M-SEARCH to ${target.hostAddress}")
				socket.send(DatagramPacket(search, search.size, target, 1900))
				val deadline = System.currentTimeMillis() + timeoutMs
				val buf = ByteArray(4096)
				// The receive timeout is recomputed on each pass so the loop ends at the deadline.
				// With 2000 ms and 1500 already spent, the next wait is 500 ms. The floor of 1
				// matters because a timeout of 0 would block without limit.
				while (System.currentTimeMillis() < deadline) {
					socket.soTimeout = maxOf(1L, deadline - System.currentTimeMillis()).toInt()
					val packet = DatagramPacket(buf, buf.size)
					try {
						socket.receive(packet)
					} catch (_: SocketTimeoutException) {
						break
					}
					val headers = parseHeaders(String(packet.data, 0, packet.length))
					// Replies without a LOCATION or USN header are skipped.
					val location = headers["location"] ?: continue
					val usn = headers["usn"] ?: continue
					log("SSDP reply $usn at $location")
					// Each location is described once per search, on its own task, so a slow
					// description fetch does not hold up further replies.
					if (seen.add(location)) executor.execute { describe(location, usn, headers["st"] ?: MEDIA_RENDERER, onDevice) }
				}
			} catch (e: Exception) {
				// A socket closed by stopDiscovery ends the search without an error.
				if (discoverySocket === socket) post { onError("ssdp search failed: ${e.message ?: e}") }
			} finally {
				socket.close()
				// Cleared only if no newer search has replaced this socket in the meantime.
				if (discoverySocket === socket) discoverySocket = null
			}
		}
	}

	fun stopDiscovery() {
		val socket = discoverySocket
		discoverySocket = null
		socket?.close()
	}

	fun selectDevice(deviceId: String): String {
		// Only devices whose description parsed with a UDN are known. An unknown id throws at once
		// instead of reporting through a callback.
		val device = devices[deviceId] ?: throw IllegalArgumentException("device not found: $deviceId")
		selected = device
		return device.json.toString()
	}

	fun playAsync(url: String, title: String, mimeType: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
		// SetAVTransportURI must succeed before Play is sent; a failure of either reaches onError
		// through request.
		request({ onSuccess() }, onError) { device ->
			soap(device.avTransportURL, AV_TRANSPORT, "SetAVTransportURI", "InstanceID" to "0", "CurrentURI" to url,
				"CurrentURIMetaData" to didl(url, title, mimeType))
			soap(device.avTransportURL, AV_TRANSPORT, "Play", "InstanceID" to "0", "Speed" to "1")
		}
	}

	fun pauseAsync(onSuccess: () -> Unit, onError: (String) -> Unit) {
		request({ onSuccess() }, onError) { soap(it.avTransportURL, AV_TRANSPORT, "Pause", "InstanceID" to "0") }
	}

	fun stopAsync(onSuccess: () -> Unit, onError: (String) -> Unit) {
		request({ onSuccess() }, onError) { soap(it.avTransportURL, AV_TRANSPORT, "Stop", "InstanceID" to "0") }
	}

	fun seekAsync(seconds: Double, onSuccess: () -> Unit, onError: (String) -> Unit) {
		val total = seconds.toLong()
		// Fractions are truncated. For example, 3725.9 seconds becomes 01:02:05.
		val target = String.format("%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
		request({ onSuccess() }, onError) {
			soap(it.avTransportURL, AV_TRANSPORT, "Seek", "InstanceID" to "0", "Unit" to "REL_TIME", "Target" to target)
		}
	}

	fun queryReceiverStatusAsync(includeVolume: Boolean, onStatus: (String) -> Unit, onError: (String) -> Unit) {
		// Passes a null mode, so one-off status JSON carries no mode field.
		request(onStatus, onError) { queryStatus(it, includeVolume, null).toString() }
	}

	fun startReceiverMonitor(
		intervalMs: Int,
		idleIntervalMs: Int,
		includeVolume: Boolean,
		preferSubscribe: Boolean,
		onStatus: (String) -> Unit,
		onError: (String) -> Unit
	) {
		// Replaces any earlier monitor. Unlike request, it throws on the caller's thread when
		// nothing is selected.
		stopReceiverMonitor()
		val device = selected ?: throw IllegalStateException("device not selected")
		val m = Monitor(device, intervalMs, idleIntervalMs, includeVolume, onStatus, onError)
		monitor = m
		executor.execute {
			if (preferSubscribe) subscribe(m)
			while (m.active) {
				var playing = false
				try {
					// The mode is subscribe while a subscription is held and poll otherwise,
					// including after a failed subscribe or renewal.
					val status = queryStatus(m.device, m.includeVolume, if (m.sid != null) "subscribe" else "poll")
					// Whether the transport is playing picks the wait below, so an idle renderer
					// is queried at idleIntervalMs instead of intervalMs.
					playing = status.optString("transportState") in listOf("PLAYING", "TRANSITIONING")
					post { if (m.active) m.onStatus(status.toString()) }
				} catch (e: Exception) {
					val message = errorMessage(e)
					post { if (m.active) m.onError(message) }
				}
				// Renewal runs on this loop thread. If it fails, sid becomes null and the loop
				// keeps polling.
				if (m.sid != null && System.currentTimeMillis() >= m.renewAt) subscribe(m)
				// A NOTIFY releases the wait, so the next query runs at once.
				m.wake.tryAcquire((if (playing) m.intervalMs else m.idleIntervalMs).toLong(), TimeUnit.MILLISECONDS)
				// Several NOTIFYs during one wait collapse into a single extra query instead of a
				// burst.
				m.wake.drainPermits()
			}
		}
	}

	fun stopReceiverMonitor() {
		val m = monitor ?: return
		monitor = null
		// Clearing active, releasing the semaphore and closing the listener end the loop and the
		// listener thread without waiting a full interval.
		m.active = false
		m.wake.release()
		m.listener?.close()
		val sid = m.sid ?: return
		val eventURL = m.device.eventSubURL ?: return
		// UNSUBSCRIBE runs on the pool, and failures are only logged, since the monitor is already
		// gone.
		executor.execute {
			try {
				gena(eventURL, "UNSUBSCRIBE") { "SID: $sid\r\n" }
			} catch (e: Exception) {
				log("UNSUBSCRIBE failed: $e")
			}
		}
	}

	/** Subscribes to the device's AVTransport events, or renews the subscription; on failure the monitor polls. */
	private fun subscribe(m: Monitor) {
		val eventURL = m.device.eventSubURL ?: return
		val renewing = m.sid
		try {
			if (renewing == null) {
				// A first subscription opens a listener on a free port. A renewal keeps the one
				// already open.
				val listener = ServerSocket(0)
				m.listener = listener
				Thread({ listen(m, listener) }, TAG).apply { isDaemon = true }.start()
			}
			val (code, headers) = gena(eventURL, "SUBSCRIBE") { socket ->
				if (renewing != null) "SID: $renewing\r\nTIMEOUT: Second-1800\r\n"
				else "CALLBACK: <http://${socket.localAddress.hostAddress}:${m.listener!!.localPort}/notify>\r\n" +
					"NT: upnp:event\r\nTIMEOUT: Second-1800\r\n"
			}
			val sid = headers["sid"]
			if (code != 200 || sid == null) throw IOException("SUBSCRIBE failed: HTTP $code")
			// A missing or non-numeric timeout, such as Second-infinite, counts as 1800 seconds.
			// 1800 gives renewAt 1,440,000 ms ahead, 24 minutes.
			val seconds = headers["timeout"]?.substringAfter("Second-")?.toLongOrNull() ?: 1800
			m.sid = sid
			// Renewed when four fifths of the timeout have run out.
			m.renewAt = System.currentTimeMillis() + seconds * 800
		} catch (e: Exception) {
			log("subscription failed: $e")
			m.sid = null
			m.listener?.close()
		}
	}

	/** Answers each NOTIFY of the subscription and wakes the monitor for a status query. */
	private fun listen(m: Monitor, listener: ServerSocket) {
		try {
			while (m.active) {
				listener.accept().use { socket ->
					val reader = socket.getInputStream().bufferedReader()
					val requestLine = reader.readLine()
					// Every request is answered with 200 before its line is checked, but only a
					// NOTIFY wakes the monitor.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
					log("GENA $requestLine")
					if (requestLine?.startsWith("NOTIFY") == true) m.wake.release()
				}
			}
		} catch (_: IOException) {
			// The listener was closed.
		}
	}

	/**
	 * Sends a raw HTTP request over a socket, because HttpURLConnection rejects methods such as
	 * SUBSCRIBE and UNSUBSCRIBE. headers runs after connect so it can read the socket's local
	 * address. The result is the status code, 0 when the status line cannot be parsed, and the
	 * lowercased response headers.
	 */
	private fun gena(url: String, method: String, headers: (Socket) -> String): Pair<Int, Map<String, String>> {
		val target = URL(url)
		Socket().use { socket ->
			socket.connect(InetSocketAddress(target.host, if (target.port == -1) 80 else target.port), TIMEOUT_MS)
			socket.soTimeout = TIMEOUT_MS
			log("GENA $method $url")
			socket.getOutputStream().write(("$method ${target.file} HTTP/1.1\r\nHOST: ${target.host}:${target.port}\r\n" +
				headers(socket) + "Content-Length: 0\r\nConnection: close\r\n\r\n").toByteArray())
			val reader = socket.getInputStream().bufferedReader()
			// Reads the status line and headers up to the blank line; any body is ignored.
			val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
			val code = head.firstOrNull()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
			return code to parseHeaders(head.joinToString("\r\n"))
		}
	}

	/**
	 * Builds the status JSON from two AVTransport queries, plus volume and mute only when
	 * requested and the device offers RenderingControl. Times that do not parse are left out
	 * instead of set to zero. A missing state becomes UNKNOWN.
	 */
	private fun queryStatus(device: Device, includeVolume: Boolean, mode: String?): JSONObject {
		val transport = soap(device.avTransportURL, AV_TRANSPORT, "GetTransportInfo", "InstanceID" to "0")
		val position = soap(device.avTransportURL, AV_TRANSPORT, "GetPositionInfo", "InstanceID" to "0")
		val status = JSONObject().put("deviceId", device.json.getString("id"))
			.put("transportState", xmlValue(transport, "CurrentTransportState") ?: "UNKNOWN")
		parseTime(xmlValue(position, "RelTime"))?.let { status.put("positionSec", it) }
		parseTime(xmlValue(position, "TrackDuration"))?.let { status.put("durationSec", it) }
		if (includeVolume && device.renderingControlURL != null) {
			val volume = soap(device.renderingControlURL, RENDERING_CONTROL, "GetVolume", "InstanceID" to "0", "Channel" to "Master")
			xmlValue(volume, "CurrentVolume")?.toIntOrNull()?.let { status.put("volume", it) }
			val mute = soap(device.renderingControlURL, RENDERING_CONTROL, "GetMute", "InstanceID" to "0", "Channel" to "Master")
			// Devices may answer mute as 1 or true, so both count as muted.
			xmlValue(mute, "CurrentMute")?.let { status.put("muted", it == "1" || it == "true") }
		}
		if (mode != null) status.put("mode", mode)
		return status
	}

	/** Runs work on a background thread for the selected device and hands its result or error to the main thread. */
	private fun <T> request(onSuccess: (T) -> Unit, onError: (String) -> Unit, work: (Device) -> T) {
		val device = selected
		// The missing-selection error is posted too, so callers always hear back on the main
		// thread.
		if (device == null) {
			post { onError("device not selected") }
			return
		}
		executor.execute {
			try {
				val result = work(device)
				post { onSuccess(result) }
			} catch (e: Exception) {
				// The message is built before posting so the main-thread callback only delivers a
				// string.
				val message = errorMessage(e)
				post { onError(message) }
			}
		}
	}

	/**
	 * Each argument value is XML-escaped and placed in the order given. Any status other than 200
	 * throws, including a UPnP errorCode taken from the fault body when present. A null controlURL
	 * throws before any connection is made.
	 */
	private fun soap(controlURL: String?, serviceType: String, action: String, vararg args: Pair<String, String>): String {
		if (controlURL == null) throw IOException("soap $action failed: service not offered by the device")
		val body = args.joinToString("") { "<${it.first}>${escapeXml(it.second)}</${it.first}>" }
		val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$serviceType\">$body" +
			"</u:$action></s:Body></s:Envelope>"
		log("SOAP $action to $controlURL")
		val conn = URL(controlURL).openConnection() as HttpURLConnection
		conn.requestMethod = "POST"
		conn.doOutput = true
		conn.connectTimeout = TIMEOUT_MS
		conn.readTimeout = TIMEOUT_MS
		conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
		conn.setRequestProperty("SOAPAction", "\"$serviceType#$action\"")
		conn.outputStream.use { it.write(envelope.toByteArray()) }
		val code = conn.responseCode
		// A status of 400 or more is read from the error stream, since the input stream throws for
		// those codes. With no stream at all, the body is empty.
		val response = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
		log("SOAP $action answered HTTP $code")
		if (code != 200) {
			val upnpError = xmlValue(response, "errorCode")
			throw IOException("soap $action failed: HTTP $code" + if (upnpError != null) ", UPnP error $upnpError" else "")
		}
		return response
	}

	private fun describe(location: String, usn: String, st: String, onDevice: (String) -> Unit) {
		try {
			log("HTTP GET $location")
			val conn = URL(location).openConnection() as HttpURLConnection
			conn.connectTimeout = TIMEOUT_MS
			conn.readTimeout = TIMEOUT_MS
			val xml = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
			// Descriptions without a UDN are dropped. Fetch and parse errors are only logged,
			// never sent to onError.
			val device = parseDescription(location, usn, st, xml) ?: return
			devices[device.json.getString("id")] = device
			post { onDevice(device.json.toString()) }
		} catch (e: Exception) {
			log("description of $location failed: $e")
		}
	}

	private fun parseDescription(location: String, usn: String, st: String, xml: String): Device? {
		val parser = XmlPullParserFactory.newInstance().newPullParser()
		parser.setInput(StringReader(xml))
		// The root device's fields are the first of each name; each service keeps its own.
		val fields = HashMap<String, String>()
		val services = ArrayList<HashMap<String, String>>()
		var service: HashMap<String, String>? = null
		var tag = ""
		while (parser.eventType != XmlPullParser.END_DOCUMENT) {
			when (parser.eventType) {
				XmlPullParser.START_TAG -> {
					tag = parser.name
					if (tag == "service") service = HashMap<String, String>().also { services.add(it) }
				}
				// putIfAbsent keeps the first text under each tag name, so an embedded device's
				// fields do not overwrite the root's. The tag is cleared at each end tag, so text
				// between elements is not stored.
				XmlPullParser.TEXT -> if (tag.isNotEmpty()) (service ?: fields).putIfAbsent(tag, parser.text.trim())
				XmlPullParser.END_TAG -> {
					if (parser.name == "service") service = null
					tag = ""
				}
			}
			parser.next()
		}
		val id = fields["UDN"] ?: return null
		fun serviceURL(type: String, key: String): String? =
			services.firstOrNull { it["serviceType"]?.contains(type) == true }?.get(key)?.let { URL(URL(location), it).toString() }
		val avTransportURL = serviceURL("AVTransport", "controlURL")
		val renderingControlURL = serviceURL("RenderingControl", "controlURL")
		val json = JSONObject().put("id", id).put("usn", usn).put("st", st).put("location", location)
			.put("friendlyName", fields["friendlyName"] ?: id).put("manufacturer", fields["manufacturer"] ?: "")
			.put("modelName", fields["modelName"] ?: "").put("avTransportControlURL", avTransportURL)
			.put("renderingControlURL", renderingControlURL)
		return Device(json, avTransportURL, renderingControlURL, serviceURL("AVTransport", "eventSubURL"))
	}

	private fun didl(url: String, title: String, mimeType: String): String {
		// The item class comes from the MIME prefix: audio/mpeg becomes a music track, image/png
		// an image item, and anything else, including an empty type, a video item.
		val itemClass = when {
			mimeType.startsWith("audio") -> "object.item.audioItem.musicTrack"
			mimeType.startsWith("image") -> "object.item.imageItem"
			else -> "object.item.videoItem"
		}
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
			"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
			"<dc:title>${escapeXml(title)}</dc:title><upnp:class>$itemClass</upnp:class>" +
			"<res protocolInfo=\"http-get:*:$mimeType:*\">${escapeXml(url)}</res></item></DIDL-Lite>"
	}

	private fun parseHeaders(message: String): Map<String, String> {
		val headers = HashMap<String, String>()
		// The first line is the request or status line and is skipped. A split at the first colon
		// keeps the colons inside a LOCATION URL. Keys are lowercased, and a repeated header keeps
		// its last value.
		for (line in message.split("\r\n").drop(1)) {
			val colon = line.indexOf(':')
			if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
		}
		return headers
	}

	/** Seconds of an H:MM:SS time, or null for NOT_IMPLEMENTED and other non-times. */
	private fun parseTime(text: String?): Double? {
		// The return inside map leaves parseTime itself on the first non-numeric part. For
		// example, 1:02:05 gives 3725.0 and 0:00:05.5 gives 5.5.
		val parts = text?.split(":")?.map { it.toDoubleOrNull() ?: return null } ?: return null
		return if (parts.size == 3) parts[0] * 3600 + parts[1] * 60 + parts[2] else null
	}

	private fun xmlValue(xml: String, tag: String): String? =
		Regex("<(?:\\w+:)?$tag>([^<]*)</").find(xml)?.groupValues?.get(1)
			?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")

	private fun escapeXml(text: String): String =
		text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

	private fun errorMessage(e: Exception): String =
		if (e is SocketTimeoutException) "request timeout: ${e.message}" else e.message ?: e.toString()

	private fun post(block: () -> Unit) {
		// Every callback, including device, status and error, is delivered through the main
		// looper.
		Handler(Looper.getMainLooper()).post(block)
	}

	private fun log(message: String) {
		if (logEnabled) Log.d(TAG, message)
	}
}
