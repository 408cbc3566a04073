// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: an image of the gallery picker, by its local file path.
package com.dylan.dyn3rdparts.gallerypicker.bean

import java.io.Serializable

class ImageItem(var path: String?) : Serializable
