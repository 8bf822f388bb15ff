package az.myvideo.upload;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
