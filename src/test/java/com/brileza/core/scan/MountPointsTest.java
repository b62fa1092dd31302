/*
 * Feeds MountPoints.parseMounts a mount table in the whitespace-separated text form and checks
 * which mount points it keeps.
 */
package com.brileza.core.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class MountPointsTest {

    @Test
    void parseMountsKeepsNetworkAndRemovableMounts() {
        // Kept are the nfs4 share, the vfat mount under /media and the ext4 mount under
        // /mnt/backup. The root and /home disks, proc, tmpfs, the WSL mounts and the short line
        // are dropped, and the \040 escape decodes to a space.
        String table = String.join("\n",
                "/dev/sda1 / ext4 rw 0 0",
                "proc /proc proc rw 0 0",
                "tmpfs /media/ram tmpfs rw 0 0",
                "server:/share /home/shared nfs4 rw 0 0",
                "/dev/sdb1 /media/user/USB\\040Stick vfat rw 0 0",
                "none /mnt/wsl tmpfs rw 0 0",
                "drvfs /mnt/wslg/distro 9p rw 0 0",
                "/dev/sdc1 /mnt/backup ext4 rw 0 0",
                "/dev/sda2 /home ext4 rw 0 0",
                "short line");

        assertEquals(List.of("/home/shared", "/media/user/USB Stick", "/mnt/backup"),
                MountPoints.parseMounts(table));
    }
}
