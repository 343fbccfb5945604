/*
 * Shows a camera inside a dialog. The hardware and permission flags gathered here go to
 * CameraModalContent, and the panels below cover the no-camera, permission and live-preview cases.
 * The permission is read once on entry and afterwards changes only through the launcher's result,
 * which also records a denial. LiveCameraPanel gets the ProcessCameraProvider asynchronously,
 * binds the preview and capture use cases whenever the provider or lens changes, and feeds the
 * preview into a TextureView through PreviewSurfaceListener. Any provider or binding failure
 * switches it to the unavailable panel.
 */
package com.quaderia.pokupki.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.NoPhotography
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quaderia.pokupki.PokupkiApp
import java.io.File
import java.util.concurrent.Executor
import kotlin.coroutines.suspendCoroutine

/**
 * Камера в плавающем окне: снимок сохраняется в личное хранилище приложения, и его путь уходит в
 * onPhotoCaptured. Без камеры на устройстве окно показывает, что камеры нет; фото тогда берут из
 * галереи.
 *
 * @param initialLensFacing CameraSelector.LENS_FACING_BACK или LENS_FACING_FRONT.
 * @param isAvatarMode показывает круглую рамку аватара поверх превью.
 */
@Composable
fun FloatingCameraModal(
    onPhotoCaptured: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    initialLensFacing: Int = CameraSelector.LENS_FACING_BACK,
    isAvatarMode: Boolean = false
) {
    val context = LocalContext.current
    // Checked once per context. FEATURE_CAMERA_ANY is true when the device has any camera: front,
    // back or external.
    val hasCameraHardware = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
    // Read once on first composition. After that only the launcher result below updates it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Stays false until a request is answered with a denial, which lets the permission panel word
    // its message for that case.
    val permissionDenied = remember { mutableStateOf(false) }
    // After any result the two flags are opposite: a grant gives true and false, a denial gives
    // false and true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission.value = granted
        permissionDenied.value = !granted
    }

    // Without the platform width, the surface fills the screen width minus its own 16 dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // The trailing () invokes the value that CameraModalContent returns.
            CameraModalContent(
                hasCameraHardware = hasCameraHardware,
                onDismiss = onDismiss,
                permissionLauncher = permissionLauncher,
                onPhotoCaptured = onPhotoCaptured,
                initialLensFacing = initialLensFacing,
                isAvatarMode = isAvatarMode,
                hasCameraPermission = hasCameraPermission,
                permissionDenied = permissionDenied
            )()
        }
    }
}

/**
 * Shared layout for the states without a preview: a crossed-out camera icon, a title, centred
 * text, and a row with Закрыть followed by an optional action.
 */
@Composable
private fun CameraMessagePanel(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    action: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            Icons.Rounded.NoPhotography,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
            // A null action leaves Закрыть alone in the row.
            action?.invoke()
        }
    }
}

/**
 * Used both when the device has no camera and when the live panel fails to start or bind. It
 * offers only closing.
 */
@Composable
internal fun CameraUnavailablePanel(onDismiss: () -> Unit) {
    CameraMessagePanel(
        title = "Камера недоступна",
        text = "На этом устройстве нет камеры. Выберите фото из галереи.",
        onDismiss = onDismiss
    )
}

@Composable
internal fun CameraPermissionPanel(
    permissionDenied: Boolean,
    onRequestPermission: () -> Unit,
    onDismiss: () -> Unit
) {
    // permissionDenied only switches the message. The button always calls onRequestPermission,
    // even after a denial.
    CameraMessagePanel(
        title = "Нужен доступ к камере",
        text = if (permissionDenied) "Доступ к камере запрещён. Разрешите его в настройках или выберите фото из галереи."
        else "Разрешите доступ к камере, чтобы сфотографировать товар.",
        onDismiss = onDismiss
    ) {
        Button(onClick = onRequestPermission) { Text("Разрешить камеру") }
    }
}

