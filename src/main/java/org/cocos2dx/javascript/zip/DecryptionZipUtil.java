package org.cocos2dx.javascript.zip;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.DataFormatException;

public class DecryptionZipUtil {

    /**
     * Errors are printed, not thrown, so callers cannot tell a failed zip from a good one; the
     * encryptor is closed in all cases.
     */
    public static void zip(String srcPath, String zipFilename, ZipCacllback cacllback, String pwd) {
        //初始化加密
        AESEncrypterBC encrypter = new AESEncrypterBC();
        AesZipFileEncrypter zipEncryptor = null;
        try {
            //添加一个加密后的zip文件名称 加目标地址
            zipEncryptor = new AesZipFileEncrypter(zipFilename, encrypter);
            //要压缩的原始文件 加密器 压缩包内路径前缀 文件加密的密码
            doZip(new File(srcPath), zipEncryptor, "", pwd, cacllback);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipEncryptor != null) {
                    zipEncryptor.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 将单个文件加密添加到压缩包中，目录不处理
     *
     * @param srcFile       要压缩的原始文件
     * @param zipEncryptor  压缩包加密器
     * @param path          压缩包内路径前缀
     * @param pwd           文件加密的密码
     * @param zipCallBackLogs 压缩进度
     * @throws IOException
     */
    private static void doZip(File srcFile, AesZipFileEncrypter zipEncryptor, String path, String pwd, ZipCacllback zipCallBackLogs) throws IOException {
        // Directories and missing paths are skipped silently, so the callback fires only when one
        // file is added.
        if (srcFile.isFile()) {
            zipEncryptor.add(srcFile, path + srcFile.getName(), pwd);
            zipCallBackLogs.zipCall();
        }
    }

    /**
     * One failing entry stops the loop, and the entries already written stay on disk.
     */
    public static void unzip(String srcZipFile, String destDirectory, String pwd) {

        File destDir = new File(destDirectory);
        // mkdir creates only the last level; the folders of each entry, with any missing levels
        // above them, are made below.
        if (!destDir.exists())
            destDir.mkdir();
        AESDecrypterBC decrypter = new AESDecrypterBC();
        AesZipFileDecrypter decr = null;
        try {
            decr = new AesZipFileDecrypter(new File(srcZipFile), decrypter);

            // Set on the static field, so it affects every decrypter in the process.
            AesZipFileDecrypter.charset = "utf-8";
            List<ExtZipEntry> entries = decr.getEntryList();
            for (ExtZipEntry entry : entries) {
                String zipEntryName = entry.getName();
                // lastSeparator is -1 when the name has no separator, giving an empty prefix, and
                // parent is then destDirectory. It is created only once the entry is known to stay
                // inside.
                int lastSeparator = zipEntryName.lastIndexOf(File.separator);
                String entryFolder = zipEntryName.substring(0, lastSeparator + 1);
                File parent = new File(destDirectory, entryFolder);
                File target = entryTarget(destDir, destDirectory, zipEntryName);
                parent.mkdirs();
                //解压文件
                decr.extractEntry(entry, target, pwd);

            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                if (decr != null) {
                    decr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private static File entryTarget(File destDir, String destDirectory, String zipEntryName) throws IOException {
        File target = new File(destDirectory + File.separator + zipEntryName);
        String base = destDir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // Canonical paths resolve ".." and links, so an entry name that climbs out of destDir is
        // refused before extraction; the trailing separator keeps "/data/out2" from matching base
        // "/data/out".
        if (!target.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + zipEntryName);
        }
        return target;
    }
}
