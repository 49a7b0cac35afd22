/*
 * Owner of one Ice communicator, released through Dispose.
 */
package jaltefen.foundation.iceruntime;

import Ice.Communicator;

/**
 * Ice上下文对象
 */
public interface IIceContext {
    Communicator getCommunicator();

    void Dispose();
}
