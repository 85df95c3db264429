package com.selrovel.protocol.media;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between media ids and their http URLs on the media host. A media id is "@" followed
 * by the media name "key_WIDTHxHEIGHT.type" the upload server assigns; its URL is
 * "MEDIA_HOST/media/" followed by the same name.
 */
public class MediaIdManager {

    private static final String TAG = "MediaIdManager";

    /**
     * System property naming the media host, e.g. "http://127.0.0.1:8090".
     */
    public static final String MEDIA_HOST_PROPERTY = "selrovel.media.host";
    private static final String DEFAULT_MEDIA_HOST = "http://media.selrovel.com";
    private static final String MEDIA_PATH = "/media/";
    private static final String MEDIA_ID_PREFIX = "@";

    private static final Pattern MEDIA_NAME = Pattern.compile("([0-9A-Za-z]+)_(\\d{1,5})x(\\d{1,5})\\.([0-9a-z]+)");

    /**
     * File types that travel as media ids; other files keep plain URLs.
     */
    private static final Set<String> SUPPORTED_TYPES = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "amr", "mp3", "aac", "m4a", "wav", "mp4", "3gp"));

    private static String mediaUrlPrefix() {
        return System.getProperty(MEDIA_HOST_PROPERTY, DEFAULT_MEDIA_HOST) + MEDIA_PATH;
    }

    /**
     * Files of unsupported types are uploaded without a media id and come back as media URLs;
     * such a URL is returned as it is.
     */
    public static String transferToHttpUrl(String mediaId) throws MediaIdEncodingException {
        String prefix = mediaUrlPrefix();
        if (mediaId != null && mediaId.startsWith(prefix)) {
            return mediaId;
        }
        // validates the id before building its url
        transferToMediaIdObj(mediaId);
        return prefix + mediaId.substring(MEDIA_ID_PREFIX.length());
    }

    /**
     * A URL on the media host that carries a valid media name gives its media id; any other URL
     * is returned unchanged.
     */
    public static String transferToMediaIdFromUrl(String url) {
        String prefix = mediaUrlPrefix();
        if (url != null && url.startsWith(prefix)) {
            String mediaId = MEDIA_ID_PREFIX + url.substring(prefix.length());
            try {
                transferToMediaIdObj(mediaId);
                return mediaId;
            } catch (MediaIdEncodingException e) {
                Log.w(TAG, "[MediaIdManager] keep url " + url + ": " + e.getMessage());
            }
        }
        return url;
    }

    public static MediaId transferToMediaIdObj(String mediaId) throws MediaIdEncodingException {
        if (mediaId == null || !mediaId.startsWith(MEDIA_ID_PREFIX)) {
            throw new MediaIdEncodingException("not a media id: " + mediaId);
        }
        Matcher m = MEDIA_NAME.matcher(mediaId.substring(MEDIA_ID_PREFIX.length()));
        if (!m.matches()) {
            throw new MediaIdEncodingException("garbled media id: " + mediaId);
        }
        if (!SUPPORTED_TYPES.contains(m.group(4))) {
            throw new MediaIdEncodingException("unsupported media type: " + mediaId);
        }
        return new MediaId(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    public static boolean isTypeSupported(String path) {
        if (path == null) {
            return false;
        }
        int dot = path.lastIndexOf('.');
        return dot >= 0 && SUPPORTED_TYPES.contains(path.substring(dot + 1).toLowerCase(Locale.US));
    }
}
