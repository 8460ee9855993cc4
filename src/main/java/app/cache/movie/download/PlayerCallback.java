package app.cache.movie.download;

public interface PlayerCallback {
}
