/*
 * Runs a media browser service that answers browse and search requests from connected clients and
 * plays podcast episodes through one ExoPlayer bound to a media session. Browse requests fetch
 * episodes, podcasts, discovery modules or play records on IO coroutines, cache them in
 * mediaItemCache and answer detached results, reporting failures as session events. Play requests
 * reach PlaybackPreparer through MediaSessionConnector; it builds a list of metadata and passes it
 * to preparePlaylist, so the playlist field and the player's windows share indexes that
 * QueueNavigator and PlayerListener rely on. PlayerListener saves played records, drives the
 * position polling loop and the notification, while NotificationListener moves the service in and
 * out of the foreground. onCreate must run first, since it builds the session, connector, notifier
 * and validator that the other callbacks use.
 */
package com.valsatec.android.podcast.service.media.server

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import app.common.ConnectivityUtil
import podcast.R
import app.media.id.MediaIds
import app.media.id.toMediaSourceConcatenation
import app.media.id.stop
import app.notification.NowPlayingNotifier
import app.notification.PackageValidator
import app.notification.PlaybackExtras
import app.pageconfig.PctSdk
import app.podcast.Episode
import app.podcast.Podcast
import app.podcast.toMediaMetadata
import app.podcast.database.PodcastDatabaseProvider
import app.podcast.rawdata.EpisodeApi
import app.podcast.rawdata.MediaItemCache
import com.valsatec.android.podcast.service.playrecord.model.EpisodePlayedRecord
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.valsatec.android.podcast.service.database.PodcastDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import playback.MediaPlaybackController
import playback.PlaybackDefaults

/**
 * All callbacks and inner classes run on the main thread, except code placed on Dispatchers.IO, so
 * fields such as playlist, lastMetadata and lastPosition are shared without locking.
 */
class PodcastService : MediaBrowserServiceCompat() {

    // set when playback failed or the notification was dismissed, so the next request prepares the playlist again
    var shouldReloadPlaylist: Boolean = false

    // notification
    private lateinit var notificationManager: NowPlayingNotifier

    /**
     * Decides in onGetRoot whether a caller gets the full root or the empty one; it is built last
     * in onCreate from the allowed callers XML resource.
     */
    private lateinit var packageValidator: PackageValidator

    //正在播放的播放器
    private lateinit var currentPlayer: Player

    /**
     * A supervisor job keeps one failed child coroutine, such as a single browse request, from
     * cancelling the scope and the other requests; cancelling it in onDestroy stops every pending
     * load and record write.
     */
    private val job = SupervisorJob()

    /**
     * Main dispatcher, so results and session events are sent on the main thread unless a block
     * switches to Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // media session and connector
    internal lateinit var mediaSession: MediaSessionCompat

    /**
     * Links mediaSession to currentPlayer: transport controls go to the player, prepare requests
     * go to PlaybackPreparer, custom commands to its onCommand, and queue descriptions come from
     * QueueNavigator.
     */
    private lateinit var mediaSessionConnector: MediaSessionConnector

    // media metadata
    private var playlist: List<MediaMetadataCompat> = emptyList()

    /**
     * Filled by onLoadChildren and read by playEpisode and playDiscoveryPlayListModule, so items a
     * client has already browsed can be played without another network fetch.
     */
    private val mediaItemCache = MediaItemCache()

    /**
     * Opened at the start of onCreate; read by the play-records browse branch and written by
     * saveNowPlayToEpisodePlayedRecordIfValid.
     */
    internal lateinit var episodeRecordsDB: PodcastDatabase

    /**
     * Keeps startForeground from being called again while the service is already in the
     * foreground; cleared when playback pauses in the ready state or the notification is
     * cancelled.
     */
    private var isForegroundService: Boolean = false

    /**
     * Built on first use, when preparePlaylist turns metadata into a media source; the user agent
     * carries the app name from the page config.
     */
    private val playerDelegate by lazy {
        DefaultDataSourceFactory(this, Util.getUserAgent(this, PctSdk.instance().config().appName()), null)
    }

    /**
     * Passing true with these attributes to setAudioAttributes makes ExoPlayer manage audio focus
     * itself.
     */
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    private val playerListener = PlayerListener()

