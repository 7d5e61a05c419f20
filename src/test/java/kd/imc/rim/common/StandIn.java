/*
 * A JUnit 5 extension that gives each test class one RemoteStubServer built from JSON data and
 * resets shared test state before each test. JUnit fixes the order: beforeAll starts the server;
 * beforeEach clears StubDb, points the remote clients at this server and sets org and user on the
 * RequestContext; afterAll closes the server. Tests reach the running server through server(),
 * which is null until beforeAll has run.
 */
package kd.imc.rim.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import kd.bos.context.RequestContext;
import kd.bos.stub.StubDb;
import kd.imc.stub.server.RemoteStubConfig;
import kd.imc.stub.server.RemoteStubServer;

/**
 * The outside-server stand-in of a test class, registered as a static extension field: starts a
 * RemoteStubServer on its data before the class's tests and closes it after them; before each test
 * it empties the database, points the clients at the server and sets the context's org and user.
 * A class's own @BeforeEach methods run after this and change what differs.
 */
public final class StandIn implements BeforeAllCallback, AfterAllCallback, BeforeEachCallback {

    /**
     * The "aws" section with one invoice-cloud client, for data whose tests do not care which client it is.
     */
    public static final String AWS_CLIENT = "\"aws\": {\"clients\": [{\"client_id\": \"c1\", \"client_secret\": \"s1\"}]}";

    /**
     * These are the defaults for every test; BillMatchTestData.baseData keeps org 100 but sets
     * user "1001" over this one.
     */
    private static final long ORG_ID = 100L;
    private static final String USER_ID = "100001";

    private final JSONObject data;
    private RemoteStubServer server;

    public StandIn(String data) {
        // The text is parsed in the constructor, so malformed JSON fails when the test class
        // initialises its static field.
        this(JSON.parseObject(data));
    }

    public StandIn(JSONObject data) {
        this.data = data;
    }

    public RemoteStubServer server() {
        return server;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        server = RemoteStubServer.start(0, data);
    }

    @Override
    public void afterAll(ExtensionContext context) {
        server.close();
    }

    @Override
    public void beforeEach(ExtensionContext context) {
        // Clearing the database first keeps rows from an earlier test out. Nothing here resets the
        // server's data, so a test that changes that data must undo the change itself.
        StubDb.reset();
        RemoteStubConfig.configure(server);
        RequestContext.get().setOrgId(ORG_ID);
        RequestContext.get().setUserId(USER_ID);
    }
}
