/*
 * Starts an HTTP server on the loopback address with a free port before each test and stops it
 * after. Its /echo handler replies with the method, the URI, three request headers and the body as
 * one line. The test calls OpenApiUtil.invokeOpenApi twice and compares the reply text, which
 * shows how the info's token, headers, cookies and data map reach the request. It also checks,
 * through the isc_apic_script records, that the script is stored once and not overwritten by the
 * second call.
 */
package kd.pmgt.pmbs.business.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * An open API call registers its bundled script (resources/pmbs_jobs_echo.dts, the caller's
 * script) when missing, then goes to a small HTTP server on this machine's loopback address.
 */
class OpenApiTest {

    private HttpServer server;
    private String url;

    @BeforeEach
    void start() throws IOException {
        ORM.reset();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[256];
                // Reads until the end of the stream, so the whole body is echoed however many
                // reads it takes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // getFirst returns null for a missing header, and string concatenation prints that as
            // "null". The reply expected from the bare call relies on this.
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " token=" + exchange.getRequestHeaders().getFirst("token")
                + " trace=" + exchange.getRequestHeaders().getFirst("X-Trace")
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                + " body=" + body.toString("UTF-8");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-length body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Built from the bound address, so the URL carries the port the system chose.
        url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/echo";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static List<DynamicObject> scripts() {
        // Finds the script record by its number, the same number each info carries.
        return ORM.select("isc_apic_script", new QFilter[]{new QFilter("number", "=", "pmbs_jobs_echo")});
    }

    @Test
    void invokeRegistersTheScriptOnceAndCallsTheService() {
        OpenApiUtil.OpenApiInfo info = new OpenApiUtil.OpenApiInfo();
        info.setNumber("pmbs_jobs_echo");
        info.setUrl(url);
        info.setMethod("POST");
        info.setCharset("UTF-8");
        info.setToken("t1");
        info.setTimeOut(3000);
        // The data map goes out as the JSON body {"amount":12}.
        info.setDataMap(Collections.singletonMap("amount", 12));
        info.setHeadersMap(Collections.singletonMap("X-Trace", "42"));
        // The cookie map entry arrives as a Cookie header in name=value form.
        info.setCookiesMap(Collections.singletonMap("sid", "s9"));
        Object answer = new OpenApiUtil().invokeOpenApi(info);
        assertEquals("POST /echo token=t1 trace=42 cookie=sid=s9 body={\"amount\":12}", answer);
        assertEquals(1, scripts().size());
        assertEquals("Echo API", scripts().get(0).getString("name"));

        // the script is registered now, so it is not imported again; unset maps and timeout get defaults
        DynamicObject script = scripts().get(0);
        // Because the edited name survives the next call, the script was not imported again.
        script.set("name", "edited");
        SaveServiceHelper.save(new DynamicObject[]{script});
        OpenApiUtil.OpenApiInfo bare = new OpenApiUtil.OpenApiInfo();
        bare.setNumber("pmbs_jobs_echo");
        // The query string is kept in the request URI the server sees.
        bare.setUrl(url + "?q=1");
        bare.setMethod("GET");
        assertEquals("GET /echo?q=1 token=null trace=null cookie=null body=", new OpenApiUtil().invokeOpenApi(bare));
        assertEquals("edited", scripts().get(0).getString("name"));
    }
}
