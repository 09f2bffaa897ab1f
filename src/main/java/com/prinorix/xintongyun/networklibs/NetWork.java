/*
 * Method-only annotation with a required netType (no default); RUNTIME retention lets reflection
 * read it from methods while the app runs.
 */
package com.prinorix.xintongyun.networklibs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注方法网络请求类型
 * 注：此注解需配置在方法上才有意义
 *
 * eg：
 *  @NetWork(netType = NetType.AUTO)
 *  void request(){...}
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NetWork{
    NetType netType();
}
