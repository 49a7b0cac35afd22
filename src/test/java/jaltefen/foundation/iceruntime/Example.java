/*
 * Looks up every object of a given Slice type through IceGrid's Query service and prints one proxy
 * per line, taking the config file, the context mode and the type id as its three arguments.
 */
package jaltefen.foundation.iceruntime;

import Ice.ObjectPrx;

import IceGrid.QueryPrx;
import IceGrid.QueryPrxHelper;

/**
 * 示例：通过IceGrid的Query服务按类型查找对象，每行打印一个代理<br/>
 * 参数：配置文件 模式(Client或Router) Slice类型ID
 */
public class Example {

    public static void main(String[] args) throws Exception {
        final String typeId = args[2];
        ClientCommunicationService service = new ClientCommunicationService(args[0], IceContextMode.valueOf(args[1]), null);
        service.ImportToken("example-token");
        // The proxy comes from the Query.Proxy property, and the callback returns the array of
        // found proxies as its result.
        ObjectPrx[] found = service.CallRemoteProcedure("Query.Proxy", QueryPrxHelper.class, new ICallback() {
            @Override
            public <TPrx extends ObjectPrx, TResult> TResult call(TPrx prx) {
                return (TResult) ((QueryPrx) prx).findAllObjectsByType(typeId);
            }
        });
        System.out.println();//CreateRemoteObj的调试输出不换行
        for (ObjectPrx proxy : found) System.out.println(proxy);
        service.Dispose();
    }
}
