package examples

import dlna.standin.StandInRenderer
import host.Recorder
import host.startHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.yxxDlna.ControlOptionsJSONObject
import uts.sdk.modules.yxxDlna.DlnaDevice
import uts.sdk.modules.yxxDlna.PlayOptionsJSONObject
import uts.sdk.modules.yxxDlna.SeekOptionsJSONObject
import uts.sdk.modules.yxxDlna.StartSearchOptionsJSONObject
import uts.sdk.modules.yxxDlna.VolumeOptionsJSONObject
import uts.sdk.modules.yxxDlna.pauseByJs
import uts.sdk.modules.yxxDlna.playByJs
import uts.sdk.modules.yxxDlna.resumeByJs
import uts.sdk.modules.yxxDlna.seekByJs
import uts.sdk.modules.yxxDlna.setVolumeByJs
import uts.sdk.modules.yxxDlna.startSearchByJs
import uts.sdk.modules.yxxDlna.stopByJs
import uts.sdk.modules.yxxDlna.stopSearchByJs

/** Casts to one of two stand-in renderers through the yxxDlna plugin, as a uni-app x page would. */
@RunWith(RobolectricTestRunner::class)
class YxxDlnaExample {
	@Test
	fun run() {
		System.setProperty("ssdp.address", "127.0.0.1")
		val renderers = listOf(StandInRenderer("Living Room TV"), StandInRenderer("Kitchen Speaker"))
		startHost()

		val found = Recorder("onDeviceFound")
		startSearchByJs(StartSearchOptionsJSONObject().apply {
			onDeviceFound = found.callback
			onStop = Recorder("onStop").callback
			onError = Recorder("onError").callback
		})
		found.await(2)
		val device = found.calls[0] as DlnaDevice
		val renderer = renderers.first { it.udn == device.id }

		// Shared path for the calls that need only a device id: it builds the options with one
		// Recorder as both success and fail, then awaits that Recorder.
		fun control(name: String, call: (ControlOptionsJSONObject) -> Unit) {
			val result = Recorder("$name result")
			call(ControlOptionsJSONObject().apply { deviceId = device.id; success = result.callback; fail = result.callback })
			result.await()
		}
		// Play, seek and volume take their own option types, so they set up and await a Recorder
		// directly instead of going through control.
		val played = Recorder("play result")
		playByJs(PlayOptionsJSONObject().apply {
			deviceId = device.id; url = "http://media.example/trailer.mp4"; title = "Trailer"
			success = played.callback; fail = played.callback
		})
		played.await()
		control("pause") { pauseByJs(it) }
		control("resume") { resumeByJs(it) }
		val seeked = Recorder("seek result")
		// 3725 seconds is one hour, two minutes and five seconds, a target that needs the hours
		// field.
		seekByJs(SeekOptionsJSONObject().apply { deviceId = device.id; targetSeconds = 3725; success = seeked.callback; fail = seeked.callback })
		seeked.await()
		val volumeSet = Recorder("setVolume result")
		setVolumeByJs(VolumeOptionsJSONObject().apply { deviceId = device.id; volume = 30; success = volumeSet.callback; fail = volumeSet.callback })
		volumeSet.await()
		control("stop") { stopByJs(it) }
		// Ends the search only after the control calls, so the search's onStop callback comes
		// last.
		stopSearchByJs()

		println("${renderer.friendlyName} recorded:")
		renderer.actions.forEach { println("  ${it.name} ${it.args}") }
		renderers.forEach { it.close() }
	}
}
