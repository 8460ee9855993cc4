/*
 * info(String) goes to ErrorReporter as a warning rather than as info; the static reportException
 * lets callers without an instance report, and the tagged methods drop their arguments.
 */
package app.ad;

/**
 * ログ出力用のクラス。
 * LogCatには出力せず、メッセージ1つのログと例外だけをErrorReporterに渡す。
 */
public final class Logger {
    public void info(String log) {
        ErrorReporter.reportWarning(log);
    }

    public void info(String tag, String content) {
    }

    public void error(Throwable e) {
        ErrorReporter.reportException(e);
    }

    public void error(String tag, String content) {
    }

    public static void reportException(Throwable e) {
        ErrorReporter.reportException(e);
    }

    public void debug(String tag, String content) {
    }

    public void warn(String tag, String content) {
    }
}
