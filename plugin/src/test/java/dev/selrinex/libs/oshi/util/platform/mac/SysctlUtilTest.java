/*
 * Checks SysctlUtil's lookups by name against the same values read straight from /proc/sys: the
 * int, long and string overloads, the fallback for an unknown name, filling a JNA Structure, and
 * the Memory form. Each default passed differs from the real value, so a lookup that wrongly fell
 * back to its default would fail the assertion.
 */
package dev.selrinex.libs.oshi.util.platform.mac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Runs against the stand-in libSystem.so, which reads Linux's /proc/sys.
 */
final class SysctlUtilTest {
    @Test
    void readsKernelValuesByName() throws Exception {
        String pidMax = Files.readAllLines(Path.of("/proc/sys/kernel/pid_max")).get(0);
        String ostype = Files.readAllLines(Path.of("/proc/sys/kernel/ostype")).get(0);
        assertEquals(Integer.parseInt(pidMax), SysctlUtil.sysctl("kernel.pid_max", -1));
        assertEquals(Long.parseLong(pidMax), SysctlUtil.sysctl("kernel.pid_max", -1L));
        assertEquals(ostype, SysctlUtil.sysctl("kernel.ostype", "none"));
        assertEquals(-7, SysctlUtil.sysctl("kernel.no_such_value", -7));

        Text text = new Text();
        assertTrue(SysctlUtil.sysctl("kernel.ostype", text));
        assertEquals(ostype, Native.toString(text.value));
        // try-with-resources closes the returned Memory, which frees its native buffer.
        try (Memory memory = SysctlUtil.sysctl("kernel.ostype")) {
            assertEquals(ostype, memory.getString(0));
        }
    }

    /**
     * JNA Structure with a single 64-byte field to receive the text; Native.toString reads the
     * bytes up to the first zero byte.
     */
    @Structure.FieldOrder("value")
    public static final class Text extends Structure {
        public byte[] value = new byte[64];
    }
}
