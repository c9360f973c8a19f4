/*
 * Static helpers for hashing, random avatars, copying shared content into the cache folder and
 * checking nicknames.
 */
package com.valvatia.lookaround.helpers;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Utils {

    /**
     * Random avatars are numbered 1 to AVATAR_COUNT in each of the m and f folders.
     */
    private static final int AVATAR_COUNT = 10;
    /**
     * One generator shared by all avatar picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        StringBuilder sb = new StringBuilder();
        // Java formats a negative Byte as unsigned under %02x, so -1 becomes ff and 10 becomes 0a.
        // The 20 digest bytes give 40 characters.
        for (byte b : digest.digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static int getAvatarId() {
        // nextInt(10) gives 0 to 9, so the result runs from 1 to AVATAR_COUNT inclusive.
        return RANDOM.nextInt(AVATAR_COUNT) + 1;
    }

    /**
     * The random avatar's address, built as LoginActivity builds it.
     */
    public static String getAvatarUri(boolean female, int id) {
        // female picks the f folder and false picks m; with false and 3, the path ends in
        // /m/3.png.
        return String.format("https://api.chatapp.example//public/avatar/%s/%d.png", female ? "f" : "m", id);
    }

    /**
     * Copies what the uri points at into a file in the cache folder.
     */
    public static File getFileFromContentUri(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream becomes a FileNotFoundException that names the uri, so callers see only
        // one kind of failure.
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
        // Both streams close whether the copy ends or fails; in either case the temp file stays in
        // the cache folder.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and each pass writes only the bytes
            // actually read, up to 8192.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    /**
     * 3 to 15 letters, digits, hyphens, underscores and dots.
     */
    public static boolean isNickValid(String nick) {
        // matches tests the whole string. So "ab" fails as too short, a 16-character nick fails as
        // too long, and "a.b" passes.
        return nick.matches("^[a-zA-Z0-9-_\\.]{3,15}$");
    }
}
