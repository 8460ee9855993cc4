/*
 * Removes cached resource files from the CacheDirectory's FileStore and turns every outcome into a
 * VoidResult. removeWithPair runs removeFile on the resource, then on the name
 * ResourceNames.toSuccessName derives from it, and stops at the first failure. removeByKey leaves
 * the resource file alone and overwrites only that derived success file with zero bytes through
 * FileStore.writeData.
 */
package a.b.a.a.file;

import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.util.text.StringUtil;

import java.io.File;

/**
 * 删除数据目录中的缓存条目文件。
 * <p>
 * <ul>
 *     <li>{@link #removeFile(String)}：删除单个文件。</li>
 *     <li>{@link #removeWithPair(String)}：删除缓存文件及其配对的 success 状态文件。</li>
 *     <li>{@link #removeByKey(String)}：将对应的 success 文件写为空字节数组。</li>
 * </ul>
 * </p>
 */
public class CacheEntryRemover {
    public final CacheDirectory store;

    public CacheEntryRemover(CacheDirectory store) {
        this.store = store;
    }

    /**
     * 删除单个文件。
     * <p>
     * 先检查文件是否存在，若不存在则直接返回成功，不视为错误。
     * </p>
     */
    public final VoidResult removeFile(String resourceName) {
        FileStore cache = this.store.cache;
        Result<Boolean> exists = cache.fileExists(resourceName);
        // A SecurityException raised while checking existence arrives here as a failed Result, and
        // its error is passed on unchanged.
        if (!exists.succeeded) {
            return VoidResult.fail(exists.error);
        }

        if (exists.value) {
            File file = cache.fileFor(resourceName);
            try {
                // File.delete returns false without throwing on ordinary failures, such as a
                // missing permission or a non-empty directory, so that case gets its own error
                // code, apart from the SecurityException below.
                if (!file.delete()) {
                    return VoidResult.fail(new ErrorInfo(
                            AdErrorCode.FIVE_DIRECTORY_FILE_DELETE_FAILED,
                            "File path: " + file.getAbsolutePath(),
                            null));
                }
            } catch (SecurityException e) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION,
                        StringUtil.newBuilder("File path: ")
                                .append(file.getAbsolutePath())
                                .toString(),
                        e));
            }
        }

        return VoidResult.succeed();
    }

    /**
     * 删除 resource 文件及其配对的 success 状态文件。
     */
    public VoidResult removeWithPair(String resourceName) {
        VoidResult removeResource = this.removeFile(resourceName);
        if (!removeResource.succeeded) {
            return VoidResult.fail(removeResource.error);
        }

        String statusName = ResourceNames.toSuccessName(resourceName);

        // Reached only after the resource removal succeeded, so if this step fails the resource
        // file is already gone while its success file remains.
        VoidResult removeStatus = this.removeFile(statusName);
        if (!removeStatus.succeeded) {
            return VoidResult.fail(removeStatus.error);
        }

        return VoidResult.succeed();
    }

    /**
     * 将对应的 success 文件写为空字节数组。
     */
    public VoidResult removeByKey(String resourceName) {
        String statusName = ResourceNames.toSuccessName(resourceName);
        // Unlike removeWithPair, the success file still exists afterwards, only empty; writeData's
        // result, including its readability and sync failures, is returned as it is.
        return this.store.cache.writeData(statusName, new byte[]{});
    }
}
