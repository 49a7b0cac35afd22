/*
 * Tests ClientCommunicationService against a live IceGrid registry and Glacier2 router by hosting
 * two mapper objects in one adapter before any test runs and destroying that server after all of
 * them. The class setup registers only one of the objects as a well-known object by type, so tests
 * can tell a type-based lookup from a proxy named by property. Each test builds its own service,
 * drives one call through an Account callback that can fail a set number of times, then checks the
 * returned string, the call count or the communicator's fate before disposing the service.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;
import Ice.CommunicatorDestroyedException;
import Ice.ConnectionLostException;
import Ice.Current;
import Ice.InitializationData;
import Ice.ObjectAdapter;
import Ice.ObjectPrx;
import Ice.Util;

import IceGrid.AdminSessionPrx;
import IceGrid.ObjectExistsException;
import IceGrid.RegistryPrxHelper;
import IceGrid.UserAccountMapperPrx;
import IceGrid.UserAccountMapperPrxHelper;
import IceGrid._UserAccountMapperDisp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * 针对config/中的IceGrid注册中心与Glacier2路由（由config/start-hosts.sh启动）的测试
 */
public class ClientCommunicationServiceTest {

    /// 测试服务端的Ice通讯对象
    private static Communicator _server;

    /// 测试服务对象，返回"标识名:参数:上下文中的swxtoken"
    static class Mapper extends _UserAccountMapperDisp {
        @Override
        public String getUserAccount(String user, Current current) {
            // The reply encodes which identity answered, the argument and the propagated token, so
            // a missing context entry shows up as the text null.
            return current.id.name + ":" + user + ":" + current.ctx.get("swxtoken");
        }
    }

    /// 调用服务对象的回调
    static class Account implements ICallback {
        /// 前_failures次调用抛出_error
        private final int _failures;
        private final RuntimeException _error;
        int calls;

        Account(int failures, RuntimeException error) {
            _failures = failures;
            _error = error;
        }

        @Override
        public <TPrx extends ObjectPrx, TResult> TResult call(TPrx prx) {
            // The counter is raised before the comparison, so with two failures calls 1 and 2
            // throw and call 3 reaches the server; Integer.MAX_VALUE makes every call throw.
            if (++calls <= _failures) throw _error;
            try {
                // The unchecked cast to TResult lets the caller receive the String reply as its
                // own result type.
                return (TResult) ((UserAccountMapperPrx) prx).getUserAccount("alice");
            } catch (IceGrid.UserAccountNotFoundException ex) {
                // The checked user exception is wrapped because the callback signature declares no
                // checked exceptions.
                throw new RuntimeException(ex);
            }
        }
    }

    @BeforeClass
    public static void StartServer() throws Exception {
        InitializationData initData = new InitializationData();
        initData.properties = Util.createProperties();
        initData.properties.load("config/client.cfg");
        // Binding to loopback with an adapter id lets the indirect proxy form plain@MapperAdapter
        // resolve through the registry.
        initData.properties.setProperty("Mapper.Endpoints", "tcp -h 127.0.0.1");
        initData.properties.setProperty("Mapper.AdapterId", "MapperAdapter");
        _server = Util.initialize(initData);
        ObjectAdapter adapter = _server.createObjectAdapter("Mapper");
        ObjectPrx wellKnown = adapter.add(new Mapper(), Util.stringToIdentity("wellKnown"));
        adapter.add(new Mapper(), Util.stringToIdentity("plain"));
        adapter.activate();
        //只把第一个标识按类型登记为IceGrid的已知对象
        AdminSessionPrx session = RegistryPrxHelper.checkedCast(_server.stringToProxy("IceGrid/Registry"))
                .createAdminSession("test", "");
        try {
            // Registering with the mapper's static type id is what lets a type-based lookup find
            // this identity and not the plain one.
            session.getAdmin().addObjectWithType(wellKnown, Mapper.ice_staticId());
        } catch (ObjectExistsException ex) {
            //上次运行已登记
        } finally {
            // The admin session is destroyed in finally so it is released even when registration
            // throws.
            session.destroy();
        }
    }

    @AfterClass
    public static void StopServer() {
        _server.destroy();
    }

    /// 属性Mapper.Proxy指向非已知对象的第二个标识
    private static InitializationData PlainProxyProperty() {
        InitializationData initData = new InitializationData();
        initData.properties = Util.createProperties();
        initData.properties.setProperty("Mapper.Proxy", "plain@MapperAdapter");
        return initData;
    }

