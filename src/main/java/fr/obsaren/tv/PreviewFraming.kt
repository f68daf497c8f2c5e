package fr.obsaren.tv

object PreviewFraming {
    // Style CSS du lecteur intégré, étendu de 64 px au-dessus et au-dessous du cadre.
    const val inlinePlayerStyle = "#player{position:absolute;left:0;top:-64px;width:100%;height:calc(100% + 128px);max-height:none}"

    /**
     * Retourne la plus petite taille 16:9 qui couvre entièrement width × height, arrondie à l'entier supérieur.
     */
    fun cover(width: Int, height: Int): PreviewSize {
        require(width > 0 && height > 0)
        // Compares width/height ≥ 16/9 without division; both branches round up. For example,
        // 1000×1000 gives (16000+8)/9 = 1778×1000.
        return if (width * 9 >= height * 16) {
            PreviewSize(width, ((width * 9) + 15) / 16)
        } else {
            PreviewSize(((height * 16) + 8) / 9, height)
        }
    }
}
