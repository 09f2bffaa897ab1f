/*
 * Splits a WAV recording into standard WAV files that each hold at most 60 seconds of PCM data.
 * open walks the RIFF chunk list once and keeps the bytes of the first fmt chunk plus the offset
 * and size of the first data chunk. From byteRate and blockAlign it fixes the per-clip byte count
 * and the clip count, and it never reads sample data. createClip then takes an index below
 * getTotalClipCount, reopens the source, writes a fresh RIFF/WAVE header with the saved fmt bytes,
 * and copies that clip's slice of data. Each createClip call reads only fields set by open, so
 * clips can be built in any order.
 */
package com.prinorix.xintongyun.record.network;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * 将通用 WAV 录音文件按 60 秒 PCM 边界切分为多个标准 WAV 临时文件。
 * 只读取 RIFF chunk 结构中的 fmt/data，并通过 blockAlign 验证分片边界。
 */
public final class WavClipper {
    // 每个分片的时长（秒）。
    private static final long CLIP_SECONDS = 60L;
    // 单次复制数据块的大小。
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    // 允许的最大 fmt 扩展数据，避免畸形文件导致内存过大申请。
    private static final int MAX_FMT_CHUNK_SIZE = 1024 * 1024;
    // RIFF/WAVE 的 chunk 长度字段最大为 32 位。
    private static final long UINT32_MAX = 0xFFFFFFFFL;

    // 原始 WAV 录音文件。
    private final File sourceFile;
    // fmt chunk 原始内容，包含格式码、声道、采样率、blockAlign、位深和扩展字段。
    private final byte[] fmtData;
    // data chunk 中 PCM 数据在原文件中的起始位置。
    private final long dataOffset;
    // data chunk 的有效 PCM 数据字节数。
    private final long dataSize;
    // 每个分片最多包含的 data chunk 字节数。
    private final long clipDataSize;
    // 当前 WAV 一共会生成的标准 WAV 分片数。
    private final int totalClipCount;

    /**
     * Private, so instances come only from open, after every header check has passed.
     */
    private WavClipper(File sourceFile,
                       byte[] fmtData,
                       long dataOffset,
                       long dataSize,
                       long clipDataSize,
                       int totalClipCount) {
        this.sourceFile = sourceFile;
        this.fmtData = fmtData;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.clipDataSize = clipDataSize;
        this.totalClipCount = totalClipCount;
    }

