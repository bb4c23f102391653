package dev.selrinex.libs.oshi.util.platform.mac;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.platform.unix.LibCAPI;

import dev.selrinex.libs.oshi.annotation.concurrent.ThreadSafe;
import dev.selrinex.libs.oshi.jna.ByRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the sysctl() system call for Mac OSX
 *
 */
@ThreadSafe
public final class SysctlUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SysctlUtil.class);
    private static final String SYSCTL_FAIL = "Failed sysctl call: {}, Error code: {}";
    /**
     * Static helpers only; no instances.
     */
    private SysctlUtil() {
    }
    /**
     * Execute a sysctl system call to retrieve an integer value.
     *
     * @param name
     *            name of the sysctl item.
     * @param def
     *            Default value if command fails.
     * @return value if successful; default otherwise
     */
    public static int sysctl(String name, int def) {
        return sysctl(name, def, true);
    }

    /**
     * Execute a sysctl system call to retrieve an integer value.
     *
     * @param name
     *            name of the sysctl item.
     * @param def
     *            Default value if command fails.
     * @param logWarning
     *            whether to log at {@code WARN} level on error.
     * @return value if successful; default otherwise
     */
    public static int sysctl(String name, int def, boolean logWarning) {
        // Just the int
        int size = SystemB.INT_SIZE;
        // Buffer and size are both set to 4 bytes; sysctlbyname writes the real length back into
        // ps. Try-with-resources frees both native allocations on every path.
        try (Memory p = new Memory(size); ByRef.CloseableSizeTByReference ps = new ByRef.CloseableSizeTByReference(size)) {
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, p, ps, null,
                    LibCAPI.size_t.ZERO)) {
                if (logWarning) {
                    LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                }
                return def;
            }
            // Only the first 4 bytes are read, whatever length the call reported.
            return p.getInt(0);
        }
    }

    /**
     * Execute a sysctl system call to retrieve a long long value.
     *
     * @param name
     *            name of the sysctl item.
     * @param def
     *            Default value if command fails.
     * @return value if successful; default otherwise
     */
    public static long sysctl(String name, long def) {
        // 8 bytes
        int size = SystemB.UINT64_SIZE;
        try (Memory p = new Memory(size); ByRef.CloseableSizeTByReference ps = new ByRef.CloseableSizeTByReference(size)) {
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, p, ps, null,
                    LibCAPI.size_t.ZERO)) {
                // Unlike the int and String variants, this one always logs on failure.
                LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                return def;
            }
            return p.getLong(0);
        }
    }

    /**
     * Execute a sysctl system call to retrieve a string.
     *
     * @param name
     *            name of the sysctl item.
     * @param def
     *            Default value if command fails.
     * @return String value if successful; default otherwise.
     */
    public static String sysctl(String name, String def) {
        return sysctl(name, def, true);
    }

    /**
     * Execute a sysctl system call to retrieve a string.
     *
     * @param name
     *            name of the sysctl item.
     * @param def
     *            Default value if command fails.
     * @param logWarning
     *            whether to log at {@code WARN} level on error.
     * @return String value if successful; default otherwise.
     */
    public static String sysctl(String name, String def, boolean logWarning) {
        // The first call passes a null buffer, so it only stores the value's length in ps.
        try (ByRef.CloseableSizeTByReference ps = new ByRef.CloseableSizeTByReference()) {
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, null, ps, null,
                    LibCAPI.size_t.ZERO)) {
                if (logWarning) {
                    LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                }
                return def;
            }
            // Size returned includes the null terminator, so p will be a null
            // terminated string
            try (Memory p = new Memory(ps.longValue() + 1)) {
                // The second call gets that length back in ps as the buffer limit. If the value
                // grew between the two calls, this call fails and def is returned.
                if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, p, ps, null,
                        LibCAPI.size_t.ZERO)) {
                    if (logWarning) {
                        LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                    }
                    return def;
                }
                // getString stops at the first NUL byte.
                return p.getString(0);
            }
        }
    }

    /**
     * Execute a sysctl system call to populate a Pointer to a C structure.
     *
     * @param name
     *            name of the sysctl item.
     * @param struct
     *            Structure to read
     * @return True if successful; false if sysctl returns non-0 value
     */
    public static boolean sysctl(String name, Structure struct) {
        // The kernel writes straight into the structure's native memory, up to struct.size()
        // bytes.
        try (ByRef.CloseableSizeTByReference ps = new ByRef.CloseableSizeTByReference(struct.size())) {
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name,
                    struct.getPointer(), ps, null, LibCAPI.size_t.ZERO)) {
                LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                return false;
            }
        }
        // read() copies the native bytes into the Java fields. Without it the fields keep their
        // earlier values.
        struct.read();
        return true;
    }

    /**
     * Execute a sysctlbyname system call to retrieve a pointer to a memory
     * region containing results to be parsed
     *
     * @param name
     *            name of the sysctl item.
     * @return A buffer containing the results.
     */
    public static Memory sysctl(String name) {
        // On success the caller owns the returned Memory and must close it. On failure the result
        // is null.
        try (ByRef.CloseableSizeTByReference ps = new ByRef.CloseableSizeTByReference()) {
            // Call first to get length to allocate buffer
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, null, ps, null,
                    LibCAPI.size_t.ZERO)) {
                LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                return null;
            }
            // Sized exactly to the reported length, with no extra terminator byte as in the String
            // variant.
            Memory m = new Memory(ps.longValue());
            if (0 != dev.selrinex.libs.oshi.jna.platform.mac.SystemB.INSTANCE.sysctlbyname(name, m, ps, null,
                    LibCAPI.size_t.ZERO)) {
                LOG.warn(SYSCTL_FAIL, name, Native.getLastError());
                // The caller never sees this buffer, so it is freed here before returning null.
                m.close();
                return null;
            }
            return m;
        }
    }
}
