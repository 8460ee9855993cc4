/*
 * Parses the header boxes of an MP4 movie from a SampleBuffer into a tree of Box objects.
 * readChildren reads each box header and hands it to parse, which looks the four-character type up
 * in TYPES, creates the matching class by reflection and lets its read method consume the payload,
 * while containers recurse through readChildren. Every read is bounded by an end position that
 * need checks before any bytes are taken, and a ParseException stops the parse at the first size
 * that does not fit. Sample tables come out as plain entry lists and arrays, the AVC configuration
 * is mapped to MediaCodecInfo profile and level constants, and the AAC descriptor bytes are kept
 * raw.
 */
package app.media.mp4.decoder;

import android.media.MediaCodecInfo;

import app.ad.Logger;
import app.ad.sdk.core.result.SampleBuffer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ISO base media file (MP4) boxes read from the movie's byte chain: the movie box tree down to
 * the sample tables, the AVC and AAC sample entries and the elementary stream descriptors.
 * All values are big-endian. Box types without a class below are kept as plain boxes and skipped.
 */
public final class Boxes {

    public static final String TAG = Boxes.class.getName();

    /**
     * Box types are four ASCII bytes; decoding them this way gives strings such as "moov" that
     * match the keys of TYPES.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /**
     * Box type (four characters) to box class.
     */
    private static final Map<String, Class<? extends Box>> TYPES = new LinkedHashMap<>();

    static {
        // Insertion order matters only to Box.typeOf, which returns the first key for a class, so
        // AvcSampleEntry maps back to "avc1", not "avc3".
        TYPES.put("moov", MovieBox.class);
        TYPES.put("mvhd", MovieHeaderBox.class);
        TYPES.put("trak", TrackBox.class);
        TYPES.put("mdia", MediaBox.class);
        TYPES.put("mdhd", MediaHeaderBox.class);
        TYPES.put("hdlr", HandlerBox.class);
        TYPES.put("minf", MediaInformationBox.class);
        TYPES.put("stbl", SampleTableBox.class);
        TYPES.put("stsd", SampleDescriptionBox.class);
        TYPES.put("avc1", AvcSampleEntry.class);
        // Both AVC sample entry types share one class because their payload layout is the same.
        TYPES.put("avc3", AvcSampleEntry.class);
        TYPES.put("avcC", AvcConfigurationBox.class);
        TYPES.put("mp4a", Mp4aSampleEntry.class);
        TYPES.put("esds", EsdsBox.class);
        TYPES.put("stts", SampleDeltaBox.class);
        TYPES.put("stsc", SampleToChunkBox.class);
        TYPES.put("stsz", SampleSizeBox.class);
        TYPES.put("stz2", CompactSampleSizeBox.class);
        TYPES.put("stss", SyncSampleBox.class);
        TYPES.put("stco", ChunkOffsetBox.class);
        TYPES.put("co64", ChunkOffset64Box.class);
    }

    /**
     * Widens a 32-bit field read as a signed int: -1 becomes 4294967295, so sizes, counts and
     * offsets at or above 2^31 stay positive.
     */
    public static long toUnsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    /**
     * Reads one box whose header has already been read: the position is just after the header and
     * size - headerSize payload bytes follow. Containers read their children. The position ends
     * just after the box.
     */
    public static Box parse(SampleBuffer data, long size, byte[] type, byte[] userType, int headerSize,
                            Logger logger) throws ParseException {
        // End of the payload: a box of size 24 with an 8-byte header at position 100 ends at 116.
        // The sum is a long, so a 64-bit size cannot wrap before the check.
        long endPosition = data.position + size - headerSize;
        // Rejects a size smaller than its own header and a box running past the buffer; only after
        // this check does the cast to int hold.
        if (size < headerSize || endPosition > data.maxPosition) {
            throw new ParseException("Invalid size " + size + " of box " + new String(type, ASCII));
        }
        int end = (int) endPosition;
        Class<? extends Box> boxClass = TYPES.get(new String(type, ASCII));
        Box box;
        // An unknown type becomes a plain Box, whose read consumes nothing, and the setPosition
        // below jumps over its payload.
        if (boxClass == null) {
            logger.debug(TAG, "Skip box " + new String(type, ASCII));
            box = new Box();
        } else {
            try {
                // Each class in TYPES needs a no-argument constructor for this call.
                box = boxClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new ParseException("Cannot create box " + new String(type, ASCII));
            }
        }
        box.read(data, end, logger);
        // Moves to the end even when read stopped early, so trailing or unread fields in a payload
        // never shift the next box.
        data.setPosition(end);
        return box;
    }

