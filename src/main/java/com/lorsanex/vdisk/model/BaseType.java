package com.lorsanex.vdisk.model;

/**
 * Base Type class.
 */
public interface BaseType {

}
