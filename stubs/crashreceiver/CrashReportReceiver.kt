// Stand-in for the vendor's crash-report server: listens on loopback, keeps the body of each POST as one file in a
// folder, with the User-Agent on its first line, and answers 200.
package crashreceiver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.writeBytes

/** Starts a receiver on [port] (0 picks a free one) that keeps reports in [folder]. Stop it with `stop(0)`. */
fun startCrashReportReceiver(port: Int, folder: Path): HttpServer {
  folder.createDirectories()
  val count = AtomicInteger()
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  server.createContext("/") { exchange ->
    exchange.use {
      if (it.requestMethod != "POST") return@use it.sendResponseHeaders(405, -1)
      val body = it.requestBody.readBytes()
      folder.resolve("report-${count.incrementAndGet()}.txt")
        .writeBytes("User-Agent: ${it.requestHeaders.getFirst("User-Agent")}\n".toByteArray() + body)
      it.sendResponseHeaders(200, -1)
    }
  }
  server.start()
  return server
}

/** Usage: `<port> <folder>`. */
fun main(args: Array<String>) {
  val server = startCrashReportReceiver(args[0].toInt(), Path.of(args[1]))
  println("Receiving crash reports at http://localhost:${server.address.port}/ into ${args[1]}")
}
