/*
 * Thin top-level wrappers that forward each call unchanged to a platform getter or a
 * java.nio.file.Files method and return its result. Array parameters are spread into the varargs
 * of the underlying call. No state is held or shared between the functions, so they can be called
 * in any order.
 */
package kotlin.io.path

import android.transition.PathMotion
import android.view.WindowInsets
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.transition.platform.MaterialContainerTransform
import java.nio.file.CopyOption
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission

fun getPathMotion(transform: MaterialContainerTransform): PathMotion =
    transform.pathMotion

/**
 * Android returns null for root window insets while the view is not attached to a window, so
 * callers must handle the nullable result.
 */
fun getRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? =
    layout.rootWindowInsets

fun pathToFile(path: Path): java.io.File = path.toFile()

/**
 * A null suffix makes Files use ".tmp", and a null prefix leaves the name with no prefix.
 */
fun createTempFile(prefix: String?, suffix: String?, attributes: Array<FileAttribute<*>>): Path = Files.createTempFile(prefix, suffix, *attributes)

fun createTempFileIn(directory: Path, prefix: String?, suffix: String?, attributes: Array<FileAttribute<*>>): Path = Files.createTempFile(directory, prefix, suffix, *attributes)

fun copyFile(source: Path, target: Path, options: Array<CopyOption>): Path = Files.copy(source, target, *options)

fun setPosixFilePermissions(
    path: Path,
    perms: Set<PosixFilePermission>
): Path = Files.setPosixFilePermissions(path, perms)

/**
 * maxDepth 0 visits only start itself, and a negative value makes Files throw
 * IllegalArgumentException.
 */
fun walkFileTreeWithDepth(
    start: Path,
    options: Set<FileVisitOption>,
    maxDepth: Int,
    visitor: FileVisitor<in Path>
): Path = Files.walkFileTree(start, options, maxDepth, visitor)

/**
 * Passing LinkOption.NOFOLLOW_LINKS reads the permissions of a symbolic link itself rather than
 * those of its target.
 */
fun getPosixFilePermissions(path: Path, vararg options: LinkOption): Set<PosixFilePermission> = Files.getPosixFilePermissions(path, *options)
