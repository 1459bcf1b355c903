/*
 * Exercises the hansDlna module's JS-facing functions against a StandInRenderer that carries real
 * SSDP, SOAP and event traffic on the loopback. Each test starts the host and initializes the
 * module. Afterwards it destroys the module and closes the renderer. The helpers build on each
 * other: result hands a Recorder's callback to a call and waits for its first answer, discover
 * waits until the renderer's UDN is reported, select discovers and then selects that device, and
 * play needs a selected device. Monitor tests register an event Recorder before they start the
 * monitor, then wait for events by type.
 */
package uts.sdk.modules.hansDlna

import dlna.standin.StandInRenderer
import host.Recorder
import host.startHost
import host.waitFor
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HansDlnaTest {
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own renderer with a
	 * fresh UDN and port, already serving before init runs.
	 */
	private val tv = StandInRenderer("Hans TV")

	@Before
	fun init() {
		startHost()
		// Initializes with no callbacks. Tests that need an uninitialized module destroy it first.
		dlnaInitByJs(DlnaInitOptionsJSONObject())
	}

	@After
	fun destroy() {
		dlnaDestroyByJs(DlnaDestroyOptionsJSONObject())
		// Closing also removes the renderer from the shared SSDP responder's list, so searches in
		// later tests do not report it.
		tv.close()
	}

	/**
	 * Returns the first value passed to the callback, whether success or fail sent it; waitFor
	 * throws if nothing arrives within 8 seconds.
	 */
	private fun result(call: (UTSCallback) -> Unit): Any? {
		val recorder = Recorder()
		call(recorder.callback)
		return recorder.await()
	}

	/**
	 * If the success callback answers instead, the cast throws a ClassCastException and the test
	 * fails.
	 */
	private fun fail(call: (UTSCallback) -> Unit): DlnaFail = result(call) as DlnaFail

	/**
	 * The default Recorder is registered as a found listener before discovery starts, so an early
	 * report is not missed. Tests that have already registered a listener pass it in instead. The
	 * first report carrying the renderer's UDN is returned.
	 */
	private fun discover(found: Recorder = Recorder().also { onDlnaDeviceFoundByJs(it.callback) }): DlnaDevice {
		result { dlnaStartDiscoveryByJs(DlnaStartDiscoveryOptionsJSONObject().apply { timeoutMs = 1500; success = it }) }
		waitFor { found.calls.any { (it as DlnaDevice).id == tv.udn } }
		return found.calls.map { it as DlnaDevice }.first { it.id == tv.udn }
	}

	private fun select(): DlnaDevice {
		val device = discover()
		assertEquals(device.id, (result { dlnaSelectDeviceByJs(DlnaSelectDeviceOptionsJSONObject().apply { deviceId = device.id; success = it }) } as DlnaDevice).id)
		return device
	}

	private fun play(url: String = "http://media.test/movie.mp4") {
		val media = DlnaMedia(url, "Movie", "video/mp4")
		val res = result { dlnaPlayByJs(DlnaPlayOptionsJSONObject().apply { this.media = media; success = it; fail = it }) }
		// Success and fail share one callback, so a failing play shows up at once as a cast error
		// rather than as an 8-second timeout.
		assertEquals("PLAYING", (res as UTSJSONObject).getString("state"))
	}

	@Test
	fun logFlagFollowsSetDlnaLogEnabled() {
		setDlnaLogEnabledByJs(true)
		assertTrue(isDlnaLogEnabledByJs())
		setDlnaLogEnabledByJs(false)
		assertFalse(isDlnaLogEnabledByJs())
	}

	@Test
	fun initSucceeds() {
		assertEquals(true, (result { dlnaInitByJs(DlnaInitOptionsJSONObject().apply { success = it }) } as UTSJSONObject).getBoolean("ok"))
	}

	@Test
	fun discoveryFindsTheRendererAndGetDevicesListsIt() {
		val device = discover()
		assertEquals("Hans TV", device.friendlyName)
		assertEquals("Loopback Renderer", device.modelName)
		// The description gives controlURL as the relative AVTransport/control, so this checks
		// that the module resolves it against the description's location.
		assertEquals("http://127.0.0.1:${tv.port}/AVTransport/control", device.avTransportControlURL)
		assertEquals("http://127.0.0.1:${tv.port}/RenderingControl/control", device.renderingControlURL)
		val listed = result { dlnaGetDevicesByJs(DlnaGetDevicesOptionsJSONObject().apply { success = it }) } as DlnaGetDevicesResult
		assertEquals(listOf(tv.udn), listed.devices.map { it.id })
	}

	@Test
	fun stopDiscoveryEndsTheSearch() {
		discover()
		val res = result { dlnaStopDiscoveryByJs(DlnaStopDiscoveryOptionsJSONObject().apply { success = it }) } as UTSJSONObject
		assertEquals(false, res.getBoolean("discovering"))
	}

	@Test
	fun aFailedSearchReachesOnDlnaError() {
		val errors = Recorder()
		onDlnaErrorByJs(errors.callback)
		// A malformed address fails the search at once, with no lookup and no traffic.
		System.setProperty("ssdp.address", "[::1")
		try {
			dlnaStartDiscoveryByJs(DlnaStartDiscoveryOptionsJSONObject())
			// The start call has no callbacks, so the error can only be seen through the
			// onDlnaError listener.
			assertEquals(90010004, (errors.await() as DlnaFail).errCode)
		} finally {
			System.setProperty("ssdp.address", "127.0.0.1")
		}
	}

	@Test
	fun selectDeviceNeedsAFoundId() {
		select()
		val err = fail { dlnaSelectDeviceByJs(DlnaSelectDeviceOptionsJSONObject().apply { deviceId = "uuid:unknown"; fail = it }) }
		// The same code comes back further down for an empty media URL and for a negative seek
		// position.
		assertEquals(90010001, err.errCode)
	}

	@Test
	fun playSendsUrlTitleAndMimeTypeThenPlays() {
		select()
		play()
		// Exactly two actions are expected: play sends no queries to the renderer before or after
		// these.
		assertEquals(listOf("SetAVTransportURI", "Play"), tv.actions.map { it.name })
		val args = tv.actions[0].args
		assertEquals("http://media.test/movie.mp4", args["CurrentURI"])
		// The metadata must carry the title and a protocolInfo built from the MIME type.
		assertTrue(args["CurrentURIMetaData"]!!.contains("<dc:title>Movie</dc:title>"))
		assertTrue(args["CurrentURIMetaData"]!!.contains("http-get:*:video/mp4:*"))
		assertEquals("PLAYING", tv.transportState)
	}

	@Test
	fun pauseAndStop() {
		select()
		play()
		assertEquals("PAUSED_PLAYBACK", (result { dlnaPauseByJs(DlnaPauseOptionsJSONObject().apply { success = it }) } as UTSJSONObject).getString("state"))
		assertEquals("PAUSED_PLAYBACK", tv.transportState)
		assertEquals("STOPPED", (result { dlnaStopByJs(DlnaStopOptionsJSONObject().apply { success = it }) } as UTSJSONObject).getString("state"))
		assertEquals("STOPPED", tv.transportState)
	}

	@Test
	fun seekSendsRelTime() {
		select()
		play()
		val res = result { dlnaSeekByJs(DlnaSeekOptionsJSONObject().apply { positionSec = 3725; success = it }) } as UTSJSONObject
		assertEquals(3725, res.getNumber("positionSec"))
		// Worked example: 3725 s is 1 h, 2 min and 5 s, so it is sent as target 01:02:05 with a
		// two-digit hour.
		assertEquals("01:02:05", tv.actions.last().args["Target"])
	}

	@Test
	fun receiverStatusIsQueriedThenHandedOutAsACopy() {
		// Set before play, so that GetPositionInfo reports TrackDuration 0:02:00, which is read
		// back as durationSec 120.
		tv.durations["http://media.test/movie.mp4"] = 120
		select()
		play()
		val status = result { dlnaGetReceiverStatusByJs(DlnaGetReceiverStatusOptionsJSONObject().apply { success = it; fail = it }) } as DlnaReceiverStatus
		assertEquals(tv.udn, status.deviceId)
		assertEquals("PLAYING", status.transportState)
		assertEquals(120, status.durationSec)
		status.transportState = "CHANGED"
		val again = result { dlnaGetReceiverStatusByJs(DlnaGetReceiverStatusOptionsJSONObject().apply { success = it }) } as DlnaReceiverStatus
		// Changing the first copy must not reach the module's stored status, so the second query
		// still reports PLAYING.
		assertNotSame(status, again)
		assertEquals("PLAYING", again.transportState)
	}

	@Test
	fun offDlnaListenerSilencesThatListenerOnly() {
		val silenced = Recorder()
		val kept = Recorder()
		// onDlnaDeviceFoundByJs returns the id that offDlnaListenerByJs takes, so the silenced
		// listener is removed before discovery starts.
		offDlnaListenerByJs(onDlnaDeviceFoundByJs(silenced.callback))
		onDlnaDeviceFoundByJs(kept.callback)
		// Passing kept reuses that listener rather than registering a third one.
		discover(kept)
		assertEquals(0, silenced.calls.size)
	}

	@Test
	fun destroyClearsDevicesAndListeners() {
		val found = Recorder()
		onDlnaDeviceFoundByJs(found.callback)
		discover(found)
		dlnaDestroyByJs(DlnaDestroyOptionsJSONObject())
		dlnaInitByJs(DlnaInitOptionsJSONObject())
		val listed = result { dlnaGetDevicesByJs(DlnaGetDevicesOptionsJSONObject().apply { success = it }) } as DlnaGetDevicesResult
		assertEquals(0, listed.devices.size)
		// destroy must have dropped the old found listener: it keeps its single report while the
		// new search finds the renderer again.
		discover(Recorder().also { onDlnaDeviceFoundByJs(it.callback) })
		assertEquals(1, found.calls.size)
	}

	@Test
	fun callsFailWithTheirErrorCodes() {
		// Undoes the init from setup, so the next call meets an uninitialized module.
		dlnaDestroyByJs(DlnaDestroyOptionsJSONObject())
		val notInited = fail { dlnaGetDevicesByJs(DlnaGetDevicesOptionsJSONObject().apply { fail = it }) }
		assertEquals(90010002, notInited.errCode)
		assertEquals("dlna not initialized", notInited.errMsg)
		dlnaInitByJs(DlnaInitOptionsJSONObject())

		val media = DlnaMedia("http://media.test/movie.mp4")
		// With the module initialized but no device selected, play, pause, stop and seek each fail
		// with this code.
		assertEquals(90010003, fail { dlnaPlayByJs(DlnaPlayOptionsJSONObject().apply { this.media = media; fail = it }) }.errCode)
		assertEquals(90010003, fail { dlnaPauseByJs(DlnaPauseOptionsJSONObject().apply { fail = it }) }.errCode)
		assertEquals(90010003, fail { dlnaStopByJs(DlnaStopOptionsJSONObject().apply { fail = it }) }.errCode)
		assertEquals(90010003, fail { dlnaSeekByJs(DlnaSeekOptionsJSONObject().apply { positionSec = 1; fail = it }) }.errCode)

		select()
		val empty = DlnaMedia("")
		assertEquals(90010001, fail { dlnaPlayByJs(DlnaPlayOptionsJSONObject().apply { this.media = empty; fail = it }) }.errCode)
		assertEquals(90010001, fail { dlnaSeekByJs(DlnaSeekOptionsJSONObject().apply { positionSec = -1; fail = it }) }.errCode)
		// The renderer refuses Pause with no media set (UPnP error 701).
		val fault = fail { dlnaPauseByJs(DlnaPauseOptionsJSONObject().apply { fail = it }) }
		// A SOAP fault from the renderer maps to this code, and the UPnP error number is kept in
		// the message.
		assertEquals(90010005, fault.errCode)
		assertTrue(fault.errMsg.contains("701"))
	}

	/**
	 * Both intervals are 200 ms so that events come quickly. The listener is registered before the
	 * monitor starts, so the first STATUS_CHANGED is caught. result waits for the start call's
	 * answer.
	 */
	private fun monitor(preferSubscribe: Boolean): Recorder {
		val events = Recorder()
		onDlnaReceiverEventByJs(events.callback)
		result { dlnaStartReceiverMonitorByJs(DlnaStartReceiverMonitorOptionsJSONObject().apply {
			intervalMs = 200; idleIntervalMs = 200; this.preferSubscribe = preferSubscribe; success = it; fail = it
		}) }
		return events
	}

	/**
	 * Returns the first event of the given type and ignores events of other types already
	 * recorded.
	 */
	private fun Recorder.awaitEvent(type: String): DlnaReceiverEvent {
		waitFor { calls.any { (it as DlnaReceiverEvent).type == type } }
		return calls.map { it as DlnaReceiverEvent }.first { it.type == type }
	}

	@Test
	fun pollingMonitorReportsStatusProgressAndSeeks() {
		tv.durations["http://media.test/movie.mp4"] = 600
		// The renderer answers SUBSCRIBE with 503, so the monitor must fall back to polling even
		// though subscription is preferred.
		tv.refuseSubscribe = true
		select()
		play()
		val events = monitor(preferSubscribe = true)
		assertEquals("poll", events.awaitEvent("STATUS_CHANGED").status.mode)
		assertEquals("PLAYING", events.awaitEvent("PROGRESS").status.transportState)
		result { dlnaSeekByJs(DlnaSeekOptionsJSONObject().apply { positionSec = 300; success = it }) }
		assertTrue(events.awaitEvent("SEEKED").status.positionSec!!.toInt() >= 300)
	}

	@Test
	fun subscribedMonitorReportsTheEndOfTheMedia() {
		tv.durations["http://media.test/short.mp4"] = 2
		select()
		play("http://media.test/short.mp4")
		// A listener that removes itself on ENDED leaves the event to the listeners after it.
		var once: Number = 0
		// once is assigned after registration and read inside the callback only when ENDED
		// arrives, by which time it holds this listener's id.
		once = onDlnaReceiverEventByJs(UTSCallback { args -> if ((args[0] as DlnaReceiverEvent).type == "ENDED") offDlnaListenerByJs(once) })
		val events = monitor(preferSubscribe = true)
		assertEquals("subscribe", events.awaitEvent("STATUS_CHANGED").status.mode)
		val ended = events.awaitEvent("ENDED")
		assertEquals("STOPPED", ended.status.transportState)
		assertEquals(true, ended.status.ended)
	}

	@Test
	fun monitorReportsDisconnectAndReconnect() {
		tv.durations["http://media.test/movie.mp4"] = 600
		select()
		play()
		val events = monitor(preferSubscribe = false)
		events.awaitEvent("STATUS_CHANGED")
		// Stops the renderer's HTTP server. up restarts it on the same port, so the control URLs
		// the monitor holds work again.
		tv.down()
		assertFalse(events.awaitEvent("DISCONNECTED").status.connected)
		tv.up()
		assertTrue(events.awaitEvent("RECONNECTED").status.connected)
	}

	@Test
	fun stoppedMonitorSendsNoMoreEvents() {
		select()
		val events = monitor(preferSubscribe = false)
		events.awaitEvent("STATUS_CHANGED")
		result { dlnaStopReceiverMonitorByJs(DlnaStopReceiverMonitorOptionsJSONObject().apply { success = it }) }
		// Events are counted right after the stop call answers, and none may follow.
		val count = events.calls.size
		// A monitor still polling would report the renderer's loss within three intervals.
		tv.down()
		val end = System.currentTimeMillis() + 1000
		// One second of real time is five 200 ms intervals, and the main looper keeps running
		// throughout.
		waitFor { System.currentTimeMillis() > end }
		assertEquals(count, events.calls.size)
	}
}
