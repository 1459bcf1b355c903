/*
 * Fetches a UPnP device description over HTTP and turns it into a DlnaDevice. parse downloads the
 * XML with five-second timeouts and passes it to parseXml. parseXml walks pull-parser events while
 * flags track whether it is inside the device, the service list or a single service. At each
 * service end tag, the collected control URL is resolved against the description location by
 * resolveUrl. Errors are logged and yield null.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.split

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class DeviceParser {
	companion object {
		/**
		 * Returns null on a non-200 status or on any connection or read error, and the inner
		 * finally disconnects in every case.
		 */
		fun parse(location: String): DlnaDevice? {
			try {
				val url = URL(location)
				val connection = url.openConnection() as HttpURLConnection
				connection.requestMethod = "GET"
				connection.connectTimeout = 5000
				connection.readTimeout = 5000

				try {
					if (connection.responseCode == 200) {
						val reader = BufferedReader(InputStreamReader(connection.inputStream))
						var line: String?
						var xml = ""
						reader.use {
							// Lines are joined with no separator, so newlines in the document are
							// dropped before parsing.
							while (reader.readLine().also({line=it})!=null) {
								xml += line
							}
						}
						return parseXml(xml, location)
					}
				} finally {
					connection.disconnect()
				}
			} catch (e: Throwable) {
				console.log("Fetch device xml error: $e")
			}
			return null
		}

		private fun parseXml(xmlStr: String, location: String): DlnaDevice? {
			try {
				val factory = XmlPullParserFactory.newInstance()
				factory.setNamespaceAware(true)
				val parser = factory.newPullParser()
				parser.setInput(StringReader(xmlStr))

				var eventType = parser.getEventType()
				var device = DlnaDevice(id = "", name = "Unknown", ip = "", location = location)
				var currentTag = ""
				var inDevice = false
				var inServiceList = false
				var inService = false
				var serviceType = ""
				var controlUrl = ""

				// Extract IP from location
				val locParts = location.split("//")
				if (locParts.length > 1) {
					val hostPart = locParts.get(1).split("/").get(0)
					val ipPart = hostPart.split(":").get(0)
					device.ip = ipPart
				}

				while (eventType != XmlPullParser.END_DOCUMENT) {
					val name = parser.getName()
					when (eventType) {
						XmlPullParser.START_TAG -> {
							if (name == "device") {
								inDevice = true
							} else if (name == "serviceList") {
								inServiceList = true
							} else if (name == "service") {
								inService = true
								serviceType = ""
								controlUrl = ""
							}
							currentTag = name
						}
						XmlPullParser.TEXT -> {
							val text = parser.getText()
							// Device fields are taken only outside serviceList, so text inside the
							// services cannot overwrite the name or id.
							if (inDevice && !inServiceList) {
								// Device specific fields
								if (currentTag == "friendlyName") {
									device.name = text
								} else if (currentTag == "UDN") {
									device.id = text
								}
							} else if (inService) {
								// Service specific fields
								if (currentTag == "serviceType") {
									serviceType = text
								} else if (currentTag == "controlURL") {
									controlUrl = text
								}
							}
						}
						XmlPullParser.END_TAG -> {
							if (name == "service") {
								inService = false
								// Substring tests accept any version of the AVTransport or
								// RenderingControl service type, and other services are dropped.
								if (serviceType.includes("AVTransport")) {
									device.avTransportControlUrl = resolveUrl(location, controlUrl)
								} else if (serviceType.includes("RenderingControl")) {
									device.renderingControlUrl = resolveUrl(location, controlUrl)
								}
							} else if (name == "serviceList") {
								inServiceList = false
							}
							// Clearing currentTag stops whitespace text between tags from
							// overwriting the last field read.
							currentTag = ""
						}
					}
					eventType = parser.next()
				}
				
				// A description with no UDN yields null even when services were found.
				if (device.id != "") {
					return device
				}

			} catch (e: Throwable) {
				console.log("Parse XML error: $e")
			}
			return null
		}

		private fun resolveUrl(baseUrl: String, path: String): String {
			if (path.startsWith("http")) return path
			try {
				val url = URL(baseUrl)
				// With no explicit port, getPort returns -1 and the protocol default is used
				// instead, for example 80 for http.
				val port = if (url.getPort() == -1) url.getDefaultPort() else url.getPort()
				val protocol = url.getProtocol()
				val host = url.getHost()
				return if (path.startsWith("/")) "$protocol://$host:$port$path" else "$protocol://$host:$port/$path"
			} catch (e: Throwable) {
				return path
			}
		}
	}
}
