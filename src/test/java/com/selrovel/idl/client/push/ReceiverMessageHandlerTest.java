/*
 * Tests server pushes delivered to a ReceiverMessageHandler for topic "sample". The handler queues
 * each decoded model, acks success if the model has a name and fails with "no name" otherwise. The
 * test reads each ack back from the server as a response status. The handler is registered in
 * setUp before the client connects.
 */
package com.selrovel.idl.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.idl.SampleModel;
import com.selrovel.protocol.android.TestExtension;
import com.selrovel.protocol.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiverMessageHandlerTest {

    private ImServer server;
    private final BlockingQueue<SampleModel> received = new LinkedBlockingQueue<SampleModel>();

    @Before
    public void setUp() throws Exception {
        server = TestExtension.startServer();
        // Constructing the handler is enough to register it; the instance is not kept.
        new ReceiverMessageHandler<SampleModel>("sample", SampleModel.class) {
            @Override
            public void onReceived(SampleModel model, AckCallback ack) {
                received.add(model);
                if (model.name == null) {
                    ack.failed("no name");
                } else {
                    ack.success();
                }
            }
        };
        assertTrue(TestExtension.connect(RuntimeEnvironment.getApplication(), new TestExtension("t1")));
    }

    @After
    public void tearDown() {
        TestExtension.stopServer(server);
    }

    @Test
    public void pushReachesTheHandlerOfItsTopicAndIsAcked() throws Exception {
        SampleModel model = new SampleModel();
        model.name = "hi";
        // push returns the message id, which is then used to await the client's ack.
        String mid = server.push("1001", "sample", model);

        assertEquals("hi", received.poll(5, TimeUnit.SECONDS).name);
        assertEquals(200, server.awaitAck(mid, 5000).startLine());
    }

    @Test
    public void failedHandlerAndUnknownTopicAreRefused() throws Exception {
        Response failed = server.awaitAck(server.push("1001", "sample", new SampleModel()), 5000);
        // A failed ack arrives as status 500, with the failure reason as its payload.
        assertEquals(500, failed.startLine());
        assertEquals("no name", new String(failed.payload()));

        // A topic with no handler is refused with status 400.
        assertEquals(400, server.awaitAck(server.push("1001", "nobody", new SampleModel()), 5000).startLine());
    }
}
