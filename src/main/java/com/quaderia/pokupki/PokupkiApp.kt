/*
 * Builds the app's single object graph when the process starts: local storage, token handling, the
 * sync stack and the repositories, created in dependency order in onCreate and exposed through
 * read-only lateinit properties and a static accessor. After wiring, onCreate starts background
 * work: a session check followed by an update check, collectors that turn family, notification and
 * share events into refreshes, periodic sync scheduling and a network monitor. An activity counter
 * detects the app coming to the foreground and, when signed in, reconnects the socket, syncs and
 * refreshes shared data, the same steps the network-restore callback runs. It also supplies Coil's
 * image loader, whose HTTP client attaches the stored access token only on requests to the backend
 * host.
 */
package com.quaderia.pokupki

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.google.firebase.messaging.FirebaseMessaging
import com.quaderia.pokupki.data.auth.AuthTokenStorage
import com.quaderia.pokupki.data.auth.RefreshTokenCoordinator
import com.quaderia.pokupki.data.local.PhotoStorageManager
import com.quaderia.pokupki.data.local.ShoppingDatabase
import com.quaderia.pokupki.data.preferences.SettingsRepository
import com.quaderia.pokupki.data.repository.AuthRepository
import com.quaderia.pokupki.data.repository.AuthRepositoryImpl
import com.quaderia.pokupki.data.repository.FamilyRepository
import com.quaderia.pokupki.data.repository.FamilyRepositoryImpl
import com.quaderia.pokupki.data.repository.FriendRepository
import com.quaderia.pokupki.data.repository.FriendRepositoryImpl
import com.quaderia.pokupki.data.repository.LoyaltyCardRepository
import com.quaderia.pokupki.data.repository.LoyaltyCardRepositoryImpl
import com.quaderia.pokupki.data.repository.NotificationRepository
import com.quaderia.pokupki.data.repository.NotificationRepositoryImpl
import com.quaderia.pokupki.data.repository.SharedListRepository
import com.quaderia.pokupki.data.repository.SharedListRepositoryImpl
import com.quaderia.pokupki.data.repository.ShoppingRepository
import com.quaderia.pokupki.data.repository.ShoppingRepositoryImpl
import com.quaderia.pokupki.data.sync.AuthApiClient
import com.quaderia.pokupki.data.sync.FirstLoginMergeManager
import com.quaderia.pokupki.data.sync.PhotoSyncManager
import com.quaderia.pokupki.data.sync.SyncApiClient
import com.quaderia.pokupki.data.sync.SyncCursorStorage
import com.quaderia.pokupki.data.sync.SyncEngine
import com.quaderia.pokupki.data.sync.SyncWebSocketClient
import com.quaderia.pokupki.data.sync.SyncWorker
import com.quaderia.pokupki.data.updater.UpdateManager
import com.quaderia.pokupki.service.PokupkiFirebaseMessagingService
import com.quaderia.pokupki.util.DevicePerformanceManager
import com.quaderia.pokupki.util.NetworkMonitor
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class PokupkiApp : Application(), ImageLoaderFactory {

    /**
     * instance is lateinit and assigned at the top of onCreate, so getInstance throws
     * UninitializedPropertyAccessException if called before the Application has been created.
     */
    companion object {
        private lateinit var instance: PokupkiApp
        fun getInstance(): PokupkiApp = instance
    }

    /**
     * Every property below is assigned exactly once in onCreate and has a private setter; reading
     * one before its assignment line has run throws, so the order of construction in onCreate is
     * what makes dependencies available.
     */
    lateinit var database: ShoppingDatabase
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var photoStorageManager: PhotoStorageManager
        private set
    lateinit var authTokenStorage: AuthTokenStorage
        private set
    lateinit var refreshTokenCoordinator: RefreshTokenCoordinator
        private set

    // Sync & API Clients
    lateinit var authApiClient: AuthApiClient
        private set
    lateinit var syncApiClient: SyncApiClient
        private set
    lateinit var syncCursorStorage: SyncCursorStorage
        private set
    lateinit var photoSyncManager: PhotoSyncManager
        private set
    lateinit var syncEngine: SyncEngine
        private set
    lateinit var syncWebSocketClient: SyncWebSocketClient
        private set
    lateinit var firstLoginMergeManager: FirstLoginMergeManager
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var networkMonitor: NetworkMonitor
        private set

    // Repositories
    lateinit var shoppingRepository: ShoppingRepository
        private set
    lateinit var loyaltyCardRepository: LoyaltyCardRepository
        private set
    lateinit var friendRepository: FriendRepository
        private set
    lateinit var sharedListRepository: SharedListRepository
        private set
    lateinit var familyRepository: FamilyRepository
        private set
    lateinit var notificationRepository: NotificationRepository
        private set
    
    lateinit var updateManager: UpdateManager
        private set

    /**
     * Cache limits come from DevicePerformanceManager per device rather than fixed values. Because
     * respectCacheHeaders is false, disk entries are kept and served regardless of the server's
     * cache headers.
     */
    override fun newImageLoader(): ImageLoader {
        val recommendedMemoryCachePercent = DevicePerformanceManager.getRecommendedImageMemoryCachePercent(this)
        val recommendedDiskCacheSize = DevicePerformanceManager.getRecommendedDiskCacheSizeBytes(this)

        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(recommendedMemoryCachePercent)
                    .build()
            }
            .diskCache {
                // The disk cache lives under cacheDir, which the system may clear, so images are
                // re-downloaded after that.
                DiskCache.Builder()
                    .directory(this@PokupkiApp.cacheDir.resolve("image_cache"))
                    .maxSizeBytes(recommendedDiskCacheSize)
                    .build()
            }
            .respectCacheHeaders(false)
            .okHttpClient {
                // The interceptor reads the token from authTokenStorage on every request, so a
                // token refreshed after the loader is built is still used.
                OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val originalRequest = chain.request()
                        val host = originalRequest.url.host
                        val token = authTokenStorage.getAccessToken()
                        val builder = originalRequest.newBuilder()
                        // The token is added only when the request has no Authorization header of
                        // its own and the host is the backend's or one of its subdomains. Image
                        // URLs from any other host never receive the bearer token.
                        val backendHost = AuthApiClient.DEFAULT_BASE_URL.toHttpUrl().host
                        if (!token.isNullOrBlank() && originalRequest.header("Authorization") == null) {
                            // The leading dot in the suffix check matters: with backend host h,
                            // "img.h" matches as a subdomain, but a host that merely ends with the
                            // same letters, such as "xh", does not.
                            if (host.equals(backendHost, ignoreCase = true) ||
                                host.endsWith(".$backendHost", ignoreCase = true)
                            ) {
                                builder.header("Authorization", "Bearer $token")
                            }
                        }
                        // When any check fails, the request goes out exactly as the caller built
                        // it.
                        chain.proceed(builder.build())
                    }
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
            }
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Setup global crash handler to catch any silent failures or crashes in the process
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler records the crash and then hands off to the handler that was installed
        // before, so the normal crash handling still runs afterwards.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                Log.e("PokupkiApp", "FATAL UNCAUGHT EXCEPTION in thread ${thread.name}", throwable)
                // Write to a small debug log file accessible from ADB or file explorer
                val debugFile = getFileStreamPath("last_crash.txt")
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                debugFile.writeText("Time: ${Instant.now()}\nThread: ${thread.name}\nException: $throwable\nStacktrace:\n$sw")
            } catch (e: Exception) {
                // Ignore file system write errors in exception handler
            }
            // When no earlier handler existed, nothing further is called after the file write.
            defaultExceptionHandler?.uncaughtException(thread, throwable)
        }

        // The database is created first because its DAOs are passed to the photo sync manager, the
        // sync engine and several repositories below.
        database = ShoppingDatabase.getInstance(this)
        settingsRepository = SettingsRepository(this)
        photoStorageManager = PhotoStorageManager(this)
        authTokenStorage = AuthTokenStorage(this)

        // Initialize sync components
        syncCursorStorage = SyncCursorStorage(this)
        authApiClient = AuthApiClient()
        // One coordinator instance is shared by the sync API client, the auth repository and the
        // friend, shared list, family and notification repositories, so token refreshes from all
        // of them go through the same object.
        refreshTokenCoordinator = RefreshTokenCoordinator(authTokenStorage, authApiClient)
        syncApiClient = SyncApiClient(
            tokenStorage = authTokenStorage,
            authApiClient = authApiClient,
            coordinator = refreshTokenCoordinator
        )
        photoSyncManager = PhotoSyncManager(
            syncApiClient = syncApiClient,
            photoStorageManager = photoStorageManager,
            shoppingDao = database.shoppingDao()
        )
        syncEngine = SyncEngine(
            database = database,
            syncApiClient = syncApiClient,
            authTokenStorage = authTokenStorage,
            syncCursorStorage = syncCursorStorage,
            photoSyncManager = photoSyncManager
        )
        // The hint lambda only reads syncEngine when a hint arrives, and syncEngine is already
        // assigned by then, so each server hint becomes a debounced sync.
        syncWebSocketClient = SyncWebSocketClient(
            tokenStorage = authTokenStorage,
            onSyncHintReceived = { syncEngine.triggerDebouncedSync() }
        )
        // Built after syncEngine because it takes the engine as a dependency; authRepository in
        // turn needs this manager.
        firstLoginMergeManager = FirstLoginMergeManager(
            database = database,
            syncEngine = syncEngine
        )

        // Initialize Repositories
        authRepository = AuthRepositoryImpl(
            tokenStorage = authTokenStorage,
            authApiClient = authApiClient,
            firstLoginMergeManager = firstLoginMergeManager,
            syncWebSocketClient = syncWebSocketClient,
            syncEngine = syncEngine,
            cursorStorage = syncCursorStorage,
            database = database,
            coordinator = refreshTokenCoordinator
        )

        // Shopping and loyalty card repositories get the sync queue DAO and the shared syncEngine
        // for local-first writes, while the friend, shared list, family and notification
        // repositories work through authApiClient and the socket client instead.
        shoppingRepository = ShoppingRepositoryImpl(
            shoppingDao = database.shoppingDao(),
            shoppingListDao = database.shoppingListDao(),
            categoryDao = database.categoryDao(),
            frequentItemDao = database.frequentItemDao(),
            photoStorageManager = photoStorageManager,
            syncQueueDao = database.syncQueueDao(),
            syncEngine = syncEngine,
            authTokenStorage = authTokenStorage
        )

        loyaltyCardRepository = LoyaltyCardRepositoryImpl(
            loyaltyCardDao = database.loyaltyCardDao(),
            photoStorageManager = photoStorageManager,
            syncQueueDao = database.syncQueueDao(),
            syncEngine = syncEngine
        )

        friendRepository = FriendRepositoryImpl(
            authApiClient = authApiClient,
            tokenStorage = authTokenStorage,
            syncWebSocketClient = syncWebSocketClient,
            coordinator = refreshTokenCoordinator
        )

        sharedListRepository = SharedListRepositoryImpl(
            authApiClient = authApiClient,
            tokenStorage = authTokenStorage,
            syncWebSocketClient = syncWebSocketClient,
            coordinator = refreshTokenCoordinator
        )

        familyRepository = FamilyRepositoryImpl(
            familyDao = database.familyDao(),
            authApiClient = authApiClient,
            tokenStorage = authTokenStorage,
            syncWebSocketClient = syncWebSocketClient,
            coordinator = refreshTokenCoordinator
        )

        notificationRepository = NotificationRepositoryImpl(
            notificationDao = database.notificationDao(),
            authApiClient = authApiClient,
            tokenStorage = authTokenStorage,
            syncWebSocketClient = syncWebSocketClient,
            context = this,
            coordinator = refreshTokenCoordinator
        )

        // Check the session, then run the update check, in background
        updateManager = UpdateManager(this)
        // The two steps run in sequence inside one coroutine, each with its own try, so a failing
        // session check still lets the update check run afterwards.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                authRepository.checkSession()
            } catch (e: Exception) {
                Log.w("PokupkiApp", "Background checkSession non-fatal failure", e)
            }
            try {
                updateManager.checkForUpdate(false)
            } catch (e: Exception) {
                Log.d("PokupkiApp", "Background update check skipped/failed: ${e.message}")
            }
        }

        PokupkiFirebaseMessagingService.createNotificationChannel(this)
        // SupervisorJob keeps one failed child from cancelling the other collectors; the scope is
        // never cancelled, so its coroutines live as long as the process.
        val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Collect family events and refresh immediately
        appScope.launch {
            try {
                // The event value is ignored and each event triggers a full family refresh. The
                // inner try keeps a failing refresh from ending collection, while the outer try
                // only catches failures of the flow itself.
                familyRepository.getFamilyEvents().collect {
                    try {
                        familyRepository.refreshFamily()
                    } catch (e: Exception) {
                        Log.e("PokupkiApp", "Error handling family event", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("PokupkiApp", "Error in familyEvents flow", e)
            }
        }

        // Collect notification events and trigger inbox and invite refreshes
        appScope.launch {
            try {
                // Each event refreshes the inbox and then the invitations in order; if
                // refreshNotifications throws, the invitation refresh is skipped for that event
                // only.
                notificationRepository.getNotificationEvents().collect {
                    try {
                        notificationRepository.refreshNotifications()
                        // The string argument labels which trigger caused the refresh; the other
                        // call sites pass their own labels.
                        sharedListRepository.refreshIncomingInvitations("realtime_notif")
                    } catch (e: Exception) {
                        Log.e("PokupkiApp", "Error handling notification event", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("PokupkiApp", "Error in notificationEvents flow", e)
            }
        }

        // Collect list share events and trigger invite inbox list updates
        appScope.launch {
            try {
                // Same pattern as the two collectors above: one share event leads to one
                // invitation refresh, and errors per event are logged without stopping collection.
                sharedListRepository.listShareEvents.collect {
                    try {
                        sharedListRepository.refreshIncomingInvitations("realtime_share")
                    } catch (e: Exception) {
                        Log.e("PokupkiApp", "Error handling list share event", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("PokupkiApp", "Error in listShareEvents flow", e)
            }
        }

        // Assigned after sharedListRepository exists because the callback uses it; notifyRefresh
        // runs directly on the engine's calling thread, while the network fetch is launched on
        // appScope.
        syncEngine.onSyncReconciliationHint = {
            sharedListRepository.notifyRefresh()
            appScope.launch {
                sharedListRepository.refreshIncomingInvitations("sync_reconciliation")
            }
        }


        // Scheduling is launched on appScope's IO dispatcher instead of running inline in
        // onCreate.
        appScope.launch {
            SyncWorker.schedulePeriodicSync(this@PokupkiApp)
        }

        // Start background connection observer
        networkMonitor = NetworkMonitor(this, CoroutineScope(Dispatchers.Default + SupervisorJob())) {
            // When the connection is restored, reconnect and refresh if signed in
            if (authTokenStorage.isAuthenticated()) {
                // The callback checks isAuthenticated each time the connection returns, so a user
                // who signed out meanwhile triggers no network work.
                syncWebSocketClient.connect()
                syncEngine.triggerDebouncedSync()
                sharedListRepository.notifyRefresh()
                appScope.launch { sharedListRepository.refreshIncomingInvitations("network_restored") }
                appScope.launch { familyRepository.refreshFamily() }
                appScope.launch { notificationRepository.refreshNotifications() }

                syncFcmTokenIfAvailable()
            }
        }
        // The restore callback above can only fire after monitoring has been started here.
        networkMonitor.startMonitoring()

        // Also listen for app foreground events to refresh
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Counts activities that are started but not yet stopped; only the step from 0 to 1
            // counts as coming to the foreground. Example: A starts (0 to 1, refresh), B starts (1
            // to 2, nothing), both stop (0), and the next start refreshes again.
            private var startedActivities = 0

            override fun onActivityStarted(activity: Activity) {
                if (startedActivities == 0) {
                    // Same sequence as the network-restore callback, so returning to the
                    // foreground and regaining connectivity both leave the socket connected and
                    // the shared data refreshed.
                    if (authTokenStorage.isAuthenticated()) {
                        syncWebSocketClient.connect()
                        syncEngine.triggerDebouncedSync()
                        sharedListRepository.notifyRefresh()
                        appScope.launch { sharedListRepository.refreshIncomingInvitations("startup") }
                        appScope.launch { familyRepository.refreshFamily() }
                        appScope.launch { notificationRepository.refreshNotifications() }

                        syncFcmTokenIfAvailable()
                    }
                }
                startedActivities++
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // coerceAtLeast(0) keeps the counter from going negative if stops outnumber the
                // starts it has counted, which would otherwise delay the next foreground refresh.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })


        // Covers a cold start while already signed in; since the first activity start also calls
        // this, registration can be attempted more than once per launch.
        syncFcmTokenIfAvailable()

    }

    /**
     * Returns at once when not signed in. Otherwise it first re-registers the locally saved token,
     * then asks Firebase for the current one, saves it locally and registers it, so if both tokens
     * are the same it is registered twice.
     */
    fun syncFcmTokenIfAvailable() {
        if (!authTokenStorage.isAuthenticated()) return
        // A new scope is created for each call and not kept, so its registration coroutines are
        // never cancelled from here.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        try {
            val cachedToken = notificationRepository.getSavedFcmToken()
            if (!cachedToken.isNullOrBlank()) {
                scope.launch {
                    try {
                        notificationRepository.registerFcmToken(cachedToken)
                    } catch (e: Exception) {
                        Log.w("PokupkiApp", "Could not register saved FCM token: ${e.message}")
                    }
                }
            }
            // The listener runs asynchronously after this method has returned; an unsuccessful
            // task or a blank token is ignored without logging.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    if (!token.isNullOrBlank()) {
                        notificationRepository.saveFcmTokenLocally(token)
                        scope.launch {
                            try {
                                notificationRepository.registerFcmToken(token)
                            } catch (e: Exception) {
                                Log.w("PokupkiApp", "Could not register FCM token: ${e.message}")
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers FirebaseMessaging.getInstance failing when Firebase
            // is not initialized, which would otherwise escape from onCreate or from the lifecycle
            // and network callbacks.
            Log.w("PokupkiApp", "Firebase not available or initialized: ${e.message}")
        }
    }
}
