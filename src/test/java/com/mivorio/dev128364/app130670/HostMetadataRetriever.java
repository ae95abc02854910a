package com.mivorio.dev128364.app130670;

import android.media.MediaMetadataRetriever;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of MediaMetadataRetriever under Robolectric, whose retriever reads no file and answers
 * only what a caller added: as on a device, this one reads the ID3 tags of the file at a URL, or of the
 * bytes in a descriptor's range, and hands them to Robolectric's retriever for that source. A file
 * without tags, or one that can't be read, gives no tags.
 */
@Implements(MediaMetadataRetriever.class)
public class HostMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Override
    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        try (InputStream in = new URL(uri).openStream()) {
            addTags(DataSource.toDataSource(uri, headers), in);
        } catch (Exception e) {
            // no tags, as for a file that has none
        }
        super.setDataSource(uri, headers);
    }

    @Override
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer bytes = ByteBuffer.allocate((int) (length < 0 ? channel.size() - offset : length));
            while (bytes.hasRemaining() && channel.read(bytes, offset + bytes.position()) > 0) {
                // positional reads leave the descriptor where the caller had it
            }
            addTags(DataSource.toDataSource(fd, offset, length),
                    new ByteArrayInputStream(bytes.array(), 0, bytes.position()));
        } catch (Exception e) {
            // no tags, as for a file that has none
        }
        super.setDataSource(fd, offset, length);
    }

    private static void addTags(DataSource source, InputStream in) throws Exception {
        Path file = Files.createTempFile("tags", ".mp3");
        try {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            Mp3File mp3 = new Mp3File(file.toFile());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag == null) {
                return;
            }
            add(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getTitle());
            add(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getArtist());
            add(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getAlbum());
            add(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tag.getYear());
            add(source, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getGenreDescription());
        } finally {
            Files.delete(file);
        }
    }

    private static void add(DataSource source, int key, String value) {
        if (value != null && !value.isEmpty()) {
            addMetadata(source, key, value);
        }
    }
}
