package com.qualeno.small.js;

/**
 * 注册给网页的 JavaScript 接口，网页中以 "Android" 访问
 */
public class WebRegisterJsInterface {
}
