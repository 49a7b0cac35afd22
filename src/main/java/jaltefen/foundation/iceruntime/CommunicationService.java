/*
 * Base for communication services: holds the communicator and IceGrid query proxy string that
 * subclasses set, and builds typed proxies for remote objects. setCommunicator must run before any
 * proxy is built. Proxy creation first resolves a named property through the communicator and
 * casts it with Helper's reflective uncheckedCast. If the name is blank or that path throws, it
 * instead asks the IceGrid query service for an object of the helper's type on the least loaded
 * node. Both paths attach the subclass's communication context to the proxy.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;
import Ice.ObjectPrx;

import IceGrid.LoadSample;
import IceGrid.QueryPrx;
import IceGrid.QueryPrxHelper;

import java.util.HashMap;

public abstract class CommunicationService implements ICommunicationService {
    private Communicator _communicator;

    ///IceGrid的Query服务代理串
    private String _iceGridQueryProxyString;

    /**
     * 获取远程客户端代理对象
     *
     * @return 远程客户端代理对象
     */
    @Override
    public Communicator getCommunicator() {
        return _communicator;
    }

    /**
     * 设置远程客户端代理对象
     *
     * @param value 远程客户端代理对象
     */
    @Override
    public void setCommunicator(Communicator value) {
        _communicator = value;
    }


    /**
     * 获取IceGrid的Query服务代理串
     *
     * @return IceGrid的Query服务代理串
     */
    @Override
    public String getIceGridQueryProxyString() {
        return _iceGridQueryProxyString;
    }

    /**
     * 设置IceGrid的Query服务代理串
     *
     * @param value IceGrid的Query服务代理串
     */
    @Override
    public void setIceGridQueryProxyString(String value) {
        _iceGridQueryProxyString = value;
    }


    /**
     * 获取通讯的上下文对象
     *
     * @return 与上下文参数相关的字典
     */
    protected abstract HashMap<String, String> GetCommunicationContext();

    /**
     * 设置通讯的上下文对象中的标识信息
     *
     * @param token 表示的ID信息字符串
     */
    protected abstract void ImportToken(String token);

    /**
     * 创建指定的远程对象
     *
     * @param proxyString         远程对象的代理属性名
     * @param remoteObjHelperType 远程对象代理的Helper类型
     * @return 远程对象
     */
    protected <TPrx extends ObjectPrx> TPrx CreateRemoteObj(String proxyString, Class<?> remoteObjHelperType) {
        System.out.print("222");
        System.out.print("111" + GetCommunicationContext().keySet());
        if (proxyString != null && !proxyString.trim().isEmpty()) {
            try {
                // propertyToProxy treats proxyString as a property name; a null result makes
                // Helper throw while reading its class, which lands in the catch below.
                TPrx result = (TPrx) Helper.<ObjectPrx>InvokeStaticMember(remoteObjHelperType, "uncheckedCast", getCommunicator().propertyToProxy(proxyString));
                return (TPrx) result.ice_context(GetCommunicationContext());
            } catch (java.lang.Exception ex) {
                // Any failure on the named path, including a cast error, falls back to the IceGrid
                // lookup instead of surfacing.
                return CreateRemoteObj(remoteObjHelperType);
            }
        } else {
            return CreateRemoteObj(remoteObjHelperType);
        }
    }

    /**
     * 创建默认的远程对象
     *
     * @param remoteObjHelperType 远程对象代理的Helper类型
     * @return 远程服务对象
     */
    protected <TPrx extends ObjectPrx> TPrx CreateRemoteObj(Class<?> remoteObjHelperType) {
        return CreateRemoteObj(GetCommunicationContext(), remoteObjHelperType);
    }

    /**
     * 创建指定的远程对象
     *
     * @param context             上下文环境
     * @param remoteObjHelperType 远程对象代理的Helper类型
     * @return 远程对象，注册中心找不到该类型的对象时为null
     */
    protected <TPrx extends ObjectPrx> TPrx CreateRemoteObj(HashMap<String, String> context, Class<?> remoteObjHelperType) {
        // checkedCast contacts the query service, so an unreachable registry fails here and the
        // exception reaches the caller.
        QueryPrx query = QueryPrxHelper.checkedCast(getCommunicator().stringToProxy(getIceGridQueryProxyString()));
        // The helper's static ice_staticId gives the Slice type id used as the lookup key.
        String objId = Helper.<String>InvokeStaticMember(remoteObjHelperType, "ice_staticId");

        //根据类型在负载最低的节点上查找服务对象
        ObjectPrx proxy = query.findObjectByTypeOnLeastLoadedNode(objId, LoadSample.LoadSample1);

        TPrx objPrx = null;
        try {
            // When the registry finds nothing, proxy is null and Helper throws
            // NullPointerException before reflecting, so objPrx stays null and null is returned.
            objPrx = (TPrx) Helper.<ObjectPrx>InvokeStaticMember(remoteObjHelperType, "uncheckedCast", proxy);
        } catch (NullPointerException nullEx) {
            objPrx = (TPrx) proxy;
        }
        if (objPrx != null) objPrx = (TPrx) objPrx.ice_context(context);

        return objPrx;
    }
}
