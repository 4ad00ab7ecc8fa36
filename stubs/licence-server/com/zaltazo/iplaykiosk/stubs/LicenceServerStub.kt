/*
 * STAND-IN (stubs/): a licence server for LicenseVerifier that ALWAYS REFUSES. It listens on this
 * machine only and answers every POST under /api/v1/... with HTTP 404 and a JSON refusal code that
 * LicenseVerifier knows: INVALID_MEMBER_LOGIN for the member calls, LICENSE_NOT_FOUND for the rest.
 * It grants no licence, ticket or certificate. Runs and tests point api_base_url at its url.
 */
package com.zaltazo.iplaykiosk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServerStub private constructor(private val server: HttpServer) : AutoCloseable {
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        private val MEMBER_CALLS = setOf("member-login", "owned-licenses", "activate-owned", "transfer-owned")

        fun start(port: Int = 0): LicenceServerStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/") { exchange ->
                exchange.requestBody.use { it.readBytes() }
                val call = exchange.requestURI.path.substringAfterLast('/')
                val code = if (call in MEMBER_CALLS) "INVALID_MEMBER_LOGIN" else "LICENSE_NOT_FOUND"
                val body = """{"code":"$code","message":"Refused by the licence server stand-in"}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return LicenceServerStub(server)
        }
    }
}

/** Starts the stand-in alone: the first argument is the port (default 8787). */
fun main(args: Array<String>) {
    val stub = LicenceServerStub.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Licence server stand-in (always refuses) at ${stub.url}")
}
