/*
 * Copies the status, result and memo strings out of the Alipay payV2 result map; a null map leaves
 * all three null, and toString joins them into one line.
 */
package com.example.zuizhongban.bean;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 的返回结果
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        // A missing key leaves its field null, since Map.get returns null for it.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    /**
     * 9000 成功, 8000 处理中, 6001 取消, 6002 网络错误, 4000 失败
     */
    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
