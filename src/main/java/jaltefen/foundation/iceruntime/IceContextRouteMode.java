package jaltefen.foundation.iceruntime;

import Glacier2.SessionCallback;
import Glacier2.SessionFactoryHelper;
import Glacier2.SessionHelper;
import Glacier2.SessionNotExistException;

import Ice.Communicator;
import Ice.InitializationData;

/**
 * 客户端--Glacier2路由模式Ice服务类
 * 它能协助建立Ice会话（基于Glacier2），用于处理与Glacier2中路由服务建立会话并与安全服务使用相关的问题。
 */
public class IceContextRouteMode implements SessionCallback, IIceContext {

    private Communicator _communicator;

    /// Ice会话帮助类的实例对象，用于创建Ice的会话
    private SessionFactoryHelper _factory;

    ///Ice会话对象
    private SessionHelper _session;

    public IceContextRouteMode(InitializationData initData) {
        //创建会话工厂帮助类，本对象作为会话回调
        _factory = new SessionFactoryHelper(initData, this);
        _factory.setSecure(false);
        _factory.getInitializationData().properties.setProperty("Ice.Plugin.IceSSL", "");
        //调用ice会话帮助类的链接方法
        _session = _factory.connect("<USERNAME>", "<PASSWORD>");
    }


    @Override
    public Communicator getCommunicator() {
        return _communicator;
    }

    /**
     * 销毁会话
     */
    @Override
    public void Dispose() {
        if (_session != null) {
            _session.destroy();
            _session = null;
        }
    }

    /// <summary>
    /// 通讯对象已创建
    /// </summary>
    /// <param name="session">ICE会话对象</param>
    @Override
    public void createdCommunicator(SessionHelper session) {
        if (session != _session) //当前回调与当前Session无关
            return;
    }


    /// <summary>
    /// 连接
    /// </summary>
    /// <param name="session">ICE会话对象</param>

    @Override
    public void connected(SessionHelper session) throws SessionNotExistException {
        if (_session != null && session != _session) //当前回调与当前Session无关（connect返回前回调时_session尚未赋值）
            return;

        _communicator = session.communicator();

    }


    /// <summary>
    /// 断开连接
    /// </summary>
    /// <param name="session">ICE会话对象</param>

    @Override
    //Notification that the application has been disconnected from the Glacier2 session.
    public void disconnected(SessionHelper session) {
        if (session != _session) return;
    }


    //Notification that the application's attempt to establish of Glacier2 session failed.
    @Override
    public void connectFailed(SessionHelper session, Throwable ex) {
        if (ex != null) ex.printStackTrace();
        if (session != _session) return;
    }
}
