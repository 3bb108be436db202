/*
 * Makes real media files with the ffmpeg command line and lays out each camera family's card.
 * freshCard builds a family's template card once, with the files and modification times listed by
 * cardFiles and each written by make, and keeps it under target; each call then hands back a new
 * temporary copy. The template is built in a ".tmp" folder and only renamed into place when
 * complete, so a run that fails partway never leaves a half-made template. copyTree keeps file
 * attributes, so each copy has the same timestamps as the template.
 */
package com.quarero.app.testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.dashcam.StandinDashcam;

/**
 * Real media for the tests, made once per build with Debian's ffmpeg: each family's card with its
 * folders and file names, and plain videos and photos for the phone's album.
 */
public final class Media {
    /**
     * The path is relative to the working directory, so templates persist between runs until
     * target is removed.
     */
    private static final File TEMPLATES = new File("target/media-templates");

    private Media() {
    }

    /** A fresh copy of the family's card (videos in each video folder, a photo in each photo folder). */
    public static synchronized File freshCard(StandinDashcam.Family family) throws IOException {
        // The method is synchronized so that two tests never build the same template at the same
        // time; once the folder exists it is reused as it stands.
        File template = new File(TEMPLATES, family.name());
        if (!template.isDirectory()) {
            File tmp = new File(TEMPLATES, family.name() + ".tmp");
            // A leftover ".tmp" from an interrupted earlier build is removed before writing.
            deleteTree(tmp);
            String[][] files = cardFiles(family);
            for (String[] f : files) {
                make(new File(tmp, f[0]), f[1]);
            }
            // If renameTo fails, for example because the target already exists, an IOException
            // stops the test instead of copying from an incomplete template.
            if (!tmp.renameTo(template)) {
                throw new IOException("cannot keep " + template);
            }
        }
        // Each copy gets a new system temp directory whose prefix is the lowercased family name.
        File card = Files.createTempDirectory("card-" + family.name().toLowerCase(Locale.ROOT)).toFile();
        copyTree(template, card);
        return card;
    }

    /** Writes a 2-second video (the container follows the name's extension) or a photo. */
    public static File make(File file, String time) throws IOException {
        // Parent folders are created first because ffmpeg does not create output directories.
        file.getParentFile().mkdirs();
        String name = file.getName().toLowerCase(Locale.ROOT);
        // The lowercased name makes the extension check ignore case, so ".JPG" and ".jpg" both
        // give a single-frame photo.
        boolean photo = name.endsWith(".jpg");
        ProcessBuilder pb = photo
                ? new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240",
                        "-frames:v", "1", file.getAbsolutePath())
                : new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                        "testsrc=duration=2:size=320x240:rate=25", "-pix_fmt", "yuv420p",
                        name.endsWith(".ts") ? "-f" : "-movflags", name.endsWith(".ts") ? "mpegts" : "+faststart",
                        file.getAbsolutePath());
        pb.redirectErrorStream(true);
        try {
            Process p = pb.start();
            // ffmpeg's merged output is read to the end before waitFor, so the process never
            // blocks on a full pipe.
            p.getInputStream().readAllBytes();
            // Both a zero exit code and an existing file are required, so a silent ffmpeg failure
            // still throws.
            if (p.waitFor() != 0 || !file.isFile()) {
                throw new IOException("ffmpeg could not make " + file);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (time != null) {
            try {
                // The stamp is parsed in the JVM's default time zone and becomes the file's
                // modification time; a null time leaves the time of writing.
                file.setLastModified(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime());
            } catch (java.text.ParseException e) {
                throw new IOException(e);
            }
        }
        return file;
    }

    /**
     * Each entry is a card-relative path with the matching 14-digit timestamp from its name; front
     * "F" and rear "R" files of one moment share a time. The default family uses lowercase folders
     * and ".ts" videos.
     */
    private static String[][] cardFiles(StandinDashcam.Family family) {
        switch (family) {
            case HISILICON:
                return new String[][] {
                    {"Normal/NOR20240101-120000F.MP4", "20240101120000"}, {"Normal/NOR20240101-120300F.MP4", "20240101120300"},
                    {"Rear_Normal/NOR20240101-120000R.MP4", "20240101120000"}, {"Event/SOS20240101-121000F.MP4", "20240101121000"},
                    {"VTL/VTL20240101-122000F.MP4", "20240101122000"}, {"Photo/PIC20240101-123000F.JPG", "20240101123000"}};
            case NOVATEK:
                return new String[][] {
                    {"MOVIE/2024_0101_120000_001.MP4", "20240101120000"}, {"MOVIE/2024_0101_120300_002.MP4", "20240101120300"},
                    {"MOVIE/RO/2024_0101_121000_003.MP4", "20240101121000"}, {"PHOTO/2024_0101_123000_004.JPG", "20240101123000"}};
            case MSTAR:
                return new String[][] {
                    {"Normal/F/FILE240101-120000F.MOV", "20240101120000"}, {"Normal/F/FILE240101-120300F.MOV", "20240101120300"},
                    {"Normal/R/FILE240101-120000R.MOV", "20240101120000"}, {"Event/F/FILE240101-121000F.MOV", "20240101121000"},
                    {"Parking/F/FILE240101-122000F.MOV", "20240101122000"}, {"Photo/F/IMG240101-123000F.JPG", "20240101123000"}};
            case SIGMASTAR:
                return new String[][] {
                    {"Normal/F/FILE240101-120000F.MP4", "20240101120000"}, {"Normal/F/FILE240101-120300F.MP4", "20240101120300"},
                    {"Normal/R/FILE240101-120000R.MP4", "20240101120000"}, {"Event/F/FILE240101-121000F.MP4", "20240101121000"},
                    {"Park/F/FILE240101-122000F.MP4", "20240101122000"}, {"Photo/F/IMG240101-123000F.JPG", "20240101123000"}};
            default:
                return new String[][] {
                    {"normal/20240101120000_F.ts", "20240101120000"}, {"normal/20240101120300_F.ts", "20240101120300"},
                    {"normal/20240101120000_R.ts", "20240101120000"}, {"event/20240101121000_F.ts", "20240101121000"},
                    {"park/20240101122000_F.ts", "20240101122000"}, {"photo/20240101123000_F.jpg", "20240101123000"}};
        }
    }

    public static void copyTree(File from, File to) throws IOException {
        to.mkdirs();
        File[] children = from.listFiles();
        // A source that is not a directory gives null here, so the target is left as an empty
        // folder.
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyTree(child, target);
            } else {
                // COPY_ATTRIBUTES keeps the modification times set by make, and REPLACE_EXISTING
                // lets a copy overwrite a folder that is not empty.
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed first, because File.delete fails on a non-empty directory;
                // a missing path just makes delete return false, which is ignored.
                deleteTree(child);
            }
        }
        file.delete();
    }
}
