// Stand-in for the passport SDK's LoginShareStrategy enum: login sharing is not rebuilt, the value is only kept.
package com.baidu.sapi2.utils.enums;

public enum LoginShareStrategy {
    CHOICE
}
