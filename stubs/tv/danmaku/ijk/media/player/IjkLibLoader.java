package tv.danmaku.ijk.media.player;

/*
 * Stand-in for ijkplayer's IjkLibLoader (bilibili ijkplayer, not served by any registry): the hook
 * through which IjkMediaPlayer.loadLibrariesOnce loads its native libraries by name.
 */
public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
