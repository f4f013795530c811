/*
 * Runs HttpApi's request and answer handling against a JDK HttpServer on a loopback port. Each
 * test sets the body the server sends; the handler records the request path and form body, and
 * assertSent compares them. RestfulUtils finds the server through a system property set in setUp
 * and cleared in tearDown. Failures are checked as BaseException error codes: server codes are
 * passed through, and non-JSON or empty answers get fixed codes.
 */
package com.oblatix.sdk.videotalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp;
import com.sun.net.httpserver.HttpServer;
import com.videogo.exception.BaseException;
import com.videogo.util.RestfulUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * HttpApi's checks of the platform's answers, against a server that gives the body a test sets
 * and keeps the last request.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private HttpServer mServer;
    /**
     * The body the next answer carries; volatile because the server's own thread reads it.
     */
    private volatile String mAnswer = "";
    /**
     * The last request as "<uri> <form body>", written on the server thread and read by the test.
     */
    private volatile String mRequest;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back for the base URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // The space between the URI and the body is what assertSent's path prefixes end with.
            mRequest = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer arrives as an
            // empty response.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        // Points RestfulUtils at this server for the rest of the test.
        System.setProperty(RestfulUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Stops at once, without a grace period.
        mServer.stop(0);
        System.clearProperty(RestfulUtils.SERVER_URL_PROPERTY);
    }

    private static void assertThrows(int code, Callable<?> call) throws Exception {
        // Passes only if the call throws BaseException with the given code; fail throws an
        // AssertionError, which is not caught here and fails the test.
        try {
            call.call();
            fail("no BaseException " + code);
        } catch (BaseException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /** the last request went to path with these form parameters */
    private void assertSent(String path, String... params) {
        assertTrue(mRequest, mRequest.startsWith(path));
        // The form body is split on "&", so the parameters can be checked in any order.
        List<String> sent = Arrays.asList(mRequest.substring(path.length()).split("&"));
        // The counts have to match as well, so an extra parameter fails even if all the expected
        // ones are present.
        assertEquals(params.length, sent.size());
        assertTrue(sent.containsAll(Arrays.asList(params)));
    }

    @Test
    public void serverInfoTakesATopLevelCode200AndIsNullWithoutAConfig() throws Exception {
        // The server-info answer counts as a success on a top-level "code" of "200" given as a
        // string.
        mAnswer = "{\"code\":\"200\",\"data\":{\"streamServerConfig\":{\"domain\":\"127.0.0.1\",\"port\":7001}}}";
        ServerInfo info = HttpApi.getServerInfo("DEV1");
        // A GET with an empty body, so the recorded request ends with the separating space.
        assertEquals("/api/route/streaming/dual/video/DEV1 ", mRequest);
        assertEquals("127.0.0.1", info.domain);
        assertEquals(7001, info.port);

        // meta code 200 with no streamServerConfig gives null instead of an error.
        mAnswer = "{\"meta\":{\"code\":200},\"data\":{}}";
        assertNull(HttpApi.getServerInfo("DEV1"));
        // The top-level code 404 becomes the BaseException's code.
        mAnswer = "{\"code\":\"404\",\"meta\":{\"code\":404,\"message\":\"not found\"}}";
        assertThrows(404, () -> HttpApi.getServerInfo("DEV1"));
    }

    @Test
    public void roomAnswersAreCheckedForJsonAndTheMetaCode() throws Exception {
        // A room answer: clientId as a string and the VTM address as "host:port".
        String room = "{\"meta\":{\"code\":200},\"clientId\":\"3\",\"customId\":\"bob\","
                + "\"conferenceInfos\":{\"roomId\":1001,\"vtmAddress\":\"127.0.0.1:8660\"}}";
        mAnswer = room;
        assertEquals(room, HttpApi.genRoomInfoByPassword("pw", "bob", "4"));
        // Creating a room sends password, customId and limit as form parameters.
        assertSent("/api/v3/conference/gen ", "password=pw", "customId=bob", "limit=4");
        RoomInfoResp resp = HttpApi.getRoomInfoByRoomId(1001, "bob", "pw");
        assertSent("/api/v3/conference/join ", "customId=bob", "roomId=1001", "password=pw");
        // The port is read from after the colon in vtmAddress.
        assertEquals(8660, resp.conferenceInfos.getVtmPort());

        mAnswer = "{\"meta\":{\"code\":409,\"message\":\"room full\"}}";
        assertThrows(409, () -> HttpApi.genRoomInfoByPassword("pw", "bob", "4"));
        assertThrows(409, () -> HttpApi.getRoomInfoByRoomId(1001, "bob", "pw"));
        // A body that is not JSON is reported as 400030, whatever the call.
        mAnswer = "not json";
        assertThrows(400030, () -> HttpApi.getRoomInfoByRoomId(1001, "bob", "pw"));
        // An empty body gives MULTI_CALL_FAILED_TO_GET_ROOM_INFO.
        mAnswer = "";
        assertThrows(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code,
                () -> HttpApi.genRoomInfoByPassword("pw", "bob", "4"));
    }

    @Test
    public void cloudRecordAnswersComeBackAsTheyAreUnlessNotJson() throws Exception {
        // Even a 404 in meta comes back as the raw body, without an exception.
        mAnswer = "{\"meta\":{\"code\":404,\"message\":\"project p9 not found\"}}";
        assertEquals(mAnswer, HttpApi.stopConRecord("tok", 1001, "bob"));
        assertEquals(mAnswer, HttpApi.searchConRecord("tok", "p9", "f1"));
        mAnswer = "not json";
        // A non-JSON body still raises 400030 on the cloud-record paths.
        assertThrows(400030, () -> HttpApi.createProject("tok", "p9", "yard", 20));
        // An empty body gives the room-info error code here too, even for startConRecord.
        mAnswer = "";
        assertThrows(EvcErrorMessage.MULTI_CALL_FAILED_TO_GET_ROOM_INFO.code,
                () -> HttpApi.startConRecord("tok", 1001, "bob", "p9", "f1", "bob"));
    }
}
