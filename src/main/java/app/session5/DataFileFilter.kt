package app.session5

import java.io.File

/**
 * Filter for data files
 */
val DataFileFilter = { file: File -> file.name.startsWith("data") }
