package com.example.materialkeyboard.host;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's MediaExtractor reads the tracks a file holds; Robolectric's knows only the tracks it is told of. This one
 * tells it, from the MP4 boxes of the file the app opens: each trak's kind (hdlr), codec (first stsd entry) and size
 * (tkhd, or the audio entry's channels and rate), with the file's media data (mdat) as the samples.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    private static final Set<String> told = new HashSet<>();

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        if (told.add(uri.toString())) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteBuffer f = ByteBuffer.wrap(in.readAllBytes());
                byte[] mdat = new byte[0];
                for (int[] b : boxes(f, 0, f.limit()))
                    if (b[0] == type("mdat")) mdat = Arrays.copyOfRange(f.array(), b[1], b[2]);
                for (int[] moov : boxes(f, 0, f.limit())) if (moov[0] == type("moov"))
                    for (int[] trak : boxes(f, moov[1], moov[2])) if (trak[0] == type("trak")) {
                        MediaFormat fmt = format(f, trak);
                        if (fmt != null) addTrack(DataSource.toDataSource(context, uri, headers), fmt, mdat);
                    }
            } catch (Exception notMedia) {
                // a file that can't be read or isn't MP4 holds no tracks, as on a device
            }
        }
        super.setDataSource(context, uri, headers);
    }

    private static MediaFormat format(ByteBuffer f, int[] trak) {
        int handler = 0, codec = 0, w = 0, h = 0, channels = 0, rate = 0;
        for (int[] b : boxes(f, trak[1], trak[2])) {
            if (b[0] == type("tkhd")) { w = f.getInt(b[2] - 8) >>> 16; h = f.getInt(b[2] - 4) >>> 16; }
            if (b[0] != type("mdia")) continue;
            for (int[] m : boxes(f, b[1], b[2])) {
                if (m[0] == type("hdlr")) handler = f.getInt(m[1] + 8);
                if (m[0] == type("minf")) for (int[] s : boxes(f, m[1], m[2])) if (s[0] == type("stbl"))
                    for (int[] d : boxes(f, s[1], s[2])) if (d[0] == type("stsd")) {
                        int entry = d[1] + 8;   // version, flags, entry count; then the first sample entry
                        codec = f.getInt(entry + 4);
                        channels = f.getShort(entry + 24);
                        rate = f.getInt(entry + 32) >>> 16;
                    }
            }
        }
        String name = new String(ByteBuffer.allocate(4).putInt(codec).array(), StandardCharsets.ISO_8859_1);
        if (handler == type("vide")) {
            String mime = name.startsWith("avc") ? MediaFormat.MIMETYPE_VIDEO_AVC
                    : name.equals("hvc1") || name.equals("hev1") ? MediaFormat.MIMETYPE_VIDEO_HEVC
                    : name.equals("vp09") ? MediaFormat.MIMETYPE_VIDEO_VP9
                    : name.equals("av01") ? MediaFormat.MIMETYPE_VIDEO_AV1 : MediaFormat.MIMETYPE_VIDEO_MPEG4;
            return MediaFormat.createVideoFormat(mime, w, h);
        }
        if (handler == type("soun")) {
            String mime = name.equals("Opus") ? MediaFormat.MIMETYPE_AUDIO_OPUS : MediaFormat.MIMETYPE_AUDIO_AAC;
            return MediaFormat.createAudioFormat(mime, rate, channels);
        }
        return null;
    }

    /** The boxes between [from] and [to]: {type, payload start, end}. */
    private static List<int[]> boxes(ByteBuffer f, int from, int to) {
        List<int[]> out = new ArrayList<>();
        for (int at = from; at + 8 <= to; ) {
            long size = f.getInt(at) & 0xffffffffL;
            int header = 8;
            if (size == 1) { size = f.getLong(at + 8); header = 16; }
            if (size == 0) size = to - at;
            if (size < header || at + size > to) break;
            out.add(new int[] {f.getInt(at + 4), at + header, (int) (at + size)});
            at += (int) size;
        }
        return out;
    }

    private static int type(String t) {
        return ByteBuffer.wrap(t.getBytes(StandardCharsets.ISO_8859_1)).getInt();
    }
}
