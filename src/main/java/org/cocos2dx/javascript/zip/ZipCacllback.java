/*
 * Invoked by DecryptionZipUtil.doZip after each file is added to the archive.
 */
package org.cocos2dx.javascript.zip;

public interface ZipCacllback {
    public void zipCall();
}
