package examples

import dlna.standin.StandInRenderer
import host.Recorder
import host.startHost
import host.waitFor
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.hansDlna.*

/** Casts to a stand-in renderer through the hansDlna plugin and watches it, as a uni-app x page would. */
@RunWith(RobolectricTestRunner::class)
class HansDlnaExample {
	// Hands one Recorder's callback to a call as both success and fail, then awaits it before
	// returning, so each plugin step finishes before the next starts.
	private fun call(name: String, start: (UTSCallback) -> Unit) {
		val result = Recorder(name)
		start(result.callback)
		result.await()
	}

	@Test
	fun run() {
		System.setProperty("ssdp.address", "127.0.0.1")
		val renderers = listOf(StandInRenderer("Lounge TV"), StandInRenderer("Study Projector"))
		renderers.forEach { it.durations["http://media.example/clip.mp4"] = 4 }
		startHost()

		call("dlnaInit") { dlnaInitByJs(DlnaInitOptionsJSONObject().apply { success = it; fail = it }) }
		val found = Recorder("onDlnaDeviceFound")
		onDlnaDeviceFoundByJs(found.callback)
		onDlnaErrorByJs(Recorder("onDlnaError").callback)
		// Written from the receiver-event callback and read by waitFor below; it is the only way
		// the monitor phase knows playback ran out.
		var ended = false
		onDlnaReceiverEventByJs(UTSCallback { args ->
			val event = args[0] as DlnaReceiverEvent
			println("onDlnaReceiverEvent: ${event.type} mode=${event.status.mode} state=${event.status.transportState} positionSec=${event.status.positionSec}")
			if (event.type == "ENDED") ended = true
		})
		call("dlnaStartDiscovery") { dlnaStartDiscoveryByJs(DlnaStartDiscoveryOptionsJSONObject().apply { timeoutMs = 2000; success = it; fail = it }) }
		found.await(2)
		call("dlnaGetDevices") { dlnaGetDevicesByJs(DlnaGetDevicesOptionsJSONObject().apply { success = it; fail = it }) }
		val device = found.calls[0] as DlnaDevice
		call("dlnaSelectDevice") { dlnaSelectDeviceByJs(DlnaSelectDeviceOptionsJSONObject().apply { deviceId = device.id; success = it; fail = it }) }
		val media = DlnaMedia("http://media.example/clip.mp4", "Holiday clip", "video/mp4")
		call("dlnaPlay") { dlnaPlayByJs(DlnaPlayOptionsJSONObject().apply { this.media = media; success = it; fail = it }) }
		call("dlnaPause") { dlnaPauseByJs(DlnaPauseOptionsJSONObject().apply { success = it; fail = it }) }
		call("dlnaSeek") { dlnaSeekByJs(DlnaSeekOptionsJSONObject().apply { positionSec = 2; success = it; fail = it }) }
		call("dlnaGetReceiverStatus") { dlnaGetReceiverStatusByJs(DlnaGetReceiverStatusOptionsJSONObject().apply { success = it; fail = it }) }
		call("dlnaStop") { dlnaStopByJs(DlnaStopOptionsJSONObject().apply { success = it; fail = it }) }

		// With preferSubscribe the bridge tries a GENA subscription first and polls if that fails.
		// 500 ms is the query interval while the transport is PLAYING or TRANSITIONING.
		call("dlnaStartReceiverMonitor") { dlnaStartReceiverMonitorByJs(DlnaStartReceiverMonitorOptionsJSONObject().apply {
			intervalMs = 500; preferSubscribe = true; success = it; fail = it
		}) }
		call("dlnaPlay") { dlnaPlayByJs(DlnaPlayOptionsJSONObject().apply { this.media = media; success = it; fail = it }) }
		waitFor(15000) { ended }
		call("dlnaStopReceiverMonitor") { dlnaStopReceiverMonitorByJs(DlnaStopReceiverMonitorOptionsJSONObject().apply { success = it; fail = it }) }
		call("dlnaDestroy") { dlnaDestroyByJs(DlnaDestroyOptionsJSONObject().apply { success = it; fail = it }) }

		val renderer = renderers.first { it.udn == device.id }
		println("${renderer.friendlyName} recorded:")
		// Drops GetTransportInfo, GetPositionInfo and the other Get queries made by status reads
		// and the monitor, leaving the control actions.
		renderer.actions.filter { !it.name.startsWith("Get") }.forEach { println("  ${it.name} ${it.args}") }
		renderers.forEach { it.close() }
	}
}
