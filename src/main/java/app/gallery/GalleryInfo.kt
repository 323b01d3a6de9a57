/*
 * Holds a gallery's path, id and name as one immutable value with data-class equality.
 */
package app.gallery

data class GalleryInfo(
    val path: String,
    val galleryId: String,
    val galleryName: String
)
