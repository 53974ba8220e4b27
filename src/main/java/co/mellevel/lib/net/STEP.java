/*
 * Lists the stages of a VPN connection flow, each as an enum constant that pairs a numeric code
 * with a text label. The stages run from user init and activation, through getting the server list
 * from API, cache, apk or online sources and filtering it, to pinging servers per protocol, and
 * end with finish, authorization failure and user info refresh. The enum only stores these pairs
 * and adds no behaviour.
 */
package co.mellevel.lib.net;

public enum STEP {
    STEP_INIT(0, "vpn_0_user_init"),
    STEP_ACTIVATE(1, "vpn_1_active_start"),
    STEP_ACTIVATE_ERROR(2, "vpn_1_active_fail"),
    STEP_ACTIVATE_SUCCESS(3, "vpn_1_active_succ"),
    STEP_GET_SERVER(4, "vpn_2_get_server_list_start"),
    /**
     * Codes 401 and 402 break the running sequence and sit between 4 and 5, so the codes do not
     * follow declaration order.
     */
    STEP_GET_SERVER_FROM_API_START(401, "vpn_2_get_server_list_from_api_start"),
    STEP_GET_SERVER_FROM_API_FINISH(402, "vpn_2_get_server_list_from_api_finish"),
    STEP_GET_SERVER_FROM_API(5, "vpn_2_get_server_list_from_api"),
    STEP_GET_SERVER_FROM_CACHE(6, "vpn_2_get_server_list_from_cache"),
    STEP_GET_SERVER_FROM_APK(7, "vpn_2_get_server_list_from_apk"),
    STEP_GET_SERVER_ONLINE(8, "vpn_2_get_server_list_online"),
    STEP_GET_SERVER_FAILED(9, "vpn_2_get_server_list_fail"),
    STEP_GET_SERVER_SUCCESS(10, "vpn_2_get_server_list_succ"),
    STEP_FILTER_SERVER(11, "vpn_2_filter_server"),
    /**
     * Code 12 is skipped, so the codes are not contiguous.
     */
    STEP_FILTER_SERVER_FAILED(13, "vpn_2_filter_server_failed"),
    STEP_FILTER_SERVER_SUCCESS(14, "vpn_2_filter_server_success"),
    STEP_PING_SERVER(15, "vpn_3_ping_server_list_start"),
    STEP_PING_SERVER_CANCEL(16, "vpn_3_ping_server_list_cancel"),
    STEP_PING_SERVER_ERROR(17, "vpn_3_ping_server_list_fail"),
    STEP_PING_SERVER_SUCCESS(18, "vpn_3_ping_server_list_succ"),
    STEP_PING_SERVER_IPSEC(19, "vpn_3_ping_ipsec_server_list_start"),
    STEP_PING_SERVER_ERROR_IPSEC(20, "vpn_3_ping_ipsec_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_IPSEC(21, "vpn_3_ping_ipsec_server_list_succ"),
    STEP_PING_SERVER_SSR(22, "vpn_3_ping_ssr_server_list_start"),
    STEP_PING_SERVER_ERROR_SSR(23, "vpn_3_ping_ssr_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_SSR(24, "vpn_3_ping_ssr_server_list_succ"),
    STEP_PING_SERVER_ISSR(25, "vpn_3_ping_issr_server_list_start"),
    STEP_PING_SERVER_ERROR_ISSR(26, "vpn_3_ping_issr_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_ISSR(27, "vpn_3_ping_issr_server_list_succ"),
    STEP_PING_SERVER_WG(28, "vpn_3_ping_wg_server_list_start"),
    STEP_PING_SERVER_ERROR_WG(29, "vpn_3_ping_wg_server_list_fail"),
    STEP_PING_SERVER_SUCCESS_WG(30, "vpn_3_ping_wg_server_list_succ"),
    STEP_FINISH(31, "vpn_4_finish"),
    STEP_FAIL_TO_AUTHORIZE(32, "vpn_4_fail_to_authorize"),
    STEP_REFRESH_USER_INFO(33, "vpn_5_refresh_user_info");

    /**
     * Not the enum ordinal: STEP_GET_SERVER_FROM_API_START has ordinal 5 but code 401, so code
     * that sorts or compares stages must choose which of the two it means.
     */
    public final int mStepNum;
    /**
     * Text label for the stage, held next to the numeric code.
     */
    public final String mStepInfo;


    STEP(int value, String info) {
        this.mStepNum = value;
        this.mStepInfo = info;
    }
}
