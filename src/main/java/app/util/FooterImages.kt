/*
 * Supplies two fixed footer image names. Nothing reassigns the private vars, so the getters return
 * constant strings.
 */
package app.util

object FooterImages {
    private var footerFirstImage = "footer_first_image"
    private var footerSecondImage = "footer_second_image"

    fun getFooterFirstImage(): String {
        return footerFirstImage
    }

    fun getFooterSecondImage(): String {
        return footerSecondImage
    }
}
