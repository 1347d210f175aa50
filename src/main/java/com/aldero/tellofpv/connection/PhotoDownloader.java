/*
 * Downloads one photo at a time from the drone and hands each finished one to a background
 * converter. beginDownload opens a window that isDownloading reports. onFileSize then builds an
 * empty Photo laid out as blocks of up to eight chunks. onChunkReceived copies each exactly sized
 * chunk into place until every chunk is filled. Each of these steps pushes the deadline forward,
 * and checkTimeout, which runs on every isDownloading call, drops the photo and asks the
 * controller to repeat once no data has arrived in time. setPhotoTag groups the photos that follow
 * into a named series with a shared date and a running index.
 */
package com.aldero.tellofpv.connection;

import android.location.Location;
import android.util.Log;

import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.TimestampFormats;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoDownloader {

    private long startTime;
    private long deadline;
    /**
     * Milliseconds without data that are allowed before checkTimeout abandons the download.
     */
    private long timeout = 5_000;

    private String name;
    private int sequence;
    private Date startDate;
    private Photo photo;
    private boolean cancelled = false;

    private int bytesReceived = 0;

    /**
     * Percent of the announced size received so far; for example, 5120 of 10240 bytes gives 50. It
     * is 0 when no download is active or the size is not yet known, and the isDownloading call can
     * itself end a timed-out download.
     */
    public int getProgress() {
        return isDownloading() && photo != null && photo.getSize() > 0
                ? bytesReceived * 100 / photo.getSize()
                : 0;
    }

    class PhotoBlock {

        List<PhotoChunk> chunks = new ArrayList<>();
        private boolean complete;

        public void writeTo(OutputStream out) throws IOException {
            for (PhotoChunk chunk : chunks) {
                chunk.writeTo(out);
            }
        }

        public void putInto(ByteBuffer buffer) {
            for (PhotoChunk chunk : chunks) {
                chunk.putInto(buffer);
            }
        }

        /**
         * A true result is cached, so later calls return at once. While the result is false, every
         * call rescans the chunks and stops at the first one still missing.
         */
        public boolean isComplete() {
            if (!complete) {
                complete = true;
                for (PhotoChunk chunk : chunks) {
                    complete &= chunk.isReceived();
                    if (!complete) {
                        break;
                    }
                }
            }
            return complete;
        }

        public boolean fillChunk(ByteBuffer buffer, int len, int chunkNo) {
            // chunkNo counts chunks across the whole photo, so modulo 8 picks the slot within its
            // block; chunk 10 lands in slot 2 of block 1. The slot must exist, or get throws.
            PhotoChunk chunk = chunks.get(chunkNo % 8);
            return chunk.fillData(buffer, len);
        }
    }

    class PhotoChunk {
        private byte[] data;
        private boolean received;

        PhotoChunk(int size) {
            data = new byte[size];
        }

        public void writeTo(OutputStream out) throws IOException {
            out.write(data);
        }

        public void putInto(ByteBuffer buffer) {
            buffer.put(data);
        }

        public boolean isReceived() {
            return received;
        }

        public boolean fillData(ByteBuffer buffer, int len) {
            // A chunk is filled only once. Repeats return false without consuming the buffer, so
            // bytesReceived counts each chunk a single time. A length that differs from the slot
            // size is logged and rejected.
            if (!received) {
                if (len == data.length) {
                    buffer.get(data);
                    received = true;
                    return true;
                }
                Log.w("PhotoDownloader", "setData: data doesn't match expected expected: " + data.length + " delivered " + buffer.remaining() + " and len " + len);
            }
            return false;
        }
    }

    public void setPhotoTag(String fileName) {
        // A non-null name starts a series: the index restarts at 1 and the date is fixed for all
        // of its photos. null only clears the name and leaves index and date as they were.
        if (fileName != null) {
            this.name = fileName;
            this.sequence = 1;
            startDate = new Date();
        } else {
            this.name = null;
        }
    }

    class Photo {

        List<PhotoBlock> blocks = new ArrayList<>();
        private String name;
        private boolean complete;
        private int size;
        private int index;
        private Date date;
        private double roll;
        private double heading;
        private float altitude;
        private Location location;

        public File resolveFile(File outFolder, boolean scaled, boolean bw) {
            File file;
            String ext = bw ? ".png" : ".jpg";
            // Named photos go into a per-series folder, which is created if absent. For example,
            // name "Roof", index 3 and scaled give "Roof <timestamp> level/Roof 3_level.jpg". When
            // Util.isConnected is false, "demo" takes the place of the timestamp, and bw selects
            // .png instead of .jpg.
            if (name != null) {
                File baseFolder;
                if (Util.isConnected()) {
                    baseFolder = new File(outFolder, name + " " + TimestampFormats.FILE_TIMESTAMP_FORMAT.format(date) + (scaled ? " level" : ""));
                } else {
                    baseFolder = new File(outFolder, name + " demo" + (scaled ? " level" : ""));
                }
                baseFolder.mkdirs();
                file = new File(baseFolder, name + " " + index + (scaled ? "_level" : "") + ext);
            } else {
                if (Util.isConnected()) {
                    file = new File(outFolder, TimestampFormats.FILE_TIMESTAMP_FORMAT.format(date) + (scaled ? "_level" : "") + ext);
                } else {
                    file = new File(outFolder, "TelloFPV demo" + (scaled ? "_level" : "") + ext);
                }
            }
            return file;
        }

        public void writeTo(OutputStream out) throws IOException {
            for (PhotoBlock block : blocks) {
                block.writeTo(out);
            }
        }

        public boolean isComplete() {
            if (!complete) {
                complete = true;
                // Blocks are checked from the last one backwards, and the loop stops at the first
                // incomplete block. A true result is cached, as in PhotoBlock.
                for (int i = blocks.size() - 1; i >= 0; --i) {
                    PhotoBlock block = blocks.get(i);
                    complete &= block.isComplete();
                    if (!complete) {
                        break;
                    }
                }
            }
            return complete;
        }

        public boolean isBlockComplete(int blockNo) {
            PhotoBlock block = blocks.get(blockNo);
            return block.isComplete();
        }

        public boolean fillBlock(ByteBuffer buffer, int len, int blockNo, int chunkNo) {
            PhotoBlock block = blocks.get(blockNo);
            return block.fillChunk(buffer, len, chunkNo);
        }

        public InputStream openStream() {
            class PhotoStream extends InputStream {
                ByteBuffer buffer;

                public PhotoStream(ByteBuffer buffer) {
                    ((Buffer) buffer).flip();
                    this.buffer = buffer.duplicate();
                }

                @Override
                public int read() {

                    if (!buffer.hasRemaining()) {
                        return -1;
                    }
                    return buffer.get() & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) {

                    if (!buffer.hasRemaining()) {
                        return -1;
                    }
                    // Copies no more than what is left, so the final read can return fewer bytes
                    // than were asked for.
                    len = Math.min(len, buffer.remaining());
                    buffer.get(b, off, len);
                    return len;
                }
            }
            return new PhotoStream(toBuffer());
        }

        public int getSize() {
            return size;
        }

        public ByteBuffer toBuffer() {
            // The chunk sizes built in onFileSize add up to size, so the puts fill this buffer
            // exactly. Chunks not yet received contribute zeros.
            ByteBuffer buffer = ByteBuffer.allocate(size);
            for (PhotoBlock block : blocks) {
                block.putInto(buffer);
            }
            return buffer;
        }

        public double getRoll() {
            return roll;
        }

        public float getAltitude() {
            return altitude;
        }

        public String getName() {
            return name;
        }

        public Location getLocation() {
            return location;
        }

        public double getHeading() {
            return heading;
        }
    }

    /**
     * The drone announces a photo (id 98) with a one-byte file type and its size. The photo is
     * laid out in blocks of eight 1024-byte chunks, the last chunk holding what is left. The
     * drone's tilt, heading, altitude and position are taken now, when the picture was shot.
     */
    public void onFileSize(ByteBuffer buffer) {
        if (isDownloading() && !cancelled) {
            buffer.get();
            int size = buffer.getInt();
            DroneController drone = TelloApp.getInstance().getDroneController();
            photo = new Photo();
            photo.size = size;
            photo.name = name;
            photo.index = sequence;
            // A photo in a named series takes the series start date; any other photo takes the
            // current time.
            photo.date = name != null ? startDate : new Date();
            photo.roll = drone.getRoll();
            photo.heading = drone.getHeadingCorrected();
            photo.altitude = drone.getAltitude();
            photo.location = drone.getLocation();
            // For example, a size of 20000 makes 20 chunks, nineteen of 1024 bytes and a last one
            // of 544, grouped into blocks of 8, 8 and 4. A size of 0 makes no blocks, so the photo
            // counts as complete at once.
            for (int offset = 0; offset < size; offset += 1024) {
                if (offset % (8 * 1024) == 0) {
                    photo.blocks.add(new PhotoBlock());
                }
                photo.blocks.get(photo.blocks.size() - 1).chunks.add(new PhotoChunk(Math.min(1024, size - offset)));
            }
            bytesReceived = 0;
            deadline = System.currentTimeMillis() + timeout;
        }
    }

    public void onChunkReceived(short id, int blockNo, ByteBuffer buffer) {

        if (!cancelled) {

            int chunkNo = buffer.getInt();
            short chunkSize = buffer.getShort();
            // Every chunk extends the deadline, including one that is rejected afterwards.
            deadline = System.currentTimeMillis() + timeout;
            // All of the chunk's data must be present in this packet; a packet that is too short
            // is only logged.
            if (buffer.remaining() >= chunkSize) {
                if (photo != null && !photo.isComplete()) {
                    if (photo.fillBlock(buffer, chunkSize, blockNo, chunkNo)) {
                        bytesReceived += chunkSize;
                    }
                    if (photo.isComplete()) {
                        // Clearing startTime ends the download, so isDownloading turns false. The
                        // index moves on for the next photo of the series, and the converter keeps
                        // its own reference to the finished photo before the field is cleared.
                        startTime = 0;
                        ++sequence;
                        Util.postBackground(new PhotoConverter(photo, this.name != null));
                        photo = null;
                        TelloApp.getInstance().getDroneController().notifyEnd();
                    } else {
                        TelloApp.getInstance().getDroneController().notifyProgress(getProgress());
                    }
                } else {
                    Log.i("PhotoDownloader", "No file download in progress but received chunk " + blockNo + "-" + chunkNo + " size " + chunkSize);
                }
            } else {
                Log.i("PhotoDownloader", "Received chunk with " + buffer.remaining() + " bytes but expected " + chunkSize);
            }
        }
    }

    public boolean hasBlock(int blockNo) {
        return photo != null && photo.isBlockComplete(blockNo);
    }

    public boolean isDownloading() {
        // The deadline is checked first, so this query can itself abandon a stalled download.
        checkTimeout();
        return startTime != 0;
    }

    public void checkTimeout() {
        // beginDownload, onFileSize and every chunk refresh the deadline, so this fires only after
        // timeout milliseconds with none of them.
        if (startTime != 0 && System.currentTimeMillis() > deadline) {
            photo = null;
            startTime = 0;
            Util.showMessage("Photo download failed");
            TelloApp.getInstance().getDroneController().notifyRepeat();
        }
    }

    public void beginDownload() {
        photo = null;
        cancelled = false;
        startTime = System.currentTimeMillis();
        deadline = System.currentTimeMillis() + timeout;
    }

    public boolean isIdle() {
        // Also true while a download is open but the drone has not yet announced the size.
        return photo == null || photo.isComplete();
    }

    public int getFileSize() {
        return photo == null ? 0 : photo.getSize();
    }

    public boolean cancel() {
        if (isDownloading()) {
            // While cancelled is set, onFileSize and onChunkReceived ignore all data until
            // beginDownload clears the flag.
            cancelled = true;
            photo = null;
            startTime = 0;
            TelloApp.getInstance().getDroneController().notifyRepeat();
            return true;
        } else {
            return false;
        }
    }

}
