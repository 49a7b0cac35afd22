/*
 * Direct client context: the constructor creates a communicator from the given init data at once,
 * and Dispose destroys it.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;
import Ice.InitializationData;
import Ice.Util;

/**
 * 客户端Ice服务
 */
public class IceContextClientMode implements IIceContext {

    private Communicator _comm;

    @Override
    public Communicator getCommunicator() {
        return _comm;
    }

    /**
     * 构造方法
     *
     * @param initData Ice初始化数据
     */

    public IceContextClientMode(InitializationData initData) {
        _comm = Util.initialize(initData);
    }


    @Override
    public void Dispose() {
        // Only a communicator not yet shut down is destroyed and cleared; otherwise the field
        // keeps its reference.
        if (getCommunicator() != null && !getCommunicator().isShutdown()) {
            getCommunicator().destroy();
            _comm = null;
        }
    }
}
