/*
 * Reads, writes, sizes, lists and checks files in one data directory, and reports each outcome as
 * a Result or VoidResult instead of throwing. Every per-file method resolves names through
 * fileFor, so names are relative to the directory given at construction. readData calls fileSize
 * to size its buffer before streaming the file in, and writeData makes each file world-readable
 * and syncs it to the device before it reports success. writeData fails with an IO error if the
 * directory is missing, because FileOutputStream does not create it, so initDirectory has to
 * succeed first. Failures while closing a stream are only logged through the Logger, never
 * returned.
 */
package a.b.a.a.file;

import app.ad.Logger;
import app.ad.error.AdErrorCode;
import app.ad.error.ErrorInfo;
import a.b.a.a.result.Result;
import a.b.a.a.result.VoidResult;
import app.util.text.StringUtil;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于数据目录的文件读写层。
 * 以 Result/VoidResult 类型返回结果或错误。
 */
public class FileStore {
    public static final String logTag;
    public final File directory;
    public final Logger logger;

    /**
     * @param dirPath 数据目录
     * @param logger  日志记录器
     */
    public FileStore(File dirPath, Logger logger) {
        this.directory = dirPath;
        this.logger = logger;
    }

    static {
        logTag = "a.b.a.a.l.a";
    }

    /**
     * 确保数据目录存在；新建时将其设为所有者（而非所有人）可读、可写、可执行。
     */
    public VoidResult initDirectory() {
        try {
            // An existing path counts as success as it stands: it is not checked to be a
            // directory, and its permissions are not changed.
            if (this.directory.exists()) {
                return VoidResult.succeed();
            }

            if (!this.directory.mkdirs()) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_INITIALIZE_MKDIRS_FAILED,
                        "Data directory path: " + this.directory.getAbsolutePath(), null));
            }

            // The second argument true limits each permission to the owner. The steps run in
            // order, and the first one the file system refuses ends the method, leaving the
            // directory created but only partly configured.
            if (!this.directory.setReadable(true, true)) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_READABLE_FAILED,
                        "Data directory path: " + this.directory.getAbsolutePath(), null));
            }

            if (!this.directory.setWritable(true, true)) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_WRITABLE_FAILED,
                        "Data directory path: " + this.directory.getAbsolutePath(), null));
            }

            if (!this.directory.setExecutable(true, true)) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_EXECUTABLE_FAILED,
                        "Data directory path: " + this.directory.getAbsolutePath(), null));
            }

            return VoidResult.succeed();
        } catch (SecurityException e) {
            return VoidResult.fail(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SECURITY_EXCEPTION,
                    StringUtil.newBuilder("Data directory path: ")
                            .append(this.directory.getAbsolutePath())
                            .toString(), e));
        }
    }

    /**
     * 从磁盘加载文件内容。
     * <p>
     * 最多尝试 16 次读取；读取不完整、出错或内存不足时返回错误。
     *
     * @param filename 缓存文件名称
     * @return 加载的数据，或错误
     */
    public Result<CachedData> readData(String filename) {
        // File.length returns 0 for a missing file, so a missing file passes this step; opening it
        // below then throws FileNotFoundException, which is reported as an IO error.
        Result<Integer> sizeResult = this.fileSize(filename);
        if (!sizeResult.succeeded) {
            return Result.failure(sizeResult.error);
        }

        int length = sizeResult.value;
        File file = this.fileFor(filename);

        BufferedInputStream fis = null;
        try {
            // The buffer is sized from the length read earlier. If the file grows in between, only
            // the first length bytes are read; if it shrinks, read reaches end of stream and the
            // method fails.
            byte[] data = new byte[length];
            fis = new BufferedInputStream(new FileInputStream(file));

            int bytesRead = 0;
            int retryCount = 0;

            // Each read call counts as one attempt whether it returns many bytes or zero, so a
            // file needing more than 16 reads fails with the exceed-threshold error. Example:
            // length 100 arriving as ten 10-byte chunks takes 10 attempts and succeeds.
            while (bytesRead < length && retryCount < 16) {
                int remaining = length - bytesRead;
                int n = fis.read(data, bytesRead, remaining);
                if (n < 0) {
                    return Result.failure(new ErrorInfo(
                            AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF));
                }
                bytesRead += n;
                retryCount++;
            }

            if (bytesRead < length) {
                return Result.failure(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD));
            }

            return Result.success(new CachedData(data, length));
        } catch (OutOfMemoryError e) {
            // Catching OutOfMemoryError covers a length too large for the heap to allocate the
            // buffer.
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                    "File path: " + file.getAbsolutePath(), e));
        } catch (SecurityException e) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        } catch (IOException e) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        } finally {
            // Closing the BufferedInputStream also closes the FileInputStream it wraps. A close
            // failure is only logged and does not change the result already chosen.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.info(logTag, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * 将数据写入磁盘文件。
     * <p>
     * 写入后将文件设为全局可读，并同步到存储设备。
     *
     * @param filename 缓存文件名称
     * @param raw      要写入的数据内容
     */
    public VoidResult writeData(String filename, byte[] raw) {
        File file = this.fileFor(filename);

        FileOutputStream fos = null;
        try {
            // FileOutputStream creates or truncates the file, so the previous contents are lost
            // even if a later step fails.
            fos = new FileOutputStream(file);
            fos.write(raw);

            // false as the second argument grants read permission to everyone, not only the owner.
            // A refusal here returns before the sync step runs.
            if (!file.setReadable(true, false)) {
                return VoidResult.fail(new ErrorInfo(
                        AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED,
                        "File path: " + file.getAbsolutePath(), null));
            }

            fos.flush();
            // OutputStream.flush does nothing here; getFD().sync() is what forces the written
            // bytes onto the storage device before success is reported.
            fos.getFD().sync();

            return VoidResult.succeed();
        } catch (SecurityException e) {
            return VoidResult.fail(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        } catch (IOException e) {
            return VoidResult.fail(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.info(logTag, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * 检查指定的缓存文件是否存在于磁盘上。
     *
     * @param filename 缓存文件名称
     * @return true 表示文件存在，false 表示不存在，安全异常时返回错误
     */
    public Result<Boolean> fileExists(String filename) {
        File file = this.fileFor(filename);
        try {
            return Result.success(file.exists());
        } catch (SecurityException e) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION,
                    StringUtil.newBuilder("File path: ")
                            .append(file.getAbsolutePath())
                            .toString(), e));
        }
    }

    /**
     * 返回磁盘上缓存文件的大小。
     *
     * @param filename 缓存文件名称
     * @return 字节大小，安全异常时返回错误
     */
    public Result<Integer> fileSize(String filename) {
        File file = this.fileFor(filename);

        try {
            // A missing or unreadable file yields 0 here rather than an error, as File.length
            // does.
            return Result.success((int) file.length());
        } catch (SecurityException e) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                    StringUtil.newBuilder("File path: ")
                            .append(file.getAbsolutePath())
                            .toString(), e));
        }
    }

    /**
     * 返回缓存目录中所有文件名称的列表。
     *
     * @return 文件名称列表，或在目录不存在、不是目录或安全错误时返回错误
     */
    public Result<List<String>> listNames() {
        File[] array;
        try {
            array = this.directory.listFiles();
        } catch (SecurityException e) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                    StringUtil.newBuilder("Data directory path: ")
                            .append(directory.getAbsolutePath())
                            .toString(), e));
        }
        // listFiles returns null when the path is not a directory or an I/O error occurs. This
        // reuses the SecurityException error code, but with no cause.
        if (array == null) {
            return Result.failure(new ErrorInfo(
                    AdErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                    "Data directory path: " + directory.getAbsolutePath(), null));
        }

        List<String> list = new ArrayList<>();
        // Only bare names are collected, in whatever order listFiles returns them, so each can be
        // passed back to the per-file methods.
        for (File f : array) {
            list.add(f.getName());
        }

        return Result.success(list);
    }

    /**
     * 构造指定缓存文件名称的 File 对象引用。
     *
     * @param filename 缓存文件名称
     * @return File 对象引用
     */
    public File fileFor(String filename) {
        return new File(this.directory, filename);
    }
}
