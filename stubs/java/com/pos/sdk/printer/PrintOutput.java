// Part of the stand-in for the device SDK's printer: the paper. No printer is present, so each
// job is written to files: job-<n>.txt in the folder named by the system property
// pos.printer.dir (default <java.io.tmpdir>/pos-printer) lists what was printed in order (text
// as given, images and dot rasters as files job-<n>-<k>.* beside it). The system property
// pos.printer.paper set to 0 or false takes the paper out.
package com.pos.sdk.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PrintOutput {
    /** Dots on one printed line and the bytes holding them (one bit a dot, most significant first). */
    public static final int DOTS = 384;
    public static final int ROW_BYTES = DOTS / 8;

    private PrintOutput() {
    }

    public static File dir() {
        File dir = new File(System.getProperty("pos.printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "pos-printer").getPath()));
        dir.mkdirs();
        return dir;
    }

    public static boolean hasPaper() {
        String paper = System.getProperty("pos.printer.paper", "1");
        return !("0".equals(paper) || "false".equalsIgnoreCase(paper));
    }

    /** Starts the next job: the first number with no job-<n>.txt in the folder yet. */
    public static synchronized Job newJob() {
        File dir = dir();
        int n = 1;
        while (new File(dir, "job-" + n + ".txt").exists()) {
            n++;
        }
        Job job = new Job(dir, n);
        job.write();
        return job;
    }

    /** One job: its listing, written again after each item so a reader sees what is printed so far. */
    public static final class Job {
        private final File dir;
        private final int number;
        private final StringBuilder listing = new StringBuilder();
        private int files = 0;

        private Job(File dir, int number) {
            this.dir = dir;
            this.number = number;
        }

        public synchronized void text(String header, String content) {
            listing.append('[').append(header).append("]\n").append(content);
            if (!content.endsWith("\n")) {
                listing.append('\n');
            }
            write();
        }

        /** Keeps an image file's bytes as job-<n>-<k>.<ext>. */
        public synchronized void image(String header, byte[] data, String ext) {
            String name = "job-" + number + "-" + (++files) + "." + ext;
            save(name, data);
            listing.append('[').append(header).append(" file=").append(name).append("]\n");
            write();
        }

        /** Starts a dot raster, written as a PBM (P4) image 384 dots wide; rows are added later. */
        public synchronized Raster raster() {
            return new Raster(this, "job-" + number + "-" + (++files) + ".pbm");
        }

        synchronized void rasterListed(String name) {
            listing.append("[raster file=").append(name).append("]\n");
            write();
        }

        void save(String name, byte[] data) {
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException("printer output " + name, e);
            }
        }

        private void write() {
            save("job-" + number + ".txt", listing.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Dot rows of one raster item; each add writes the whole image again. */
    public static final class Raster {
        private final Job job;
        private final String name;
        private byte[] rows = new byte[0];

        Raster(Job job, String name) {
            this.job = job;
            this.name = name;
        }

        public synchronized void add(byte[] data, int offset, int length) {
            int count = (length + ROW_BYTES - 1) / ROW_BYTES;
            byte[] grown = new byte[rows.length + count * ROW_BYTES];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            System.arraycopy(data, offset, grown, rows.length, length);
            boolean first = rows.length == 0;
            rows = grown;
            byte[] header = ("P4\n" + DOTS + " " + rows.length / ROW_BYTES + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] image = new byte[header.length + rows.length];
            System.arraycopy(header, 0, image, 0, header.length);
            System.arraycopy(rows, 0, image, header.length, rows.length);
            job.save(name, image);
            if (first) {
                job.rasterListed(name);
            }
        }
    }
}