    /// 通讯对象在几秒内被销毁
    private static void AssertDestroyed(Communicator communicator) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, because isShutdown throws
        // CommunicatorDestroyedException once destruction has finished.
        for (int i = 0; i < 100; i++) {
            try {
                communicator.isShutdown();
            } catch (CommunicatorDestroyedException ex) {
                return;
            }
            Thread.sleep(50L);
        }
        fail("communicator not destroyed");
    }

    @Test
    public void DiscoveryCarriesTokenAndIsTheFallback() throws Exception {
        ClientCommunicationService service = new ClientCommunicationService("config/client.cfg", IceContextMode.Client, null);
        service.ImportToken("t1");
        // A null name, an empty name and a name with no property set are all expected to fall back
        // to discovery by type.
        for (String proxyString : new String[]{null, "", "Unset.Proxy"}) {
            String answer = service.CallRemoteProcedure(proxyString, UserAccountMapperPrxHelper.class, new Account(0, null));
            assertEquals("wellKnown:alice:t1", answer);
        }
        service.Dispose();
    }

    @Test
    public void ProxyPropertyNamesTheObject() throws Exception {
        ClientCommunicationService service = new ClientCommunicationService("config/client.cfg", IceContextMode.Client, PlainProxyProperty());
        String answer = service.CallRemoteProcedure("Mapper.Proxy", UserAccountMapperPrxHelper.class, new Account(0, null));
        assertEquals("plain:alice:null", answer);
        service.Dispose();
    }

    @Test
    public void ConnectionLostIsRetriedOnAFreshCommunicator() throws Exception {
        ClientCommunicationService service = new ClientCommunicationService("config/client.cfg", IceContextMode.Client, null);
        Communicator first = service.getCommunicator();
        Account twice = new Account(2, new ConnectionLostException());
        assertEquals("wellKnown:alice:null", service.CallRemoteProcedure(null, UserAccountMapperPrxHelper.class, twice));
        // Two injected failures plus the successful attempt give three calls, and the communicator
        // must have been replaced.
        assertEquals(3, twice.calls);
        assertNotSame(first, service.getCommunicator());

        Account always = new Account(Integer.MAX_VALUE, new ConnectionLostException());
        try {
            service.CallRemoteProcedure(null, UserAccountMapperPrxHelper.class, always);
            fail("no exception");
        } catch (ConnectionLostException ex) {
            // Four calls in total means the service is expected to give up after three retries and
            // rethrow the connection loss.
            assertEquals(4, always.calls);
        }

        IllegalStateException error = new IllegalStateException();
        Account other = new Account(Integer.MAX_VALUE, error);
        try {
            service.CallRemoteProcedure(null, UserAccountMapperPrxHelper.class, other);
            fail("no exception");
        } catch (IllegalStateException ex) {
            assertSame(error, ex);
            // An exception other than connection loss must propagate as the same instance after a
            // single attempt, with no retry.
            assertEquals(1, other.calls);
        }
        service.Dispose();
    }

    @Test
    public void DisposeDestroysTheCommunicator() throws Exception {
        ClientCommunicationService service = new ClientCommunicationService("config/client.cfg", IceContextMode.Client, null);
        Communicator communicator = service.getCommunicator();
        service.Dispose();
        AssertDestroyed(communicator);
    }

    @Test
    public void RouterModeCallsThroughGlacier2WithToken() throws Exception {
        InitializationData initData = PlainProxyProperty();
        //会话回调晚50毫秒才交给另一线程（如忙碌的界面线程），通讯对象随之晚到
        ScheduledExecutorService delayed = Executors.newSingleThreadScheduledExecutor();
        // Each dispatch is scheduled 50 ms later on the executor's thread, so the service must
        // cope with its router session callback arriving late.
        initData.dispatcher = (call, connection) -> delayed.schedule(call, 50L, TimeUnit.MILLISECONDS);
        ClientCommunicationService service = new ClientCommunicationService("config/router.cfg", IceContextMode.Router, initData);
        service.ImportToken("t5");
        String answer = service.CallRemoteProcedure("Mapper.Proxy", UserAccountMapperPrxHelper.class, new Account(0, null));
        // The token reaches the server through Glacier2 just as it does in client mode.
        assertEquals("plain:alice:t5", answer);
        Communicator communicator = service.getCommunicator();
        service.Dispose();
        AssertDestroyed(communicator);
        delayed.shutdown();
    }
}
