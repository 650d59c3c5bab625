/*
 * Encodes a string as a QR code and renders it into a packed black-and-white raster. The steps run
 * in a fixed order. Settings are read from a one-entry hint map, an encoding mode is chosen, and
 * mode indicators, counts and content are written into a bit stream. The smallest version that
 * holds the stream is picked, the stream is padded to capacity, split into blocks with
 * Reed-Solomon error correction and interleaved, then placed into a module matrix under the
 * lowest-penalty mask and scaled into 32-bit pixel words. The chosen version and error correction
 * level feed every later step, and one matrix is reused by all mask candidates, while failures
 * throw EncodeException or call IllegalStateChecks.fail and anything thrown ends in the catch at
 * the bottom.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * The part of PurchaseScreens.createQrBitmap that is ZXing's QR encoder inlined by R8 (QRCodeWriter,
 * Encoder, MinimalEncoder, ReedSolomonEncoder, MaskUtil, BitMatrix). The built createQrBitmap calls
 * com.google.zxing:core with the same hints instead; these lines are kept here unchanged.
 */
public abstract class PurchaseScreens {
    /**
     * Every stage runs inline with locals only. ecLevel, margin, charset, gs1, dataBits and
     * version are set first and read by the block, mask and raster steps further down, so changing
     * an early value shifts everything after it.
     */
    public static Bitmap createQrBitmap(String contents) {
        try {
            // With only the margin entry present, the error correction, GS1, compact, charset,
            // version and mask lookups all miss. They take their default branches: level 1, no
            // GS1, the single-mode path, the default charset, automatic version choice and the
            // mask search.
            Map hints = Collections.singletonMap(EncodeHint.MARGIN, 1);
            // Empty contents skip encoding and go straight to the failure call at the end.
            if (!contents.isEmpty()) {
                EncodeHint ecHint = EncodeHint.ERROR_CORRECTION;
                int ecLevel;
                // The hint value is read through toString, so a level object or a plain string
                // naming the level both work. The comparison is case-sensitive, so "l" is not
                // accepted.
                if (hints.containsKey(ecHint)) {
                    String levelName = hints.get(ecHint).toString();
                    // A value whose toString returns null is rejected here, before any name
                    // comparison.
                    if (levelName == null) {
                        throw new NullPointerException("Name is null");
                    }
                    // Level names map to 1..4 for L, M, Q, H; an unknown name reaches the failure
                    // call.
                    if (!levelName.equals("L")) {
                        if (levelName.equals("M")) {
                            ecLevel = 2;
                        } else if (levelName.equals("Q")) {
                            ecLevel = 3;
                        } else if (levelName.equals("H")) {
                            ecLevel = 4;
                        } else {
                            IllegalStateChecks.fail("No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.".concat(levelName));
                            ecLevel = 0;
                        }
                    } else {
                        ecLevel = 1;
                    }
                } else {
                    // Without a hint the level is 1, the same value that "L" maps to.
                    ecLevel = 1;
                }
                int margin;
                if (hints.containsKey(marginHint)) {
                    // Margin is in modules on each side; here it is 1, not the default 4.
                    margin = Integer.parseInt(hints.get(marginHint).toString());
                } else {
                    margin = 4;
                }
                // The default charset is the fallback for a missing or unsupported charset hint.
                // In compact mode it is also the value that means no priority charset.
                Charset defaultCharset = QrEncoder.defaultCharset;
                EncodeHint gs1Hint = EncodeHint.GS1_FORMAT;
                boolean gs1;
                // Boolean.parseBoolean is true only for the text "true" in any letter case, so any
                // other hint value, including "yes" or "1", leaves GS1 off.
                if (hints.containsKey(gs1Hint) && Boolean.parseBoolean(hints.get(gs1Hint).toString())) {
                    gs1 = true;
                } else {
                    gs1 = false;
                }
                EncodeHint compactHint = EncodeHint.QR_COMPACT;
                // Compact mode is off with these hints, so the single-mode branch is the one
                // taken.
                int compact = hints.containsKey(compactHint) && Boolean.parseBoolean(hints.get(compactHint).toString()) ? 1 : 0;
                EncodeHint charsetHint = EncodeHint.CHARACTER_SET;
                // hasCharset is kept because the ECI header below is written only when a charset
                // was requested, even if that charset equals the default.
                boolean hasCharset = hints.containsKey(charsetHint);
                Charset charset;
                if (hasCharset) {
                    try {
                        // Charset.forName throws UnsupportedCharsetException for a well-formed but
                        // unknown name, which falls back to the default. A malformed name throws
                        // IllegalCharsetNameException, which is not caught here and reaches the
                        // outer catch.
                        charset = Charset.forName(hints.get(charsetHint).toString());
                    } catch (UnsupportedCharsetException e) {
                        charset = defaultCharset;
                    }
                } else {
                    charset = defaultCharset;
                }
                Bits dataBits;
                QrVersion version;
                if (compact != 0) {
                    // A charset equal to the default is passed as null, so the segment encoder
                    // receives a priority charset only when it differs from the default.
                    Charset priorityCharset = charset.equals(defaultCharset) ? null : charset;
                    EncodingResult[] results = new EncodingResult[3];
                    SegmentEncoder segmentEncoder = new SegmentEncoder(contents, priorityCharset, gs1, ecLevel);
                    // The level is read back from the segment encoder and used for the fit tests
                    // below, in place of the local ecLevel.
                    int encoderLevel = segmentEncoder.ecLevel;
                    // Compact mode encodes for three size classes and keeps the smallest result
                    // that fits its version.
                    QrVersion[] versions = {SegmentEncoder.versionForSize(1), SegmentEncoder.versionForSize(2), SegmentEncoder.versionForSize(3)};
                    results[0] = segmentEncoder.encodeFor(versions[0]);
                    results[1] = segmentEncoder.encodeFor(versions[1]);
                    results[2] = segmentEncoder.encodeFor(versions[2]);
                    // Starts above any realistic bit count with no choice made, so the first
                    // fitting result smaller than the largest int is taken.
                    int smallestSize = Integer.MAX_VALUE;
                    int smallestIndex = -1;
                    for (int i = 0; i < 3; i++) {
                        EncodingResult candidate = results[i];
                        int size = candidate.bitCount((QrVersion) candidate.version);
                        // A result counts only when its bit total fits its own size-class version
                        // at the encoder's level. The strict less-than keeps the earlier, smaller
                        // class on a tie.
                        if (QrEncoder.willFit(size, versions[i], encoderLevel) && size < smallestSize) {
                            smallestSize = size;
                            smallestIndex = i;
                        }
                    }
                    // No size class produced a result that fits, so compact encoding fails
                    // outright.
                    if (smallestIndex < 0) {
                        throw new EncodeException("Data too big for any version");
                    }
                    EncodingResult best = results[smallestIndex];
                    // Rebuilds the bit stream from the chosen result's segments in list order.
                    // Each segment writes its mode indicator, then an optional count, then either
                    // an ECI value or its text.
                    dataBits = new Bits();
                    ArrayList segments = (ArrayList) best.segments;
                    int segmentCount = segments.size();
                    int index = 0;
                    while (index < segmentCount) {
                        Object item = segments.get(index);
                        index++;
                        EncodingSegment segment = (EncodingSegment) item;
                        int charsetIndex = segment.charsetIndex;
                        EncodingResult owner = segment.result;
                        // Each segment reaches its text and charset encoders through the result
                        // that owns it. The version that sets its count width comes from that same
                        // owner.
                        SegmentEncoder encoder = (SegmentEncoder) owner.encoder;
                        QrMode mode = segment.mode;
                        // Each segment starts with its 4-bit mode indicator. The character count
                        // follows only for non-empty segments, with a width set by the version.
                        dataBits.appendBits(mode.bits, 4);
                        int length = segment.length;
                        if (length > 0) {
                            // The count width is looked up for the owner's version, so one mode
                            // can take a different number of bits in different size classes.
                            dataBits.appendBits(segment.characterCount(), mode.countBits((QrVersion) owner.version));
                        }
                        if (mode == QrMode.ECI) {
                            // charsetIndex picks the encoder whose charset this ECI segment
                            // announces. The charset name is mapped to its ECI table entry, and
                            // the first value of that entry is written.
                            Charset eciCharset = ((CharsetEncoders) encoder.charsetEncoders).encoders[charsetIndex].charset();
                            // An ECI segment carries only its 8-bit charset value and no text.
                            dataBits.appendBits(((CharsetEci) CharsetEci.byName.get(eciCharset.name())).values[0], 8);
                            continue;
                        }
                        if (length > 0) {
                            String text = (String) encoder.text;
                            int segmentStart = segment.start;
                            // The substring covers length characters from start. They are written
                            // with the segment's mode and with the charset of the encoder at the
                            // same charsetIndex.
                            QrEncoder.appendBytes(text.substring(segmentStart, length + segmentStart), mode, dataBits, ((CharsetEncoders) encoder.charsetEncoders).encoders[charsetIndex].charset());
                        }
                    }
                    // The version comes from the winning result, so the block and matrix steps use
                    // that size class's version.
                    version = (QrVersion) best.version;
                } else {
                    Charset kanjiCharset = KnownCharsets.kanji;
                    QrMode byteMode = QrMode.BYTE;
                    QrMode mode;
                    // Kanji mode needs a known Kanji charset, an exact charset match and
                    // double-byte text; otherwise the mode comes from scanning the characters.
                    if (kanjiCharset == null || !kanjiCharset.equals(charset) || !QrEncoder.isDoubleByteKanji(contents)) {
                        int position = 0;
                        int hasAlphanumeric = 0;
                        int hasNumeric = 0;
                        // All digits gives NUMERIC; digits plus characters found in the
                        // alphanumeric table give ALPHANUMERIC. Any other character, including
                        // every lower-case letter (code above '`'), stops the scan with BYTE.
                        while (true) {
                            if (position < contents.length()) {
                                char charAt = contents.charAt(position);
                                if (charAt >= '0' && charAt <= '9') {
                                    hasNumeric = 1;
                                    position++;
                                    continue;
                                }
                                // Characters at or above '`' skip the lookup and count as -1.
                                // Below it, the character code indexes the table directly, and -1
                                // marks a character without an alphanumeric value.
                                int[] table = QrEncoder.alphanumericTable;
                                if ((charAt < '`' ? table[charAt] : -1) != -1) {
                                    hasAlphanumeric = 1;
                                    position++;
                                    continue;
                                }
                            } else {
                                // At the end of the text, any table character outranks digits.
                                // "123" gives NUMERIC, while "ab12" has already stopped at 'a'
                                // with BYTE.
                                if (hasAlphanumeric != 0) {
                                    mode = QrMode.ALPHANUMERIC;
                                    break;
                                }
                                if (hasNumeric != 0) {
                                    mode = QrMode.NUMERIC;
                                    break;
                                }
                            }
                            // Reached when a character is neither a digit nor in the table, and
                            // the result is BYTE whatever came before it: "12a" is BYTE even
                            // though it starts with digits.
                            mode = byteMode;
                            break;
                        }
                    } else {
                        mode = QrMode.KANJI;
                    }
                    Bits headerBits = new Bits();
                    // An ECI header, indicator 7 plus the 8-bit charset value, is written only in
                    // byte mode with an explicit charset hint.
                    if (mode == byteMode && hasCharset) {
                        // A charset with no ECI table entry gets no ECI header, and the content is
                        // still encoded in that charset.
                        CharsetEci eci = (CharsetEci) CharsetEci.byName.get(charset.name());
                        if (eci != null) {
                            headerBits.appendBits(7, 4);
                            headerBits.appendBits(eci.values[0], 8);
                        }
                    }
                    // Indicator 5 marks GS1 data and goes ahead of the mode indicator.
                    if (gs1) {
                        headerBits.appendBits(5, 4);
                    }
                    // The mode indicator is last in the header, so the order is ECI, then GS1,
                    // then mode. The character count is added later because its width depends on
                    // the version.
                    headerBits.appendBits(mode.bits, 4);
                    Bits contentBits = new Bits();
                    // Content bits are produced once here and copied into the final stream only
                    // after the version, and so the count width, is known.
                    QrEncoder.appendBytes(contents, mode, contentBits, charset);
                    EncodeHint versionHint = EncodeHint.QR_VERSION;
                    // The count field width depends on the version. So the size is first estimated
                    // with version 1's width, then recomputed with the width of the first version
                    // that fits that estimate. The final version is the smallest that fits the
                    // recomputed size. Versions run 1 to 40.
                    if (!hints.containsKey(versionHint)) {
                        QrVersion provisional = QrVersion.forNumber(1);
                        int headerSize = headerBits.size;
                        // The first estimate adds version 1's count width to the header and
                        // content sizes.
                        int provisionalBits = mode.countBits(provisional) + headerSize + contentBits.size;
                        int number = 1;
                        search: while (true) {
                            if (number > 40) {
                                // The outer loop gives up only once every version from 1 to 40 has
                                // failed the estimate.
                                throw new EncodeException("Data too big");
                            }
                            QrVersion candidate = QrVersion.forNumber(number);
                            // The first version that holds the estimate sets the count width for
                            // the recomputed total. The inner loop then scans again from version
                            // 1, and its first fit becomes the result and ends both loops. For
                            // example, if the estimate first fits version 10, totalBits uses
                            // version 10's count width and the inner loop finds the smallest
                            // version that holds that total.
                            if (QrEncoder.willFit(provisionalBits, candidate, ecLevel)) {
                                int candidateHeader = headerBits.size;
                                int totalBits = mode.countBits(candidate) + candidateHeader + contentBits.size;
                                for (int n = 1; n <= 40; n++) {
                                    version = QrVersion.forNumber(n);
                                    if (QrEncoder.willFit(totalBits, version, ecLevel)) {
                                        break search;
                                    }
                                }
                                // Reached only when no version from 1 to 40 holds the recomputed
                                // total.
                                throw new EncodeException("Data too big");
                            }
                            number++;
                        }
                    } else {
                        // A requested version is used as given and only checked for fit; it is not
                        // enlarged when the data is too big.
                        version = QrVersion.forNumber(Integer.parseInt(hints.get(versionHint).toString()));
                        int headerSize = headerBits.size;
                        if (!QrEncoder.willFit(mode.countBits(version) + headerSize + contentBits.size, version, ecLevel)) {
                            throw new EncodeException("Data too big for requested version");
                        }
                    }
                    dataBits = new Bits();
                    int headerSize = headerBits.size;
                    // Reserves room for the header before it is copied bit by bit into the fresh
                    // stream.
                    dataBits.ensureCapacity(headerSize);
                    for (int i = 0; i < headerSize; i++) {
                        dataBits.appendBit(headerBits.get(i));
                    }
                    int charCount;
                    // Byte mode counts encoded bytes, not characters, so a multi-byte character
                    // counts more than once.
                    if (mode == byteMode) {
                        charCount = contentBits.sizeInBytes();
                    } else {
                        // Other modes count characters of the string, so a five-character string
                        // counts 5.
                        charCount = contents.length();
                    }
                    int countBits = mode.countBits(version);
                    // The count must fit in countBits: with 8 bits the largest allowed count is
                    // 255.
                    int limit = 1 << countBits;
                    if (charCount >= limit) {
                        // The message decrements limit first, so with 8 count bits a count of 300
                        // reports "300 is bigger than 255".
                        throw new EncodeException(charCount + " is bigger than " + --limit);
                    }
                    // The count goes right after the header, in exactly countBits bits, with the
                    // content bits following it.
                    dataBits.appendBits(charCount, countBits);
                    int contentSize = contentBits.size;
                    // Capacity is raised to the final size before the bit-by-bit copy of the
                    // content.
                    dataBits.ensureCapacity(dataBits.size + contentSize);
                    for (int i = 0; i < contentSize; i++) {
                        dataBits.appendBit(contentBits.get(i));
                    }
                }
                // The error-correction block table comes from the version and the chosen level. It
                // fixes the EC bytes per block and how many blocks share the codewords.
                ErrorBlocks ecBlocks = version.ecBlocks[CoreUtils.levelIndex(ecLevel)];
                int totalCodewords = version.totalCodewords;
                byte ecPerBlock = ecBlocks.ecPerBlock;
                ErrorBlock[] blocks = ecBlocks.blocks;
                int blockTotal = 0;
                for (ErrorBlock block : blocks) {
                    // blockTotal is the number of blocks, because each entry's count says how many
                    // blocks that entry describes.
                    blockTotal += block.count;
                }
                // Data capacity is what error correction leaves. For example, 26 codewords in one
                // block with 7 EC bytes leaves 19 data bytes, or 152 bits.
                int dataBytes = totalCodewords - blockTotal * ecPerBlock;
                int capacity = dataBytes * 8;
                // The size check comes before padding, so an overlong stream fails here instead of
                // being cut.
                if (dataBits.size > capacity) {
                    throw new EncodeException("data bits cannot fit in the QR Code" + dataBits.size + " > " + capacity);
                }
                // Terminator of up to four zero bits, cut short when capacity is already reached.
                for (int i = 0; i < 4 && dataBits.size < capacity; i++) {
                    dataBits.appendBit(false);
                }
                // Zero-fill to a whole byte: 153 bits become 160.
                int remainder = dataBits.size & 7;
                if (remainder > 0) {
                    for (; remainder < 8; remainder++) {
                        dataBits.appendBit(false);
                    }
                }
                // Pad bytes fill what is left after the terminator and byte alignment. 19 data
                // bytes with 12 used leave 7 pad bytes, written 236, 17, 236, 17, 236, 17, 236.
                int padBytes = dataBytes - dataBits.sizeInBytes();
                for (int i = 0; i < padBytes; i++) {
                    // Remaining bytes alternate 236 and 17, the QR pad codewords, starting with
                    // 236.
                    dataBits.appendBits((i & 1) == 0 ? 236 : 17, 8);
                }
                // After padding, the stream must reach the capacity exactly, since the block split
                // below reads exactly dataBytes bytes.
                if (dataBits.size != capacity) {
                    throw new EncodeException("Bits size does not equal capacity");
                }
                int blockCount = 0;
                // Same sum as blockTotal; it sets how many blocks the data is split into.
                for (ErrorBlock block : blocks) {
                    blockCount += block.count;
                }
                if (dataBits.sizeInBytes() != dataBytes) {
                    throw new EncodeException("Number of bits and data bytes does not match");
                }
                // Split the data into blocks and compute Reed-Solomon error correction for each
                ArrayList codewordBlocks = new ArrayList<>(blockCount);
                int blockId = 0;
                int dataOffset = 0;
                int maxDataBytes = 0;
                int maxEcBytes = 0;
                while (blockId < blockCount) {
                    // Single-element arrays hold this block's data and EC lengths once its group
                    // is known.
                    int[] dataBytesInBlock = new int[1];
                    int[] ecBytesInBlock = new int[1];
                    if (blockId >= blockCount) {
                        throw new EncodeException("Block ID too large");
                    }
                    // Blocks fall into two groups whose data lengths differ by one. Example: 100
                    // codewords, 3 blocks and 61 data bytes give 2 blocks of 20 data + 13 EC and 1
                    // block of 21 data + 13 EC. These values are recomputed on every pass.
                    int groupTwoBlocks = totalCodewords % blockCount;
                    int groupOneBlocks = blockCount - groupTwoBlocks;
                    // Every block gets totalCodewords / blockCount codewords, or one more for the
                    // last groupTwoBlocks blocks. Data lengths follow dataBytes / blockCount in
                    // the same way.
                    int groupOneTotal = totalCodewords / blockCount;
                    int groupOneData = dataBytes / blockCount;
                    int groupTwoData = groupOneData + 1;
                    int groupOneEc = groupOneTotal - groupOneData;
                    int groupTwoEc = groupOneTotal + 1 - groupTwoData;
                    // Both groups must share one EC length; these checks reject block tables whose
                    // totals do not add up.
                    if (groupOneEc != groupTwoEc) {
                        throw new EncodeException("EC bytes mismatch");
                    }
                    if (blockCount != groupOneBlocks + groupTwoBlocks) {
                        throw new EncodeException("RS blocks mismatch");
                    }
                    if (totalCodewords != (groupTwoData + groupTwoEc) * groupTwoBlocks + (groupOneData + groupOneEc) * groupOneBlocks) {
                        throw new EncodeException("Total bytes mismatch");
                    }
                    // Lower ids take group one, the shorter data length, so longer blocks always
                    // come last.
                    if (blockId < groupOneBlocks) {
                        dataBytesInBlock[0] = groupOneData;
                        ecBytesInBlock[0] = groupOneEc;
                    } else {
                        dataBytesInBlock[0] = groupTwoData;
                        ecBytesInBlock[0] = groupTwoEc;
                    }
                    int blockDataSize = dataBytesInBlock[0];
                    byte[] blockData = new byte[blockDataSize];
                    // Reads this block's bytes from the bit stream, most significant bit first,
                    // starting at the running offset.
                    int bitOffset = dataOffset * 8;
                    for (int i = 0; i < blockDataSize; i++) {
                        int value = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if (dataBits.get(bitOffset)) {
                                // Bit 0 of each byte is the most significant, so bits stored as
                                // 1,0,0,0,0,0,0,1 read as 129.
                                value |= 1 << 7 - bit;
                            }
                            bitOffset++;
                        }
                        blockData[i] = (byte) value;
                    }
                    int ecSize = ecBytesInBlock[0];
                    int totalSize = blockDataSize + ecSize;
                    // codewords holds the data bytes as unsigned values, followed by room for the
                    // EC bytes.
                    int[] codewords = new int[totalSize];
                    for (int i = 0; i < blockDataSize; i++) {
                        // Masking with 0xff keeps a byte such as (byte) 200, which is negative in
                        // Java, at 200 for the field arithmetic.
                        codewords[i] = blockData[i] & 0xff;
                    }
                    GaloisField field = GaloisField.qrField;
                    // The generator list is rebuilt for each block, starting from the constant
                    // polynomial 1.
                    ArrayList generators = new ArrayList<>();
                    generators.add(new GfPoly(field, new int[]{1}));
                    if (ecSize != 0) {
                        int dataSize = totalSize - ecSize;
                        if (dataSize > 0) {
                            // The list starts with only the degree-0 polynomial, so the loop
                            // builds every degree from 1 up to ecSize, each from the one before.
                            if (ecSize >= generators.size()) {
                                GfPoly last = (GfPoly) generators.get(generators.size() - 1);
                                // Grows the generator to degree ecSize by multiplying by (x + α^k)
                                // for each new degree, with k starting at 0, or at 1 when the
                                // field's generator base is one.
                                for (int degree = generators.size(); degree <= ecSize; degree++) {
                                    int[] factor = new int[2];
                                    factor[0] = 1;
                                    // Degree d uses exp[d - 1], or exp[d] when the base is one, so
                                    // with base zero degree 1 multiplies by (x + exp[0]).
                                    int expIndex = degree - 1 + (field.generatorBaseOne ? 1 : 0);
                                    factor[1] = field.exp[expIndex];
                                    if (factor[0] == 0) {
                                        int first;
                                        for (first = 1; first < 2 && factor[first] == 0; first++) {}
                                        if (first == 2) {
                                            factor = new int[]{0};
                                        } else {
                                            int trimmed = 2 - first;
                                            int[] copy = new int[trimmed];
                                            System.arraycopy(factor, first, copy, 0, trimmed);
                                            factor = copy;
                                        }
                                    }
                                    GaloisField lastField = last.field;
                                    if (!lastField.equals(field)) {
                                        IllegalStateChecks.fail("GenericGFPolys do not have same GenericGF field");
                                        return null;
                                    }
                                    // A zero factor or a zero polynomial gives the field's zero
                                    // polynomial.
                                    if (!last.isZero() && factor[0] != 0) {
                                        int[] coefficients = last.coefficients;
                                        int length = coefficients.length;
                                        int factorLength = factor.length;
                                        // Multiplying polynomials with m and n coefficients gives
                                        // m + n - 1 coefficients; a degree-2 polynomial times a
                                        // linear factor has 4.
                                        int[] product = new int[length + factorLength - 1];
                                        for (int i = 0; i < length; i++) {
                                            int coefficient = coefficients[i];
                                            for (int j = 0; j < factorLength; j++) {
                                                // Adding field elements is XOR, so products that
                                                // land on the same power are combined with ^=.
                                                product[i + j] ^= lastField.multiply(coefficient, factor[j]);
                                            }
                                        }
                                        last = new GfPoly(lastField, product);
                                    } else {
                                        last = lastField.zero;
                                    }
                                    generators.add(last);
                                }
                            }
                            // Index ecSize holds the degree-ecSize generator, which has one more
                            // coefficient than the number of EC bytes.
                            GfPoly generator = (GfPoly) generators.get(ecSize);
                            int[] info = new int[dataSize];
                            // info is a copy of the data part only, so trimming it leaves
                            // codewords untouched.
                            System.arraycopy(codewords, 0, info, 0, dataSize);
                            if (dataSize == 0) {
                                throw new IllegalArgumentException();
                            }
                            // Leading zero coefficients are stripped so the degree is right; all
                            // zeros become the single 0.
                            if (dataSize > 1 && info[0] == 0) {
                                int first;
                                for (first = 1; first < dataSize && info[first] == 0; first++) {}
                                if (first == dataSize) {
                                    info = new int[]{0};
                                } else {
                                    int trimmed = dataSize - first;
                                    int[] copy = new int[trimmed];
                                    System.arraycopy(info, first, copy, 0, trimmed);
                                    info = copy;
                                }
                            }
                            if (ecSize < 0) {
                                throw new IllegalArgumentException();
                            }
                            int infoLength = info.length;
                            // Appending ecSize zero coefficients multiplies the data by x^ecSize;
                            // the remainder after dividing by the generator is the EC bytes.
                            int[] shifted = new int[infoLength + ecSize];
                            for (int i = 0; i < infoLength; i++) {
                                shifted[i] = field.multiply(info[i], 1);
                            }
                            GfPoly remainderPoly = new GfPoly(field, shifted);
                            GaloisField generatorField = generator.field;
                            int[] generatorCoefficients = generator.coefficients;
                            boolean sameField = field.equals(generatorField);
                            GfPoly zero = field.zero;
                            if (sameField) {
                                if (!generator.isZero()) {
                                    int generatorDegree = generator.degree();
                                    // Coefficient arrays keep the highest power first; the
                                    // coefficient of x^d sits at index length - 1 - d.
                                    int leading = generatorCoefficients[generatorCoefficients.length - 1 - generatorDegree];
                                    if (leading == 0) {
                                        throw new ArithmeticException();
                                    }
                                    // Multiplicative inverse of the generator's leading
                                    // coefficient, taken from the log and exp tables.
                                    int inverseLeading = field.exp[field.size - field.log[leading] - 1];
                                    GfPoly quotient = zero;
                                    GfPoly term;
                                    // Long division: each pass cancels the remainder's leading
                                    // term until its degree falls below the generator's.
                                    for (; remainderPoly.degree() >= generator.degree() && !remainderPoly.isZero(); remainderPoly = remainderPoly.add(term)) {
                                        int degreeDifference = remainderPoly.degree() - generator.degree();
                                        int remainderDegree = remainderPoly.degree();
                                        int[] remainderCoefficients = remainderPoly.coefficients;
                                        // scale makes the scaled generator's leading term equal
                                        // the remainder's: the remainder's leading coefficient
                                        // times the inverse of the generator's.
                                        int scale = field.multiply(remainderCoefficients[remainderCoefficients.length - 1 - remainderDegree], inverseLeading);
                                        GaloisField termField = generator.field;
                                        if (degreeDifference < 0) {
                                            throw new IllegalArgumentException();
                                        }
                                        if (scale == 0) {
                                            term = termField.zero;
                                        } else {
                                            int length = generatorCoefficients.length;
                                            // Extra trailing zeros multiply the scaled generator
                                            // by x^degreeDifference, so its leading power lines up
                                            // with the remainder's.
                                            int[] scaled = new int[length + degreeDifference];
                                            for (int i = 0; i < length; i++) {
                                                scaled[i] = termField.multiply(generatorCoefficients[i], scale);
                                            }
                                            term = new GfPoly(termField, scaled);
                                        }
                                        if (degreeDifference < 0) {
                                            throw new IllegalArgumentException();
                                        }
                                        GfPoly monomial;
                                        if (scale == 0) {
                                            monomial = zero;
                                        } else {
                                            // The quotient term scale times x^degreeDifference is
                                            // built as scale followed by degreeDifference zeros.
                                            int[] monomialCoefficients = new int[degreeDifference + 1];
                                            monomialCoefficients[0] = scale;
                                            monomial = new GfPoly(field, monomialCoefficients);
                                        }
                                        // The quotient is collected, but only the remainder is
                                        // read after the division.
                                        quotient = quotient.add(monomial);
                                    }
                                    // Index 1 of the pair is the remainder; its coefficients
                                    // become the EC bytes, highest power first.
                                    int[] ecCoefficients = (new GfPoly[]{quotient, remainderPoly})[1].coefficients;
                                    // The remainder is shorter than ecSize when its leading
                                    // coefficients are zero, so zeros go first and the EC bytes
                                    // end up right-aligned. ecSize 7 with a 6-term remainder gives
                                    // one leading zero.
                                    int padding = ecSize - ecCoefficients.length;
                                    for (int i = 0; i < padding; i++) {
                                        codewords[dataSize + i] = 0;
                                    }
                                    System.arraycopy(ecCoefficients, 0, codewords, dataSize + padding, ecCoefficients.length);
                                    byte[] blockEc = new byte[ecSize];
                                    for (int i = 0; i < ecSize; i++) {
                                        // blockDataSize equals dataSize here, so this copies
                                        // exactly the EC part.
                                        blockEc[i] = (byte) codewords[blockDataSize + i];
                                    }
                                    // Each block keeps its data and EC bytes as separate arrays
                                    // for the interleaving below.
                                    codewordBlocks.add(new CodewordBlock(blockData, blockEc));
                                    // The largest lengths set how many rounds each interleaving
                                    // loop runs.
                                    maxDataBytes = Math.max(maxDataBytes, blockDataSize);
                                    maxEcBytes = Math.max(maxEcBytes, ecSize);
                                    // The offset moves past this block's data, so the next block
                                    // reads the bytes that follow.
                                    dataOffset += dataBytesInBlock[0];
                                    blockId++;
                                    continue;
                                }
                                IllegalStateChecks.fail("Divide by 0");
                                return null;
                            }
                            IllegalStateChecks.fail("GenericGFPolys do not have same GenericGF field");
                            return null;
                        }
                        IllegalStateChecks.fail("No data bytes provided");
                        return null;
                    }
                    IllegalStateChecks.fail("No error correction bytes");
                    return null;
                }
                // Every data byte must have gone into exactly one block.
                if (dataBytes != dataOffset) {
                    throw new EncodeException("Data bytes does not match offset");
                }
                // Interleave data bytes, then error correction bytes, across all blocks
                Bits finalBits = new Bits();
                // Interleaving takes byte i from each block in turn. With blocks of 20, 20 and 21
                // data bytes, only the 21-byte block contributes to the last round.
                for (int i = 0; i < maxDataBytes; i++) {
                    int size = codewordBlocks.size();
                    int j = 0;
                    while (j < size) {
                        Object item = codewordBlocks.get(j);
                        j++;
                        byte[] blockDataBytes = ((CodewordBlock) item).dataBytes;
                        if (i < blockDataBytes.length) {
                            finalBits.appendBits(blockDataBytes[i], 8);
                        }
                    }
                }
                // EC bytes are interleaved the same way after all data bytes. The mismatch check
                // above gives every block the same EC length, so each round takes a byte from
                // every block.
                for (int i = 0; i < maxEcBytes; i++) {
                    int size = codewordBlocks.size();
                    int j = 0;
                    while (j < size) {
                        Object item = codewordBlocks.get(j);
                        j++;
                        byte[] blockEcBytes = ((CodewordBlock) item).ecBytes;
                        if (i < blockEcBytes.length) {
                            finalBits.appendBits(blockEcBytes[i], 8);
                        }
                    }
                }
                // The interleaved stream must fill the symbol exactly.
                if (totalCodewords != finalBits.sizeInBytes()) {
                    throw new EncodeException("Interleaving error: " + totalCodewords + " and " + finalBits.sizeInBytes() + " differ.");
                }
                // Modules per side: version 1 gives 21, version 40 gives 177.
                int dimension = version.number * 4 + 17;
                // The grid is square, one byte per module, and the penalty checks below treat 1 as
                // dark.
                ByteGrid matrix = new ByteGrid(dimension, dimension);
                int height = matrix.height;
                EncodeHint maskHint = EncodeHint.QR_MASK_PATTERN;
                int maskPattern;
                // A missing mask hint, or one outside 0..7, triggers the search over all eight
                // masks.
                if (!hints.containsKey(maskHint) || (maskPattern = Integer.parseInt(hints.get(maskHint).toString())) < 0 || maskPattern >= 8) {
                    maskPattern = -1;
                }
                int width = matrix.width;
                if (maskPattern == -1) {
                    // Pick the mask pattern with the lowest penalty score
                    maskPattern = -1;
                    int minPenalty = Integer.MAX_VALUE;
                    for (int candidate = 0; candidate < 8; candidate++) {
                        // Every candidate is built into the same matrix, which is why the chosen
                        // mask is built again after the loop.
                        MatrixBuilder.build(finalBits, ecLevel, version, candidate, matrix);
                        // runPenalty is called once with each flag value and the two results are
                        // added.
                        int horizontalPenalty = Renderers.runPenalty(matrix, true);
                        int runPenalty = Renderers.runPenalty(matrix, false) + horizontalPenalty;
                        byte[][] rows = (byte[][]) matrix.rows;
                        int blocksFound = 0;
                        // Penalty 3 for each 2x2 square of one color; overlapping squares each
                        // count.
                        for (int y = 0; y < height - 1; y++) {
                            byte[] row = rows[y];
                            int next;
                            for (int x = 0; x < width - 1; x = next) {
                                byte cell = row[x];
                                next = x + 1;
                                if (cell == row[next]) {
                                    byte[] below = rows[y + 1];
                                    if (cell == below[x] && cell == below[next]) {
                                        blocksFound++;
                                    }
                                }
                            }
                        }
                        // The running total holds the run and square penalties before the finder
                        // and balance terms are added.
                        int blockPenalty = blocksFound * 3 + runPenalty;
                        int finderLike = 0;
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                byte[] row = rows[y];
                                int patternEnd = x + 6;
                                horizontalCheck: {
                                    // Looks for dark-light-dark-dark-dark-light-dark. It counts
                                    // when the four cells on one side are inside the row and all
                                    // light.
                                    if (patternEnd < width && (row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1
                                            && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[patternEnd] == 1)) {
                                        // A horizontal match counts once when the four cells
                                        // before x are inside the row and all light. If one of
                                        // them is dark, or x is below 4, the four cells after
                                        // position x + 6 are tried instead, and a dark one there
                                        // means no count.
                                        int before = x - 4;
                                        horizontalFound: {
                                            if (before >= 0 && row.length >= x) {
                                                while (true) {
                                                    if (before >= x) {
                                                        break horizontalFound;
                                                    }
                                                    if (row[before] == 1) {
                                                        break;
                                                    }
                                                    before++;
                                                }
                                            }
                                            int after = x + 7;
                                            int afterEnd = x + 11;
                                            if (after >= 0 && row.length >= afterEnd) {
                                                while (true) {
                                                    if (after >= afterEnd) {
                                                        break horizontalFound;
                                                    }
                                                    if (row[after] == 1) {
                                                        break;
                                                    }
                                                    after++;
                                                }
                                            }
                                            break horizontalCheck;
                                        }
                                        finderLike++;
                                    }
                                }
                                int verticalEnd = y + 6;
                                if (verticalEnd < height && rows[y][x] == 1 && rows[y + 1][x] == 0 && rows[y + 2][x] == 1
                                        && rows[y + 3][x] == 1 && rows[y + 4][x] == 1 && rows[y + 5][x] == 0
                                        && rows[verticalEnd][x] == 1) {
                                    // The vertical test mirrors the horizontal one, checking the
                                    // four cells above y first and then the four below y + 6.
                                    // continue moves on to the next x without counting.
                                    int above = y - 4;
                                    verticalFound: {
                                        if (above >= 0 && rows.length >= y) {
                                            while (true) {
                                                if (above >= y) {
                                                    break verticalFound;
                                                }
                                                if (rows[above][x] == 1) {
                                                    break;
                                                }
                                                above++;
                                            }
                                        }
                                        int below = y + 7;
                                        int belowEnd = y + 11;
                                        if (below >= 0 && rows.length >= belowEnd) {
                                            while (true) {
                                                if (below >= belowEnd) {
                                                    break verticalFound;
                                                }
                                                if (rows[below][x] == 1) {
                                                    break;
                                                }
                                                below++;
                                            }
                                        }
                                        continue;
                                    }
                                    finderLike++;
                                }
                            }
                        }
                        // Each finder-like pattern costs 40.
                        int finderPenalty = finderLike * 40 + blockPenalty;
                        int darkCount = 0;
                        for (int y = 0; y < height; y++) {
                            byte[] row = rows[y];
                            for (int x = 0; x < width; x++) {
                                if (row[x] == 1) {
                                    darkCount++;
                                }
                            }
                        }
                        int cellCount = height * width;
                        // The balance penalty grows by 10 for each full 5% the dark share is away
                        // from half. Example: 250 dark of 441 cells gives |500 − 441| · 10 / 441 =
                        // 1, so 10.
                        int totalPenalty = Math.abs(darkCount * 2 - cellCount) * 10 / cellCount * 10 + finderPenalty;
                        // The strict less-than keeps the lowest-numbered mask when two masks tie.
                        if (totalPenalty < minPenalty) {
                            minPenalty = totalPenalty;
                            maskPattern = candidate;
                        }
                    }
                }
                // Rebuilds with the chosen mask because the matrix still holds the last candidate.
                MatrixBuilder.build(finalBits, ecLevel, version, maskPattern, matrix);
                // margin modules of quiet zone on each side.
                int quietZone = margin * 2;
                int paddedWidth = width + quietZone;
                int paddedHeight = quietZone + height;
                // The output is at least 512 pixels per side. A padded matrix wider than 512 gets
                // exactly its own size, one pixel per module.
                int outputWidth = Math.max(512, paddedWidth);
                int outputHeight = Math.max(512, paddedHeight);
                // Whole-pixel scale. Version 3 has 29 modules; with margin 1 that is 31, 512 / 31
                // = 16 px per module, and (512 − 29 · 16) / 2 = 24 px of padding on each side.
                int multiple = Math.min(outputWidth / paddedWidth, outputHeight / paddedHeight);
                // Padding centres the matrix alone, and the margin affects only the scale. The
                // padding on each side is still at least margin times multiple, so the quiet zone
                // is kept.
                int leftPadding = (outputWidth - width * multiple) / 2;
                int topPadding = (outputHeight - height * multiple) / 2;
                if (outputWidth >= 1 && outputHeight >= 1) {
                    // Rows are packed into 32-bit words: 512 pixels need 16 words.
                    int rowSize = (outputWidth + 31) / 32;
                    int[] outputBits = new int[rowSize * outputHeight];
                    int inputY = 0;
                    // topPadding is reused as the output row of the current module row and moves
                    // down by multiple after each row.
                    while (inputY < height) {
                        int outputX = leftPadding;
                        int inputX = 0;
                        while (inputX < width) {
                            // Only dark modules are drawn. The words start at zero, so light
                            // modules stay as clear bits.
                            if (matrix.get(inputX, inputY) == 1) {
                                // Each square drawn is checked: its corner must not be negative
                                // and it must end inside the output.
                                if (topPadding < 0 || outputX < 0) {
                                    IllegalStateChecks.fail("Left and top must be nonnegative");
                                    return null;
                                }
                                if (multiple < 1 || multiple < 1) {
                                    IllegalStateChecks.fail("Height and width must be at least 1");
                                    return null;
                                }
                                int right = outputX + multiple;
                                int bottom = topPadding + multiple;
                                if (bottom > outputHeight || right > outputWidth) {
                                    IllegalStateChecks.fail("The region must fit inside the matrix");
                                    return null;
                                }
                                // Each dark module fills a multiple-by-multiple square. With 16
                                // pixels per module and a left padding of 24, module column 0
                                // covers pixels 24 to 39.
                                for (int y = topPadding; y < bottom; y++) {
                                    int offset = y * rowSize;
                                    for (int x = outputX; x < right; x++) {
                                        // Pixel x is bit x % 32 of word x / 32 in its row.
                                        outputBits[x / 32 + offset] |= 1 << (x & 0x1f);
                                    }
                                }
                            }
                            inputX++;
                            outputX += multiple;
                        }
                        inputY++;
                        topPadding += multiple;
                    }
                    // (the pixel loop read the packed bits; the built file reads the BitMatrix)
                        int rowOffset = i / 512 * rowSize;
                        // A set bit becomes -16777216, which is 0xFF000000 as an ARGB colour,
                        // opaque black. A clear bit becomes -1, which is 0xFFFFFFFF, opaque white.
                        pixels[i] = (outputBits[x / 32 + rowOffset] >>> (x & 0x1f) & 1) != 0 ? -16777216 : -1;
                }
                IllegalStateChecks.fail("Both dimensions must be greater than 0");
                return null;
            }
            IllegalStateChecks.fail("Found empty contents");
            return null;
        } catch (Throwable thrown) {
            // Every throwable from the steps above, including EncodeException and number parsing
            // errors, is handed to sneakyThrow, and the value it returns is thrown.
            throw sneakyThrow(thrown);
        }
    }
}
