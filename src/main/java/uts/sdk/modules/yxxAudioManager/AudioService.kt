/*
 * Runs a queue player as a foreground service, taking commands from Intents, the MediaSession and
 * the notification. Queue, position, error and timer state sit in the companion, next to a
 * listener table, so getStateJson and listener registration work with no running instance. Command
 * handlers change that state and call changed, which updates the session and notification and
 * emits a state snapshot. A MediaPlayer is created per track by load and prepared asynchronously;
 * its prepared, seek, completion and error callbacks finish the work. Progress ticks once a second
 * while playing, and the sleep timer pauses playback when it runs out.
 */
package uts.sdk.modules.yxxAudioManager

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background queue player. Index.kt sends each command as an Intent with the actions and extras
 * written there; the notification's buttons and the MediaSession reach the same handlers. The
 * playback state and its listeners live in the companion, so they answer whether or not the service
 * runs. Positions and durations are seconds; the sleep timer counts milliseconds.
 */
class AudioService : Service() {
	private class Track(val courseId: Number, val courseFileId: Number, val url: String, val title: String, val artist: String, val cover: String)

	companion object {
		private var sid = ""
		private var queueSignature = ""
		private var listenMode = "single"
		private var isLooping = true
		private var tracks = ArrayList<Track>()
		/**
		 * -1 means no current track; getOrNull then yields null and the snapshot falls back to
		 * zero and empty strings.
		 */
		private var index = -1
		private var isPlaying = false
		private var position = 0.0
		private var duration = 0.0
		private var errorCode = 0
		private var errorMessage = ""
		/** SystemClock.uptimeMillis at which the sleep timer runs out; 0 with no timer. */
		private var sleepTimerEndsAt = 0L
		private var running: AudioService? = null
		private var nextListenerId = 1
		/**
		 * Keyed by id in registration order. Each entry holds a kind (state, progress or error)
		 * and its callback.
		 */
		private val listeners = LinkedHashMap<Int, Pair<String, (String) -> Unit>>()

		fun getStateJson(): String {
			// Only a running service with a prepared player can refresh the position; otherwise
			// the last stored value is reported.
			running?.refreshPosition()
			val track = tracks.getOrNull(index)
			return JSONObject().put("sid", sid).put("queueSignature", queueSignature).put("listenMode", listenMode)
				.put("isLooping", isLooping).put("isPlaying", isPlaying).put("index", index).put("position", position)
				.put("duration", duration).put("trackCourseId", track?.courseId ?: 0).put("trackCourseFileId", track?.courseFileId ?: 0)
				.put("title", track?.title ?: "").put("artist", track?.artist ?: "").put("cover", track?.cover ?: "")
				.put("updatedAt", System.currentTimeMillis()).put("errorCode", errorCode).put("errorMessage", errorMessage)
				.put("sleepTimerActive", sleepTimerEndsAt > 0)
				.put("sleepTimerRemainingMs", if (sleepTimerEndsAt > 0) maxOf(0L, sleepTimerEndsAt - SystemClock.uptimeMillis()) else 0L)
				.toString()
		}

		fun onPlaybackStateChanged(callback: (String) -> Unit): Number = addListener("state", callback)
		fun onPlaybackProgress(callback: (String) -> Unit): Number = addListener("progress", callback)
		fun onPlaybackError(callback: (String) -> Unit): Number = addListener("error", callback)

		fun offPlaybackListener(listenerId: Number) {
			// Removing an unknown id does nothing.
			listeners.remove(listenerId.toInt())
		}

		private fun addListener(kind: String, callback: (String) -> Unit): Number {
			// Ids start at 1 and only grow, so a removed id is never reused.
			val id = nextListenerId++
			listeners[id] = kind to callback
			return id
		}

		private fun emit(kind: String) {
			val stateJson = getStateJson()
			// One snapshot is shared by all listeners of the kind. filter copies the list first,
			// so a listener that removes itself does not disturb the loop.
			listeners.values.filter { it.first == kind }.forEach { it.second(stateJson) }
		}
	}

	private val handler = Handler(Looper.getMainLooper())
	private var player: MediaPlayer? = null
	private var prepared = false
	/** While a seek is under way the player still reports its old position. */
	private var seeking = false
	private var playWhenPrepared = false
	private var foreground = false
	private lateinit var session: MediaSession

	private val progressTick = object : Runnable {
		override fun run() {
			// The chain ends by itself once playback stops, and startPlayback and releasePlayer
			// remove it so only one chain runs.
			if (!isPlaying) return
			emit("progress")
			handler.postDelayed(this, 1000)
		}
	}

	private val sleepTimeout = Runnable {
		// Cleared before pausing so the state that pausePlayback emits already shows no active
		// timer.
		sleepTimerEndsAt = 0L
		pausePlayback()
	}