    /**
     * 打开 WAV 文件并预读取切片所需的 fmt/data 元数据。
     * 该方法只解析 RIFF chunk 头，不加载 PCM 数据，避免长录音占用大量内存。
     */
    public static WavClipper open(File sourceFile) throws IOException {
        if (sourceFile == null || !sourceFile.exists() || !sourceFile.isFile()) {
            throw new IOException("录音 WAV 文件不存在");
        }
        long fileLength = sourceFile.length();
        // Twelve bytes are the minimum that holds the RIFF id, its size field and the form type.
        if (fileLength < 12L) {
            throw new IOException("WAV 文件为空或文件头不完整");
        }
        try (RandomAccessFile input = new RandomAccessFile(sourceFile, "r")) {
            // RIFF 文件的最外层标识必须是 RIFF。
            if (!"RIFF".equals(readFourCc(input))) {
                throw new IOException("WAV 文件损坏：缺少 RIFF 文件头");
            }
            // RIFF chunk 自身长度不包含 RIFF id 和 size 字段，因此完整 RIFF 长度为 size + 8。
            long riffChunkSize = readUInt32Le(input);
            String formType = readFourCc(input);
            // 只接受常见的 WAVE 格式，其它 RIFF 子类型暂不按 WAV 处理。
            if (!"WAVE".equals(formType)) {
                throw new IOException("WAV 文件损坏：不是 WAVE 格式");
            }

            // Chunk scanning starts just past "RIFF", the size field and "WAVE".
            long chunkCursor = 12L;
            // 后续 chunk 都必须落在 RIFF 声明的范围内，不能越过实际文件。
            long riffChunkEnd = checkedAdd(8L, riffChunkSize, "WAV RIFF 大小溢出");
            // A declared size below 4 would end the RIFF before the chunk list begins. A size of
            // exactly 4 gives an end of 12, so the loop never runs and open reports a missing fmt
            // chunk.
            if (riffChunkEnd < 12L || riffChunkEnd > input.length()) {
                throw new IOException("WAV 文件损坏：RIFF 声明长度超出实际文件");
            }
            // data chunk 只记录元数据位置，真正读取数据在 createClip 阶段按需进行。
            long dataOffset = -1L;
            long dataSize = -1L;
            byte[] fmtData = null;
            // Each pass needs a full 8-byte chunk header. The seek at the top of the loop matters
            // because reading fmt moves the file pointer.
            while (chunkCursor + 8L <= riffChunkEnd) {
                input.seek(chunkCursor);
                String chunkId = readFourCc(input);
                long chunkSize = readUInt32Le(input);
                long chunkDataStart = checkedAdd(chunkCursor, 8L, "WAV chunk 偏移溢出");
                long chunkDataEnd = checkedAdd(chunkDataStart, chunkSize, "WAV chunk 大小溢出");
                // WAV chunk 按 word 对齐，奇数大小后通常存在 1 字节 pad，但 pad 不计入 chunkSize。
                long nextChunkStart = checkedAdd(chunkDataEnd, chunkSize & 1L, "WAV chunk 对齐大小溢出");

                // The pad byte must also fit, so an odd-sized chunk that ends exactly at the RIFF
                // end is rejected.
                if (chunkDataEnd > riffChunkEnd || nextChunkStart > riffChunkEnd) {
                    throw new IOException("WAV 文件损坏：" + printableChunkId(chunkId) + " chunk 超出 RIFF 边界");
                }

                // Only the first fmt chunk is kept, and later duplicates are skipped by the null
                // test. fmt and data may appear in either order.
                if ("fmt ".equals(chunkId) && fmtData == null) {
                    if (chunkSize < 16L) {
                        throw new IOException("WAV 文件损坏：fmt chunk 长度不足");
                    }
                    if (chunkSize > MAX_FMT_CHUNK_SIZE) {
                        throw new IOException("WAV 文件损坏：fmt chunk 过大");
                    }
                    // The int cast cannot overflow because chunkSize was just capped at
                    // MAX_FMT_CHUNK_SIZE.
                    fmtData = new byte[(int) chunkSize];
                    input.readFully(fmtData);
                } else if ("data".equals(chunkId) && dataOffset < 0L) {
                    // 只使用第一个 data chunk。
                    dataOffset = chunkDataStart;
                    dataSize = chunkSize;
                }

                // Once both chunks are found, scanning stops, so chunks after them are never
                // bounds-checked.
                if (fmtData != null && dataOffset >= 0L) {
                    break;
                }
                chunkCursor = nextChunkStart;
            }

            if (fmtData == null) {
                throw new IOException("WAV 文件损坏：缺少 fmt chunk");
            }
            if (dataOffset < 0L) {
                throw new IOException("WAV 文件损坏：缺少 data chunk");
            }
            if (dataSize <= 0L) {
                throw new IOException("WAV 音频数据为空，无法上传");
            }

            // byteRate is at offset 8 (4 bytes) and blockAlign at offset 12 (2 bytes). The 16-byte
            // minimum above keeps both reads in range.
            long byteRate = uint32Le(fmtData, 8);
            int blockAlign = uint16Le(fmtData, 12);
            if (byteRate <= 0L) {
                throw new IOException("WAV 文件损坏：fmt byteRate 无效");
            }
            if (blockAlign <= 0) {
                throw new IOException("WAV 文件损坏：fmt blockAlign 无效");
            }
            // The data length must be a whole number of frames, which lets every clip, including
            // the last, stay frame-aligned.
            if (dataSize % blockAlign != 0L) {
                throw new IOException("WAV 文件损坏：data chunk 未按 blockAlign 对齐");
            }

            long requestedClipDataSize = checkedMultiply(byteRate, CLIP_SECONDS, "WAV 60 秒分片大小溢出");
            // WAV 帧之间不能拆开，因此每段大小向下取整到 blockAlign 的整数倍。
            long alignedClipDataSize = (requestedClipDataSize / blockAlign) * blockAlign;
            if (alignedClipDataSize <= 0L) {
                throw new IOException("WAV 格式无效：60 秒数据不足一个 blockAlign");
            }
            // RIFF/WAVE 使用 32 位长度字段，超过限制的文件必须拒绝上传。
            ensureOutputSizeFits(fmtData.length, alignedClipDataSize);

            // Ceiling division. 25,000,000 bytes in 10,584,000-byte clips gives 24,999,999 /
            // 10,584,000 = 2, plus 1, so 3 clips. dataSize is positive here, so the count is at
            // least 1.
            long clipCountLong = ((dataSize - 1L) / alignedClipDataSize) + 1L;
            if (clipCountLong > Integer.MAX_VALUE) {
                throw new IOException("WAV 分片数量过多，无法上传");
            }
            return new WavClipper(
                    sourceFile,
                    fmtData,
                    dataOffset,
                    dataSize,
                    alignedClipDataSize,
                    (int) clipCountLong
            );
        }
    }

