/*
 * Contract for a communication service: accessors for the Ice communicator and the IceGrid query
 * proxy string, plus CallRemoteProcedure, which runs a callback against a proxy resolved from a
 * proxy string and helper class.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;
import Ice.ObjectPrx;

/**
 * 通讯服务功能接口，包括通讯服务状态属性<br/>
 */

public interface ICommunicationService {

    /**
     * 获取远程客户端代理对象
     *
     * @return 远程客户端代理对象
     */

    Communicator getCommunicator();

    /**
     * 设置远程客户端代理对象
     *
     * @param value 远程客户端代理对象
     */
    void setCommunicator(Communicator value);


    /**
     * 获取IceGrid的Query服务代理串
     *
     * @return IceGrid的Query服务代理串
     */
    String getIceGridQueryProxyString();

    void setIceGridQueryProxyString(String value);

    <TPrx extends ObjectPrx, TResult> TResult CallRemoteProcedure(String proxyString, Class<?> remoteObjClass, ICallback call) throws Exception;
}
