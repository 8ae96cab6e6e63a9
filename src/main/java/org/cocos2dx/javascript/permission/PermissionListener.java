/*
 * Callback for a permission request: onGranted on approval, onDenied with the refused permissions.
 */
package org.cocos2dx.javascript.permission;

import java.util.List;

public interface PermissionListener {

    //用户已经同意该权限
    void onGranted();

    //用户拒绝接受该权限
    void onDenied(List<String> deniedList);
}
