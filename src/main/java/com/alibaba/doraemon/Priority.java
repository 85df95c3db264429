/*
 * Three task priorities, listed from the one run first to the one run last.
 */
package com.alibaba.doraemon;

/**
 * 任务优先级，排在前面的先执行
 */
public enum Priority {
    IMMEDIATE, NORMAL, LOW
}
