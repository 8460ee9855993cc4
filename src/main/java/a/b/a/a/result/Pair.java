/*
 * Holds two values; the fields are final, but the objects they point to can still change.
 */
package a.b.a.a.result;

public class Pair<T1, T2> {
    public final T1 first;

    public final T2 second;

    public Pair(T1 f, T2 s) {
        this.first = f;
        this.second = s;
    }
}
