/*
 * Stand-in backend, updates part: the update host's manifest (/downloads/latest.json) naming a
 * version newer than the app's, and its package file with the SHA-256 the manifest gives.
 */
package stub.backend

import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private const val VERSION_CODE = 105
private const val VERSION_NAME = "1.0.5"

/** The package is not a real build of the app: bytes that stand for one. */
private val packageBytes = "stand-in update package $VERSION_NAME\n".repeat(512).toByteArray()

internal fun download(url: HttpUrl): MockResponse = when (url.pathSegments.getOrNull(1)) {
    "latest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(buildJsonObject {
        put("versionCode", VERSION_CODE)
        put("versionName", VERSION_NAME)
        put("title", "Доступно обновление")
        put("message", "Новая версия $VERSION_NAME")
        put("apkUrl", url.resolve("pokupki-$VERSION_NAME.apk").toString())
        put("sha256", MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) })
        put("sizeBytes", packageBytes.size)
    }.toString())
    "pokupki-$VERSION_NAME.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setBody(Buffer().write(packageBytes))
    else -> MockResponse().setResponseCode(404)
}