    /**
     * Valid clip indices run from 0 to this value minus 1.
     */
    public int getTotalClipCount() {
        return totalClipCount;
    }

    /**
     * 按分片序号生成一个完整的标准 WAV 临时文件。
     * 每个输出文件都会重建 RIFF/WAVE、fmt 和 data，避免把原始头信息错误带入分片。
     */
    public File createClip(File directory, int clipIndex) throws IOException {
        if (clipIndex < 0 || clipIndex >= totalClipCount) {
            throw new IOException("WAV 分片序号无效：" + clipIndex);
        }
        if (directory == null) {
            throw new IOException("WAV 临时目录不可用");
        }
        // The temp directory is created on demand, including any missing parents.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建 WAV 临时目录");
        }
        if (!directory.isDirectory()) {
            throw new IOException("WAV 临时路径不是目录");
        }

        // Because clipIndex is below totalClipCount, this offset is below dataSize. Example: index
        // 2 gives 21,168,000, leaving 3,832,000 bytes for the last clip.
        long clipOffset = checkedMultiply(clipIndex, clipDataSize, "WAV 分片偏移溢出");
        // 最后一段可能不足 60 秒，只复制剩余的 PCM 数据。
        long currentClipDataSize = Math.min(clipDataSize, dataSize - clipOffset);
        // blockAlign is reread from the saved fmt bytes. The remainder stays aligned because
        // dataSize and clipDataSize are both multiples of it.
        if (currentClipDataSize <= 0L || currentClipDataSize % uint16Le(fmtData, 12) != 0L) {
            throw new IOException("WAV 分片数据为空或未按 blockAlign 对齐");
        }
        // 创建输出文件前先检查标准 WAV 的最大容量，避免写出损坏头信息。
        ensureOutputSizeFits(fmtData.length, currentClipDataSize);

