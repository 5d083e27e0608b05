/*
 * Checks FileUtils' name and size helpers on files made in a JUnit temporary folder: unique picks
 * a name not yet taken, ext and baseName split a name at its last dot, and formatSize writes sizes
 * with French unit letters and a decimal comma.
 */
package com.welsara.switchme.data

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileUtilsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun uniqueNeverReturnsAnExistingFile() {
        val dir = tmp.root
        dir.resolve("a.pdf").writeText("1")
        dir.resolve("a (1).pdf").writeText("2")
        dir.resolve("notes").writeText("3")
        // With a.pdf and a (1).pdf taken, the first free counter is 2; it goes before the
        // extension, or at the end of a name without one, and a free name comes back as it is.
        assertEquals("a (2).pdf", FileUtils.unique(dir, "a.pdf").name)
        assertEquals("notes (1)", FileUtils.unique(dir, "notes").name)
        assertEquals("b.pdf", FileUtils.unique(dir, "b.pdf").name)
    }

    @Test fun extIsLowerCaseWithoutDot() {
        assertEquals("jpg", FileUtils.ext("Photo.JPG"))
        assertEquals("gz", FileUtils.ext("archive.tar.gz"))
        assertEquals("", FileUtils.ext("README"))
        // The only dot is in a folder segment, so the last segment has no extension.
        assertEquals("", FileUtils.ext("v1.2/notes"))
        assertEquals("env", FileUtils.ext(".env"))
    }

    @Test fun baseNameDropsOnlyTheLastExtension() {
        assertEquals("archive.tar", FileUtils.baseName("archive.tar.gz"))
        assertEquals("README", FileUtils.baseName("README"))
        assertEquals("Photo", FileUtils.baseName("Photo.JPG"))
    }

    @Test fun formatSizeUsesFrenchUnits() {
        assertEquals("1023 o", FileUtils.formatSize(1023))
        // 1023 bytes stay in bytes; 1536 is 1.5 times 1024, shown with a comma and one decimal.
        assertEquals("1,5 Ko", FileUtils.formatSize(1536))
        assertEquals("12,3 Mo", FileUtils.formatSize((12.3 * 1024 * 1024).toLong()))
        assertEquals("2,0 Go", FileUtils.formatSize(2L shl 30))
    }
}
