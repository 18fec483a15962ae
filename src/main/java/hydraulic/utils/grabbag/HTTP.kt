package hydraulic.utils.grabbag

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest

/**
 * The HTTP client that the framework's requests go through, with the user agent they carry.
 */
object HTTP {
  @Volatile
  private var userAgent: String? = null

  val client: HttpClient by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

  fun setDefaultUserAgent(ua: String) {
    userAgent = ua
  }

  /** A request to [uri] that carries the default user agent. */
  fun request(uri: URI): HttpRequest.Builder = HttpRequest.newBuilder(uri).apply {
    userAgent?.let { header("User-Agent", it) }
  }
}