    /**
     * Reads the boxes that fill the range up to end and adds them to the parent.
     */
    static void readChildren(Box parent, SampleBuffer data, int end, Logger logger) throws ParseException {
        // Fewer than 8 bytes cannot hold a size and a type; such a tail is left for the caller's
        // setPosition to pass over.
        while (end - data.position >= 8) {
            int start = data.position;
            long size = toUnsigned(data.readInt());
            byte[] type = new byte[4];
            data.read(type);
            int headerSize = 8;
            // A size of 1 means a 64-bit size follows the type, which adds 8 bytes to the header.
            if (size == 1L) {
                need(data, end, 8);
                size = data.readLong();
                headerSize += 8;
            } else if (size == 0L) {
                // The box runs to the end of its parent.
                size = end - start;
            }
            byte[] userType = null;
            // A "uuid" box carries a 16-byte extended type after its header, which also counts
            // toward headerSize.
            if (Arrays.equals(type, Box.uuidType())) {
                need(data, end, 16);
                userType = new byte[16];
                data.read(userType);
                headerSize += 16;
            }
            // Keeps each child inside its parent: the child's start plus its size may not pass
            // end.
            if (size < headerSize || start + size > end) {
                throw new ParseException("Invalid size " + size + " of box " + new String(type, ASCII));
            }
            parent.children.add(parse(data, size, type, userType, headerSize, logger));
        }
    }

    /**
     * Guards each read of count bytes against the current end, and rejects a negative count as
     * well.
     */
    static void need(SampleBuffer data, int end, long count) throws ParseException {
        if (count < 0 || end - data.position < count) {
            throw new ParseException("Box too short at " + data.position);
        }
    }

    static int readUnsignedByte(SampleBuffer data) {
        byte[] b = new byte[1];
        data.read(b);
        return b[0] & 0xFF;
    }

    static int readUnsignedShort(SampleBuffer data) {
        byte[] b = new byte[2];
        data.read(b);
        // Big-endian: the bytes 0x01 0x02 give 258.
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    static void skip(SampleBuffer data, int end, int count) throws ParseException {
        need(data, end, count);
        data.setPosition(data.position + count);
    }

    /**
     * Reads version and flags of a full box and returns the version.
     */
    static int readVersion(SampleBuffer data, int end) throws ParseException {
        need(data, end, 4);
        // A full box header is one version byte and three flag bytes; the shift keeps the version
        // and drops the flags.
        return data.readInt() >>> 24;
    }

    /**
     * Reads the entry count of a table whose entries take entrySize bytes each.
     */
    static int readEntryCount(SampleBuffer data, int end, int entrySize) throws ParseException {
        need(data, end, 4);
        long count = toUnsigned(data.readInt());
        // count is a long, so even 4294967295 entries of 12 bytes cannot overflow before the bound
        // check, and a count that passes fits the remaining int range.
        need(data, end, count * entrySize);
        return (int) count;
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /**
     * Reads box headers up to the movie box. Mp4Extractor drives the states as data arrives.
     */
    public static class MovieBoxParser {

        public enum State {
            BeforeBox,
            AfterSize,
            AfterType,
            AfterExtendedSze,
            InBox
        }

        public State state = State.BeforeBox;
        public long headerSize;
        public final SampleBuffer input;
        public long size;
        public final byte[] type = new byte[4];
        /**
         * Room for the 16-byte extended type of a "uuid" box.
         */
        public final byte[] userType = new byte[16];
        public final Logger logger;
        public MovieBox movieBox;

        public MovieBoxParser(SampleBuffer input, Logger logger) {
            this.input = input;
            this.logger = logger;
        }
    }

    public static class Box {

        /**
         * Filled by readChildren for container boxes; it stays empty for leaf boxes.
         */
        public final List<Box> children = new ArrayList<>();

        /**
         * Reads the payload up to end. A plain box skips it.
         */
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
        }

        public static byte[] uuidType() {
            return "uuid".getBytes(ASCII);
        }

        /**
         * Looks TYPES up by the identity of the class and returns the first type registered for
         * it, or null for a class that is not registered, such as ContainerBox.
         */
        public static byte[] typeOf(Class<? extends Box> boxClass) {
            for (Map.Entry<String, Class<? extends Box>> entry : TYPES.entrySet()) {
                if (entry.getValue() == boxClass) {
                    return entry.getKey().getBytes(ASCII);
                }
            }
            return null;
        }
    }

    /**
     * Node of the elementary stream descriptor tree.
     */
    public static class Node {
        public final List<Node> children = new ArrayList<>();
    }

    static class ContainerBox extends Box {
        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // A container's payload is nothing but child boxes up to its end.
            readChildren(this, data, end, logger);
        }
    }

