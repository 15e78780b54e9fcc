/*
 * Reads and writes string values under HKEY_CURRENT_USER by calling advapi32 through the foreign
 * function API. The constructor binds RegGetValueW and RegSetKeyValueW once. Each call then
 * allocates its UTF-16LE arguments in a confined arena that is freed when the call returns.
 */
package fr.welrovan.link;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;

final class WinRegistry implements UrlProtocol.Registry {
    // Handle predefini 0x80000001, etendu en signe comme le fait Windows en 64 bits
    private static final MemorySegment HKEY_CURRENT_USER = MemorySegment.ofAddress(-2147483647L);
    private static final int REG_SZ = 1;
    private static final int RRF_RT_REG_SZ = 0x00000002;

    private final MethodHandle getValue;
    private final MethodHandle setKeyValue;

    WinRegistry() {
        Linker linker = Linker.nativeLinker();
        // The lookup lives in the global arena, so advapi32 stays loaded while the handles exist.
        // orElseThrow makes construction fail if either function is not found.
        SymbolLookup lookup = SymbolLookup.libraryLookup("advapi32", Arena.global());
        getValue = linker.downcallHandle(lookup.find("RegGetValueW").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
        setKeyValue = linker.downcallHandle(lookup.find("RegSetKeyValueW").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
    }

    @Override
    public String get(String key) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment subKey = arena.allocateFrom(key, StandardCharsets.UTF_16LE);
            MemorySegment sizeHolder = arena.allocate(ValueLayout.JAVA_INT);
            // The null value name selects the key's default value. This first call passes no
            // buffer, so it only stores the required size in bytes in sizeHolder; a non-zero
            // status or any throwable yields null.
            int result = (int) getValue.invokeExact(HKEY_CURRENT_USER, subKey, MemorySegment.NULL, RRF_RT_REG_SZ,
                    MemorySegment.NULL, MemorySegment.NULL, sizeHolder);
            if (result != 0) return null;

            // Two extra bytes leave room for a UTF-16 terminator, and the buffer's real size is
            // passed back in sizeHolder. For example, a 40-byte value gets a 42-byte buffer.
            MemorySegment data = arena.allocate(sizeHolder.get(ValueLayout.JAVA_INT, 0) + 2L, 2);
            sizeHolder.set(ValueLayout.JAVA_INT, 0, (int) data.byteSize());
            result = (int) getValue.invokeExact(HKEY_CURRENT_USER, subKey, MemorySegment.NULL, RRF_RT_REG_SZ,
                    MemorySegment.NULL, data, sizeHolder);
            return result == 0 ? data.getString(0, StandardCharsets.UTF_16LE) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void set(String key, String valueName, String value) throws Exception {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment subKey = arena.allocateFrom(key, StandardCharsets.UTF_16LE);
            // A null valueName becomes a null pointer, which sets the key's default value.
            MemorySegment name = valueName == null ? MemorySegment.NULL : arena.allocateFrom(valueName, StandardCharsets.UTF_16LE);
            MemorySegment data = arena.allocateFrom(value, StandardCharsets.UTF_16LE);
            int result;
            try {
                // The size passed includes the terminator that allocateFrom appends, as REG_SZ
                // data expects. The int casts are needed because invokeExact demands exact types.
                result = (int) setKeyValue.invokeExact(HKEY_CURRENT_USER, subKey, name, REG_SZ, data, (int) data.byteSize());
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IOException(e);
            }
            if (result != 0) throw new IOException("RegSetKeyValueW : erreur " + result);
        }
    }
}
