package app.cydalix;

public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() {
    }
}
