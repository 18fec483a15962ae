package hydraulic.app.impl

import hydraulic.app.Application
import hydraulic.utils.grabbag.HTTP
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * POSTs [body] to the app's crash-report URL and returns the HTTP status code.
 */
internal fun postToCrashHandlerURL(app: Application, body: HttpRequest.BodyPublisher): Int {
  val request = HTTP.request(app.applicationMetadata.crashReportURL!!).POST(body).build()
  return HTTP.client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode()
}
