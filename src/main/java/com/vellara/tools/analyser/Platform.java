/*
 * Reduces an operating system and word size to a normalized name plus a bit count. The platform an
 * analyser was built for, read from the Analyser-OS and Analyser-Arch manifest attributes, can
 * then be compared with the running JVM's platform, which is taken from os.name and os.arch.
 * matches requires both parts to be exactly equal.
 */
package com.vellara.tools.analyser;

import com.vellara.tools.util.JarUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * Represents an operating system / architecture combination
 */
class Platform {
    private static final String OS_KEY = "Analyser-OS";
    private static final String ARCH_KEY = "Analyser-Arch";
    private static final String OS_LINUX = "linux";
    private static final String OS_WIN32 = "win32";
    private static final String OS_X = "macosx";
    private static final String OS_UNKNOWN = "unknown";
    /**
     * Computed once when the class loads, from the JVM's system properties.
     */
    private static final Platform INSTANCE = fromSystemProperties( System.getProperties() );
    private final String os;
    private final int bits;

    Platform(String os, int bits) {
        this.os = os;
        this.bits = bits;
    }

    /**
     * True if the platforms match
     */
    boolean matches(Platform other) {
        // The manifest's OS string is compared as written, so it must already be one of the
        // normalized names such as "linux". An unknown arch gives -1 bits and never matches 32 or
        // 64.
        return this.os.equals(other.os)
                && this.bits == other.bits;
    }

    boolean isWindows() {
        return OS_WIN32.equals( os );
    }

    /**
     * @return the platform of the current system
     */
    static Platform ofSystem() {
        return INSTANCE;
    }

    /**
     * @return the platform described with the given manifest
     */
    static Platform fromAnalyser(Manifest manifest) {
        return fromAnalyser( JarUtils.mainAttributes( manifest ) );
    }

    static Platform fromAnalyser(Map<String, String> map) {
        // Manifest values are trimmed before comparison, so stray whitespace does not prevent a
        // match.
        String os = map.get( OS_KEY ).trim();
        String arch = map.get( ARCH_KEY ).trim();
        int bits = bitsFromAnalyserArch( arch );
        return new Platform( os, bits );
    }

    /**
     * @return the platform that has the given system properties
     */
    static Platform fromSystemProperties(Properties props) {
        String os = osFromOsName( props.getProperty( "os.name" ) );
        int bits = bitsFromOsArch( props.getProperty( "os.arch" ) );
        return new Platform( os, bits );
    }

    private static int bitsFromAnalyserArch(String arch) {
        int bits;
        if (arch.equals( "x86" )) {
            bits = 32;
        } else if (arch.equals( "x86_64" )) {
            bits = 64;
        } else {
            bits = -1;
        }
        return bits;
    }

    private static int bitsFromOsArch(String osArch) {
        // Any arch ending in "64" counts as 64-bit, e.g. "amd64"; everything else, such as "x86",
        // counts as 32-bit.
        return osArch.endsWith( "64" ) ? 64 : 32;
    }

    private static String osFromOsName(String osName) {
        // Lowercasing with a fixed locale keeps the prefix checks independent of the default
        // locale, e.g. "Windows 10" gives "win32".
        String name = osName.toLowerCase(Locale.ENGLISH);
        String os;
        if (name.startsWith( "linux" )) {
            os = OS_LINUX;
        } else if (name.startsWith( "win" )) {
            os = OS_WIN32;
        } else if (name.startsWith( "mac" )) {
            os = OS_X;
        } else {
            os = OS_UNKNOWN;
        }
        return os;
    }

    public String toString() {
        return "Platform(" + os + ", " + bits + ")";
    }
}
