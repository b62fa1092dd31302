package com.brileza.core.scan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Enumerates mounted volumes the scan-folder picker can offer as start-in roots.
 *
 * <p>Besides {@link File#listRoots()}, on systems with a {@code /} separator this reads
 * the {@code /proc/mounts} mount table and offers the non-pseudo mounts (removable media
 * and network filesystems), while leaving off system file systems.
 *
 * <p>On any read/parse failure this degrades to the plain roots.
 */
public final class MountPoints {
    /** Linux filesystems that are network mounts. */
    private static final Set<String> NETWORK_FS_TYPES = Set.of(
            "nfs", "nfs4", "cifs", "smb3", "smbfs",
            "fuse.sshfs", "sshfs", "fuse.rclone", "davfs", "fuse.davfs2");

    /** Pseudo / virtual filesystems to ignore so the picker stays easy to scan. */
    private static final Set<String> PSEUDO_FS_TYPES = Set.of(
            "proc", "sysfs", "devtmpfs", "devpts", "tmpfs", "cgroup", "cgroup2", "securityfs",
            "pstore", "debugfs", "tracefs", "configfs", "fusectl", "mqueue", "hugetlbfs",
            "bpf", "autofs", "binfmt_misc", "efivarfs", "squashfs", "overlay", "nsfs",
            "ramfs", "rpc_pipefs", "fuse.gvfsd-fuse", "fuse.portal", "fuse.snapfuse");

    private MountPoints() {
    }

    /**
     * Attached volumes = {@link File#listRoots()} ∪ (on Linux) the removable/network
     * mounts from {@code /proc/mounts}, de-duplicated and order-preserving. Never throws.
     */
    public static List<File> listMountedRoots() {
        Set<File> roots = new LinkedHashSet<>(List.of(File.listRoots()));
        if (File.separatorChar == '/') {
            try {
                String table = Files.readString(Path.of("/proc/mounts"), StandardCharsets.UTF_8);
                for (String mountPoint : parseMounts(table)) {
                    File f = new File(mountPoint);
                    if (f.isDirectory()) {
                        roots.add(f);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // Mount table unreadable — just offer the plain roots.
            }
        }
        return new ArrayList<>(roots);
    }

    /**
     * Mount points worth offering from a {@code /proc/mounts} table: network filesystems and
     * removable mounts under {@code /media}, {@code /run/media}, or {@code /mnt}. Pseudo
     * and the root / WSL-bridge mounts are dropped. {@code /proc/mounts} fields have
     * whitespace escaped as octal, with field 0 = device, 1 = mount point, 2 = fs type.
     */
    static List<String> parseMounts(String procMounts) {
        List<String> mountPoints = new ArrayList<>();
        for (String line : procMounts.split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 3) {
                continue;
            }
            String mountPoint = unescapeOctal(fields[1]);
            String fsType = fields[2].toLowerCase(Locale.ROOT);

            if (PSEUDO_FS_TYPES.contains(fsType)) {
                continue;
            }
            if (mountPoint.equals("/") || mountPoint.startsWith("/mnt/wsl")) {
                continue; // root filesystem and WSL's Windows-drive bridge
            }

            boolean network = NETWORK_FS_TYPES.contains(fsType);
            boolean removable = mountPoint.startsWith("/media/")
                    || mountPoint.startsWith("/run/media/")
                    || mountPoint.startsWith("/mnt/")
                    || mountPoint.equals("/mnt");
            if ((network || removable) && !mountPoints.contains(mountPoint)) {
                mountPoints.add(mountPoint);
            }
        }
        return mountPoints;
    }

    /** Decodes {@code /proc/mounts} octal escapes such as {@code \040} (space) back to characters. */
    static String unescapeOctal(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 3 < s.length()
                    && s.substring(i + 1, i + 4).chars().allMatch(ch -> ch >= '0' && ch <= '7')) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
