package app.config2;

/**
 * 用于获取安装ID
 * */
public interface InstallationIdProvider {

    /**
     * 获取当前安装ID
     *
     * @return 安装ID
     * */
    String getInstallationId();
}
