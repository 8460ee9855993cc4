package app.ad.error.callback;

/** Receives one value, usually on the thread that produced it. */
public interface Consumer<T> {
    void accept(T t);
}
