package co.mellevel.lib.proxy.core;

/**
 * 代理类基类
 */
public abstract class ProxyBase {

}
