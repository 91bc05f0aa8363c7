// Stand-in for EasyPay (billing): marker for an order's pay info; not the library's code.
package com.xgr.easypay.base;

public interface IPayInfo {
}
