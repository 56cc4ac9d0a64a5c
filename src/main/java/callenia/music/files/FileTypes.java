/*
 * Classifies files by the extension of their path, ignoring case: audio files for playback and
 * .m3u files as playlists.
 */
package callenia.music.files;

import android.os.Build;

import java.io.File;

import callenia.core.StringUtils;

public class FileTypes
{
    public static boolean isAudioFile(File file)
    {
        String path = file.getPath();
        // .aac and .flac count only on API levels above Honeycomb; the other extensions count on
        // every level.
        return StringUtils.endsWithIgnoreCase(path, ".mp3") ||
                StringUtils.endsWithIgnoreCase(path, ".ogg") ||
                StringUtils.endsWithIgnoreCase(path, ".m4a") || StringUtils.endsWithIgnoreCase(path, ".mp4") ||
                StringUtils.endsWithIgnoreCase(path, ".3gp") ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && StringUtils.endsWithIgnoreCase(path, ".aac")) ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && StringUtils.endsWithIgnoreCase(path, ".flac"));
    }

    public static boolean isPlaylistFile(File file)
    {
        // Only .m3u is recognized; FileEntry uses this to assign type 3.
        return StringUtils.endsWithIgnoreCase(file.getPath(), ".m3u");
    }
}