	override fun onCreate() {
		super.onCreate()
		// Lets the companion refresh the position through this instance.
		running = this
		NotificationHelper.createChannel(this)
		session = MediaSession(this, "yxxAudioManager")
		session.setCallback(object : MediaSession.Callback() {
			override fun onPlay() = play()
			override fun onPause() = pausePlayback()
			override fun onSkipToNext() {
				skip(1)
			}
			override fun onSkipToPrevious() {
				skip(-1)
			}
			override fun onSeekTo(pos: Long) = seek(pos / 1000.0)
			override fun onStop() = stop(false)
		})
		session.isActive = true
	}

	override fun onBind(intent: Intent?): IBinder? = null

	@Suppress("DEPRECATION")
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		if (!foreground) {
			// Started with startForegroundService, so the service promotes itself at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(NotificationHelper.NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
			} else {
				startForeground(NotificationHelper.NOTIFICATION_ID, notification())
			}
			foreground = true
		}
		// A missing extra, or one that is not a Number, reads as 0.
		fun number(name: String): Number = intent?.getSerializableExtra(name) as? Number ?: 0
		when (intent?.action) {
			ACTION_SET_QUEUE -> setQueue(intent, number("startIndex").toInt(), number("startPosition"))
			ACTION_SKIP_TO_INDEX -> load(number("index").toInt(), number("position"), intent.getBooleanExtra("autoPlay", true))
			ACTION_PLAY -> play()
			ACTION_PAUSE -> pausePlayback()
			ACTION_STOP -> stop(intent.getBooleanExtra("clearQueue", false))
			ACTION_NEXT -> skip(1)
			ACTION_PREV -> skip(-1)
			ACTION_SEEK -> seek(number("position").toDouble())
			ACTION_SET_LOOP_MODE -> {
				isLooping = intent.getBooleanExtra("isLooping", false)
				changed()
			}
			ACTION_START_SLEEP_TIMER -> {
				val durationMs = number("durationMs").toLong()
				// A new timer replaces any earlier one. The end time uses uptime, the same clock
				// that Handler delays use.
				handler.removeCallbacks(sleepTimeout)
				sleepTimerEndsAt = SystemClock.uptimeMillis() + durationMs
				handler.postDelayed(sleepTimeout, durationMs)
				changed()
			}
			ACTION_CANCEL_SLEEP_TIMER -> {
				handler.removeCallbacks(sleepTimeout)
				sleepTimerEndsAt = 0L
				changed()
			}
		}
		// Not recreated after the system kills it, so the companion state outlives only the
		// process, not a kill.
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		releasePlayer()
		handler.removeCallbacksAndMessages(null)
		// All handler callbacks, including the sleep timeout, were just removed, so the end time
		// is cleared to match.
		sleepTimerEndsAt = 0L
		session.release()
		running = null
		super.onDestroy()
	}

	private fun setQueue(intent: Intent, startIndex: Int, startPosition: Number) {
		sid = intent.getStringExtra("sid") ?: ""
		queueSignature = intent.getStringExtra("queueSignature") ?: ""
		listenMode = intent.getStringExtra("listenMode") ?: "single"
		isLooping = intent.getBooleanExtra("isLooping", true)
		// Tracks arrive as a JSON array string; a missing courseId or courseFileId becomes 0.
		val list = JSONArray(intent.getStringExtra("tracks") ?: "[]")
		tracks = ArrayList((0 until list.length()).map { i ->
			val item = list.getJSONObject(i)
			Track(item.opt("courseId") as? Number ?: 0, item.opt("courseFileId") as? Number ?: 0, item.optString("url"),
				item.optString("title"), item.optString("artist"), item.optString("cover"))
		})
		if (tracks.isEmpty()) {
			releasePlayer()
			index = -1
			isPlaying = false
			changed()
			return
		}
		// The start index is clamped, so 5 with three tracks loads index 2 and -1 loads index 0.
		load(startIndex.coerceIn(0, tracks.size - 1), startPosition, intent.getBooleanExtra("autoPlay", true))
	}

	/** Loads the track at newIndex, seeks it to positionSec once prepared, and plays it when autoPlay. */
	private fun load(newIndex: Int, positionSec: Number, autoPlay: Boolean) {
		// An out-of-range index leaves the current track and state untouched.
		if (newIndex !in tracks.indices) return
		releasePlayer()
		index = newIndex
		// Stored now and applied in the prepared listener, since seeking before preparation
		// completes is not possible.
		position = positionSec.toDouble()
		duration = 0.0
		errorCode = 0
		errorMessage = ""
		isPlaying = false
		playWhenPrepared = autoPlay
		val mp = MediaPlayer()
		player = mp
		mp.setOnPreparedListener {
			prepared = true
			// MediaPlayer reports milliseconds, so 30000 becomes 30.0 seconds.
			duration = it.duration / 1000.0
			if (position > 0) seekPlayer()
			if (playWhenPrepared) startPlayback()
			changed()
		}
		mp.setOnSeekCompleteListener { seeking = false }
		mp.setOnCompletionListener { onTrackEnded() }
		mp.setOnErrorListener { _, what, extra ->
			fail(what, "MediaPlayer error $what ($extra)")
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			true
		}
		// Emitted before preparation, so listeners see the new index with duration 0 and not
		// playing.
		changed()
		try {
			mp.setDataSource(tracks[newIndex].url)
			mp.prepareAsync()
		} catch (e: Exception) {
			fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, e.message ?: e.toString())
		}
	}

	private fun play() {
		val mp = player
		when {
			// A prepared player starts now. One still preparing starts when prepared. With no
			// player, as after stop or an error, the current index is reloaded from the stored
			// position.
			mp != null && prepared -> {
				startPlayback()
				changed()
			}
			mp != null -> playWhenPrepared = true
			index in tracks.indices -> load(index, position, true)
		}
	}

	private fun startPlayback() {
		player?.start()
		isPlaying = true
		// Removed before posting so repeated plays never run two tick chains.
		handler.removeCallbacks(progressTick)
		handler.postDelayed(progressTick, 1000)
	}

	private fun pausePlayback() {
		// Captures the player's position before pausing so the stored value stays current
		// afterwards.
		refreshPosition()
		if (prepared && player?.isPlaying == true) player?.pause()
		// Also stops a player still preparing from starting once it is ready.
		playWhenPrepared = false
		isPlaying = false
		changed()
	}

	/** Moves by step through the queue, wrapping at either end only when looping; false when it stays. */
	private fun skip(step: Int): Boolean {
		if (tracks.isEmpty()) return false
		var target = index + step
		if (target !in tracks.indices) {
			if (!isLooping) return false
			// Wraps from the ends: with three tracks, index 2 plus 1 gives 3, which becomes 0;
			// index 0 minus 1 gives -1, which becomes 2.
			target = (target + tracks.size) % tracks.size
		}
		load(target, 0, true)
		return true
	}

	private fun onTrackEnded() {
		isPlaying = false
		// Pins the position at the end so the reported state shows the finished track. If there is
		// no next track, changed reports that state; otherwise load reports the new one.
		position = duration
		if (!skip(1)) changed()
	}

	private fun seek(positionSec: Double) {
		// Not clamped to the duration. Before preparation the stored value is applied by the
		// prepared listener.
		position = positionSec
		if (prepared) seekPlayer()
		changed()
	}

	private fun seekPlayer() {
		// Set until the seek completes, so refreshPosition keeps the requested position instead of
		// the player's old one.
		seeking = true
		player?.seekTo((position * 1000).toInt())
	}

	private fun stop(clearQueue: Boolean) {
		releasePlayer()
		isPlaying = false
		position = 0.0
		if (clearQueue) {
			tracks = ArrayList()
			index = -1
			duration = 0.0
		}
		// Emitted before the service leaves the foreground, so the notification and listeners
		// still get the final, cleared state.
		changed()
		if (clearQueue) {
			stopForeground(STOP_FOREGROUND_REMOVE)
			foreground = false
			stopSelf()
		}
	}

	private fun fail(code: Int, message: String) {
		releasePlayer()
		// The code is MediaPlayer's what value, or MEDIA_ERROR_UNKNOWN when setting the data
		// source or preparing threw. It stays set until the next load.
		errorCode = code
		errorMessage = message
		isPlaying = false
		// Error listeners are told first, then state listeners receive the same error fields
		// through changed.
		emit("error")
		changed()
	}

	private fun releasePlayer() {
		handler.removeCallbacks(progressTick)
		player?.release()
		player = null
		prepared = false
		seeking = false
	}

	private fun refreshPosition() {
		val mp = player
		// While preparing or seeking, the stored position is kept, because the player's own
		// position is not yet valid.
		if (mp != null && prepared && !seeking) position = mp.currentPosition / 1000.0
	}

	/** Brings the session and the notification up to date and tells the state listeners. */
	private fun changed() {
		val track = tracks.getOrNull(index)
		session.setMetadata(MediaMetadata.Builder()
			.putString(MediaMetadata.METADATA_KEY_TITLE, track?.title ?: "")
			.putString(MediaMetadata.METADATA_KEY_ARTIST, track?.artist ?: "")
			.putLong(MediaMetadata.METADATA_KEY_DURATION, (duration * 1000).toLong())
			.build())
		session.setPlaybackState(PlaybackState.Builder()
			.setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
				PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_STOP)
			.setState(if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, (position * 1000).toLong(), 1f)
			.build())
		// The notification is refreshed only while the service is in the foreground; after a
		// clearing stop it is left removed.
		if (foreground) getSystemService(NotificationManager::class.java)?.notify(NotificationHelper.NOTIFICATION_ID, notification())
		emit("state")
	}

	private fun notification() = NotificationHelper.buildNotification(this, session.sessionToken,
		tracks.getOrNull(index)?.title ?: "", tracks.getOrNull(index)?.artist ?: "", isPlaying)
}
