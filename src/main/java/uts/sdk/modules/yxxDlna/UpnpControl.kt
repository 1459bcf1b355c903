/*
 * Sends UPnP AV control commands to a media renderer as SOAP POST requests. Each public method
 * fills a map of action arguments and passes it to sendSoapAction. That method wraps the arguments
 * in a SOAP envelope, posts it to the control URL, and throws on any HTTP status outside 200–299.
 * The class holds no state, but play issues two requests in order. Text values pass through
 * escapeXml, and seek targets pass through formatTime.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.rem
import io.dcloud.uts.toString

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

open class UpnpControl {
	companion object {
		/**
		 * Loads the URI with SetAVTransportURI and then starts it with Play; because
		 * sendSoapAction rethrows, a failed load means Play is never sent.
		 */
		fun play(controlUrl : String, url : String, title : String) {
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			args.set("CurrentURI", url);
			args.set("CurrentURIMetaData", ""); 

			sendSoapAction(controlUrl, "AVTransport", "SetAVTransportURI", args);

			var args_play = Map<String, String>();
			args_play.set("InstanceID", "0");
			args_play.set("Speed", "1");

			sendSoapAction(controlUrl, "AVTransport", "Play", args_play);
		}

		fun pause(controlUrl : String) {
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			sendSoapAction(controlUrl, "AVTransport", "Pause", args);
		}

		/**
		 * Sends the same Play action as the second step of play but sets no URI first, so it acts
		 * on whatever the renderer already has loaded.
		 */
		fun resume(controlUrl : String) {
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			args.set("Speed", "1");
			sendSoapAction(controlUrl, "AVTransport", "Play", args);
		}

		fun stop(controlUrl : String) {
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			sendSoapAction(controlUrl, "AVTransport", "Stop", args);
		}

		/**
		 * Seeks by relative time; for example, 3725 seconds is sent as Target 01:02:05.
		 */
		fun seek(controlUrl : String, targetSeconds : Number) {
			var timeStr = formatTime(targetSeconds);
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			args.set("Unit", "REL_TIME");
			args.set("Target", timeStr);
			sendSoapAction(controlUrl, "AVTransport", "Seek", args);
		}

		fun setVolume(controlUrl : String, volume : Number) {
			var args = Map<String, String>();
			args.set("InstanceID", "0");
			args.set("Channel", "Master");
			// The number is sent as its base-10 string, so 35 becomes "35".
			args.set("DesiredVolume", "" + volume.toString(10));
			sendSoapAction(controlUrl, "RenderingControl", "SetVolume", args);
		}

		private fun sendSoapAction(urlStr : String, service : String, action : String, args : Map<String, String>) {
			try {
				console.log("SOAP Action: " + action + " to " + urlStr);
				// For AVTransport this gives urn:schemas-upnp-org:service:AVTransport:1, which
				// serves as the action element's namespace and, joined with #action, as the
				// SOAPAction header.
				var type = "urn:schemas-upnp-org:service:" + service + ":1";

				// Build SOAP body
				var bodyContent = "";
				// forEach passes the value before the key; each entry becomes one child element in
				// map iteration order, and only the value is escaped.
				args.forEach { value : String, key : String ->
					bodyContent += "<" + key + ">" + escapeXml(value) + "</" + key + ">";
				};

				var soapAction = type + "#" + action;

				var soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<s:Body>" +
					"<u:" + action + " xmlns:u=\"" + type + "\">" +
					bodyContent +
					"</u:" + action + ">" +
					"</s:Body>" +
					"</s:Envelope>";

				var url = URL(urlStr);
				var conn = url.openConnection() as HttpURLConnection;
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
				// Both limits are 5000 ms, so an unresponsive renderer ends in an exception rather
				// than a blocked call.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);

				var outStream = OutputStreamWriter(conn.getOutputStream());
				try {
					outStream.write(soapEnvelope);
					outStream.flush();
				} finally {
					outStream.close();
				}

				// Reading the response code is what waits for the request to finish; the response
				// body is never read, and the connection is released once the code is in.
				var code = conn.getResponseCode();
				conn.disconnect();
				console.log("SOAP " + action + " response: " + code);
				// A non-2xx status throws here, is caught below, is logged a second time and is
				// then rethrown to the caller.
				if (code < 200 || code > 299) {
					throw Exception("SOAP " + action + " failed with HTTP " + code);
				}

			} catch (e : Throwable) {
				// Rethrown so that the caller stops and reports the failure.
				console.log("SOAP Error (" + action + "): " + e);
				throw e;
			}
		}

		private fun buildDidl(url : String, title : String, mimeType : String) : String {
			var protocolInfo = "http-get:*:" + mimeType + ":*";
			return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
				"xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
				"xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
				"<item id=\"1\" parentID=\"0\" restricted=\"1\">" +
				"<dc:title>" + escapeXml(title) + "</dc:title>" +
				"<upnp:class>object.item.videoItem</upnp:class>" +
				"<res protocolInfo=\"" + protocolInfo + "\">" + escapeXml(url) + "</res>" +
				"</item></DIDL-Lite>";
		}

		private fun escapeXml(str : String) : String {
			// The & is replaced first so the ampersands in entities added by later replacements
			// are not escaped again; for example, "a<b" becomes "a&lt;b".
			return str.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
		}

		private fun formatTime(seconds : Number) : String {
			// Use integer division via Math.floor
			var hours = Math.floor(seconds / 3600);
			var minutes = Math.floor((seconds % 3600) / 60);
			var secs = Math.floor(seconds % 60);

			var h = "" + hours.toString(10);
			var m = "" + minutes.toString(10);
			var s = "" + secs.toString(10);

			if (hours < 10) {
				h = "0" + hours.toString(10);
			}
			if (minutes < 10) {
				m = "0" + minutes.toString(10);
			}
			if (secs < 10) {
				s = "0" + secs.toString(10);
			}

			return h + ":" + m + ":" + s;
		}
	}
}
