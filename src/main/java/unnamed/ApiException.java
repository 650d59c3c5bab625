/*
 * Carries an API error key and numeric code as an IOException, so callers that already handle I/O
 * failures catch it as well. getUserMessage turns the key into a Chinese message for display. A
 * key it does not recognise gets a generic message that includes the code.
 */
package unnamed;

import java.io.IOException;

public final class ApiException extends IOException {
    public final int code;
    public final String key;

    public ApiException(String key, int code) {
        // The message is "API", then the code, then the key, each separated by a space. For
        // example, key "bad_request" with code 400 gives "API 400 bad_request".
        super("API " + code + ' ' + key);
        this.code = code;
        this.key = key;
    }

    public final String getUserMessage() {
        // A null key makes this switch throw NullPointerException instead of reaching the default
        // branch.
        switch (this.key) {
            case "bad_request":
                return "输入格式不正确";
            case "invalid_code":
                return "验证码错误或已过期";
            case "email_not_allowed":
                return "不支持临时邮箱，请使用常用邮箱";
            case "email_already_bound":
                return "此账号已绑定其他邮箱";
            case "account_disabled":
                return "账号已停用";
            case "subscription_required":
                return "试用或套餐已到期，或流量已用完";
            case "payment_method_unavailable":
                return "该付款方式暂不可用";
            case "order_not_found":
                return "订单不存在";
            case "amount_too_low":
                return "转账金额低于套餐价格";
            case "too_many_pending_orders":
                return "下单人数过多，请稍后再试";
            case "tx_before_order":
                return "这笔转账早于下单时间，不能用于此订单";
            case "tx_too_late":
                return "这笔转账晚于订单有效期太久，请联系客服并提供订单号和交易哈希";
            case "tx_used":
                return "这笔转账已用于其他订单";
            case "tx_not_found":
                return "没有找到这笔转账：请确认哈希正确、转到了上面的地址，且已在链上确认（通常 1 分钟内）";
            case "chain_unavailable":
                return "暂时无法查询链上数据，请稍后再试";
            case "claim_needs_review":
                return "这笔转账需要人工核对。请联系客服，提供订单号和交易哈希，核对后为你开通";
            case "invite_code_invalid":
                return "邀请码不存在，请检查后重试";
            case "invite_expired":
                return "只能在注册后 7 天内填写邀请码";
            case "invite_already":
                return "你已经填写过邀请码";
            case "invite_after_paid":
                return "已购买过套餐的账号不能再填写邀请码";
            case "invite_self":
                return "不能填写自己的邀请码（包括同一台手机上的其他账号）";
            case "invite_device_used":
                return "这台手机已经被邀请过";
            case "account_has_plan":
                return "当前设备已有套餐，无法切换账号，请联系客服";
            // Although it sits in the middle of the switch, the default branch runs only when no
            // case matches. The three keys below it still get their own messages. For an unknown
            // key with code 503, the result ends with "（503）".
            default:
                return "服务暂时不可用（" + this.code + "）";
            case "rate_limited":
                return "请求过于频繁，请稍后再试";
            case "tampered":
                return "安装包签名不正确，可能被篡改。请到 app-download.example 下载官方版本";
            case "upgrade_required":
                return "当前版本过旧，请更新到最新版本后再使用";
        }
    }
}
