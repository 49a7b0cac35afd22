/*
 * Client-side communication service that builds an Ice context from a config file and optional
 * initialization data, then runs remote calls through it. The constructor copies the init data,
 * loads the config properties and calls ReCreateIceContext. ReCreateIceContext replaces the
 * context with a direct client or Glacier2 router one, then polls it for a communicator that it
 * stores in the base class. CallRemoteProcedure builds a proxy through the base class and runs the
 * callback; on a lost connection it rebuilds the context and retries. GetCommunicationContext and
 * ImportToken share one lazily created map, which the base class attaches to each non-null proxy
 * it builds.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;
import Ice.ConnectionLostException;
import Ice.InitializationData;
import Ice.ObjectPrx;
import Ice.Util;

import java.util.HashMap;

/**
 * 客户端通讯服务的实现类，负责管理Ice相关类，提供Ice远程通讯的方法<br/>
 */
public class ClientCommunicationService extends CommunicationService {

    /// Ice上下文对象
    private IIceContext _context;

    /// Ice初始化数据
    private InitializationData _initData;

    /// Ice上下文模式
    private IceContextMode _mode;

    /// 用于存储Ice上下文的字典类型
    private HashMap<String, String> _icecontext;

    /// 构造方法

    public ClientCommunicationService(String configFile, IceContextMode mode, InitializationData initData) {
        //用于获取会话的构造
        _mode = mode;
        // Cloning lets the properties field be swapped below without touching the caller's object.
        if (initData != null) _initData = initData.clone();
        else _initData = new InitializationData();
        if (configFile != null) try {
            // New properties are built with the existing ones as defaults, so the file loaded next
            // overrides them while keeping values the file does not set.
            _initData.properties = Util.createProperties(new String[0], _initData.properties);
            _initData.properties.load(configFile);
        } catch (java.lang.Exception ex) {
            // Load failures are logged to the Ice process logger and rethrown, so no service is
            // built.
            Util.getProcessLogger().error("unknown exception:\n" + ex);
            throw ex;
        }
        // Must run last, because it needs the final properties, including IceGridQuery in client
        // mode.
        ReCreateIceContext();
    }

    /**
     * Releases only the current context; the communicator held by the base class is not cleared
     * here.
     */
    public void Dispose() {
        if (_context != null) {
            _context.Dispose();
            _context = null;
        }
    }

    /**
     * 远程调用方法，对Ice基本通讯异常ConnectionLostException进行了处理
     *
     * @param <TPrx>         远程对象类类型
     * @param <TResult>      远程对象返回的数据类型
     * @param proxyString    远程对象地址
     * @param remoteObjClass 远程对象代理的Helper类型
     * @param call           对远程对象的调用函数体
     * @return 远程对象返回的数据对象
     * @throws Exception 调用中发生的非连接丢失异常，或重试后仍连接丢失
     */

    @Override
    public <TPrx extends ObjectPrx, TResult> TResult CallRemoteProcedure(
            String proxyString, Class<?> remoteObjClass, ICallback call) throws Exception {
        // Trace: each ConnectionLostException raises redoCount. After the fourth loss in a row
        // redoCount is 4, the loop ends and a ConnectionLostException is thrown, so there is one
        // call plus at most three retries.
        int redoCount = 0;//重做的次数,最多3次
        boolean redo = false;
        java.lang.Exception exception = null;

        do {
            TPrx prx = null;
            try {
                redo = false;
                prx = this.<TPrx>CreateRemoteObj(proxyString, remoteObjClass);
                // Success returns straight out of the loop; any other exception clears redo and
                // ends it.
                return call.<TPrx, TResult>call(prx);

            } catch (ConnectionLostException ex) {
                // Rebuilding swaps in a new communicator before the next attempt builds a fresh
                // proxy; if rebuilding itself throws, that exception leaves this method at once.
                redoCount++;
                redo = true;//重做一次试试
                /*重新链接服务器*/
                ReCreateIceContext();
            } catch (java.lang.Exception e) {
                //需要中断重做循环,终止发生[未知的异常];
                exception = e;
            }
        } while (redo && redoCount > 0 && redoCount <= 3/*最多3次*/);
        // redo is still true only when the retry limit ended the loop; otherwise exception holds
        // the failure that broke it.
        if (redo) throw new ConnectionLostException();
        throw exception;
    }

    /**
     * 重新创建ICE上下文服务
     */
    protected void ReCreateIceContext() {
        // The old context is disposed first, so only one communicator or session is held at a
        // time.
        if (_context != null) {
            _context.Dispose();
            _context = null;
        }

        // Client mode gets a communicator straight from Util.initialize; router mode gets one only
        // when the Glacier2 session reports connected, which is why the poll below exists.
        if (_mode == IceContextMode.Client) {
            _context = new IceContextClientMode(_initData);
            //设置IceGrid的Query服务地址
            this.setIceGridQueryProxyString(_initData.properties.getProperty("IceGridQuery"));
        } else _context = new IceContextRouteMode(_initData);

        //获取ICE通讯对象,失败时最多尝试5次

        boolean redo = false;
        // Poll trace: six null results in a row bring redoCount to 6 and end the loop, so there
        // are at most six checks, each after a 100 ms sleep, before failing.
        int redoCount = 0;
        boolean interrupted = false;
        do {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Catching the interrupt clears the flag, so later sleeps still wait; the flag is
                // set again after the loop.
                interrupted = true;//等待结束后恢复线程的中断状态
            }
            Communicator communicator = _context.getCommunicator();
            if (communicator == null) {
                redo = true;
                redoCount++;
            } else {
                redo = false;
                setCommunicator(communicator);
            }
        } while (redo && redoCount > 0 && redoCount <= 5);
        if (interrupted) Thread.currentThread().interrupt();
        // No communicator after the last check is reported as a NullPointerException naming
        // Ice.Communicator.
        if (redo) throw new NullPointerException("Ice.Communicator");
    }


    /**
     * 获取通讯的上下文对象
     *
     * @return 与上下文参数相关的上下文字典
     */

    @Override
    public HashMap<String, String> GetCommunicationContext() {
        // Created on first use; callers and ImportToken share this same map instance.
        if (_icecontext == null) _icecontext = new HashMap<String, String>();
        return _icecontext;
    }

    /**
     * 设置通讯的上下文对象中的标识信息
     *
     * @param token 表示的ID信息字符串
     */

    @Override
    public void ImportToken(String token) {
        if (_icecontext == null) _icecontext = new HashMap<String, String>();
        // The token is stored under the key swxtoken and travels as Ice request context on proxies
        // the base class creates after this.
        _icecontext.put("swxtoken", token);
    }

}