    public static class MovieBox extends ContainerBox {
    }

    public static class MovieHeaderBox extends Box {
        public long timescale;
        public long duration;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // Version 1 has 64-bit creation and modification times (the 16 bytes skipped) and a
            // 64-bit duration; version 0 uses 32-bit fields throughout.
            if (readVersion(data, end) == 1) {
                skip(data, end, 16);
                need(data, end, 12);
                timescale = toUnsigned(data.readInt());
                duration = data.readLong();
            } else {
                skip(data, end, 8);
                need(data, end, 8);
                timescale = toUnsigned(data.readInt());
                duration = toUnsigned(data.readInt());
            }
        }
    }

    public static class TrackBox extends ContainerBox {
    }

    public static class MediaBox extends ContainerBox {
    }

    public static class MediaHeaderBox extends Box {
        public long timescale;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // Same layout as the movie header up to the timescale; the fields after it are left
            // for parse to skip.
            skip(data, end, readVersion(data, end) == 1 ? 16 : 8);
            need(data, end, 4);
            timescale = toUnsigned(data.readInt());
        }
    }

    public static class HandlerBox extends Box {
        public byte[] handlerType;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            // Skips the pre-defined field; the four bytes after it are the handler type, such as
            // "vide" or "soun".
            skip(data, end, 4);
            need(data, end, 4);
            handlerType = new byte[4];
            data.read(handlerType);
        }
    }

    public static class MediaInformationBox extends ContainerBox {
    }

    public static class SampleTableContainer extends ContainerBox {
    }

    public static class SampleTableBox extends SampleTableContainer {
    }

    public static class SampleDescriptionBox extends Box {
        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            need(data, end, 4);
            // The count is not used, because readChildren reads entry boxes until end.
            data.readInt(); // entry_count: the entries are boxes up to the end.
            readChildren(this, data, end, logger);
        }
    }

    public static class VisualSampleEntry extends Box {
        public int width;
        public int height;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // Skips the six reserved bytes, the data reference index and the 16 bytes of
            // pre-defined and reserved fields of a visual sample entry.
            skip(data, end, 24);
            need(data, end, 4);
            width = readUnsignedShort(data);
            height = readUnsignedShort(data);
            // Skips the two resolutions, a reserved field, the frame count, the 32-byte compressor
            // name, the depth and a pre-defined value (4+4+4+2+32+2+2 bytes), leaving child boxes
            // such as avcC.
            skip(data, end, 50);
            readChildren(this, data, end, logger);
        }
    }

    public static class AvcSampleEntry extends VisualSampleEntry {
    }

    /**
     * AVC decoder configuration. profile and level hold MediaCodecInfo.CodecProfileLevel values,
     * as MediaFormat expects them, not the profile_idc and level_idc of the stream.
     */
    public static class AvcConfigurationBox extends Box {
        public int profile;
        public int level;
        public byte[][] sequenceParameterSets;
        public byte[][] pictureParameterSets;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // Covers the five fixed bytes plus the byte holding the sequence parameter set count.
            need(data, end, 6);
            readUnsignedByte(data); // configurationVersion
            int profileIdc = readUnsignedByte(data);
            int constraints = readUnsignedByte(data);
            int levelIdc = readUnsignedByte(data);
            readUnsignedByte(data); // lengthSizeMinusOne
            profile = codecProfile(profileIdc);
            level = codecLevel(profileIdc, constraints, levelIdc);
            // Only the low five bits of that byte count sequence parameter sets; the upper three
            // are reserved.
            sequenceParameterSets = readParameterSets(data, end, readUnsignedByte(data) & 0x1F);
            need(data, end, 1);
            // The picture parameter set count uses the full byte.
            pictureParameterSets = readParameterSets(data, end, readUnsignedByte(data));
        }

        private static byte[][] readParameterSets(SampleBuffer data, int end, int count) throws ParseException {
            byte[][] sets = new byte[count][];
            for (int i = 0; i < count; i++) {
                need(data, end, 2);
                // Each set is prefixed by its 16-bit length.
                sets[i] = new byte[readUnsignedShort(data)];
                need(data, end, sets[i].length);
                data.read(sets[i]);
            }
            return sets;
        }

        private static int codecProfile(int profileIdc) {
            // Any profile_idc not listed, 66 included, maps to Baseline.
            switch (profileIdc) {
                case 77:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                case 88:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileExtended;
                case 100:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                case 110:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10;
                case 122:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422;
                case 244:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444;
                default:
                    return MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            }
        }

        /**
         * Parallel tables in ascending order: LEVEL_IDC[i] is the level_idc that matches the
         * constant LEVEL[i].
         */
        private static final int[] LEVEL_IDC = {10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52};
        private static final int[] LEVEL = {
                MediaCodecInfo.CodecProfileLevel.AVCLevel1, MediaCodecInfo.CodecProfileLevel.AVCLevel11,
                MediaCodecInfo.CodecProfileLevel.AVCLevel12, MediaCodecInfo.CodecProfileLevel.AVCLevel13,
                MediaCodecInfo.CodecProfileLevel.AVCLevel2, MediaCodecInfo.CodecProfileLevel.AVCLevel21,
                MediaCodecInfo.CodecProfileLevel.AVCLevel22, MediaCodecInfo.CodecProfileLevel.AVCLevel3,
                MediaCodecInfo.CodecProfileLevel.AVCLevel31, MediaCodecInfo.CodecProfileLevel.AVCLevel32,
                MediaCodecInfo.CodecProfileLevel.AVCLevel4, MediaCodecInfo.CodecProfileLevel.AVCLevel41,
                MediaCodecInfo.CodecProfileLevel.AVCLevel42, MediaCodecInfo.CodecProfileLevel.AVCLevel5,
                MediaCodecInfo.CodecProfileLevel.AVCLevel51, MediaCodecInfo.CodecProfileLevel.AVCLevel52};

        private static int codecLevel(int profileIdc, int constraints, int levelIdc) {
            // Level 1b: level_idc 9, or 11 with constraint_set3 in the Baseline and Main profiles.
            if (levelIdc == 9 || (levelIdc == 11 && (constraints & 0x10) != 0
                    && (profileIdc == 66 || profileIdc == 77))) {
                return MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
            }
            int level = LEVEL[0];
            // Keeps the last entry not above levelIdc: 31 gives AVCLevel31, 35 gives AVCLevel32,
            // values below 10 give AVCLevel1 and values above 52 give AVCLevel52.
            for (int i = 0; i < LEVEL_IDC.length && LEVEL_IDC[i] <= levelIdc; i++) {
                level = LEVEL[i];
            }
            return level;
        }
    }

    public static class AudioSampleEntry extends Box {
        public int sampleRate;
        public int channelCount;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            // Covers the fixed part read below: 8 + 2 + 6 + 2 + 6 + 4 bytes.
            need(data, end, 28);
            skip(data, end, 8);
            int version = readUnsignedShort(data);
            skip(data, end, 6);
            channelCount = readUnsignedShort(data);
            skip(data, end, 6);
            // The rate is 16.16 fixed point and the shift keeps its integer part, so 44100 Hz
            // stored as 0xAC440000 gives 44100.
            sampleRate = data.readInt() >>> 16;
            if (version == 1) {
                // Version 1 appends four 32-bit fields that are not used here.
                skip(data, end, 16);
            } else if (version == 2) {
                // QuickTime sound description version 2: rate and channels follow.
                need(data, end, 36);
                data.readInt();
                // Version 2 stores the rate as a 64-bit double, truncated here to whole Hz.
                sampleRate = (int) Double.longBitsToDouble(data.readLong());
                channelCount = data.readInt();
                skip(data, end, 20);
            }
            // The rest of the entry is child boxes, such as esds.
            readChildren(this, data, end, logger);
        }
    }

    public static class Mp4aSampleEntry extends AudioSampleEntry {
    }

    /**
     * Elementary stream descriptor box. descriptors is the root of the descriptor tree; the
     * decoder config descriptor (tag 4) is not kept as a node, its children are added to the ES
     * descriptor directly.
     */
    public static class EsdsBox extends Box {
        public Node descriptors;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            descriptors = new Node();
            readDescriptors(descriptors, data, end);
        }

        private static void readDescriptors(Node parent, SampleBuffer data, int end) throws ParseException {
            // Two bytes is the least a descriptor takes: its tag and one size byte.
            while (end - data.position >= 2) {
                int tag = readUnsignedByte(data);
                int size = 0;
                int sizeByte;
                int sizeBytes = 0;
                // The size takes up to four bytes of seven bits each, with the high bit marking
                // another byte: 0x80 0x80 0x80 0x22 gives 34, as does a single 0x22.
                do {
                    need(data, end, 1);
                    sizeByte = readUnsignedByte(data);
                    size = (size << 7) | (sizeByte & 0x7F);
                    sizeBytes++;
                } while ((sizeByte & 0x80) != 0 && sizeBytes < 4);
                need(data, end, size);
                // Child reads are bounded by this end, and the position is set to it afterwards
                // whatever the tag.
                int descriptorEnd = data.position + size;
                switch (tag) {
                    case 0x03: {
                        EsDescriptor descriptor = new EsDescriptor();
                        need(data, descriptorEnd, 3);
                        readUnsignedShort(data); // ES_ID
                        int flags = readUnsignedByte(data);
                        // Flag bits: 0x80 adds a 2-byte dependent stream id, 0x40 a URL with a
                        // one-byte length, and 0x20 a 2-byte OCR stream id; each is skipped.
                        if ((flags & 0x80) != 0) {
                            skip(data, descriptorEnd, 2);
                        }
                        if ((flags & 0x40) != 0) {
                            need(data, descriptorEnd, 1);
                            skip(data, descriptorEnd, readUnsignedByte(data));
                        }
                        if ((flags & 0x20) != 0) {
                            skip(data, descriptorEnd, 2);
                        }
                        readDescriptors(descriptor, data, descriptorEnd);
                        parent.children.add(descriptor);
                        break;
                    }
                    case 0x04:
                        // objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate.
                        skip(data, descriptorEnd, 13);
                        // The decoder config's children go to the current parent, so the decoder
                        // specific info ends up directly under the ES descriptor.
                        readDescriptors(parent, data, descriptorEnd);
                        break;
                    case 0x05: {
                        DecoderSpecificInfo info = new DecoderSpecificInfo();
                        // Keeps the decoder specific info as raw bytes, the descriptor's whole
                        // payload.
                        info.data = new byte[size];
                        data.read(info.data);
                        parent.children.add(info);
                        break;
                    }
                    // Any other tag is skipped whole by the setPosition below.
                    default:
                        break;
                }
                data.setPosition(descriptorEnd);
            }
        }

        public static class EsDescriptor extends Node {
        }

        public static class DecoderSpecificInfo extends Node {
            public byte[] data;
        }
    }

    /**
     * Decoding time to sample ('stts').
     */
    public static class SampleDeltaBox extends Box {
        public final List<Entry> entries = new ArrayList<>();

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            // Each entry is a 32-bit sample count and a 32-bit delta, so 8 bytes.
            int count = readEntryCount(data, end, 8);
            for (int i = 0; i < count; i++) {
                entries.add(new SampleDeltaEntry(this, data));
            }
        }

        public static class Entry {
            public int sampleCount;
            public int sampleDelta;
        }
    }

    /**
     * Sample to chunk ('stsc').
     */
    public static class SampleToChunkBox extends Box {
        public final List<Entry> entries = new ArrayList<>();

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            // Entries take 12 bytes: first chunk, samples per chunk and sample description index.
            int count = readEntryCount(data, end, 12);
            for (int i = 0; i < count; i++) {
                entries.add(new SampleToChunkEntry(this, data));
            }
        }

        public static class Entry {
            public int firstChunk;
            public int samplesPerChunk;
        }
    }

    public static class SampleSizeBox extends Box {
        public int fixedSize;
        public int sampleCount;
        public int[] sizes;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            need(data, end, 4);
            fixedSize = data.readInt();
            // A nonzero fixedSize means every sample has that size and no table follows, so sizes
            // stays null and only sampleCount is set.
            if (fixedSize == 0) {
                sampleCount = readEntryCount(data, end, 4);
                sizes = new int[sampleCount];
                for (int i = 0; i < sampleCount; i++) {
                    sizes[i] = data.readInt();
                }
            } else {
                need(data, end, 4);
                sampleCount = data.readInt();
            }
        }
    }

    public static class CompactSampleSizeBox extends Box {
        public int[] sizes;

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            need(data, end, 8);
            // The first word holds three reserved bytes and the field size in its low byte.
            int fieldSize = data.readInt() & 0xFF;
            long count = toUnsigned(data.readInt());
            if (fieldSize != 4 && fieldSize != 8 && fieldSize != 16) {
                throw new ParseException("Invalid field size " + fieldSize);
            }
            // Bytes the table takes, rounded up: 5 entries of 4 bits need (20 + 7) / 8 = 3 bytes.
            need(data, end, (count * fieldSize + 7) / 8);
            sizes = new int[(int) count];
            for (int i = 0; i < sizes.length; i++) {
                if (fieldSize == 16) {
                    sizes[i] = readUnsignedShort(data);
                } else if (fieldSize == 8) {
                    sizes[i] = readUnsignedByte(data);
                } else {
                    // Four-bit sizes come two per byte, high nibble first; with an odd count the
                    // last low nibble is padding and is not stored.
                    int pair = readUnsignedByte(data);
                    sizes[i] = pair >>> 4;
                    if (i + 1 < sizes.length) {
                        sizes[++i] = pair & 0x0F;
                    }
                }
            }
        }
    }

    public static class SyncSampleBox extends Box {
        public final List<Long> sampleNumbers = new ArrayList<>();

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            int count = readEntryCount(data, end, 4);
            for (int i = 0; i < count; i++) {
                // Sample numbers of the sync samples, widened as unsigned values.
                sampleNumbers.add(toUnsigned(data.readInt()));
            }
        }
    }

    public static class ChunkOffsetBox extends Box {
        public final List<Long> offsets = new ArrayList<>();

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            int count = readEntryCount(data, end, 4);
            for (int i = 0; i < count; i++) {
                // 32-bit offsets are widened as unsigned, so values at or above 2^31 stay
                // positive.
                offsets.add(toUnsigned(data.readInt()));
            }
        }
    }

    public static class ChunkOffset64Box extends Box {
        public final List<Long> offsets = new ArrayList<>();

        @Override
        void read(SampleBuffer data, int end, Logger logger) throws ParseException {
            readVersion(data, end);
            int count = readEntryCount(data, end, 8);
            for (int i = 0; i < count; i++) {
                // 64-bit offsets are read as signed longs.
                offsets.add(data.readLong());
            }
        }
    }

    public static class SampleFlagsBox extends Box {
        public static class Entry {
        }
    }

    public static class SampleGroupBox extends Box {
        public static class Entry {
        }
    }

    public static class SampleTableIndex extends Box {
        public static class Entry {
        }
    }
}
