/*
 * One discovered renderer: its id, name, host IP, description location and resolved AVTransport
 * and RenderingControl URLs.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DlnaDevice(
	@JsonNotNull var id: String,
	@JsonNotNull var name: String,
	@JsonNotNull var ip: String,
	var location: String? = null,
	var avTransportControlUrl: String? = null,
	var renderingControlUrl: String? = null
) : UTSObject() {
}
