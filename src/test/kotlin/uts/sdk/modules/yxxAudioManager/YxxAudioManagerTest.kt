/*
 * Tests the yxxAudioManager module with Robolectric's ShadowMediaPlayer in place of real playback,
 * and with a ServiceHost that delivers started-service intents to AudioService. Setup starts the
 * host and gives each of three URLs 10-second media. It then records every state change and queues
 * all three tracks from index 1 at 2 s. Each module call is followed by host.run, which delivers
 * pending intents and advances the main looper, so tests read state only after that. Teardown
 * stops with clearQueue and delivers that too.
 */
package uts.sdk.modules.yxxAudioManager

import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import host.Recorder
import host.ServiceHost
import host.startHost
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class YxxAudioManagerTest {
	private val host = ServiceHost(AudioService::class.java)
	private val states = Recorder()
	private val urls = listOf("http://audio.test/1.mp3", "http://audio.test/2.mp3", "http://audio.test/3.mp3")

	@Before
	fun queue() {
		startHost()
		// MediaInfo(10_000, 0) gives each URL a 10-second duration and no preparation delay. The
		// 10.0 duration check and the 8.5-second end test rely on this.
		urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(10_000, 0)) }
		onPlaybackStateChangedByJs(states.callback)
		setQueue(startIndex = 1, startPosition = 2.0)
	}

	@After
	fun clear() {
		stopByJs(StopOptionsJSONObject().apply { clearQueue = true })
		host.run()
	}

	private fun setQueue(startIndex: Number, startPosition: Number, looping: Boolean = false) {
		setQueueByJs(SetQueueOptionsJSONObject().apply {
			sid = "s1"; queueSignature = "q1"; listenMode = "list"; isLooping = looping
			// Track i gets course id i+1 and file id 11+i, so start index 1 is course 2, file 12,
			// titled Track 2.
			tracks = UTSArray(urls.mapIndexed { i, url -> AudioTrack(i + 1, 10 + i + 1, url, "Track ${i + 1}", "Artist") })
			this.startIndex = startIndex; this.startPosition = startPosition
		})
		// Delivers the intents that the queue call started, before the test reads any state.
		host.run()
	}

	private fun state() = getStateByJs()

	@Test
	fun setQueuePlaysFromTheStartIndexAndPosition() {
		// The last recorded state change reflects the queue set in setup.
		val snapshot = states.calls.last() as PlaybackStateSnapshot
		assertEquals(1, snapshot.index)
		assertEquals(2, snapshot.trackCourseId)
		assertEquals(12, snapshot.trackCourseFileId)
		assertEquals("Track 2", snapshot.title)
		assertTrue(snapshot.isPlaying)
		assertEquals(2.0, snapshot.position.toDouble(), 0.01)
		assertEquals(10.0, snapshot.duration.toDouble(), 0.01)
	}

	@Test
	fun skipToIndexSeeksWithoutPlaying() {
		skipToIndexByJs(SkipToIndexOptionsJSONObject().apply { index = 2; position = 3; autoPlay = false })
		host.run()
		assertEquals(2, state().index)
		assertFalse(state().isPlaying)
		assertEquals(3.0, state().position.toDouble(), 0.01)
	}

	@Test
	fun pauseThenPlay() {
		pauseByJs()
		host.run(1000)
		assertFalse(state().isPlaying)
		playByJs()
		host.run(1000)
		assertTrue(state().isPlaying)
	}

	@Test
	fun seekMovesThePosition() {
		seekByJs(SeekOptionsJSONObject().apply { position = 7 })
		host.run()
		assertEquals(7.0, state().position.toDouble(), 0.01)
	}

	/**
	 * Trace: from index 1, prev goes to 0 and a second prev stays at 0. Two nexts reach 2 and a
	 * third next stays at 2. Once looping is on, next wraps to 0.
	 */
	@Test
	fun nextAndPrevWrapOnlyWhenLooping() {
		prevByJs()
		host.run()
		assertEquals(0, state().index)
		prevByJs()
		host.run()
		assertEquals(0, state().index)
		nextByJs()
		nextByJs()
		host.run()
		assertEquals(2, state().index)
		nextByJs()
		host.run()
		assertEquals(2, state().index)
		setLoopModeByJs(SetLoopModeOptionsJSONObject().apply { isLooping = true })
		nextByJs()
		host.run()
		assertTrue(state().isLooping)
		assertEquals(0, state().index)
	}

	@Test
	fun anEndedTrackMovesOn() {
		// Track 2 starts at 2 s of 10 s, so it ends after 8 s; running 8.5 s leaves time to move
		// on to index 2 and start it.
		host.run(8500)
		assertEquals(2, state().index)
		assertTrue(state().isPlaying)
	}

	@Test
	fun sleepTimerPausesAndCancelKeepsPlaying() {
		startSleepTimerByJs(StartSleepTimerOptionsJSONObject().apply { durationMs = 3000 })
		host.run(1000)
		assertTrue(state().sleepTimerActive)
		// After 1 s of a 3-second timer, about 2000 ms remain.
		assertTrue(state().sleepTimerRemainingMs.toLong() in 1..2000)
		cancelSleepTimerByJs()
		host.run(3000)
		assertFalse(state().sleepTimerActive)
		assertTrue(state().isPlaying)

		startSleepTimerByJs(StartSleepTimerOptionsJSONObject().apply { durationMs = 2000 })
		// 2.5 s outlasts the 2-second timer, which pauses playback and turns itself off.
		host.run(2500)
		assertFalse(state().isPlaying)
		assertFalse(state().sleepTimerActive)
	}

	@Test
	fun stopKeepsTheQueueUnlessCleared() {
		stopByJs(StopOptionsJSONObject())
		host.run()
		assertFalse(state().isPlaying)
		assertEquals(1, state().index)
		playByJs()
		host.run()
		assertTrue(state().isPlaying)
		stopByJs(StopOptionsJSONObject().apply { clearQueue = true })
		host.run()
		assertEquals(-1, state().index)
		// Clearing the queue makes the service stop itself, and ServiceHost then destroys it and
		// drops its reference.
		assertEquals(null, host.service)
	}

	@Test
	fun stateJsonHasEveryField() {
		val json = JSON.parse(getStateJsonByJs()) as UTSJSONObject
		for (field in listOf("sid", "queueSignature", "listenMode", "isLooping", "isPlaying", "index", "position", "duration",
				"trackCourseId", "trackCourseFileId", "title", "artist", "cover", "updatedAt", "errorCode", "errorMessage",
				"sleepTimerActive", "sleepTimerRemainingMs")) {
			// Each named field must come back non-null, and the field name is used as the failure
			// message.
			assertTrue(field, json.getAny(field) != null)
		}
		assertEquals("q1", json.getString("queueSignature"))
	}

	@Test
	fun progressListenersAndOff() {
		val progress = Recorder()
		val silenced = Recorder()
		onPlaybackProgressByJs(progress.callback)
		offPlaybackListenerByJs(onPlaybackProgressByJs(silenced.callback))
		host.run(2100)
		// Progress reports come about once a second: 2.1 s gives two reports, and the position
		// moves from 2.0 to 4.0.
		assertEquals(2, progress.calls.size)
		assertEquals(4.0, (progress.calls.last() as PlaybackStateSnapshot).position.toDouble(), 0.01)
		assertEquals(0, silenced.calls.size)
	}

	@Test
	fun aPlayerErrorReachesOnPlaybackError() {
		val broken = "http://audio.test/broken.mp3"
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), ShadowMediaPlayer.MediaInfo(10_000, 0).apply {
			// The player reports MEDIA_ERROR_SERVER_DIED 500 ms into this media, which falls
			// within the 1-second run below.
			scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
		})
		val errors = Recorder()
		onPlaybackErrorByJs(errors.callback)
		setQueueByJs(SetQueueOptionsJSONObject().apply {
			sid = "s2"; queueSignature = "q2"; listenMode = "single"; tracks = UTSArray(listOf(AudioTrack(9, 99, broken)))
		})
		host.run(1000)
		// single() requires exactly one error report.
		val snapshot = errors.calls.single() as PlaybackStateSnapshot
		assertEquals(MediaPlayer.MEDIA_ERROR_SERVER_DIED, snapshot.errorCode)
		assertFalse(snapshot.isPlaying)
	}

	@Test
	fun notificationNextButtonReachesTheService() {
		val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val notification = shadowOf(manager).getNotification(NotificationHelper.NOTIFICATION_ID)
		// While the track plays, action 1 carries this title; action 2 is the one that moves to
		// the next track.
		assertEquals("暂停", notification.actions[1].title)
		notification.actions[2].actionIntent.send()
		host.run()
		assertEquals(2, state().index)
	}

	@Test
	fun isAppActiveFollowsTheActivity() {
		// A second startHost hands the module a new activity, which counts as active until it is
		// finished.
		val activity = startHost()
		assertTrue(isAppActiveByJs())
		activity.finish()
		assertFalse(isAppActiveByJs())
		UTSAndroid.setHost(RuntimeEnvironment.getApplication(), null)
		assertFalse(isAppActiveByJs())
	}
}
