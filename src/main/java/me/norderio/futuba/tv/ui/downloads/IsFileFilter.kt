/*
 * A predicate that is true only for regular files, and false for directories or paths that do not
 * exist.
 */
package me.norderio.futuba.tv.ui.downloads

import java.io.File

internal val IsFileFilter: (File) -> Boolean = { it.isFile }
