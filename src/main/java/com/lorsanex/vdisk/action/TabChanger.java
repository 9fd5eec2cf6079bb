/*
 * One-method callback that TabChangeReceiver uses to switch tabs by index.
 */
package com.lorsanex.vdisk.action;

public interface TabChanger {
    void changeTab(int index);
}