@Composable
internal fun LiveCameraPanel(
    onPhotoCaptured: (String) -> Unit,
    onDismiss: () -> Unit,
    initialLensFacing: Int,
    isAvatarMode: Boolean
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // Taken from the application singleton once while this panel stays in the composition.
    val photoStorageManager = remember { PokupkiApp.getInstance().photoStorageManager }
    // Null until the provider future completes. While it is null, the shutter is disabled and a
    // spinner is shown.
    val cameraProviderState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val cameraFailed = remember { mutableStateOf(false) }
    // Set true by the shutter tap and handed to CameraImageCaptureCallback. While it is true the
    // shutter is disabled, which blocks a second capture.
    val isCapturing = remember { mutableStateOf(false) }
    // Starts from initialLensFacing. The switch button toggles it, which restarts the binding
    // effect.
    val lensFacing = remember { mutableIntStateOf(initialLensFacing) }
    // The preview and capture use cases are created once and rebound on every lens change rather
    // than rebuilt.
    val preview = remember { Preview.Builder().build() }
    val imageCapture = remember {
        // CAPTURE_MODE_MINIMIZE_LATENCY favours shutter speed over image quality.
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }

    LaunchedEffect(Unit) {
        // The provider fails to start where CameraX finds no camera implementation; the panel then
        // shows the unavailable state.
        cameraProviderState.value = try {
            // Suspends until the provider future completes. CameraProviderResumer, given the
            // continuation and the future, is registered as the listener and runs on the main
            // executor.
            suspendCoroutine { continuation ->
                val future = ProcessCameraProvider.getInstance(context)
                future.addListener(CameraProviderResumer(continuation, future), ContextCompat.getMainExecutor(context))
            }
        } catch (e: Exception) {
            // Any exception here sets the failure flag and leaves the provider null, so the
            // binding effect never runs with it.
            cameraFailed.value = true
            null
        }
    }
    // Receives the holder rather than its current value, so a provider that arrives after this
    // effect starts is still reachable through it.
    DisposableEffect(Unit) { CameraProviderDisposable(cameraProviderState) }
    // Restarts when the provider arrives or the lens changes. The first run, with a null provider,
    // returns at once.
    LaunchedEffect(cameraProviderState.value, lensFacing.intValue) {
        val provider = cameraProviderState.value ?: return@LaunchedEffect
        try {
            // Everything is unbound first, because CameraX lets a use case be bound to only one
            // camera at a time.
            provider.unbindAll()
            val selector = CameraSelector.Builder().requireLensFacing(lensFacing.intValue).build()
            // Binding to the lifecycle owner lets CameraX open and close the camera as that
            // lifecycle starts and stops.
            provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
        } catch (e: Exception) {
            // For example, switching to the front lens on a device with only a back camera fails
            // here and ends in the unavailable panel.
            cameraFailed.value = true
        }
    }

    // The early return replaces the whole preview and controls with the unavailable panel.
    if (cameraFailed.value) {
        CameraUnavailablePanel(onDismiss = onDismiss)
        return
    }

    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // A 3:4 portrait box with rounded corners; for example, 320 dp wide gives about 426.7 dp
        // tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The factory runs once per view, so the listener set here stays for the life of the
            // TextureView.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    TextureView(ctx).apply {
                        surfaceTextureListener = PreviewSurfaceListener(preview, ContextCompat.getMainExecutor(ctx))
                    }
                }
            )
            if (isAvatarMode) {
                // The ring is square and 80% of the box width, so it forms a centred circle. It
                // only marks the frame; the captured image is not cropped to it.
                Box(
                    Modifier
                        .fillMaxWidth(0.8f)
                        .aspectRatio(1f)
                        .border(BorderStroke(2.dp, Color.White), CircleShape)
                )
            }
            // Shown until the provider arrives. If loading fails, the unavailable panel replaces
            // the whole layout instead.
            if (cameraProviderState.value == null) CircularProgressIndicator()
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Закрыть") }
            // Each shot goes to the cache directory under a name built from the current
            // milliseconds, so consecutive shots get distinct files. The resulting file is handed
            // to CameraImageCaptureCallback along with the storage manager and the callbacks.
            FilledIconButton(
                onClick = {
                    isCapturing.value = true
                    val tempFile = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                    val outputOptions = ImageCapture.OutputFileOptions.Builder(tempFile).build()
                    imageCapture.takePicture(
                        outputOptions,
                        ContextCompat.getMainExecutor(context),
                        CameraImageCaptureCallback(coroutineScope, photoStorageManager, tempFile, onPhotoCaptured, onDismiss, isCapturing)
                    )
                },
                enabled = cameraProviderState.value != null && !isCapturing.value,
                modifier = Modifier.size(72.dp)
            ) {
                Icon(Icons.Rounded.PhotoCamera, contentDescription = "Сфотографировать", modifier = Modifier.size(36.dp))
            }
            // Only toggles the state, and the keyed effect above does the rebinding. Any value
            // other than back, an external lens included, switches to back.
            IconButton(onClick = {
                lensFacing.intValue = if (lensFacing.intValue == CameraSelector.LENS_FACING_BACK) {
                    CameraSelector.LENS_FACING_FRONT
                } else {
                    CameraSelector.LENS_FACING_BACK
                }
            }) { Icon(Icons.Rounded.Cameraswitch, contentDescription = "Сменить камеру") }
        }
    }
}

// Hands the preview a surface of the texture view once the texture exists.
private class PreviewSurfaceListener(
    private val preview: Preview,
    private val executor: Executor
) : TextureView.SurfaceTextureListener {
    /**
     * The surface provider is registered only once the texture exists, so CameraX never gets a
     * request before there is something to draw into.
     */
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        preview.setSurfaceProvider(executor) { request ->
            texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            // The buffer is sized to the requested resolution before the Surface wraps the
            // texture, so frames arrive at the size CameraX produces.
            val surface = Surface(texture)
            // The Surface is released in the result callback, once CameraX has finished with it.
            request.provideSurface(surface, executor) { surface.release() }
        }
    }

    /**
     * Nothing is needed here, because the buffer size follows the request resolution rather than
     * the view size.
     */
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean = true
    /**
     * Per-frame updates need no handling.
     */
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
