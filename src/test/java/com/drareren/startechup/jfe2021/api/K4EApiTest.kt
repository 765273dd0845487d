/*
 * Checks the API's requests and parsing against an OkHttp MockWebServer. Each test queues a
 * response, makes one call, then reads the recorded request to check its method, path and
 * parameters. The last test covers the Resource states the repository reports with.
 */
package com.drareren.startechup.jfe2021.api

import com.drareren.startechup.jfe2021.repository.status.ResultStatus
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class K4EApiTest {
    private val server = MockWebServer()
    private lateinit var api: K4EApi

    @Before
    fun setUp() {
        server.start()
        // The API takes its host from this system property when it is created. The property must
        // therefore be set after the server starts and before createApi. tearDown clears it so
        // later tests do not point at a stopped server.
        System.setProperty("k4e.api.host", server.url("/").toString())
        api = K4EApi.FACTORY.createApi()
    }

    @After
    fun tearDown() {
        System.clearProperty("k4e.api.host")
        server.shutdown()
    }

    @Test
    fun loginSendsCredentialsAndReadsTheAttendee() {
        server.enqueue(MockResponse().setBody("""{"Number":7,"Firstname":"Ana","SignHash":"h7","ERRORMSG":null}"""))
        // The queued JSON is parsed into the response: its Number and SignHash fields become
        // number and signHash.
        val response = api.login("ana", "secret", "tok").execute().body()!!
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/eventregister/ext/mobile/attendee.ashx", request.requestUrl!!.encodedPath)
        assertEquals("ana", request.requestUrl!!.queryParameter("login"))
        // the password travels in the form body, out of the URL that servers and proxies log
        assertNull(request.requestUrl!!.queryParameter("pwd"))
        assertEquals("pwd=secret", request.body.readUtf8())
        // The messaging token is sent in the query, unlike the password.
        assertEquals("tok", request.requestUrl!!.queryParameter("token"))
        assertEquals(7, response.number)
        assertEquals("h7", response.signHash)
    }

    @Test
    fun evaluationCarriesRatingAndComment() {
        server.enqueue(MockResponse())
        // The rating, comment, hash and type are sent as query parameters; the rating 4 arrives as
        // the string "4".
        api.submitEvaluation("session", "s1", 4, "good", "h7", "dev").execute()
        val url = server.takeRequest().requestUrl!!
        assertEquals("session", url.queryParameter("type"))
        assertEquals("4", url.queryParameter("eval"))
        assertEquals("good", url.queryParameter("comments"))
        assertEquals("h7", url.queryParameter("mobilehash"))
    }

    @Test
    fun installDeviceDefaultsFillZeroCoordinates() {
        server.enqueue(MockResponse())
        // The defaults helper sends null longitude and latitude as zero.
        K4EApi.K4EApiDefaults.installDevice(api, "token", null, null, 6, null).execute()
        val url = server.takeRequest().requestUrl!!
        assertEquals("0", url.queryParameter("long"))
        assertEquals("0", url.queryParameter("lat"))
    }

    @Test
    fun resourceStatesCarryTheirData() {
        // Success carries its data, while loading and error may carry none, so their data is null.
        assertEquals(ResultStatus.SUCCESS, Resource.success("x").status)
        assertEquals("x", Resource.success("x").data)
        assertEquals(ResultStatus.LOADING, Resource.loading<String>(null).status)
        assertEquals(ResultStatus.ERROR, Resource.error<String>("failed", null).status)
        assertNull(Resource.error<String>("failed", null).data)
    }
}
