package com.draretia.circle.entity;

/**
 * @desc: 商户通知类型
 * Has no fields yet; the list that holds it is never filled.
 */
public class NotiType {
}
