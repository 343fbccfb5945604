/*
 * Builds the app's outer shell: a wallpaper layer, a Scaffold with a floating tab bar, the
 * navigation graph of every screen, one snackbar host and an update dialog. A pager state and a
 * selected-tab index are created once here and shared by the tab bar, the main route and the
 * notifications route. A navigation target, passed in or resolved from a notification payload, is
 * applied once the back stack exists and then reported as consumed. For the Main route, applying a
 * target also switches the tab, refreshes incoming invitations and may pick a shopping list
 * through selectListByEntityId. That function runs in the shell's coroutine scope, so it is not
 * tied to the effect that starts it.
 */
package com.quaderia.pokupki.ui.navigation

import android.util.Log
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.quaderia.pokupki.PokupkiApp
import com.quaderia.pokupki.data.preferences.AppSettings
import com.quaderia.pokupki.data.preferences.WallpaperMode
import com.quaderia.pokupki.ui.components.WallpaperBackground
import com.quaderia.pokupki.ui.updater.UpdateDialog
import com.quaderia.pokupki.util.DevicePerformanceManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun PokupkiAppShell(
    modifier: Modifier = Modifier,
    settings: AppSettings? = null,
    controller: NavHostController = rememberNavController(),
    notificationPayload: String? = null,
    target: NavigationTarget? = null,
    onTargetConsumed: (() -> Unit)? = null
) {
    val backStackEntry by controller.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route

    // An explicit target wins over the payload; a null or blank payload with no target leaves
    // nothing to apply.
    val activeTarget = target ?: if (!notificationPayload.isNullOrBlank()) {
        NotificationDestinationResolver.resolve(notificationPayload)
    } else {
        null
    }

    val coroutineScope = rememberCoroutineScope()

    // Состояние пейджера и выбранного таба общее для BottomBar и остального Shell
    val pagerState = rememberPagerState(initialPage = 0) { 4 }
    // Holds the highlighted tab separately from the pager, so a tap can change the highlight
    // before the page scroll finishes.
    val selectedTabIndex = rememberSaveable { mutableIntStateOf(0) }

    // Consume the navigation target only once the back stack is ready
    LaunchedEffect(activeTarget, backStackEntry) {
        // The effect is keyed on the back stack entry, so a target that arrives before the graph
        // has an entry is tried again once the entry appears.
        val currentTarget = activeTarget ?: return@LaunchedEffect
        if (backStackEntry == null) return@LaunchedEffect

        try {
            // For a screen other than Main, navigation is skipped when it is already showing;
            // launchSingleTop keeps a repeated target from stacking a second copy on top.
            if (currentTarget.route != Screen.Main.route) {
                if (controller.currentDestination?.route != currentTarget.route) {
                    controller.navigate(currentTarget.route) { launchSingleTop = true }
                }
            } else {
                // Не навигируем если уже на Main
                if (controller.currentDestination?.route != Screen.Main.route) {
                    // Popping to an existing Main entry drops the screens above it; navigating is
                    // the fallback only when Main is not on the stack.
                    val popped = controller.popBackStack(Screen.Main.route, inclusive = false)
                    if (!popped) {
                        controller.navigate(Screen.Main.route) { launchSingleTop = true }
                    }
                }
                // A missing tab means the first tab; an index outside 0..3, such as 5, leaves the
                // current tab and page unchanged.
                val tabIdx = currentTarget.targetTab ?: 0
                if (tabIdx in 0..3) {
                    selectedTabIndex.intValue = tabIdx
                    pagerState.scrollToPage(tabIdx)
                }
                // Runs after the tab switch, so the Main route is already showing when the refresh
                // starts.
                PokupkiApp.getInstance().sharedListRepository.refreshIncomingInvitations("notification")

                // Если есть entityId списка — пытаемся выбрать его после refresh (чуть позже)
                if (!currentTarget.entityId.isNullOrBlank() && currentTarget.entityType != "LIST_INVITATION") {
                    // Targets of type LIST_INVITATION never select a list here; the list lookup
                    // runs in the shell's scope, so a restart of this effect does not cancel it.
                    selectListByEntityId(currentTarget.entityId, coroutineScope)
                }
            }
        } catch (e: CancellationException) {
            // A new back stack entry (the pop to Main) restarts this effect, which handles the
            // same target again from there.
            throw e
        } catch (e: Exception) {
            // Other failures are only logged, and the finally block still runs after them.
            Log.e("PokupkiNavHost", "Safe navigation failed: ${e.message}", e)
        } finally {
            // The target is marked consumed even when navigation threw, so a target that fails is
            // not retried on every recomposition; a cancelled run leaves it to the restarted one.
            if (isActive) onTargetConsumed?.invoke()
        }
    }

    // Синхронизация выбранного таба с текущей страницей пейджера
    LaunchedEffect(pagerState) {
        // settledPage changes only when a scroll comes to rest, so pages passed during an animated
        // jump from tab 0 to tab 3 never reach the index; a swipe updates it once the swipe ends.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            selectedTabIndex.intValue = page
        }
    }

    // A caller-supplied settings object is used as is; otherwise the repository flow is read, with
    // default AppSettings until its first value arrives.
    val appSettings = settings
        ?: PokupkiApp.getInstance().settingsRepository.settings.collectAsState(initial = AppSettings()).value

    // Both a non-NONE mode and a non-blank path are required; only then is the Scaffold container
    // made transparent so the wallpaper shows through.
    val hasWallpaper = appSettings.wallpaperMode != WallpaperMode.NONE && !appSettings.wallpaperPath.isNullOrBlank()

    // Snackbar host state
    val snackbarHostState = remember { SnackbarHostState() }
    // The dialog follows this flow, so a new manifest from the update manager can make it appear
    // while the shell is on screen.
    val availableUpdate by PokupkiApp.getInstance().updateManager.availableUpdate.collectAsState()
    // Stores the dismissed version code rather than a flag, so a later manifest with a different
    // code shows the dialog again; rememberSaveable keeps it across configuration changes.
    var dismissedUpdateCode by rememberSaveable { mutableStateOf<Int?>(null) }
    
    // Bottom bar is shown only on the main route
    val currentRoute = route
    // A null route, seen before the graph has an entry, is treated as Main so the bar does not
    // flicker in.
    val showBottomBar = currentRoute == Screen.Main.route || currentRoute == null

    // Other routes give 24dp, Main on tab 0 or 1 gives 168dp, and Main on tab 2 or 3 gives 96dp;
    // switching from tab 1 to tab 2 animates 168dp down to 96dp over 250ms.
    val bottomPadding by animateDpAsState(
        targetValue = when {
            currentRoute != Screen.Main.route && currentRoute != null -> 24.dp
            selectedTabIndex.intValue == 0 || selectedTabIndex.intValue == 1 -> 168.dp
            else -> 96.dp
        },
        animationSpec = tween(durationMillis = 250),
        label = "snackbarBottomPadding"
    )

    // Each call launches its own coroutine, and SnackbarHostState shows them one at a time in call
    // order; one with an action replaces the current snackbar and goes by itself after a short time.
    val onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit = { message, actionLabel, action ->
        coroutineScope.launch {
            // Snackbars with an action label go to showSnackbarAction and return, so the code
            // below handles only calls without a label.
            if (actionLabel != null) return@launch showSnackbarAction(snackbarHostState, message, actionLabel, action)
            val result = snackbarHostState.showSnackbar(
                message = message,
                actionLabel = actionLabel
            )
            if (result == SnackbarResult.ActionPerformed) {
                action?.invoke()
            }
        }
    }

    // The wallpaper is drawn first, and the Scaffold sits on top of it in the same Box.
    Box(modifier = modifier.fillMaxSize()) {
        WallpaperBackground(
            wallpaperMode = appSettings.wallpaperMode,
            wallpaperPath = appSettings.wallpaperPath,
            wallpaperLuminance = appSettings.wallpaperLuminance,
            scrimAlpha = appSettings.wallpaperScrimAlpha
        )
        // Zero content insets and the ignored padding lambda parameter mean the Scaffold adds no
        // padding to any destination; each screen handles its own insets.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                BottomBar(
                    showBottomBar = showBottomBar,
                    selectedTabIndex = selectedTabIndex,
                    coroutineScope = coroutineScope,
                    pagerState = pagerState
                )
            },
            containerColor = if (hasWallpaper) Color.Transparent else MaterialTheme.colorScheme.surface,
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { _ ->
            Box(modifier = Modifier.fillMaxSize()) {
                // Forward navigation slides screens to the left and back navigation slides them to
                // the right, each over 300ms.
                NavHost(
                    navController = controller,
                    startDestination = Screen.Main.route,
                    modifier = Modifier.fillMaxSize(),
                    enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(300)) },
                    exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, animationSpec = tween(300)) },
                    popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(300)) },
                    popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, animationSpec = tween(300)) }
                ) {
                    // Gets the same pagerState as the tab bar, so a tab tap and a swipe move the
                    // same pager.
                    composable(Screen.Main.route) {
                        MainScreen(
                            pagerState = pagerState,
                            navController = controller,
                            onShowSnackbar = onShowSnackbar
                        )
                    }
                    // Both ids fall back to 0L when the route leaves them out.
                    composable(
                        route = Screen.AddEdit.route,
                        arguments = listOf(navArgument("itemId") { type = NavType.LongType; defaultValue = 0L }, navArgument("listId") { type = NavType.LongType; defaultValue = 0L })
                    ) { with(AddEditRoute(controller, onShowSnackbar)) { Content(it) } }

                    // cardId has no default, so this route needs it in every navigation call.
                    composable(
                        route = Screen.CardDetail.route,
                        arguments = listOf(navArgument("cardId") { type = NavType.LongType })
                    ) { CardDetailDestination(controller, onShowSnackbar)(this, it) }
                    composable(
                        route = Screen.CardFullscreenCode.route,
                        arguments = listOf(navArgument("cardId") { type = NavType.LongType })
                    ) { CardFullscreenCodeDestination(controller)(this, it) }
                    // Unlike the card detail route, cardId here falls back to 0L when absent.
                    composable(
                        route = Screen.CardAddEdit.route,
                        arguments = listOf(navArgument("cardId") { type = NavType.LongType; defaultValue = 0L })
                    ) { with(CardAddEditDestination(controller, onShowSnackbar)) { invoke(it) } }
                    composable(Screen.Login.route) { with(LoginDestination(controller, onShowSnackbar)) { invoke(it) } }
                    composable(Screen.Register.route) { with(RegisterDestination(controller)) { invoke(it) } }
                    // The email falls back to an empty string when the route omits it.
                    composable(
                        route = Screen.VerifyEmail.route,
                        arguments = listOf(navArgument("email") { type = NavType.StringType; defaultValue = "" })
                    ) { with(VerifyEmailDestination(controller, onShowSnackbar)) { invoke(it) } }
                    composable(Screen.ForgotPassword.route) { ForgotPasswordDestination(controller)(this, it) }
                    composable(
                        route = Screen.ResetPassword.route,
                        arguments = listOf(navArgument("email") { type = NavType.StringType; defaultValue = "" })
                    ) { ResetPasswordDestination(controller, onShowSnackbar)(this, it) }
                    composable(Screen.Profile.route) { ProfileDestination(controller, onShowSnackbar)(this, it) }
                    composable(Screen.ProfileEdit.route) { ProfileEditDestination(onShowSnackbar, controller)(this, it) }
                    composable(Screen.PeopleSearch.route) { PeopleSearchDestination(controller)(this, it) }
                    composable(Screen.Friends.route) { FriendsDestination(controller)(this, it) }
                    composable(Screen.Family.route) { FamilyDestination(controller)(this, it) }
                    // Receives the shared tab index, scope and pager so this screen can switch the
                    // main route's tab.
                    composable(Screen.Notifications.route) { with(NotificationCenterRoute(controller, selectedTabIndex, coroutineScope, pagerState)) { Content(it) } }
                    composable(Screen.Security.route) { with(SecurityRoute(controller)) { Content(it) } }
                }

                // SnackbarHost sits outside NavHost so it shows above every destination
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(start = 16.dp, end = 16.dp, bottom = bottomPadding)
                )

                // The dialog shows while a manifest is available and its version code differs from
                // the one last dismissed.
                availableUpdate?.let { manifest ->
                    if (dismissedUpdateCode != manifest.versionCode) {
                        UpdateDialog(
                            manifest = manifest,
                            updateManager = PokupkiApp.getInstance().updateManager,
                            onDismiss = { dismissedUpdateCode = manifest.versionCode }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The main route: the pager with the four tabs.
 */
@Composable
fun MainScreen(
    pagerState: PagerState,
    navController: NavHostController,
    onShowSnackbar: (String, String?, (() -> Unit)?) -> Unit
) {
    // Passes the shared pager state and the snackbar callback straight through to the pager
    // content.
    PagerScreenContent(pagerState, navController, onShowSnackbar)
}

/**
 * The floating tab bar over the main route; a tab moves the pager to its page.
 */
@Composable
private fun BottomBar(
    showBottomBar: Boolean,
    selectedTabIndex: MutableIntState,
    coroutineScope: CoroutineScope,
    pagerState: PagerState
) {
    // Returning early emits nothing, which leaves the Scaffold's bottom bar slot empty on routes
    // other than Main.
    if (!showBottomBar) return
    Surface(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        shape = RoundedCornerShape(28.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp
    ) {
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // One equal-width item for each destination; destination.index is taken as the pager
            // page, so the enum order must match the pages.
            TopLevelDestination.entries.forEach { destination ->
                FloatingNavigationItem(
                    selected = selectedTabIndex.intValue == destination.index,
                    destination = destination,
                    onClick = {
                        selectedTabIndex.intValue = destination.index
                        coroutineScope.launch { pagerState.animateScrollToPage(destination.index) }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun FloatingNavigationItem(
    selected: Boolean,
    destination: TopLevelDestination,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Paired with a null indication, this removes the ripple; the selection pill behind the icon
    // is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }

    // Динамические анимации для иконок:
    // 1. Scale: плавно вырастают при выборе с более тактильной spring-анимацией
    val context = LocalContext.current
    // Checked once for each item while it stays in composition, not on every recomposition.
    val isLowEnd = remember { DevicePerformanceManager.isLowEndDevice(context) }

    // Selected icons grow from 0.92 to full size with a bouncy spring; low-end devices use a plain
    // 150ms tween instead.
    val iconScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0.92f,
        animationSpec = if (isLowEnd) tween(150) else spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "iconScale"
    )

    // 2. Rotation: тактильное раскачивание/поворот
    val iconRotation by animateFloatAsState(
        targetValue = if (selected) {
            // The when covers every enum entry, so adding a destination needs a new branch here
            // for the code to compile.
            when (destination) {
                TopLevelDestination.PURCHASES -> 0f
                TopLevelDestination.CARDS -> 12f // Небольшое покачивание
                TopLevelDestination.FREQUENT -> 180f // Поворот на 180 градусов
                TopLevelDestination.SETTINGS -> 30f // Настройки — легкий наклон
            }
        } else 0f,
        animationSpec = if (isLowEnd) tween(200) else tween(
            durationMillis = 350,
            easing = FastOutSlowInEasing
        ),
        label = "iconRotation"
    )

    // 3. Offset Y: появляется с отскоком вверх, если выбрана 1-я или 2-я вкладка
    val iconOffsetY by animateDpAsState(
        targetValue = if (selected && (destination == TopLevelDestination.PURCHASES || destination == TopLevelDestination.CARDS)) {
            (-2).dp
        } else {
            // Only PURCHASES and CARDS lift by 2dp when selected; the other tabs stay at zero
            // offset.
            0.dp
        },
        animationSpec = if (isLowEnd) tween(150) else spring(
            dampingRatio = Spring.DampingRatioMediumBouncy
        ),
        label = "iconOffsetY"
    )

    // The clip comes before clickable, so the touch area follows the 16dp rounded shape.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (selected) destination.selectedIcon else destination.unselectedIcon,
                contentDescription = destination.label,
                modifier = Modifier
                    .size(24.dp)
                    .offset(y = iconOffsetY)
                    .graphicsLayer {
                        // The animated values are read inside the graphicsLayer block, so each
                        // frame updates the layer without recomposing the Icon.
                        scaleX = iconScale
                        scaleY = iconScale
                        rotationZ = iconRotation
                    },
                tint = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = destination.label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Finds list by local id or server entityId and selects it as the active list in settings.
 * Refreshes invitations when the list isn't found locally.
 */
internal fun selectListByEntityId(entityId: String, scope: CoroutineScope) {
    // Launches in the caller's scope and returns at once; a lookup failure is logged, not passed
    // back.
    scope.launch {
        try {
            val app = PokupkiApp.getInstance()
            val listDao = app.database.shoppingListDao()
            // Try both local id (numeric) and server entityId
            val localId = entityId.toLongOrNull()
            val list = if (localId != null) {
                listDao.getListById(localId)
            } else {
                null
            } ?: listDao.getListByServerId(entityId)
            if (list != null) {
                // Stores the local row id, not the entityId, so a match by server id still sets a
                // local id.
                app.settingsRepository.setActiveListId(list.id)
            } else {
                // Fallback: refresh invitations once more
                app.sharedListRepository.refreshIncomingInvitations("entity_lookup")
                // No list is selected in this case; the refresh is the only action taken.
                Log.d("PokupkiNavHost", "Target list with entityId $entityId not found in local DB, refreshed invitations")
            }
        } catch (e: Exception) {
            Log.e("PokupkiNavHost", "Failed to select list by entityId: $entityId", e)
        }
    }
}
