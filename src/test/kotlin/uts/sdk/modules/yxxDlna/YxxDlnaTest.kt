/*
 * Tests the yxxDlna module against two loopback StandInRenderers, one of which offers no
 * RenderingControl service. Setup starts a search with found and stop recorders and waits for two
 * reports. Each test then addresses a renderer by its UDN. control and play pass one Recorder as
 * both success and fail, so the test checks the first answer, which is a message string.
 */
package uts.sdk.modules.yxxDlna

import dlna.standin.StandInRenderer
import host.Recorder
import host.startHost
import host.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YxxDlnaTest {
	private val living = StandInRenderer("Living Room")
	/**
	 * Its description lists no RenderingControl, so volume calls to it must fail.
	 */
	private val bedroom = StandInRenderer("Bedroom", renderingControl = false)
	private val found = Recorder()
	private val stopped = Recorder()

	@Before
	fun search() {
		startHost()
		startSearchByJs(StartSearchOptionsJSONObject().apply { onDeviceFound = found.callback; onStop = stopped.callback })
		// Waits for two reports, one per renderer, before any test runs.
		found.await(2)
	}

	@After
	fun close() {
		stopSearchByJs()
		living.close()
		bedroom.close()
	}

	private fun control(renderer: StandInRenderer, call: (ControlOptionsJSONObject) -> Unit): Recorder {
		val result = Recorder()
		call(ControlOptionsJSONObject().apply { deviceId = renderer.udn; success = result.callback; fail = result.callback })
		result.await()
		return result
	}

	private fun play(renderer: StandInRenderer) {
		val result = Recorder()
		playByJs(PlayOptionsJSONObject().apply {
			deviceId = renderer.udn; url = "http://media.test/a.mp4"; title = "A"; success = result.callback
		})
		assertEquals("Playing", result.await())
	}

	@Test
	fun startSearchReportsEachRendererWithAbsoluteControlUrls() {
		val device = found.calls.map { it as DlnaDevice }.first { it.name == "Living Room" }
		assertEquals(living.udn, device.id)
		assertEquals("127.0.0.1", device.ip)
		assertEquals("http://127.0.0.1:${living.port}/AVTransport/control", device.avTransportControlUrl)
		// Both renderers must be reported, checked by friendly name.
		assertEquals(setOf("Living Room", "Bedroom"), found.calls.map { (it as DlnaDevice).name }.toSet())
	}

	@Test
	fun stopSearchCallsOnStop() {
		stopSearchByJs()
		stopped.await()
	}

	@Test
	fun playSetsTheUriThenPlays() {
		play(living)
		assertEquals(listOf("SetAVTransportURI", "Play"), living.actions.map { it.name })
		assertEquals("http://media.test/a.mp4", living.actions[0].args["CurrentURI"])
		assertEquals("PLAYING", living.transportState)
	}

	@Test
	fun pauseAndResume() {
		play(living)
		assertEquals("Paused", control(living) { pauseByJs(it) }.calls[0])
		assertEquals("PAUSED_PLAYBACK", living.transportState)
		assertEquals("Resumed", control(living) { resumeByJs(it) }.calls[0])
		assertEquals("PLAYING", living.transportState)
	}

	@Test
	fun stopStopsTheRenderer() {
		play(living)
		assertEquals("Stopped", control(living) { stopByJs(it) }.calls[0])
		assertEquals("STOPPED", living.transportState)
	}

	@Test
	fun seekSendsHoursMinutesSeconds() {
		play(living)
		val result = Recorder()
		seekByJs(SeekOptionsJSONObject().apply { deviceId = living.udn; targetSeconds = 3725; success = result.callback })
		assertEquals("Seeked", result.await())
		// The exact argument map: InstanceID 0, REL_TIME, and 3725 s written as 01:02:05.
		assertEquals(mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to "01:02:05"), living.actions.last().args)
	}

	@Test
	fun setVolumeNeedsRenderingControl() {
		val result = Recorder()
		setVolumeByJs(VolumeOptionsJSONObject().apply { deviceId = living.udn; volume = 30; success = result.callback })
		assertEquals("Volume Set", result.await())
		assertEquals("30", living.actions.last().args["DesiredVolume"])
		// The renderer's volume starts at 20, so a reading of 30 shows the call took effect.
		assertEquals(30, living.volume)

		val failed = Recorder()
		setVolumeByJs(VolumeOptionsJSONObject().apply { deviceId = bedroom.udn; volume = 30; fail = failed.callback })
		assertEquals("RenderingControl service not found", failed.await())
	}

	@Test
	fun controlFailsWhenTheRendererRefusesOrIsGone() {
		// With no media set the renderer refuses Pause (UPnP error 701).
		assertTrue((control(living) { pauseByJs(it) }.calls[0] as String).startsWith("Control Error"))
		// Once the server is down, play gets no answer from the control URL and fails.
		living.down()
		val result = Recorder()
		playByJs(PlayOptionsJSONObject().apply { deviceId = living.udn; url = "http://media.test/a.mp4"; success = result.callback; fail = result.callback })
		assertTrue((result.await() as String).startsWith("Control Error"))
	}

	@Test
	fun controlNeedsADeviceOfTheCurrentSearch() {
		assertEquals("Device not found or not connected", control(living) { it.deviceId = "uuid:unknown"; pauseByJs(it) }.calls[0])
		// A new search, even one with no callbacks, makes the previous search's devices unusable
		// until they are found again.
		startSearchByJs(StartSearchOptionsJSONObject())
		assertEquals("Device not found or not connected", control(living) { pauseByJs(it) }.calls[0])
	}

	@Test
	fun ssdpRepliesNeedLocationAndUsnInAnyCase() {
		val replies = ArrayList<String>()
		// Header names match in any case, and a reply missing LOCATION or USN yields no callback.
		val client = SsdpClient { location, usn -> replies.add("$location $usn") }
		client.parseMessage("HTTP/1.1 200 OK\r\nlocation: http://h/d.xml\r\nUsn: uuid:1::x\r\n\r\n")
		client.parseMessage("HTTP/1.1 200 OK\r\nUSN: uuid:2::x\r\n\r\n")
		client.parseMessage("HTTP/1.1 200 OK\r\nLOCATION: http://h/e.xml\r\n\r\n")
		assertEquals(listOf("http://h/d.xml uuid:1::x"), replies)
	}
}