    /**
     * Created on first access, which is the switchToPlayer call in onCreate; it pauses when audio
     * becomes noisy, such as when headphones are unplugged, and is released in onDestroy.
     */
    private val playerInstance: ExoPlayer by lazy {
        ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(audioAttributes, true)
            setHandleAudioBecomingNoisy(true)
            addListener(playerListener)
        }
    }

    // media metadata cache
    var lastMetadata: MediaMetadataCompat = PlaybackDefaults.emptyMetadata()

    // last known position of the current player, refreshed by the polling loop
    var lastPosition: Long = 0L
        private set

    //用于轮询任务的handler
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * The polling loop reposts itself only while this is true; it follows playWhenReady in the
     * buffering and ready states and is cleared on idle, end, error and destroy.
     */
    private var keepUpdatingPosition: Boolean = true

    private val positionUpdateInterval: Long = 1000L
    private val fastPositionUpdateInterval: Long = 100L
    /**
     * When less than this many milliseconds remain, the loop polls every 100 ms instead of every
     * 1000 ms; with duration 60000 and position 58000, 2000 remain, so the fast interval is used.
     */
    private val nearEndThreshold: Long = 3000L
    /**
     * Compared in saveNowPlayToEpisodePlayedRecordIfValid with the DURATION value minus the
     * position in whole seconds.
     */
    private val endToleranceSeconds: Int = 1

    /**
     * Polls the player's position, faster when the item is close to its end.
     */
    private fun schedulePositionUpdate(): Boolean {
        // The interval is chosen once per post, and each run posts the next one, so it is chosen
        // again on every tick as the end approaches.
        val postDelayMs = if (currentPlayer.duration - currentPlayer.currentPosition < nearEndThreshold) {
            fastPositionUpdateInterval
        } else {
            positionUpdateInterval
        }
        return handler.postDelayed({
            val playPositionMs = currentPlayer.currentPosition
            // lastPosition feeds the record saved on a track change or task removal and the seek
            // check in playDiscoveryPlayListModule, so it can lag the real position by up to one
            // interval.
            if (lastPosition != playPositionMs) {
                lastPosition = playPositionMs
            }
            if (keepUpdatingPosition) {
                schedulePositionUpdate()
            }
        }, postDelayMs)
    }

    /**
     * Any failure yields null, so callers can drop one missing episode instead of failing;
     * CancellationException is rethrown so cancelling the scope still stops the coroutine.
     */
    suspend fun getEpisode(podcastId: String, episodeId: String): Episode? {
        return try {
            EpisodeApi.getEpisode(podcastId, episodeId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // 如果是连接到蓝牙就返回null
        if (clientPackageName == "com.android.bluetooth") {
            return null
        }
        return if (packageValidator.isKnownCaller(clientPackageName, clientUid)) {
            BrowserRoot("/", null)
        } else {
            BrowserRoot("@empty@", null)
        }
    }

    /**
     * Forwards with Bundle.EMPTY so the three-argument overload handles every browse request.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        onLoadChildren(parentMediaId, result, Bundle.EMPTY)
    }

    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaBrowserCompat.MediaItem>>, options: Bundle) {
        // When offline the result is answered with null without being detached, and no fetch is
        // started.
        if (!ConnectivityUtil.isConnectedNow) {
            mediaSession.sendSessionEvent("media.session.DATA_NO_NETWORK", Bundle().apply {
                putString("key_media_id", parentMediaId)
                result.sendResult(null)
            })
            return
        }
        // The id type picks the branch; splitEle holds the id's parts, which each branch passes on
        // or checks itself.
        val mediaIdType = MediaIds.typeOf(parentMediaId)
        val splitEle = MediaIds.splitMediaId(parentMediaId)
        when (mediaIdType) {
            MediaIds.MediaIdType.EPISODE -> {
                // Detaching lets the coroutine send the result later; each branch sends exactly
                // once, either the data, null after a failure event, or null from the exception
                // handler.
                result.detach()
                // An exception thrown by the IO fetch is rethrown at await inside launch and ends
                // up here, so the client gets the throwable in a DATA_FAIL event and a null
                // result.
                val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }
                scope.launch(exceptionHandler) {
                    val episode = scope.async(Dispatchers.IO) {
                        // Only a two-part id is fetched; any other count yields null and takes the
                        // DATA_FAIL branch below.
                        if (splitEle.size == 2) EpisodeApi.getEpisode(splitEle[0], splitEle[1]) else null
                    }.await()
                    if (episode != null) {
                        mediaItemCache.putEpisode(episode)
                        // Episode is sent directly as a MediaItem, and the cached copy is what
                        // later play requests reuse.
                        result.sendResult(listOf<MediaBrowserCompat.MediaItem>(episode))
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The podcast & episode id are not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaIds.MediaIdType.PODCAST -> {
                result.detach()
                val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }
                scope.launch(exceptionHandler) {
                    val podcast: Podcast? = scope.async(Dispatchers.IO) {
                        // The podcast fetch gets every id part plus the request options.
                        EpisodeApi.getPodcast(splitEle, options)
                    }.await()
                    if (podcast != null) {
                        mediaItemCache.putPodcast(podcast)
                        result.sendResult(listOf<MediaBrowserCompat.MediaItem>(podcast))
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The podcast id is not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaIds.MediaIdType.DISCOVERY -> {
                result.detach()
                val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }
                scope.launch(exceptionHandler) {
                    val items: List<MediaBrowserCompat.MediaItem>? = scope.async(Dispatchers.IO) {
                        // A null list from the discovery fetch is reported as a bad module index.
                        EpisodeApi.getDiscoveryModule(splitEle)
                    }.await()
                    if (items != null) {
                        mediaItemCache.putItems(items)
                        result.sendResult(items)
                    } else {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The module index are not correctly provided"))
                        })
                        result.sendResult(null)
                    }
                }
            }
            MediaIds.MediaIdType.DISCOVERY_PLAY_RECORDS -> {
                result.detach()
                val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
                    mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                        putString("key_media_id", parentMediaId)
                        putSerializable("key_media_error", throwable)
                    })
                    result.sendResult(null)
                }
                scope.launch(exceptionHandler) {
                    val records = scope.async(Dispatchers.IO) {
                        // A null answer is treated as invalid offset or limit options.
                        EpisodeApi.getPlayRecords(episodeRecordsDB, options)
                    }.await()
                    if (records == null) {
                        mediaSession.sendSessionEvent("media.session.DATA_FAIL", Bundle().apply {
                            putString("key_media_id", parentMediaId)
                            putSerializable("key_media_error", IllegalArgumentException("The offset & limit are not correctly provided"))
                        })
                        result.sendResult(null)
                        return@launch
                    }
                    // No records is a valid answer and is sent as an empty list, not as a failure.
                    if (records.isEmpty()) {
                        result.sendResult(emptyList())
                        return@launch
                    }
                    // Each record is looked up in the cache first and fetched otherwise, all in
                    // parallel; order follows the records, and getEpisode turns a failed fetch
                    // into null, so with three records and one failure two episodes are sent.
                    val episodes = records.map { record ->
                        val cachedEpisode = mediaItemCache.getItems(MediaIds.createEpisodeId(record.podcastId, record.episodeId))
                            ?.firstOrNull() as? Episode
                        scope.async(Dispatchers.IO) {
                            cachedEpisode ?: getEpisode(record.podcastId, record.episodeId)
                        }
                    }.awaitAll().filterNotNull()
                    // Cached so a later play request for any of these episodes skips the network.
                    for (episode in episodes) {
                        mediaItemCache.putEpisode(episode)
                    }
                    result.sendResult(episodes)
                }
            }
            else -> {
                // Other id types get a null result at once, with no session event.
                result.sendResult(null)
            }
        }
    }

    /**
     * When offline the error type is written into the caller's extras bundle, if one was given,
     * and the result is null.
     */
    override fun onSearch(query: String, extras: Bundle?, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        if (!ConnectivityUtil.isConnectedNow) {
            extras?.putSerializable("key_data_fetch_error", MediaPlaybackController.DataErrorType.NETWORK_NOT_AVAILABLE)
            result.sendResult(null)
            return
        }
        result.detach()
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            result.sendResult(null)
        }
        // The search runs on IO and sends its result from there; any exception is caught by the
        // handler, which sends null.
        scope.launch(Dispatchers.IO + exceptionHandler) {
            result.sendResult(EpisodeApi.search(query, extras))
        }
    }

    /**
     * Order matters: the database, session and token come first, then the notifier and connector
     * that need the token, then the player, which needs the connector, and the validator last.
     */
    override fun onCreate() {
        super.onCreate()
        episodeRecordsDB = PodcastDatabaseProvider.getDatabase(this)
        // The launch intent becomes the session activity; when the package has none, the session
        // gets no activity.
        val intent = packageManager?.getLaunchIntentForPackage(packageName)
        val pendingIntent: PendingIntent? = if (intent != null) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            null
        }
        mediaSession = MediaSessionCompat(this, "PodcastService").apply {
            setSessionActivity(pendingIntent)
            isActive = true
        }
        // A browser service must set its session token in onCreate for clients to connect.
        sessionToken = mediaSession.sessionToken
        val token = mediaSession.sessionToken
        notificationManager = NowPlayingNotifier(this, token, NotificationListener())
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlaybackPreparer(PlaybackPreparer())
        mediaSessionConnector.setQueueNavigator(QueueNavigator(mediaSession))
        // 播放器
        switchToPlayer(null, playerInstance)
        notificationManager.updatePlayer(currentPlayer)
        packageValidator = PackageValidator(this, R.xml.allowedCallers)
    }

    /**
     * Moves the connector to newPlayer; when a previous player exists and was active with a
     * playlist, its item, position and playWhenReady are carried over through preparePlaylist.
     */
    private fun switchToPlayer(previousPlayer: Player?, newPlayer: Player) {
        if (previousPlayer == newPlayer) {
            return
        }
        currentPlayer = newPlayer
        if (previousPlayer != null) {
            val playbackState = previousPlayer.playbackState
            // With an empty playlist there is nothing to carry over; an idle or ended previous
            // player is also not reprepared.
            if (playlist.isEmpty()) {
                currentPlayer.stop(true)
            } else if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
                preparePlaylist(
                    playlist,
                    playlist[previousPlayer.currentWindowIndex],
                    previousPlayer.playWhenReady,
                    previousPlayer.currentPosition
                )
            }
        }
        mediaSessionConnector.setPlayer(newPlayer)
        // The old player is stopped only after the connector points at the new one.
        previousPlayer?.stop(true)
    }

    private fun preparePlaylist(
        metadataList: List<MediaMetadataCompat>,
        itemToPlay: MediaMetadataCompat?,
        playWhenReady: Boolean,
        playbackStartPositionMs: Long
    ) {
        // The index is taken with equals on the metadata objects before the playlist is replaced;
        // for list [A, B, C] and itemToPlay B the player starts in window 1, and a null item
        // starts in window 0.
        val initialWindowIndex = if (itemToPlay == null) 0 else metadataList.indexOf(itemToPlay)
        // Replaced before the player is prepared, so listener callbacks and QueueNavigator index
        // into the new list.
        playlist = metadataList
        currentPlayer.playWhenReady = playWhenReady
        currentPlayer.stop(true)
        // Only playerInstance is given a concatenated media source built from the metadata with
        // playerDelegate, then seeked to the chosen window and start position.
        if (currentPlayer == playerInstance) {
            val mediaSource = metadataList.toMediaSourceConcatenation(playerDelegate)
            playerInstance.prepare(mediaSource)
            playerInstance.seekTo(initialWindowIndex, playbackStartPositionMs)
        }
    }

    // true when the metadata points to a real item with a known duration
    private fun isValidToSave(compat: MediaMetadataCompat): Boolean {
        // Rejects the default empty metadata, a missing or empty media id and a duration of zero
        // or less.
        if (compat != PlaybackDefaults.emptyMetadata()) {
            val mediaId = compat.getString("android.media.metadata.MEDIA_ID")
            if (!mediaId.isNullOrEmpty() && compat.getLong("android.media.metadata.DURATION") > 0L) {
                return true
            }
        }
        return false
    }

    /**
     * Only a two-part episode id with a positive duration gives a real record, stamped with the
     * current wall-clock time; anything else returns EpisodePlayedRecord.empty(), which the caller
     * compares against to skip the write.
     */
    private fun createPlayedRecord(compat: MediaMetadataCompat, positionMs: Long): EpisodePlayedRecord {
        val mediaId = compat.getString("android.media.metadata.MEDIA_ID")
        if (mediaId != null) {
            val ids = MediaIds.splitMediaId(mediaId)
            val type = MediaIds.typeOf(mediaId)
            if (ids.size == 2 && type == MediaIds.MediaIdType.EPISODE && compat.getLong("android.media.metadata.DURATION") > 0L) {
                return EpisodePlayedRecord(ids[0], ids[1], positionMs, System.currentTimeMillis())
            }
        }
        return EpisodePlayedRecord.empty()
    }

    /**
     * The session is released, polling stopped and queued posts removed, coroutines cancelled,
     * then the player's listener removed before the player is released.
     */
    override fun onDestroy() {
        mediaSession.run {
            isActive = false
            release()
        }
        keepUpdatingPosition = false
        handler.removeCallbacksAndMessages(null)
        job.cancel()
        // Cleanup the player.
        playerInstance.removeListener(playerListener)
        playerInstance.release()
    }

    /**
     * Progress is saved from lastMetadata and lastPosition before the player is stopped, so it can
     * be up to one polling interval old.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        saveNowPlayToEpisodePlayedRecordIfValid(lastMetadata, lastPosition)
        super.onTaskRemoved(rootIntent)
        currentPlayer.stop(true)
    }

    private fun saveNowPlayToEpisodePlayedRecordIfValid(compat: MediaMetadataCompat, positionMs: Long) {
        if (isValidToSave(compat)) {
            // an item finished within the tolerance is stored with its full duration
            val playPosition = if (compat.getLong("android.media.metadata.DURATION") - positionMs / 1000L < endToleranceSeconds) {
                compat.getLong("android.media.metadata.DURATION") * 1000L
            } else {
                positionMs
            }
            val record = createPlayedRecord(compat, playPosition)
            if (record != EpisodePlayedRecord.empty()) {
                // Written on IO in the service scope, so a write still pending when the service is
                // destroyed is cancelled.
                scope.launch(Dispatchers.IO) {
                    episodeRecordsDB.podcastDao().insert(record)
                }
            }
        }
    }

    /**
     * Turns player events into played records, polling state, notification updates and session
     * error events.
     */
    private inner class PlayerListener : Player.Listener {
        override fun onPositionDiscontinuity(reason: Int) {
            // getOrNull skips windows beyond the playlist; a seek within the same item keeps the
            // media id and saves nothing, while a move to another item saves the previous item at
            // lastPosition before tracking the new one.
            val compat = playlist.getOrNull(currentPlayer.currentWindowIndex) ?: return
            if (compat.getString("android.media.metadata.MEDIA_ID") != lastMetadata.getString("android.media.metadata.MEDIA_ID")) {
                saveNowPlayToEpisodePlayedRecordIfValid(lastMetadata, lastPosition)
                lastMetadata = compat
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Buffering or ready means playback works, so the reload flag is cleared and polling
            // follows playWhenReady.
            if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) {
                keepUpdatingPosition = playWhenReady
                val compat = playlist[currentPlayer.currentWindowIndex]
                notificationManager.updatePlayer(currentPlayer)
                shouldReloadPlaylist = false
                if (playbackState == Player.STATE_READY) {
                    // Paused in the ready state: progress is saved and the service leaves the
                    // foreground while keeping its notification.
                    if (!playWhenReady) {
                        saveNowPlayToEpisodePlayedRecordIfValid(compat, currentPlayer.currentPosition)
                        stopForeground(false)
                        isForegroundService = false
                    }
                    schedulePositionUpdate()
                }
            } else {
                // Idle and ended both stop polling and hide the notification; only ended also
                // saves the final position.
                if (playbackState == Player.STATE_ENDED) {
                    saveNowPlayToEpisodePlayedRecordIfValid(
                        playlist[currentPlayer.currentWindowIndex],
                        currentPlayer.currentPosition
                    )
                }
                keepUpdatingPosition = false
                notificationManager.hideNotification()
            }
        }

        /**
         * Marks the playlist for reload so the next play request prepares it again, then maps
         * ExoPlaybackException types to session error names; other errors and other types stay
         * UNEXPECTED.
         */
        override fun onPlayerError(error: PlaybackException) {
            keepUpdatingPosition = false
            shouldReloadPlaylist = true
            Log.e("PodcastService", "[server] play error: CODE=" + error.errorCode + " MSG=" + error.message)
            var errorType = "media.session.PLAYER_ERROR_TYPE_UNEXPECTED"
            if (error is ExoPlaybackException) {
                when (error.type) {
                    ExoPlaybackException.TYPE_SOURCE -> errorType = "media.session.PLAYER_ERROR_TYPE_SOURCE"
                    ExoPlaybackException.TYPE_RENDERER -> errorType = "media.session.PLAYER_ERROR_TYPE_RENDER"
                    ExoPlaybackException.TYPE_REMOTE -> errorType = "media.session.PLAYER_ERROR_TYPE_REMOTE"
                }
            }
            mediaSession.sendSessionEvent(errorType, Bundle().apply {
                putInt("player_error_code", error.errorCode)
                putString("player_error_message", error.message)
            })
        }
    }

    /**
     * Gives the session queue its descriptions by window index from playlist, which holds because
     * preparePlaylist sets playlist before preparing the matching media source.
     */
    private inner class QueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return playlist[windowIndex].description
        }
    }

    private inner class PlaybackPreparer : MediaSessionConnector.PlaybackPreparer {
        /**
         * Logs errors from the prepare coroutines, such as a malformed id or a failed fetch; the
         * client gets no other signal.
         */
        private val handler = CoroutineExceptionHandler { _, throwable ->
            Log.e("PodcastService", "[server] prepare error: " + throwable.message)
        }

        /**
         * The bitmask advertises preparing and playing from a media id or a URI.
         */
        override fun getSupportedPrepareActions(): Long =
            PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepare(playWhenReady: Boolean) {
        }

        /**
         * The start position comes from extras and stays C.TIME_UNSET when absent; ids are indexed
         * inside the coroutines, so a short id ends in the logging handler.
         */
        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
            val mediaIdType = MediaIds.typeOf(mediaId)
            val ids = MediaIds.splitMediaId(mediaId)
            var startPositionMs = C.TIME_UNSET
            if (extras != null) {
                startPositionMs = extras.getLong(PlaybackExtras.startPositionKey(), C.TIME_UNSET)
            }
            // 获取播放音频是否是下一个预播放的音频
            val ignoreNowPlay = extras?.getBoolean("key_ignore_now_play") ?: false
            when (mediaIdType) {
                MediaIds.MediaIdType.EPISODE -> {
                    scope.launch(handler) {
                        playEpisode(ids[0], ids[1], playWhenReady, startPositionMs, ignoreNowPlay)
                    }
                }
                // A playlist request also needs the episode's two-part id under "key_media_id" in
                // extras; otherwise nothing is launched.
                MediaIds.MediaIdType.DISCOVERY_PLAYLIST -> {
                    val episodeMediaId = extras?.getString("key_media_id") ?: ""
                    val episodeIds = MediaIds.splitMediaId(episodeMediaId)
                    if (episodeIds.size == 2) {
                        scope.launch(handler) {
                            playDiscoveryPlayListModule(ids[0], ids[1], episodeIds[0], episodeIds[1], playWhenReady, startPositionMs)
                        }
                    }
                }
                else -> {
                }
            }
        }

        /**
         * An episode already in the playlist is only seeked to, or the same playlist is prepared
         * again at it when the reload flag is set; with playlist [A, B, C] a request for B seeks
         * to window 1. Otherwise a one-item playlist is built from the cache or a fetch, falling
         * back to empty metadata when both give nothing.
         */
        private suspend fun playEpisode(podcastId: String, episodeId: String, playWhenReady: Boolean, positionMs: Long, ignoreNowPlay: Boolean) {
            val index = indexOfEpisode(podcastId, episodeId)
            if (!ignoreNowPlay && index >= 0) {
                if (!shouldReloadPlaylist) {
                    currentPlayer.playWhenReady = playWhenReady
                    currentPlayer.seekTo(index, positionMs)
                } else {
                    preparePlaylist(playlist, playlist[index], playWhenReady, positionMs)
                }
            } else {
                val episode = mediaItemCache.getItems(MediaIds.createEpisodeId(podcastId, episodeId))?.firstOrNull() as? Episode
                val metadata = scope.async(Dispatchers.IO) {
                    (episode ?: getEpisode(podcastId, episodeId))?.toMediaMetadata() ?: PlaybackDefaults.emptyMetadata()
                }.await()
                preparePlaylist(listOf(metadata), metadata, playWhenReady, positionMs)
            }
        }

        private suspend fun playDiscoveryPlayListModule(
            moduleIndex: String,
            moduleId: String,
            podcastId: String,
            episodeId: String,
            playWhenReady: Boolean,
            positionMs: Long
        ) {
            // moduleIndex must be numeric, or toInt throws and the handler logs it; cached items
            // must be episodes, since each is cast to Episode.
            val cachedItems = mediaItemCache.getItems(MediaIds.createDiscoveryPlaylistId(moduleIndex.toInt(), moduleId))
            val metadataList: List<MediaMetadataCompat>? = if (cachedItems != null) {
                cachedItems.map { (it as Episode).toMediaMetadata() }
            } else {
                scope.async(Dispatchers.IO) {
                    EpisodeApi.getDiscoveryPlaylist(moduleIndex)
                }.await()
            }

            // A null list from the fetch leaves playback unchanged.
            if (metadataList != null) {
                // The list is prepared again when the reload flag is set, the media ids differ
                // from the current playlist, or the episode is not in it; playback then starts at
                // the episode or, if absent, the first item.
                if (shouldReloadPlaylist || !isSamePlaylist(metadataList) ||
                    indexOfMediaId(MediaIds.createEpisodeId(podcastId, episodeId)) < 0) {
                    val metadataCompat = metadataList.firstOrNull { compat ->
                        compat.getString("android.media.metadata.MEDIA_ID") == MediaIds.createEpisodeId(podcastId, episodeId)
                    }
                    val itemToPlay = metadataCompat ?: metadataList[0]
                    preparePlaylist(metadataList, itemToPlay, playWhenReady, positionMs)
                } else {
                    currentPlayer.playWhenReady = playWhenReady
                    val index = indexOfMediaId(MediaIds.createEpisodeId(podcastId, episodeId))
                    // Same playlist: a different window is seeked with the position; in the same
                    // window only a position that differs from lastPosition seeks, so a request at
                    // window 2 and 30000 while lastPosition is 30000 just sets playWhenReady.
                    if (index != currentPlayer.currentWindowIndex) {
                        currentPlayer.seekTo(index, positionMs)
                    } else if (positionMs != lastPosition) {
                        currentPlayer.seekTo(positionMs)
                    }
                }
            }
        }

        // true when the list holds the same media ids, in the same order, as the current playlist
        private fun isSamePlaylist(list: List<MediaMetadataCompat>): Boolean {
            // Compares media ids only, so items whose other metadata changed still count as the
            // same playlist.
            if (playlist.size != list.size) {
                return false
            }
            list.forEachIndexed { i, compat ->
                if (playlist[i].getString("android.media.metadata.MEDIA_ID") != compat.getString("android.media.metadata.MEDIA_ID")) {
                    return false
                }
            }
            return true
        }

        /**
         * Linear search of the current playlist; with duplicate ids the first index wins, and -1
         * means absent.
         */
        private fun indexOfMediaId(mediaId: String): Int {
            var index = 0
            for (mediaMetadataCompat in playlist) {
                if (mediaMetadataCompat.getString("android.media.metadata.MEDIA_ID") == mediaId) {
                    return index
                }
                index++
            }
            return -1
        }

        private fun indexOfEpisode(podcastId: String, episodeId: String): Int {
            return indexOfMediaId(MediaIds.createEpisodeId(podcastId, episodeId))
        }

        /**
         * DATA_REFRESH tells clients subscribed to the given media id to reload, passing the
         * extras along; CHANGE_PLAY_SPEED sets the speed, defaulting to 1.0 when the key or extras
         * are missing. Both paths return false, reporting the command as not handled.
         */
        override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
            if (command == "media.session.DATA_REFRESH") {
                if (extras != null) {
                    extras.getString("key_media_id")?.let { notifyChildrenChanged(it, extras) }
                }
            } else if (command == "media.session.CHANGE_PLAY_SPEED") {
                player.setPlaybackParameters(PlaybackParameters(extras?.getFloat("key_play_speed_rate", 1.0F) ?: 1.0F))
            }
            return false
        }
    }

    /**
     * Puts the service in the foreground for the first ongoing notification; starting it through
     * startForegroundService keeps it running as a started service, not only a bound one.
     */
    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            if (ongoing && !isForegroundService) {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, this@PodcastService.javaClass)
                )
                startForeground(notificationId, notification)
                isForegroundService = true
            }
        }

        /**
         * A cancelled notification takes the service out of the foreground and stops it, and the
         * flag makes the next play request prepare the playlist again.
         */
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            stopForeground(true)
            isForegroundService = false
            stopSelf()
            shouldReloadPlaylist = true
        }
    }
}
