// Stand-in for a DLNA media renderer (a device, which is not rebuilt here): it speaks the protocol
// for real on this machine's loopback, for the examples and tests. One SSDP responder on UDP port
// 1900 of the ssdp.address setting answers M-SEARCH for every hosted renderer; each renderer serves
// its description XML, answers AVTransport and RenderingControl SOAP actions on its own transport
// state, and takes GENA subscriptions, sending NOTIFY when its transport state changes.
package dlna.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StandInRenderer(
	val friendlyName: String,
	val renderingControl: Boolean = true,
	val udn: String = "uuid:" + UUID.randomUUID()
) {
	data class Action(val name: String, val args: Map<String, String>)

	/** Every SOAP action received, in order, with its arguments. */
	val actions = CopyOnWriteArrayList<Action>()
	/** Media durations in seconds by URL; other URLs report no duration and never end. */
	val durations = ConcurrentHashMap<String, Int>()
	/** When set, SUBSCRIBE is answered with an error. */
	@Volatile var refuseSubscribe = false
	@Volatile var transportState = "NO_MEDIA_PRESENT"
		private set
	@Volatile var uri: String? = null
		private set
	@Volatile var volume = 20
		private set
	private var basePosition = 0.0
	private var playingSince = 0L
	private val subscribers = ConcurrentHashMap<String, String>()
	private var server: HttpServer? = null
	private var eventSeq = 0
	val port: Int
	val location: String

	init {
		val started = startServer(0)
		port = started.address.port
		location = "http://127.0.0.1:$port/description.xml"
		renderers.add(this)
		ensureResponder()
	}

	/** Takes the renderer down: its HTTP stops answering and it no longer answers searches. */
	fun down() {
		server?.stop(0)
		server = null
	}

	/** Brings a renderer that was taken down back on the same port. */
	fun up() {
		if (server == null) startServer(port)
	}

	fun close() {
		down()
		renderers.remove(this)
	}

	@Synchronized
	fun positionSec(): Double {
		if (transportState != "PLAYING") return basePosition
		val position = basePosition + (System.currentTimeMillis() - playingSince) / 1000.0
		val duration = duration() ?: return position
		if (position < duration) return position
		// The media ends by itself.
		basePosition = 0.0
		setState("STOPPED")
		return 0.0
	}

	private fun duration(): Int? = uri?.let { durations[it] }

	private fun startServer(bindPort: Int): HttpServer {
		val http = HttpServer.create(InetSocketAddress("127.0.0.1", bindPort), 16)
		http.createContext("/") { exchange -> exchange.use { handle(it) } }
		http.start()
		server = http
		return http
	}

	private fun handle(exchange: HttpExchange) {
		val path = exchange.requestURI.path
		when {
			path == "/description.xml" -> reply(exchange, 200, description())
			path == "/AVTransport/event" -> handleSubscription(exchange)
			exchange.requestMethod == "POST" -> handleSoap(exchange)
			else -> reply(exchange, 404, "")
		}
	}

	private fun description(): String {
		val rendering = if (!renderingControl) "" else service("RenderingControl")
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
			"<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" +
			"<friendlyName>$friendlyName</friendlyName><manufacturer>Stand-in</manufacturer>" +
			"<modelName>Loopback Renderer</modelName><UDN>$udn</UDN><serviceList>" +
			service("AVTransport") + rendering + "</serviceList></device></root>"
	}

	private fun service(name: String) = "<service><serviceType>urn:schemas-upnp-org:service:$name:1</serviceType>" +
		"<serviceId>urn:upnp-org:serviceId:$name</serviceId><controlURL>$name/control</controlURL>" +
		"<eventSubURL>/$name/event</eventSubURL></service>"

	private fun handleSoap(exchange: HttpExchange) {
		val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
		val soapAction = exchange.requestHeaders.getFirst("SOAPAction")?.trim('"') ?: ""
		val type = soapAction.substringBefore('#')
		val name = soapAction.substringAfter('#')
		val args = LinkedHashMap<String, String>()
		val inner = body.substringAfter("<u:$name", "").substringAfter('>').substringBefore("</u:$name>")
		for (match in Regex("<(\\w+)>([^<]*)</\\1>").findAll(inner)) {
			args[match.groupValues[1]] = unescape(match.groupValues[2])
		}
		actions.add(Action(name, args))
		val out = synchronized(this) { perform(name, args) }
		if (out == null) {
			reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
				"<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode>" +
				"<errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault>"))
			return
		}
		val outXml = out.entries.joinToString("") { "<${it.key}>${escape(it.value)}</${it.key}>" }
		reply(exchange, 200, envelope("<u:${name}Response xmlns:u=\"$type\">$outXml</u:${name}Response>"))
	}

	/** Runs one action on the transport state; null means the state does not allow it. */
	private fun perform(name: String, args: Map<String, String>): Map<String, String>? {
		val position = positionSec()
		if (name in listOf("Play", "Pause", "Stop", "Seek") && uri == null) return null
		// GetMute always reports unmuted here, and SetMute, like any unlisted action, gets the 701
		// fault. A real RenderingControl reports and changes its actual mute state.
		when (name) {
			"SetAVTransportURI" -> { uri = args["CurrentURI"]; basePosition = 0.0; setState("STOPPED") }
			"Play" -> { basePosition = position; playingSince = System.currentTimeMillis(); setState("PLAYING") }
			"Pause" -> { basePosition = position; setState("PAUSED_PLAYBACK") }
			"Stop" -> { basePosition = 0.0; setState("STOPPED") }
			"Seek" -> { basePosition = parseTime(args["Target"] ?: ""); playingSince = System.currentTimeMillis() }
			"SetVolume" -> volume = args["DesiredVolume"]?.toIntOrNull() ?: return null
			"GetTransportInfo" -> return mapOf("CurrentTransportState" to transportState,
				"CurrentTransportStatus" to "OK", "CurrentSpeed" to "1")
			"GetPositionInfo" -> return mapOf("Track" to "1", "TrackDuration" to formatTime((duration() ?: 0).toDouble()),
				"TrackURI" to (uri ?: ""), "RelTime" to formatTime(position), "AbsTime" to formatTime(position))
			"GetVolume" -> return mapOf("CurrentVolume" to volume.toString())
			"GetMute" -> return mapOf("CurrentMute" to "0")
			else -> return null
		}
		return emptyMap()
	}

	private fun setState(state: String) {
		if (state == transportState) return
		transportState = state
		for ((sid, callback) in subscribers) notify(sid, callback)
	}

	private fun handleSubscription(exchange: HttpExchange) {
		val headers = exchange.requestHeaders
		val sid = headers.getFirst("SID")
		when {
			exchange.requestMethod == "UNSUBSCRIBE" -> reply(exchange, if (subscribers.remove(sid) != null) 200 else 412, "")
			exchange.requestMethod != "SUBSCRIBE" || refuseSubscribe -> reply(exchange, 503, "")
			sid != null -> {
				exchange.responseHeaders.add("SID", sid)
				// The timeout is fixed at 300 seconds whatever TIMEOUT the subscriber asks for,
				// and subscriptions here never expire. UPnP eventing drops a subscription that is
				// not renewed in time.
				exchange.responseHeaders.add("TIMEOUT", "Second-$SUBSCRIPTION_SECONDS")
				reply(exchange, if (subscribers.containsKey(sid)) 200 else 412, "")
			}
			else -> {
				val callback = headers.getFirst("CALLBACK")?.trim('<', '>', ' ') ?: return reply(exchange, 412, "")
				val newSid = "uuid:" + UUID.randomUUID()
				subscribers[newSid] = callback
				exchange.responseHeaders.add("SID", newSid)
				exchange.responseHeaders.add("TIMEOUT", "Second-$SUBSCRIPTION_SECONDS")
				reply(exchange, 200, "")
				notify(newSid, callback)
			}
		}
	}

	/** Sends the current TransportState to one subscriber as a LastChange event. */
	private fun notify(sid: String, callback: String) {
		// SEQ comes from one counter shared by all subscribers of the renderer, whereas UPnP
		// numbers each subscription's events from 0. The initial event here carries only
		// TransportState rather than every evented variable.
		val seq = eventSeq++
		val lastChange = escape("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">" +
			"<TransportState val=\"$transportState\"/></InstanceID></Event>")
		val body = "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>" +
			"<LastChange>$lastChange</LastChange></e:property></e:propertyset>"
		notifier.execute {
			try {
				val url = URL(callback)
				Socket(url.host, url.port).use { socket ->
					val bytes = body.toByteArray()
					socket.getOutputStream().write(("NOTIFY ${url.path.ifEmpty { "/" }} HTTP/1.1\r\nHOST: ${url.host}:${url.port}\r\n" +
						"CONTENT-TYPE: text/xml\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: $sid\r\nSEQ: $seq\r\n" +
						"CONTENT-LENGTH: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
					socket.getInputStream().readBytes()
				}
			} catch (_: Exception) {
			}
		}
	}

	private fun reply(exchange: HttpExchange, code: Int, body: String) {
		val bytes = body.toByteArray()
		exchange.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
		exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
		if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
	}

	private fun envelope(inner: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
		"s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$inner</s:Body></s:Envelope>"

	companion object {
		const val SUBSCRIPTION_SECONDS = 300
		private val renderers = CopyOnWriteArrayList<StandInRenderer>()
		private val notifier = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
		private var responder: DatagramSocket? = null

		init {
			// Lets media end by itself, and its subscribers hear of it, while nobody asks.
			Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
				.scheduleWithFixedDelay({ renderers.forEach { it.positionSec() } }, 100, 100, TimeUnit.MILLISECONDS)
		}

		@Synchronized
		private fun ensureResponder() {
			if (responder != null) return
			val socket = DatagramSocket(InetSocketAddress(System.getProperty("ssdp.address", "127.0.0.1"), 1900))
			responder = socket
			Thread {
				val buf = ByteArray(4096)
				while (true) {
					val packet = DatagramPacket(buf, buf.size)
					socket.receive(packet)
					val request = String(packet.data, 0, packet.length)
					// Answers every M-SEARCH at once and echoes any ST other than ssdp:all. A UPnP
					// device waits a random delay up to MX and answers only search targets it
					// supports. The stub also never sends ssdp:alive or byebye notifications.
					if (!request.startsWith("M-SEARCH")) continue
					val st = Regex("(?im)^ST:\\s*(.*?)\\s*$").find(request)?.groupValues?.get(1) ?: continue
					for (renderer in renderers) {
						if (renderer.server == null) continue
						val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
							"LOCATION: ${renderer.location}\r\nSERVER: StandIn/1.0 UPnP/1.0\r\n" +
							"ST: ${if (st == "ssdp:all") "urn:schemas-upnp-org:device:MediaRenderer:1" else st}\r\n" +
							"USN: ${renderer.udn}::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
						val data = reply.toByteArray()
						socket.send(DatagramPacket(data, data.size, packet.socketAddress))
					}
				}
			}.apply { isDaemon = true }.start()
		}

		fun formatTime(seconds: Double): String {
			val total = seconds.toLong()
			return String.format("%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
		}

		fun parseTime(text: String): Double =
			text.split(":").fold(0.0) { acc, part -> acc * 60 + (part.toDoubleOrNull() ?: 0.0) }

		fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

		fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&")
	}
}
