/*
 * Tests calls made through a ServiceFactory proxy of CalcService against an ImServer whose RPC
 * handlers are registered as Calc/<method>. Each call gets an Answer that queues whatever comes
 * back (a result, a ResultError or a throwable), and the test polls that queue for up to five
 * seconds. setUp must register the handlers and connect with token t1 before any call, and
 * tearDown stops the client and server between tests.
 */
package com.selrovel.idl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovel.idl.SampleModel;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.android.TestExtension;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.im.ImServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {

    /**
     * Each method maps to the path Calc/<method name>, and its last parameter receives the
     * outcome. No handler is registered for missing.
     */
    public interface CalcService {
        void add(Integer a, Long b, RequestHandler<Long> handler);

        void children(SampleModel parent, RequestHandler<List<SampleModel>> handler);

        void fail(RequestHandler<Void> handler);

        void slow(RequestHandler<Void> handler);

        void missing(RequestHandler<Void> handler);
    }

    /**
     * Each use subclasses Answer anonymously with {}, which records the handler's type argument in
     * the class itself.
     */
    static class Answer<T> extends BaseRequestHandler<T> {
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

        @Override
        public void onSuccess(T result) {
            answers.add(result);
        }

        @Override
        public void caught(ResultError error, Throwable e) {
            answers.add(error != null ? error : e);
        }

        Object await() throws InterruptedException {
            // Returns null if nothing arrives within 5 s, so a lost call shows up as a failed
            // assertion or a NullPointerException.
            return answers.poll(5, TimeUnit.SECONDS);
        }
    }

    private ImServer server;
    /**
     * The proxy is created when the test instance is built, before setUp connects; calls go out
     * only after that connection.
     */
    private final CalcService calc = ServiceFactory.get(CalcService.class);

    @Before
    public void setUp() throws Exception {
        server = TestExtension.startServer();
        server.register("Calc/add", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                Object[] args = call.args(Integer.class, Long.class);
                // The arguments are decoded as the requested types, so 2 and 40L add as a long to
                // give 42.
                return (Integer) args[0] + (Long) args[1];
            }
        });
        server.register("Calc/fail", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                // The reason carries the caller's uid; token t1 maps to user 1001, so the test
                // expects "no 1001".
                throw new ImServer.RpcError("13", "no " + call.uid);
            }
        });
        server.register("Calc/slow", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                // Sleeps 1.5 s, longer than the 300 ms timeout the test sets, so the client
                // reports code 408 first.
                Thread.sleep(1500);
                return null;
            }
        });
        server.register("Calc/children", new ImServer.RpcHandler() {
            @Override
            public Object handle(ImServer.Call call) throws Exception {
                SampleModel parent = (SampleModel) call.args(SampleModel.class)[0];
                return parent.children;
            }
        });
        assertTrue(TestExtension.connect(RuntimeEnvironment.getApplication(), new TestExtension("t1")));
    }

    @After
    public void tearDown() {
        TestExtension.stopServer(server);
    }

    @Test
    public void callGetsItsResultAServerErrorOrATimeout() throws Exception {
        Answer<Long> sum = new Answer<Long>() {};
        calc.add(2, 40L, sum);
        assertEquals(42L, sum.await());

        Answer<Void> failed = new Answer<Void>() {};
        calc.fail(failed);
        ResultError error = (ResultError) failed.await();
        assertEquals("13", error.code);
        assertEquals("no 1001", error.reason);

        Answer<Void> slow = new Answer<Void>() {};
        slow.addBeforeFiler(new RequestFilter() {
            @Override
            public void filter(RequestContext context) {
                // The filter runs before the request is sent and cuts its timeout to 300 ms.
                context.getRequestBuilder().timeout(300);
            }
        });
        calc.slow(slow);
        assertEquals("408", ((ResultError) slow.await()).code);
    }

    @Test
    public void listOfModelsResultTakesTheHandlersTypeArgument() throws Exception {
        SampleModel child = new SampleModel();
        child.id = 5L;
        SampleModel parent = new SampleModel();
        parent.children = java.util.Arrays.asList(child);
        Answer<List<SampleModel>> answer = new Answer<List<SampleModel>>() {};
        calc.children(parent, answer);
        List<?> children = (List<?>) answer.await();
        assertEquals(Long.valueOf(5), ((SampleModel) children.get(0)).id);
    }

    @Test
    public void unknownServiceGetsItsStatusAsErrorCode() throws Exception {
        Answer<Void> missing = new Answer<Void>() {};
        calc.missing(missing);
        ResultError error = (ResultError) missing.await();
        // With no handler for Calc/missing, the server's 404 status and reason come back as the
        // ResultError.
        assertEquals("404", error.code);
        assertEquals("no service Calc/missing", error.reason);
    }
}
