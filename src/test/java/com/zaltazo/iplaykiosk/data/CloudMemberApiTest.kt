/*
 * Serves one exact path on a loopback JDK HttpServer, answering 200 with a rate there and 404
 * elsewhere, and checks that fetchTimeRate reaches it from a base URL ending in "/api/", so the
 * joined path must not double the slash.
 */
package com.zaltazo.iplaykiosk.data

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

class CloudMemberApiTest {
    @Test
    fun baseUrlEndingInASlashReachesTheEndpoint() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            val found = exchange.requestURI.path == "/api/v1/cloud/time-rate"
            val body = (if (found) """{"minutes_per_peso":5}""" else "{}").toByteArray()
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val result = CloudMemberApi.fetchTimeRate(
                "http://127.0.0.1:${server.address.port}/api/", "M1", "D1", "KEY"
            )
            assertEquals(CloudMemberApi.TimeRateResult.Success(5), result)
        } finally {
            server.stop(0)
        }
    }
}
