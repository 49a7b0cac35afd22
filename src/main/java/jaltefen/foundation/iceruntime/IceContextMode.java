package jaltefen.foundation.iceruntime;

public enum IceContextMode {
    /// <summary>
    /// 客户端模式
    /// </summary>
    Client,
    /// <summary>
    /// 路由模式
    /// </summary>
    Router
}
