/*
 * One-line wrappers over java.nio.file.Files, Path and a cache lookup, each returning the
 * delegate's result unchanged. Vararg and array parameters are spread straight into the delegate,
 * so options and attributes keep their library meaning. Readers, writers, streams and channels are
 * handed back open, and the caller owns closing them. Failures surface as the library's
 * exceptions, with nothing caught here.
 */
package kotlin.io.path

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.charset.Charset
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.UserPrincipal
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

/**
 * The returned count is the number of bytes copied. The stream is left open, and without
 * REPLACE_EXISTING the copy fails if target already exists.
 */
fun copyStreamToFile(stream: InputStream, target: Path, vararg options: CopyOption): Long = Files.copy(stream, target, *options)

fun fileSize(path: Path): Long = Files.size(path)

fun newReader(path: Path, charset: Charset): BufferedReader = Files.newBufferedReader(path, charset)

fun newWriterWithCharset(path: Path, charset: Charset, vararg options: OpenOption): BufferedWriter = Files.newBufferedWriter(path, charset, *options)

/**
 * With no charset given, Files encodes as UTF-8.
 */
fun newWriter(path: Path, vararg options: OpenOption): BufferedWriter = Files.newBufferedWriter(path, *options)

fun newInputStream(path: Path, vararg options: OpenOption): InputStream = Files.newInputStream(path, *options)

fun newOutputStream(path: Path, vararg options: OpenOption): OutputStream = Files.newOutputStream(path, *options)

/**
 * The attribute is named as "view:name", and the basic view is used when the view part is left
 * out.
 */
fun getAttributeValue(path: Path, attribute: String, vararg options: LinkOption): Any? = Files.getAttribute(path, attribute, *options)

fun getCachedValue(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? = cache.get(type)

fun pathToString(path: Path): String = path.toString()

/**
 * An empty options set opens the channel for reading only.
 */
fun newByteChannel(
    path: Path,
    options: Set<OpenOption>,
    attrs: Array<FileAttribute<*>>
): SeekableByteChannel = Files.newByteChannel(path, options, *attrs)

fun newDirectoryStream(path: Path): DirectoryStream<Path> = Files.newDirectoryStream(path)

/**
 * The glob is matched against the file name of each entry, not against its full path.
 */
fun newDirectoryStreamByGlob(path: Path, glob: String): DirectoryStream<Path> = Files.newDirectoryStream(path, glob)

fun getFileStore(path: Path): FileStore = Files.getFileStore(path)

fun createTempDirectory(prefix: String?, attributes: Array<FileAttribute<*>>): Path = Files.createTempDirectory(prefix, *attributes)

/**
 * Each line is written followed by the platform line separator. With no options the file is
 * created or truncated.
 */
fun writeLines(
    path: Path,
    lines: Iterable<CharSequence>,
    charset: Charset,
    vararg options: OpenOption
): Path = Files.write(path, lines, charset, *options)

fun setAttributeValue(
    path: Path,
    attribute: String,
    value: Any?,
    vararg options: LinkOption
): Path = Files.setAttribute(path, attribute, value, *options)

fun createTempDirectoryIn(
    dir: Path,
    prefix: String?,
    attributes: Array<FileAttribute<*>>
): Path = Files.createTempDirectory(dir, prefix, *attributes)

/**
 * With no options, symbolic links are not followed and the depth is unlimited.
 */
fun walkFileTree(start: Path, visitor: FileVisitor<in Path>): Path = Files.walkFileTree(start, visitor)

/**
 * For example, /a/b relativized against /a/b/c/d gives c/d. Mixing an absolute path with a
 * relative one throws IllegalArgumentException.
 */
fun relativizePath(path: Path, other: Path): Path = path.relativize(other)

/**
 * Without REPLACE_EXISTING the move fails when target exists.
 */
fun movePath(source: Path, target: Path, vararg options: CopyOption): Path = Files.move(source, target, *options)

fun createSymbolicLink(
    link: Path,
    target: Path,
    attributes: Array<FileAttribute<*>>
): Path = Files.createSymbolicLink(link, target, *attributes)

fun setLastModifiedTime(path: Path, time: FileTime): Path = Files.setLastModifiedTime(path, time)

fun setOwner(path: Path, owner: UserPrincipal): Path = Files.setOwner(path, owner)

fun writeBytes(path: Path, array: ByteArray, vararg options: OpenOption): Path = Files.write(path, array, *options)

/**
 * Missing parents are created as well, and a directory that already exists is not an error.
 */
fun createDirectories(path: Path, attributes: Array<FileAttribute<*>>): Path = Files.createDirectories(path, *attributes)

fun <A : BasicFileAttributes> readAttributesOfClass(
    path: Path,
    type: Class<A>,
    vararg options: LinkOption
): A = Files.readAttributes(path, type, *options)

fun getLastModifiedTime(path: Path, vararg options: LinkOption): FileTime = Files.getLastModifiedTime(path, *options)

fun getOwner(path: Path, vararg options: LinkOption): UserPrincipal = Files.getOwner(path, *options)

/**
 * Bytes that are invalid in the charset throw MalformedInputException instead of being replaced.
 */
fun readAllLines(path: Path, charset: Charset): MutableList<String> = Files.readAllLines(path, charset)

/**
 * The attributes string is a list such as "posix:permissions,owner", or "*" to read every
 * attribute of the view.
 */
fun readAttributeMap(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any> = Files.readAttributes(path, attributes, *options)

/**
 * A missing path throws NoSuchFileException and a non-empty directory throws
 * DirectoryNotEmptyException.
 */
fun deletePath(path: Path) {
    Files.delete(path)
}

/**
 * Returns false instead of throwing when nothing exists at path.
 */
fun deleteIfExists(path: Path): Boolean = Files.deleteIfExists(path)

fun isSameFile(path: Path, other: Path): Boolean = Files.isSameFile(path, other)

fun readAllBytes(path: Path): ByteArray = Files.readAllBytes(path)

fun readSymbolicLink(link: Path): Path = Files.readSymbolicLink(link)

fun createLink(link: Path, existing: Path): Path = Files.createLink(link, existing)

/**
 * Unlike createDirectories, this fails if dir already exists or its parent is missing.
 */
fun createDirectory(dir: Path, attributes: Array<FileAttribute<*>>): Path = Files.createDirectory(dir, *attributes)

fun createFile(path: Path, attributes: Array<FileAttribute<*>>): Path = Files.createFile(path, *attributes)

fun isHidden(path: Path): Boolean = Files.isHidden(path)
