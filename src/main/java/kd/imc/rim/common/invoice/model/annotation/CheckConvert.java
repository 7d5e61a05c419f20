/*
 * Runtime-retained field annotation listing the check-result keys that may supply the field's
 * value.
 */
package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查验（及下载）结果中为该字段取值的键，按顺序取第一个有值的键
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckConvert {

    /**
     * Array order sets the key priority.
     */
    String[] keys();
}
