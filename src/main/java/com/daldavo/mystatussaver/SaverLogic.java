/*
 * Classifies status files as photo, video or unknown from a MIME type or file extension, then
 * filters and sorts plain Item snapshots for display. It also builds name-plus-size keys to tell
 * whether a status was already saved, and picks a destination name that avoids existing ones.
 * Every method is static and shares no state, so call order matters only in one respect: items
 * should carry a kind from kindOf before filter, because filter discards KIND_UNKNOWN.
 */
package com.daldavo.mystatussaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure, framework-free logic for filtering and naming statuses, kept free of
 * Android types (no Context/Uri).
 */
public final class SaverLogic {

    private SaverLogic() {
    }

    /** Media kinds a status can have. */
    public static final int KIND_PHOTO = 1;
    public static final int KIND_VIDEO = 2;
    /**
     * Zero doubles as the fallback kindOf returns whenever neither the MIME type nor the extension
     * matches.
     */
    public static final int KIND_UNKNOWN = 0;

    /** Which statuses the user wants to see. */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_PHOTOS = 1;
    public static final int FILTER_VIDEOS = 2;

    /**
     * A plain snapshot of a status.
     */
    public static final class Item {
        public final String name;
        public final long sizeBytes;
        public final long modifiedMs;
        public final int kind;

        public Item(String name, long sizeBytes, long modifiedMs, int kind) {
            this.name = name;
            this.sizeBytes = sizeBytes;
            this.modifiedMs = modifiedMs;
            this.kind = kind;
        }
    }

    /** Returns the lowercase file extension without the dot, or null if none. */
    public static String extension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 or at the end yields null, so ".nomedia" and "clip." have no extension,
        // while "A.JPG" gives "jpg".
        if (dot <= 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Classifies a file as a photo or video. Prefers the MIME type when one is
     * given, and falls back to the file extension otherwise.
     */
    public static int kindOf(String fileName, String mimeType) {
        // A MIME type that is neither image nor video, such as "application/octet-stream", does
        // not decide the kind; the extension is tried next.
        if (mimeType != null) {
            String mt = mimeType.toLowerCase(Locale.ROOT).trim();
            if (mt.startsWith("image/")) {
                return KIND_PHOTO;
            }
            if (mt.startsWith("video/")) {
                return KIND_VIDEO;
            }
        }
        String ext = extension(fileName);
        if (ext == null) {
            return KIND_UNKNOWN;
        }
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return KIND_PHOTO;
            case "mp4":
            case "3gp":
            case "mkv":
            case "webm":
            case "avi":
            case "mov":
                return KIND_VIDEO;
            default:
                return KIND_UNKNOWN;
        }
    }

    /** Sorts a copy of the list newest-first by modification time. */
    public static List<Item> sortNewestFirst(List<Item> items) {
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            // Arguments are swapped so larger timestamps come first; equal timestamps fall back to
            // ascending name, giving a stable, repeatable order.
            int cmp = Long.compare(b.modifiedMs, a.modifiedMs);
            return cmp != 0 ? cmp : a.name.compareTo(b.name);
        });
        return sorted;
    }

    /** Filters items by the requested kind; unknown kinds are always dropped. */
    public static List<Item> filter(List<Item> items, int filterMode) {
        List<Item> out = new ArrayList<>();
        for (Item it : items) {
            if (it.kind == KIND_UNKNOWN) {
                continue;
            }
            // FILTER_ALL, or any unrecognised mode, skips both checks and keeps every photo and
            // video.
            if (filterMode == FILTER_PHOTOS && it.kind != KIND_PHOTO) {
                continue;
            }
            if (filterMode == FILTER_VIDEOS && it.kind != KIND_VIDEO) {
                continue;
            }
            out.add(it);
        }
        return out;
    }

    /** Identity key used to detect an already-saved status (name + size). */
    public static String savedKey(String name, long sizeBytes) {
        // For example, "a.jpg" of 1024 bytes gives "a.jpg|1024", so a same-named file of a
        // different size counts as unsaved.
        return name + "|" + sizeBytes;
    }

    public static boolean isSaved(Item it, java.util.Set<String> saved) {
        // A null set is treated as nothing saved yet.
        return saved != null && saved.contains(savedKey(it.name, it.sizeBytes));
    }

    /**
     * Produces a collision-free destination name. e.g. "photo.jpg" keeps its
     * name if free, otherwise becomes "photo (2).jpg".
     */
    public static String uniqueName(String desired, java.util.Set<String> existingNames) {
        if (desired == null || desired.length() == 0) {
            // A null or empty name falls back to "status" before the collision check.
            desired = "status";
        }
        if (existingNames == null || !existingNames.contains(desired)) {
            return desired;
        }
        String name = desired;
        String ext = "";
        int dot = desired.lastIndexOf('.');
        // Only a dot strictly inside the name splits off an extension, so ".nomedia" becomes
        // ".nomedia (2)" and "archive" becomes "archive (2)".
        if (dot > 0 && dot < desired.length() - 1) {
            name = desired.substring(0, dot);
            ext = desired.substring(dot);
        }
        // Numbering starts at 2 and climbs until free: with "photo.jpg" and "photo (2).jpg" taken,
        // the result is "photo (3).jpg".
        int i = 2;
        while (existingNames.contains(name + " (" + i + ")" + ext)) {
            i++;
        }
        return name + " (" + i + ")" + ext;
    }
}
