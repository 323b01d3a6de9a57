package logging

import java.io.File

/** A log target writing to [file]. */
class FileLogTarget(val file: File)
