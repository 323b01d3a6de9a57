/*
 * Builds one S3Uploader per file type (data, video, icon, debug log and bundle). Each is built
 * from a descriptor holding its folder, MIME resolver, file filter and form-key appender, and all
 * share the extractor factory and HTTP uploader. findUploader picks the first uploader whose
 * filter accepts a file, so list order decides the winner when filters overlap.
 */
package app.session5

import java.io.File
import util.FileUtils as Closer

class UploaderRegistry(val httpUploader: HttpUploader) {

    internal val extractorFactory = KeyedEntryFactory

    internal val uploaders: ArrayList<S3Uploader>

    init {
        val descriptors = buildList {
            // Each folder name comes from StorageFolders.FOLDERS and falls back to a fixed default
            // when the map has no entry for that type.
            val dataFolder = StorageFolders.FOLDERS[FileType.DATA] ?: "data"
            add(
                FileTypeDescriptor(
                    fileType = FileType.DATA,
                    folder = dataFolder,
                    mimeTypeResolver = MimeTypeResolver2,
                    fileFilter = DataFileFilter,
                    formKeyAppender = FormFileKeyAppender
                )
            )
            val videoFolder = StorageFolders.FOLDERS[FileType.VIDEO] ?: "video"
            // The video filter checks only the file name, through Closer.isVideoFile.
            add(
                FileTypeDescriptor(
                    fileType = FileType.VIDEO,
                    folder = videoFolder,
                    mimeTypeResolver = MimeTypeResolver,
                    fileFilter = { file -> Closer.isVideoFile(file.name) },
                    formKeyAppender = FormFileKeyAppender
                )
            )

            val iconFolder = StorageFolders.FOLDERS[FileType.ICON] ?: "icon"
            add(
                FileTypeDescriptor(
                    fileType = FileType.ICON,
                    folder = iconFolder,
                    mimeTypeResolver = IconContentTypeResolver,
                    fileFilter = IconFileFilter,
                    formKeyAppender = FormFileKeyAppender
                )
            )

            val debugLogFolder = StorageFolders.FOLDERS[FileType.DEBUG_LOG] ?: "sdklogs"
            add(
                FileTypeDescriptor(
                    fileType = FileType.DEBUG_LOG,
                    folder = debugLogFolder,
                    mimeTypeResolver = PlainTextMimeResolver,
                    fileFilter = DebugLogFileFilter,
                    formKeyAppender = FormFileKeyAppender
                )
            )

            val bundleFolder = StorageFolders.FOLDERS[FileType.BUNDLE] ?: "bundle"
            add(
                FileTypeDescriptor(
                    fileType = FileType.BUNDLE,
                    folder = bundleFolder,
                    mimeTypeResolver = ZipContentTypeResolver,
                    fileFilter = BundleZipFilter,
                    formKeyAppender = FormFileKeyAppender
                )
            )
        }

        // mapTo keeps the descriptor order, which is also the order findUploader tries them in.
        uploaders = descriptors.mapTo(ArrayList()) { descriptor ->
            S3Uploader(descriptor, extractorFactory, httpUploader)
        }
    }

    /**
     * The search is a linear scan in registration order and returns null when no filter accepts
     * the file.
     */
    internal fun findUploader(file: File): S3Uploader? {
        for (uploader in uploaders) {
            if (uploader.descriptor.fileFilter(file)) return uploader
        }
        return null
    }
}