        // createTempFile gives each clip a unique name. The returned file belongs to the caller,
        // and this class never deletes it after success.
        File clipFile = File.createTempFile("xty_wav_clip_" + clipIndex + "_", ".wav", directory);
        boolean success = false;
        try (RandomAccessFile input = new RandomAccessFile(sourceFile, "r");
             OutputStream output = new BufferedOutputStream(new FileOutputStream(clipFile))) {
            // 输出文件的 RIFF 长度 = WAVE(4) + fmt chunk + data chunk 的总字节数。
            long riffDataSize = 4L
                    + 8L + fmtData.length + (fmtData.length & 1L)
                    + 8L + currentClipDataSize + (currentClipDataSize & 1L);

            writeFourCc(output, "RIFF");
            writeUInt32Le(output, riffDataSize);
            writeFourCc(output, "WAVE");
            writeFourCc(output, "fmt ");
            writeUInt32Le(output, fmtData.length);
            output.write(fmtData);
            // The pad byte keeps the data chunk word-aligned and matches the pad counted in
            // riffDataSize.
            if ((fmtData.length & 1) != 0) {
                output.write(0);
            }

            writeFourCc(output, "data");
            writeUInt32Le(output, currentClipDataSize);
            // Seeks to where this clip's slice starts inside the source data chunk.
            input.seek(checkedAdd(dataOffset, clipOffset, "WAV 分片读取偏移溢出"));
            copyExactly(input, output, currentClipDataSize);
            // An odd blockAlign times an odd frame count gives an odd data size, which needs the
            // trailing pad.
            if ((currentClipDataSize & 1L) != 0L) {
                output.write(0);
            }
            output.flush();
            // The flag is set only after every byte has been written and flushed.
            success = true;
            return clipFile;
        } finally {
            // On any failure, the partial clip is removed. If deletion fails, removal is deferred
            // to JVM exit.
            if (!success && clipFile.exists() && !clipFile.delete()) {
                clipFile.deleteOnExit();
            }
        }
    }

    /**
     * read may return fewer bytes than asked, so the loop counts down remaining. A return of -1
     * means the source ended before the data chunk did. The int cast cannot overflow because the
     * length is first capped at the buffer size.
     */
    private static void copyExactly(RandomAccessFile input, OutputStream output, long length) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long remaining = length;
        while (remaining > 0L) {
            int readSize = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (readSize < 0) {
                throw new IOException("WAV 文件损坏：data chunk 提前结束");
            }
            output.write(buffer, 0, readSize);
            remaining -= readSize;
        }
    }

    private static void ensureOutputSizeFits(int fmtDataSize, long clipDataSize) throws IOException {
        // 输出文件头结构：RIFF(8) + WAVE(4) + fmt chunk + data chunk(8 + PCM)。
        long outputDataChunkSize = checkedAdd(
                clipDataSize,
                clipDataSize & 1L,
                "WAV 分片 data 对齐大小溢出"
        );
        // This is the RIFF size, the file less its 8-byte RIFF header: WAVE, fmt with its 8-byte
        // header and pad, and the padded data chunk with its 8-byte header.
        long outputRiffSize = checkedAdd(
                12L + fmtDataSize + (fmtDataSize & 1),
                8L + outputDataChunkSize,
                "WAV 分片文件大小溢出"
        );
        // clipDataSize is written as the data chunk's own size field, so it is checked on its own
        // as well as inside the RIFF total.
        if (clipDataSize > UINT32_MAX || outputRiffSize > UINT32_MAX) {
            throw new IOException("WAV 60 秒分片超过 RIFF/WAVE 32 位大小限制");
        }
    }

    /**
     * readFully throws EOFException on a short read. Non-ASCII bytes decode to replacement
     * characters, so they never match a known chunk id.
     */
    private static String readFourCc(RandomAccessFile input) throws IOException {
        byte[] bytes = new byte[4];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static void writeFourCc(OutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Bytes are assembled low byte first into a long, so the result is unsigned, from 0 to
     * UINT32_MAX. A short file raises EOFException.
     */
    private static long readUInt32Le(RandomAccessFile input) throws IOException {
        return ((long) input.readUnsignedByte())
                | ((long) input.readUnsignedByte() << 8)
                | ((long) input.readUnsignedByte() << 16)
                | ((long) input.readUnsignedByte() << 24);
    }

    /**
     * Masking with 0xFF stops sign extension. Example: bytes 0xFF 0x00 give 255, not -1.
     */
    private static int uint16Le(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static long uint32Le(byte[] data, int offset) {
        return ((long) data[offset] & 0xFFL)
                | (((long) data[offset + 1] & 0xFFL) << 8)
                | (((long) data[offset + 2] & 0xFFL) << 16)
                | (((long) data[offset + 3] & 0xFFL) << 24);
    }

    /**
     * The value is written low byte first, matching the little-endian reads above.
     */
    private static void writeUInt32Le(OutputStream output, long value) throws IOException {
        if (value < 0L || value > UINT32_MAX) {
            throw new IOException("WAV 32 位长度字段溢出");
        }
        output.write((int) (value & 0xFF));
        output.write((int) ((value >>> 8) & 0xFF));
        output.write((int) ((value >>> 16) & 0xFF));
        output.write((int) ((value >>> 24) & 0xFF));
    }

    /**
     * Negative inputs are rejected as well as sums past Long.MAX_VALUE, so callers always get a
     * non-negative result.
     */
    private static long checkedAdd(long first, long second, String message) throws IOException {
        if (first < 0L || second < 0L || first > Long.MAX_VALUE - second) {
            throw new IOException(message);
        }
        return first + second;
    }

    /**
     * Overflow is detected by division before multiplying. A zero first factor skips that test and
     * returns 0.
     */
    private static long checkedMultiply(long first, long second, String message) throws IOException {
        if (first < 0L || second < 0L || (first != 0L && second > Long.MAX_VALUE / first)) {
            throw new IOException(message);
        }
        return first * second;
    }

    private static String printableChunkId(String chunkId) {
        // Trimming turns "fmt " into "fmt", and an all-space id falls back to the placeholder
        // label.
        String value = chunkId == null ? "" : chunkId.trim();
        return value.isEmpty() ? "未知" : value;
    }
}
