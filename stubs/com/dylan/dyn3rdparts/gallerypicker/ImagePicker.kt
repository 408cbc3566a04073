// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: the gallery picker's settings, set in a chain before ImageGridActivity or ImageCropActivity starts.
package com.dylan.dyn3rdparts.gallerypicker

import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.ImageLoader
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView

class ImagePicker private constructor() {
    internal var imageLoader: ImageLoader? = null
        private set
    internal var isShowCamera = true
        private set
    internal var isCrop = true
        private set
    private var saveRectangle = false
    private var multiMode = false
    internal var style = CropImageView.Style.RECTANGLE
        private set
    internal var focusWidth = 0
        private set
    internal var focusHeight = 0
        private set
    internal var outPutX = 800
        private set
    internal var outPutY = 800
        private set
    internal var selectedImages: List<ImageItem> = emptyList()
        private set

    fun setImageLoader(imageLoader: ImageLoader): ImagePicker = apply { this.imageLoader = imageLoader }

    fun setShowCamera(showCamera: Boolean): ImagePicker = apply { isShowCamera = showCamera }

    fun setCrop(crop: Boolean): ImagePicker = apply { isCrop = crop }

    /** Kept for the callers; with the rectangle style, the only one, the crop is always saved as a rectangle. */
    fun setSaveRectangle(saveRectangle: Boolean): ImagePicker = apply { this.saveRectangle = saveRectangle }

    /** Kept for the callers, which always pick one image; the grid picks one. */
    fun setMultiMode(multiMode: Boolean): ImagePicker = apply { this.multiMode = multiMode }

    fun setStyle(style: CropImageView.Style): ImagePicker = apply { this.style = style }

    fun setFocusWidth(focusWidth: Int): ImagePicker = apply { this.focusWidth = focusWidth }

    fun setFocusHeight(focusHeight: Int): ImagePicker = apply { this.focusHeight = focusHeight }

    fun setOutPutX(outPutX: Int): ImagePicker = apply { this.outPutX = outPutX }

    fun setOutPutY(outPutY: Int): ImagePicker = apply { this.outPutY = outPutY }

    fun setSelectedImages(selectedImages: List<ImageItem>): ImagePicker = apply { this.selectedImages = ArrayList(selectedImages) }

    companion object {
        /** The result extra: an ArrayList of ImageItem. */
        const val EXTRA_RESULT_ITEMS = "extra_result_items"

        private val instance = ImagePicker()

        @JvmStatic
        fun getInstance(): ImagePicker = instance
    }
}
