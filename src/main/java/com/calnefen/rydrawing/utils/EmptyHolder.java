package com.calnefen.rydrawing.utils;

/**
 * 占位类
 */
public final class EmptyHolder {
}
