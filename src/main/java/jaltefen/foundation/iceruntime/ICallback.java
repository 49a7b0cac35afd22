package jaltefen.foundation.iceruntime;

import Ice.ObjectPrx;

/**
 * 远程调用的接口方法
 */
public interface ICallback {
    /**
     * 远程对象的调用函数体
     *
     * @param prx 远程对象的代理对象
     * @return 远程调用的返回值
     */
    <TPrx extends ObjectPrx, TResult> TResult call(TPrx prx);
}
